/*
 * Drives the localization settings screen. The preference rows come from the shared logic in
 * onCreatePreferences, and onViewCreated adds two more parts: the base-currency label with its
 * flag, and the tick color choice. The base currency is requested asynchronously from
 * AvailableCurrenciesManager. When the pairs arrive, the label is filled on the UI thread and the
 * flag is preloaded and bound. Because a flag may still be downloading, a loader listener is
 * registered in onViewCreated and removed in onDestroyView, and each of its callbacks rebinds the
 * flag.
 */
package sab.gt.activity.config

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.currency.AvailableCurrenciesManager
import app.shared.persistent.AppConfig as AppSettings
import app.shared.persistent.TicksColorSchema
import flags.FlagImageLoader
import ixrivik.IxriVik
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingScreen

class LocalizationSettingFragment : BaseSettingFragment() {
    /**
     * Held in a field so the same instance can be removed in onDestroyView; any loader event,
     * whatever its arguments, just rebinds the current flag.
     */
    private val m_imageDownloadCallback = IxriVik.LoaderListener { _, _ -> setFlag() }

    private fun setBaseCurrency(view: View) {
        // This touches views, so it is posted to the UI thread; with no attached activity or no
        // base currency yet, nothing changes.
        activity?.runOnUiThread {
            AvailableCurrenciesManager.instance.baseCurrency?.let { currency ->
                val imageName = FlagImageLoader.toPngName(currency)
                FlagImageLoader.getInstance().preload(imageName)
                view.findViewById<TextView>(R.id.base_currency).text = currency
                FlagImageLoader.getInstance().preload(currency)
                setFlag()
            }
        }
    }

    private fun setFlag() {
        // The view is looked up on each call rather than cached, so a call after the view is gone,
        // or before a base currency is known, does nothing. The image view's hash code is passed
        // to loadFlag along with the PNG name.
        view?.findViewById<ImageView?>(R.id.base_currency_image)?.let { imageView ->
            AvailableCurrenciesManager.instance.baseCurrency?.let { currency ->
                FlagImageLoader.getInstance().loadFlag(FlagImageLoader.toPngName(currency), imageView.hashCode()) { bmp ->
                    imageView.setImageBitmap(bmp)
                }
            }
        }
    }

    private fun setupBaseCurrency(view: View) {
        val listener = object : AvailableCurrenciesManager.AvailableCurrenciesListener() {
            override fun onResult(result: Any?) {
                onPairsReceived(result as List<*>?)
            }
            // A failed request is ignored, so the base-currency label keeps whatever the layout
            // gave it.
            override fun onFailure(errorMessage: String?) = Unit

            // The pairs list itself is not used; setBaseCurrency reads the base currency straight
            // from the manager.
            fun onPairsReceived(result: List<*>?) {
                setBaseCurrency(view)
            }
        }
        AvailableCurrenciesManager.instance.requestBaseCurrencyPairs(listener)
    }

    /**
     * The first triple is drawn as the selected option: checked, image fully opaque (alpha 0xFF of
     * 255) and container activated. The second is unchecked, dimmed to alpha 0x66 and deactivated.
     * Callers swap the argument order to choose which row is selected.
     */
    private fun setupColorSwitch(defaultColorButton: RadioButton, defaultColorImage: ImageView,
                                 defaultColorContainer: ConstraintLayout, inverseColorButton: RadioButton,
                                 inverseColorImage: ImageView, inverseColorContainer: ConstraintLayout) =
        run {
            defaultColorButton.isChecked = true
            defaultColorImage.imageAlpha = 0xFF
            defaultColorContainer.isActivated = true

            inverseColorButton.isChecked = false
            inverseColorImage.imageAlpha = 0x66
            inverseColorContainer.isActivated = false
        }

    private fun setupTickColorsChanging(view: View) {
        val defaultColorButton = view.findViewById<RadioButton>(R.id.rise_green_button)
        val inverseColorButton = view.findViewById<RadioButton>(R.id.rise_red_button)
        val defaultColorImage = view.findViewById<ImageView>(R.id.rise_green)
        val inverseColorImage = view.findViewById<ImageView>(R.id.rise_red)
        val defaultColorContainer = view.findViewById<ConstraintLayout>(R.id.rise_green_container)
        val inverseColorContainer = view.findViewById<ConstraintLayout>(R.id.rise_red_container)

        // The initial state follows the stored schema: REGULAR selects the rise-green row and
        // INVERSE the rise-red row.
        when (AppSettings.instance.ticksColorSchema) {
            TicksColorSchema.REGULAR -> setupColorSwitch(
                defaultColorButton, defaultColorImage, defaultColorContainer,
                inverseColorButton, inverseColorImage, inverseColorContainer
            )
            TicksColorSchema.INVERSE -> setupColorSwitch(
                inverseColorButton, inverseColorImage, inverseColorContainer,
                defaultColorButton, defaultColorImage, defaultColorContainer
            )
        }

        defaultColorContainer.setOnClickListener {
            // Only a change is saved and redrawn; tapping the row that is already selected does
            // nothing.
            if (AppSettings.instance.ticksColorSchema == TicksColorSchema.INVERSE) {
                AppSettings.instance.ticksColorSchema = TicksColorSchema.REGULAR
                setupColorSwitch(
                    defaultColorButton, defaultColorImage, defaultColorContainer,
                    inverseColorButton, inverseColorImage, inverseColorContainer
                )
            }
        }

        inverseColorContainer.setOnClickListener {
            // Mirrors the rise-green handler: it switches to INVERSE only from REGULAR.
            if (AppSettings.instance.ticksColorSchema == TicksColorSchema.REGULAR) {
                AppSettings.instance.ticksColorSchema = TicksColorSchema.INVERSE
                setupColorSwitch(
                    inverseColorButton, inverseColorImage, inverseColorContainer,
                    defaultColorButton, defaultColorImage, defaultColorContainer
                )
            }
        }
    }

    override fun layoutResId(): Int = R.layout.localization_setting_fragment

    /**
     * Sets up the screen's rows in list order: the app language, the news language, then the
     * base-currency position values.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) = run {
        super.onCreatePreferences(savedInstanceState, rootKey)
        m_logic.initLocalizationPreferences()
        m_logic.setupNewsLanguage()
        m_logic.setupBaseCurrencyPosition()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        FlagImageLoader.getInstance().removeListener(m_imageDownloadCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = run {
        super.onViewCreated(view, savedInstanceState)
        FlagImageLoader.getInstance().addListener(m_imageDownloadCallback)
        setupBaseCurrency(view)
        setupTickColorsChanging(view)
    }

    override fun screenType(): SettingScreen = SettingScreen.LOCALIZATION
}
