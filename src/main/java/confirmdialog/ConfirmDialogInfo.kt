package confirmdialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.shared.util.BaseUIUtil
import org.json.JSONException
import org.json.JSONObject
import utils.MessageUtils

/**
 * The confirmation a web app asks for before it is left: its exit data (the JSON of the back
 * action) carries a "confirm" object with the dialog texts and the reply to send to the page when
 * the user confirms:
 * {"exit": true, "confirm": {"title": .., "message": .., "ok": .., "cancel": .., "reply": {..}}}.
 * These names are this class's (the page is to send them); missing button texts fall back to the
 * platform's OK / Cancel.
 */
object ConfirmDialogInfo {

    /** True when the exit data asks for a confirmation. */
    @JvmStatic
    fun hasConfirm(data: JSONObject?): Boolean = data?.optJSONObject("confirm") != null

    /** The reply the page gets once the user confirmed; null when the exit data gives none. */
    @JvmStatic
    fun getMessage(backActionJson: String?): String? = confirmOf(backActionJson)?.optJSONObject("reply")?.toString()

    @JvmStatic
    fun createDialog(activity: Activity, onConfirm: Runnable, backActionJson: String?): Dialog {
        val dialog = BaseUIUtil.createDialogBuilder(activity).create()
        applyToDialog(dialog, onConfirm, backActionJson)
        return dialog
    }

    /**
     * Puts the texts and the confirm action of the given exit data into the dialog.
     *
     * @return false when the exit data has no confirmation (the dialog is left as it was)
     */
    @JvmStatic
    fun applyToDialog(dialog: AlertDialog, onConfirm: Runnable, backActionJson: String?): Boolean {
        val confirm = confirmOf(backActionJson) ?: return false
        val context = dialog.context
        dialog.setTitle(confirm.optString("title"))
        dialog.setMessage(confirm.optString("message"))
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            confirm.optString("ok").ifEmpty { context.getString(android.R.string.ok) }
        ) { _, _ -> onConfirm.run() }
        dialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            confirm.optString("cancel").ifEmpty { context.getString(android.R.string.cancel) }
        ) { d, _ -> d.dismiss() }
        return true
    }

    private fun confirmOf(backActionJson: String?): JSONObject? {
        if (backActionJson == null) return null
        return try {
            JSONObject(backActionJson).optJSONObject("confirm")
        } catch (e: JSONException) {
            MessageUtils.logError("ConfirmDialogInfo: exit data is not JSON: " + e.message)
            null
        }
    }
}
