package app.shared.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.compat.AndroidResources
import res.LayoutIds
import res.StringIds2
import sab.gt.app.R
import sab.gt.shared.activity.config.ConfirmDialogController

/**
 * Asks before a setting switches back to the legacy screens: the setting's title as the message,
 * OK accepts (the caller toggles the setting), cancel rejects. When the shouldShow predicate says
 * no, show() accepts at once without asking.
 */
class SwitchBackToNewBottomSheetDialogFragment() : TwsBottomSheetDialogFragment(), ConfirmDialogController {

    private var manager: FragmentManager? = null
    private var title: String? = null
    private var shouldShow: (() -> Boolean)? = null
    private var onAccepted: (() -> Unit)? = null
    private var onRejected: (() -> Unit)? = null

    constructor(manager: FragmentManager, title: String) : this() {
        this.manager = manager
        this.title = title
    }

    override fun setShouldShow(predicate: (() -> Boolean)?) {
        shouldShow = predicate
    }

    override fun setOnAccepted(callback: (() -> Unit)?) {
        onAccepted = callback
    }

    override fun setOnRejected(callback: (() -> Unit)?) {
        onRejected = callback
    }

    override fun show() {
        val fm = manager
        if (shouldShow?.invoke() == false) {
            onAccepted?.invoke()
        } else if (fm != null && !isAdded && !fm.isStateSaved) {
            show(fm, TAG)
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.two_button_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView?>(R.id.message_text)?.text = title ?: AndroidResources.getString(StringIds2.revertToLegacyTitle)
        view.findViewById<Button?>(R.id.positive_button)?.apply {
            setText(R.string.OK)
            setOnClickListener {
                dismiss()
                onAccepted?.invoke()
            }
        }
        view.findViewById<Button?>(R.id.negative_button)?.apply {
            setText(R.string.CANCEL)
            setOnClickListener {
                dismiss()
                onRejected?.invoke()
            }
        }
    }

    companion object {
        const val TAG = "SwitchBackToNewBottomSheetDialogFragment"
    }
}
