/*
 * Runs a full-screen login screen with a ViewPager2 carousel of pages, a TabLayout indicator,
 * start and end chevrons for stepping between pages, and an optional region picker.
 * TabLayoutMediator links the pager and the tabs, and tab selection updates currentIndex, which
 * the chevron clicks and colors read. Page backgrounds are built once on first bind and then
 * cached. The region row is refreshed from AppConfig on create and on resume, and a bottom sheet
 * reports picks through changeRegionListener.
 */
package sab.gt.impact.login

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.annotation.UiThread
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import app.client.TwsPlatform

import carousel.CarouselPage

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import app.compat.AndroidResources
import app.shared.activity.login.SelectRegionBottomSheetDialogFragment
import app.shared.persistent.AppConfig
import app.shared.ui.component.ChevronView
import app.shared.util.BaseUIUtil
import sab.gt.activity.config.LoginOptionsActivity
import sab.gt.app.R
import sab.gt.shared.auth.token.AuthRegion

import colors.ColorPalette

import utils.MessageUtils
import utils.inflate

internal class HsbcLoginActivity : ImpactLoginActivity() {
    private var m_chevronColorActive: Int = 0
    private var m_chevronColorDisabled: Int = 0
    /**
     * Position of the selected tab, kept in step by the tab listener; it is saved and restored
     * across recreation and is 0 on a fresh start.
     */
    private var currentIndex: Int = 0
    private lateinit var m_indicator: TabLayout
    private lateinit var m_startChevron: ChevronView
    private lateinit var m_endChevron: ChevronView
    private lateinit var m_viewPager: ViewPager2
    private lateinit var m_adapter: PageAdapter
    private lateinit var m_selectedRegion: TextView

    override fun provideLoginLogic(): ImpactHsbcLoginLogic {
        return ImpactHsbcLoginLogic(this)
    }

    @UiThread
    override fun onBackPressed() {
        finish()
        TwsPlatform.requireInstance().isFinishing = true
    }

    override fun getThemeId(): Int {
        return R.style.Theme_ImpactBase_Light_HSBC
    }

    override fun contentLayoutId() = R.layout.hsbc_login_activity

    override fun initToolbar(toolbarResId: Int) {
    }

