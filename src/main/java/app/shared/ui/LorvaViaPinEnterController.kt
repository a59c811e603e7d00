/*
 * Wires a set of PIN text fields so each can switch between a letter keyboard and a digit password
 * keyboard. The init block finds each field from its instruction, applies the starting type, and
 * hooks up the end icon and help button. Clicking the end icon flips the type and stores the
 * choice in AppConfig. saveState and restoreState keep each field's type across re-creation, keyed
 * by the field's view id.
 */
package app.shared.ui

import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import app.compat.AndroidResources
import app.shared.persistent.AppConfig
import app.shared.util.BaseUIUtil
import com.google.android.material.textfield.TextInputLayout
import res.Drawables
import res.StringIds
import text.CoreUtils

class LorvaViaPinEnterController(
    private val content: View,
    private val pinEnterInstructions: List<PinInstruction>
) {

    class PinInstruction @JvmOverloads constructor(
        @IdRes val layoutId: Int,
        @IdRes val buttonId: Int = 0,
        val pinType: PinType,
        val showEndIcon: Boolean
    )

    /**
     * Each inputType is a class plus a password variation, for example 1 + 0x80 = 0x81 for
     * ALPHABETIC and 2 + 0x10 = 0x12 for NUMERIC. Lookups compare the whole value exactly.
     */
    enum class PinType(val id: String, val inputType: Int, @DrawableRes val resId: Int) {
        ALPHABETIC("alpha", InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD, Drawables.ic_ib_key_alphabetical),
        NUMERIC("num", InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_VARIATION_PASSWORD, Drawables.ic_ib_key_numeric)
    }

    /**
     * Filled in the same order as pinEnterInstructions, which restoreState relies on to pair each
     * layout with its instruction by index.
     */
    private val pinLayouts: MutableList<TextInputLayout> = mutableListOf()

    init {
        for (pinInstr in pinEnterInstructions) {
            // The cast fails if the id finds no view, or finds a view that is not a
            // TextInputLayout.
            val txtLayout = content.findViewById<View>(pinInstr.layoutId) as TextInputLayout
            pinLayouts.add(txtLayout)
            applyPinType(txtLayout, pinInstr.pinType, pinInstr.showEndIcon)
            if (pinInstr.showEndIcon) {
                txtLayout.setEndIconOnClickListener { v ->
                    onEndIconClicked(
                        txtLayout, this@LorvaViaPinEnterController, pinInstr, v
                    )
                }
            }

            // When no view matches buttonId, no help tooltip is attached.
            content.findViewById<View?>(pinInstr.buttonId)?.setOnClickListener { v ->
                showHelpTooltip(
                    v
                )
            }
        }
    }

    companion object {
        private fun onEndIconClicked(
            txtLayout: TextInputLayout,
            owner: LorvaViaPinEnterController,
            pinId: PinInstruction,
            v: View
        ) {
            txtLayout.editText?.let {
                // Any input type other than exactly ALPHABETIC's, including one with extra flags,
                // switches the field to ALPHABETIC.
                val changeTo = if (it.inputType == PinType.ALPHABETIC.inputType) {
                    PinType.NUMERIC
                } else {
                    PinType.ALPHABETIC
                }
                owner.applyPinType(txtLayout, changeTo, pinId.showEndIcon)
                // The preference is written only on this user toggle, never by restoreState, and
                // with several fields the last one toggled wins.
                AppConfig.instance.authKeyPinNumbersOnly = (changeTo == PinType.NUMERIC)
            }
        }

        private fun showHelpTooltip(view: View) {
            BaseUIUtil.showPopupText(
                view,
                Html.fromHtml(AndroidResources.getString(StringIds.ib_key_hint), Html.FROM_HTML_MODE_LEGACY)
            )
        }
    }

    private fun findPinTypeByInputType(inputType: Int): PinType {
        // Falls back to NUMERIC when the field's input type matches neither type exactly.
        return PinType.values().find { CoreUtils.objectsEqual(it.inputType, inputType) } ?: PinType.NUMERIC
    }

    private fun findPinTypeById(id: String?): PinType {
        return PinType.values().find { CoreUtils.stringsEqual(it.id, id) } ?: PinType.NUMERIC
    }

    /**
     * Nothing is kept when bundle is null, and fields that share one view id overwrite each
     * other's saved entry.
     */
    fun saveState(bundle: Bundle?) {
        val txtLayoutBundle = Bundle()
        for (txtLayout in pinLayouts) {
            txtLayout.editText?.let {
                txtLayoutBundle.putString(txtLayout.id.toString(), findPinTypeByInputType(it.inputType).id)
            }
        }
        bundle?.putBundle("text_input_layout_state", txtLayoutBundle)
    }

    fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            val txtLayoutBundle = it.getBundle("text_input_layout_state")
            txtLayoutBundle?.let { bundle ->
                var i = 0
                for (txtLayout in pinLayouts) {
                    // A missing entry gives null, which findPinTypeById maps to NUMERIC.
                    val pinType = findPinTypeById(bundle.getString(txtLayout.id.toString()))
                    applyPinType(txtLayout, pinType, pinEnterInstructions[i++].showEndIcon)
                }
            }
        }
    }

    private fun applyPinType(txtLayout: TextInputLayout, pinType: PinType, showIcon: Boolean) {
        txtLayout.editText?.inputType = pinType.inputType
        if (showIcon) {
            txtLayout.setEndIconDrawable(pinType.resId)
        }
    }
}
