/*
 * Builds the localization settings screen, showing the base currency with an optional flag image
 * and a choice of which tick colour means a rise. The base currency is requested asynchronously,
 * and its result is posted to the UI thread to fill the label and to load the flag. Flag downloads
 * call back through a listener that is registered in onViewCreated and removed in onDestroyView,
 * and that callback re-reads the current view. The tick-colour choice is read from AppConfig and
 * written back to it.
 */
package sab.gt.impact.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import app.compat.AndroidResources
import control.AllowedFeatures
import control.Control
import app.currency.AvailableCurrenciesManager
import flags.FlagImageLoader
import ixrivik.IxriVik
import sab.gt.app.R
import app.shared.persistent.AppConfig
import app.shared.persistent.TicksColorSchema
import app.shared.util.LinksUtils
import app.shared.util.OrderPolicy

@Keep
class ImpactLocalizationSettingFragment : BaseImpactSettingFragment() {
    /**
     * Fixed when the fragment is constructed, and used consistently when adding and removing the
     * listener, so the two calls always pair up.
     */
    private val m_isFlagVisible = !AllowedFeatures.isImpactOnly()
    /**
     * Reloads the flag whenever the loader reports a download, whatever filePath or success says.
     * setFlag returns early if the view is already gone.
     */
    private val m_imageDownloadCallback = IxriVik.LoaderListener { filePath, success ->
        setFlag()
    }

    override fun layoutResId() = R.layout.impact_localization_setting_fragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        addPreferencesFromResource(R.xml.impact_setting_localization)
        m_logic.initLocalizationPreferences()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBaseCurrency(view)
        setupTickColorsChanging(view)
        if (m_isFlagVisible) {
            FlagImageLoader.getInstance().addListener(m_imageDownloadCallback)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (m_isFlagVisible) {
            FlagImageLoader.getInstance().removeListener(m_imageDownloadCallback)
        }
    }

    private fun setupBaseCurrency(view: View) {
        AvailableCurrenciesManager.INSTANCE.requestBaseCurrencyPairs(object : AvailableCurrenciesManager.AvailableCurrenciesListener() {
            override fun onResult(result: Any?) {
                setBaseCurrency(view)
            }

            // On failure nothing is shown, so the base currency text keeps its layout default.
            override fun onFailure(error: String?) {}
        })
    }

    /**
     * The UI updates go through runOnUiThread, so this works whichever thread onResult arrives on,
     * and they are dropped if the fragment has no activity. A null currency skips the flag but is
     * still passed to the formatted text.
     */
    private fun setBaseCurrency(view: View) {
        val currency = AvailableCurrenciesManager.INSTANCE.baseCurrency
        if (m_isFlagVisible && currency != null) {
            FlagImageLoader.getInstance().preload(FlagImageLoader.toImageFileName(currency))
            activity?.runOnUiThread { setFlag() }
        }
        activity?.runOnUiThread {
            view.findViewById<TextView>(R.id.base_currency).text =
                AndroidResources.getFormattedString(R.string.IMPACT_BASE_CURRENCY, currency)
            // The learn-more link's visibility and click handler are only set when Impact global
            // is enabled. Otherwise the view keeps its layout state.
            if (Control.getInstance().cacheManager.isImpactGlobalEnabled()) {
                view.findViewById<TextView>(R.id.base_currency_learn_more).apply {
                    visibility = if (OrderPolicy.isMobileOnly()) View.VISIBLE else View.GONE
                    setOnClickListener {
                        LinksUtils.openFaqByIndex(LinksUtils.getFaqTag(), R.string.IMPACT_BASE_CURRENCY_FAQ_HEADER)
                    }
                }
            }
        }
    }

    /**
     * Safe to call after the view is destroyed, because it returns when the view or the image is
     * missing. The bitmap arrives through a callback, and the image view's hash code is passed
     * alongside the file name.
     */
    private fun setFlag() {
        val rootView = this.view ?: return
        val flagImage = rootView.findViewById<ImageView>(R.id.base_currency_image) ?: return
        flagImage.visibility = if (m_isFlagVisible) View.VISIBLE else View.GONE
        val currency = AvailableCurrenciesManager.INSTANCE.baseCurrency
        currency?.also {
            FlagImageLoader.getInstance()
                .getImage(FlagImageLoader.toImageFileName(it), flagImage.hashCode()) { bitmap ->
                    flagImage.setImageBitmap(bitmap)
                }
        }
    }

    private fun setupTickColorsChanging(view: View) {
        val riseGreen = view.findViewById<RadioButton>(R.id.rise_green_button)
        val riseRed = view.findViewById<RadioButton>(R.id.rise_red_button)
        val riseGreenImage = view.findViewById<ImageView>(R.id.rise_green)
        val riseRedImage = view.findViewById<ImageView>(R.id.rise_red)
        val riseGreenContainer = view.findViewById<ConstraintLayout>(R.id.rise_green_container)
        val riseRedContainer = view.findViewById<ConstraintLayout>(R.id.rise_red_container)
        // REGULAR highlights the green option and INVERSE the red. Any other value preselects
        // nothing, and neither click handler then changes it, because each acts only on the
        // opposite schema.
        val schema = AppConfig.INSTANCE.ticksColorSchema
        if (schema == TicksColorSchema.REGULAR) {
            setupColorSwitch(
                riseGreen, riseGreenImage, riseGreenContainer,
                riseRed, riseRedImage, riseRedContainer
            )
        } else if (schema == TicksColorSchema.INVERSE) {
            setupColorSwitch(
                riseRed, riseRedImage, riseRedContainer,
                riseGreen, riseGreenImage, riseGreenContainer
            )
        }
        riseGreenContainer.setOnClickListener {
            if (AppConfig.INSTANCE.ticksColorSchema == TicksColorSchema.INVERSE) {
                AppConfig.INSTANCE.ticksColorSchema = TicksColorSchema.REGULAR
                setupColorSwitch(
                    riseGreen, riseGreenImage, riseGreenContainer,
                    riseRed, riseRedImage, riseRedContainer
                )
            }
        }
        // Example: with REGULAR stored, a tap stores INVERSE, checks red at full alpha and dims
        // green to 102. A second tap finds INVERSE and does nothing.
        riseRedContainer.setOnClickListener {
            if (AppConfig.INSTANCE.ticksColorSchema == TicksColorSchema.REGULAR) {
                AppConfig.INSTANCE.ticksColorSchema = TicksColorSchema.INVERSE
                setupColorSwitch(
                    riseRed, riseRedImage, riseRedContainer,
                    riseGreen, riseGreenImage, riseGreenContainer
                )
            }
        }
    }

    /**
     * Despite the parameter names, the first three views are always the ones marked as selected
     * and the last three the ones cleared, so callers pass the chosen option first.
     */
    private fun setupColorSwitch(
        redButtonChecked: RadioButton, redButtonChecketImage: ImageView, redContainer: ConstraintLayout,
        greenButtonChecked: RadioButton, greenButtonChecketImage: ImageView, greenContainer: ConstraintLayout
    ) {
        redButtonChecked.isChecked = true
        redButtonChecketImage.imageAlpha = 255
        redContainer.isActivated = true
        greenButtonChecked.isChecked = false
        greenButtonChecketImage.imageAlpha = 102
        greenContainer.isActivated = false
    }

    companion object
}