    override fun initStatusBar() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }

    override fun supportsAutofill(): Boolean = false

    @UiThread
    @CallSuper
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Set before super.onCreateGuarded so the window is already fullscreen during any setup
        // the base class performs.
        window.setFlags(FLAG_FULLSCREEN, FLAG_FULLSCREEN)
        super.onCreateGuarded(savedInstanceState)

        m_chevronColorActive = BaseUIUtil.getThemeColor(this, R.attr.impact_fg_strong)
        m_chevronColorDisabled = BaseUIUtil.getThemeColor(this, R.attr.impact_fg_disabled)

        // These are non-null casts: if the layout lacks any of these ids, the null result fails
        // the cast and creation throws.
        m_viewPager = findViewById<View>(R.id.view_pager) as ViewPager2
        m_indicator = findViewById<View>(R.id.indicator) as TabLayout
        m_startChevron = findViewById<View>(R.id.chevron_start) as ChevronView
        m_endChevron = findViewById<View>(R.id.chevron_end) as ChevronView
        m_selectedRegion = findViewById<View>(R.id.selected_region) as TextView

        m_adapter = PageAdapter()

        m_viewPager.adapter = m_adapter

        // Attaching creates one tab per adapter item and keeps tab selection and pager position in
        // sync both ways, so swipes also reach the tab listener below.
        TabLayoutMediator(
            m_indicator,
            m_viewPager
        ) { tab: TabLayout.Tab, _: Int ->
            // the tabs only indicate the current page and take no input themselves
            tab.view.isClickable = false
        }.attach()

        currentIndex = savedInstanceState?.let { it.getInt(CURRENT_INDEX_INTENT_KEY) } ?: 0

        // This is the only place that updates currentIndex. It fires both for swipes, through the
        // mediator, and for the select() calls made by the chevrons.
        m_indicator.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentIndex = tab.position
                setChevronColorsDependingOnIndex()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // nothing to do
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // nothing to do
            }
        })

        // Steps back one tab; selecting it moves the pager, and the listener then updates
        // currentIndex. From index 2 this selects tab 1; at index 0 the click does nothing.
        m_startChevron.setOnClickListener {
            if (currentIndex > 0) {
                val tab = m_indicator.getTabAt(currentIndex - 1)
                tab?.select()
            }
        }

        m_endChevron.setOnClickListener {
            // Only advances while a next tab exists: with 3 tabs, index 1 selects tab 2, but at
            // index 2 the check 3 < 3 fails.
            if (currentIndex + 1 < m_indicator.tabCount) {
                val tab = m_indicator.getTabAt(currentIndex + 1)
                tab?.select()
            }
        }

        setChevronColorsDependingOnIndex()

        setupRegionSelector()
    }

    @UiThread
    @CallSuper
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Rerun on resume because AppConfig.instance.hsbcShowRegionSelector or the current region may have
        // changed while away.
        setupRegionSelector()
    }

    @UiThread
    @CallSuper
    override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)
        outState?.let {
            it.putInt(CURRENT_INDEX_INTENT_KEY, currentIndex)
        }
    }

    /**
     * Greys out the chevron that has no page in its direction: with 3 tabs, index 0 disables
     * start, index 2 disables end, and index 1 enables both.
     */
    private fun setChevronColorsDependingOnIndex() {
        if (currentIndex > 0) {
            m_startChevron.setColor(m_chevronColorActive)
        } else {
            m_startChevron.setColor(m_chevronColorDisabled)
        }

        if (currentIndex + 1 < m_indicator.tabCount) {
            m_endChevron.setColor(m_chevronColorActive)
        } else {
            m_endChevron.setColor(m_chevronColorDisabled)
        }
    }

    /**
     * Shows or hides the region row from the AppConfig flag. A layout without the container only
     * skips the visibility change, but when the flag is on, the change_region view must exist or
     * the click setup throws.
     */
    private fun setupRegionSelector() {
        val shouldShowRegionSelector = AppConfig.instance.partnerShowRegionSelector
        findViewById<View?>(R.id.select_region_container)?.run { isVisible = shouldShowRegionSelector }

        if (shouldShowRegionSelector) {
            m_selectedRegion.text = AuthRegion.getDefault().displayName

            findViewById<View>(R.id.change_region).setOnClickListener { showRegionSelector() }

            // Connects a sheet already present under the shared tag, such as one restored after
            // recreation, to this instance's listener.
            supportFragmentManager.findFragmentByTag("SELECT.REGION.BOTTOM.SHEET.DIALOG.FRAGMENT")?.let {
                (it as SelectRegionBottomSheetDialogFragment).regionSelectionListener = changeRegionListener
            }
        }
    }

    override fun showRegionSelector() {
        val fragment = SelectRegionBottomSheetDialogFragment.newInstance()
        fragment.regionSelectionListener = changeRegionListener
        fragment.show(supportFragmentManager, "SELECT.REGION.BOTTOM.SHEET.DIALOG.FRAGMENT")
    }

    /**
     * A null selection is ignored. Otherwise the region code is stored in AppConfig, the label
     * shows the region's display name and the change is logged.
     */
    private val changeRegionListener = object : SelectRegionBottomSheetDialogFragment.RegionSelectionListener {
        override fun onRegionSelected(region: AuthRegion?) {
            region?.run {
                AppConfig.instance.setAuthRegion(regionCode)
                m_selectedRegion.text = displayName
                AppConfig.instance.restTelemetryUrl
                MessageUtils.logWithFlag("HSBC region changed to $region", true)
            }
        }
    }

    /**
     * Cache of finished backgrounds in page order. Empty means not built yet;
     * getCalculatedBackground fills it while holding a lock on this list.
     */
    private var calculatedBackgroundImages: ArrayList<Bitmap> = arrayListOf()

    /**
     * Builds one bitmap per entry of PAGES, in the same order, so the list index equals the page
     * position. Each page is decoded at 780 by 1028 and mirrored in right-to-left layouts. The
     * shared overlay path is then filled over it in ColorPalette.overlayColor.
     */
    private fun calculateBackgrounds(): ArrayList<Bitmap> {
        val res = ArrayList<Bitmap>()

        val isRtl = BaseUIUtil.isRtlLayout()

        val triangle = getPathForBitmap(isRtl)

        val paint = Paint().apply {
            style = Paint.Style.FILL
            color = ColorPalette.overlayColor
        }

        PAGES.forEach { page ->
            val original = BaseUIUtil.decodeSampledResource(resources, page.imageResId, ORIGINAL_BACKGROUND_WIDTH, ORIGINAL_BACKGROUND_HEIGHT)

            val mutableBitmap = if (isRtl) {
                val matrix = Matrix().apply {
                    preScale(-1f, 1f)
                }
                Bitmap.createBitmap(original, 0, 0, ORIGINAL_BACKGROUND_WIDTH, ORIGINAL_BACKGROUND_HEIGHT, matrix, false)
            } else {
                // copy with isMutable true gives a writable ARGB_8888 bitmap, which the Canvas
                // below needs to draw into.
                original.copy(Bitmap.Config.ARGB_8888, true)
            }

            val canvas = Canvas(mutableBitmap)
            canvas.drawPath(triangle, paint)

            res.add(mutableBitmap)
        }

        return res
    }

    /**
     * Builds all backgrounds on the first call, so the first bind pays for decoding every page.
     * Positions outside the list return null: with 3 pages, position 3 gives null and the
     * ImageView shows no bitmap. If PAGES is empty, the cache never fills and each call rebuilds
     * it.
     */
    private fun getCalculatedBackground(position: Int): Bitmap? {
        synchronized(calculatedBackgroundImages) {
            if (calculatedBackgroundImages.isEmpty()) {
                calculatedBackgroundImages = calculateBackgrounds()
            }

            if (position < 0 || position >= calculatedBackgroundImages.size) {
                return null
            }

            return calculatedBackgroundImages[position]
        }
    }

    /**
     * Outline of the overlay in bitmap pixels. With width 780, one third is 260, so the
     * left-to-right shape runs (0,0), (260,0), (0,260), (780,1028), (0,1028). The right-to-left
     * shape mirrors x, starting at (780,0) with 520 in place of 260.
     */
    private fun getPathForBitmap(isRtl: Boolean): Path =
        Path().apply {
            if (isRtl) {
                moveTo(ORIGINAL_BACKGROUND_WIDTH.toFloat(), 0f) // top right
                lineTo(2 * ORIGINAL_BACKGROUND_WIDTH.toFloat() / 3f, 0f) // top, one third from the right
                lineTo(ORIGINAL_BACKGROUND_WIDTH.toFloat(), ORIGINAL_BACKGROUND_WIDTH.toFloat() / 3f) // right edge
                lineTo(0f, ORIGINAL_BACKGROUND_HEIGHT.toFloat()) // bottom left
                lineTo(ORIGINAL_BACKGROUND_WIDTH.toFloat(), ORIGINAL_BACKGROUND_HEIGHT.toFloat()) // bottom right
            } else {
                // There is no moveTo here: a fresh Path begins at (0,0), so this first edge starts
                // from the top-left corner.
                lineTo(ORIGINAL_BACKGROUND_WIDTH.toFloat() / 3f, 0f) // top, one third from the left
                lineTo(0f, ORIGINAL_BACKGROUND_WIDTH.toFloat() / 3f) // left edge
                lineTo(ORIGINAL_BACKGROUND_WIDTH.toFloat(), ORIGINAL_BACKGROUND_HEIGHT.toFloat()) // bottom right
                lineTo(0f, ORIGINAL_BACKGROUND_HEIGHT.toFloat()) // bottom left
            }
            close()
        }

    inner class PageViewHolder(pageView: View) : RecyclerView.ViewHolder(pageView) {
        private val titleText = pageView.findViewById<TextView>(R.id.title_text)
        private val titleDescription = pageView.findViewById<TextView>(R.id.title_description)
        private val backgroundImage = pageView.findViewById<ImageView>(R.id.background_image)

        init {
            LoginOptionsActivity.setupLogo(pageView.findViewById(R.id.wl_logo))
        }

        @UiThread
        fun bindPage(position: Int) {
            // Positions outside PAGES leave the holder showing whatever it was last bound to.
            if (position >= 0 && position < PAGES.size) {
                val page = PAGES[position]

                titleText.text = AndroidResources.getString(page.titleResId)
                titleDescription.text = AndroidResources.getString(page.descriptionResId)
                backgroundImage.setImageBitmap(getCalculatedBackground(position))
            }
        }
    }

    inner class PageAdapter : RecyclerView.Adapter<PageViewHolder>() {
        override fun getItemCount() = PAGES.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            return PageViewHolder(parent.inflate(R.layout.hsbc_login_carousel_page))
        }

        @UiThread
        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            holder.bindPage(position)
        }
    }

    companion object {
        // keys for saving state
        private const val CURRENT_INDEX_INTENT_KEY = "intent_key_current_index"

        // size the carousel backgrounds are decoded to
        private const val ORIGINAL_BACKGROUND_HEIGHT = 1028
        private const val ORIGINAL_BACKGROUND_WIDTH = 780

        /**
         * Loaded once when the companion is initialized. It is shared by the adapter, the holders
         * and the background cache, whose indices all refer to this array.
         */
        private val PAGES: Array<CarouselPage> = CarouselPage.getPagesForMode()
    }
}
