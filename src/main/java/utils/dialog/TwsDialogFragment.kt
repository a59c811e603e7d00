/*
 * Shows a confirmation dialog whose title, description, checkbox and buttons are drawn from
 * TwsDialogFragmentViewModel state, which is built from the fragment arguments. Clicks and
 * checkbox changes go to the view model, and the view collects its state while STARTED and renders
 * each one. When a state carries a dismiss event, the result code and the caller's EXTRA bundle
 * are sent as a fragment result keyed by this fragment's tag, and the dialog closes. The companion
 * builds instances and shows one only when the params are not suppressed and no fragment already
 * holds the tag.
 */
package utils.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.config.AppServices
import dialog.TwsDialogFragmentParams
import dialog.TwsDialogFragmentViewModel
import dialog.TwsDialogFragmentViewState
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import res.ColorIds
import res.LayoutIds
import res.ViewIds
import sab.gt.shared.activity.launcher.BaseDialogFragment
import app.shared.util.BaseUIUtil

class TwsDialogFragment : BaseDialogFragment() {
    /**
     * Set in onCreateGuarded; the view fields below are set in onViewCreatedGuarded, before
     * collection starts, so render never sees them uninitialised.
     */
    private lateinit var viewModel: TwsDialogFragmentViewModel
    private lateinit var tvTitle: TextView
    private lateinit var tvDesc: TextView
    private lateinit var cbNeverShowAgain: CheckBox
    private lateinit var tvCancel: TextView
    private lateinit var tvOk: TextView

    private fun assignViewReferences(view: View) {
        tvTitle = view.findViewById<TextView>(ViewIds.tv_title)
        tvDesc = view.findViewById<TextView>(ViewIds.tv_desc)
        cbNeverShowAgain = view.findViewById<CheckBox>(ViewIds.cb_never_show_again)
        tvCancel = view.findViewById<TextView>(ViewIds.tv_cancel)
        tvOk = view.findViewById<TextView>(ViewIds.tv_ok)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The arguments are passed as default state, so TWS_DIALOG_FRAGMENT_PARAMS and EXTRA from
        // newInstance reach the view model's saved state.
        viewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(requireActivity().application, this, this.arguments)
        )[TwsDialogFragmentViewModel::class.java]
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.dialog_tws, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        assignViewReferences(view)

        // repeatOnLifecycle stops collecting below STARTED and starts again on return, and
        // collectLatest cancels a render still running when a newer state arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.getState().collectLatest { render(it) }
            }
        }

        tvOk.setOnClickListener { viewModel.onOkClicked() }
        tvCancel.setOnClickListener { viewModel.requestDismiss() }
        cbNeverShowAgain.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setNeverShowAgain(isChecked)
        }
    }

    private fun render(state: TwsDialogFragmentViewState) {
        // A pending dismiss event hands the result code to the parent under this fragment's tag and closes the dialog
        state.dismissTwsDialogEvent?.let { event ->
            val resultKey = tag ?: return
            val bundle = bundleOf(TWS_DIALOG_FRAGMENT_RESULT_CODE to event.value)
            // EXTRA is copied back unchanged from the arguments set in newInstance, and is null
            // when the caller gave none.
            bundle.putBundle(EXTRA, arguments?.getBundle(EXTRA))
            parentFragmentManager.setFragmentResult(resultKey, bundle)
            // The event is cleared before dismissing so that a later render of the same state does
            // not send the result a second time.
            viewModel.clearEvent()
            dismiss()
        }

        tvTitle.text = state.title
        tvDesc.visibility = if (state.desc != null) View.VISIBLE else View.GONE
        tvDesc.text = state.desc

        cbNeverShowAgain.visibility = if (state.isSuppressible) View.VISIBLE else View.GONE
        cbNeverShowAgain.isChecked = state.isNeverShowAgainChecked
        state.alternativeSuppressText?.let { cbNeverShowAgain.text = it }

        // Once never-show-again is checked, Cancel is hidden, leaving OK as the only way out,
        // since onStart turns off back-press cancel and outside-touch cancel.
        tvCancel.visibility = if (state.isNeverShowAgainChecked) View.GONE else View.VISIBLE
        tvCancel.text = state.cancelText

        tvOk.text = state.okText
        // A theme attribute from the state wins; otherwise ColorIds.dialog_ok_color is resolved
        // against the button's own theme.
        tvOk.setTextColor(BaseUIUtil.getThemeColor(tvOk.context, state.alternativeOkColorAttr ?: ColorIds.dialog_ok_color))
    }

    override fun onStart() {
        super.onStart()
        // Applied on every start: the dialog cannot be cancelled, and its window spans the full
        // width while its height fits the content.
        dialog?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        }
    }

    override fun logPrefix(): String = "Tws Dialog"

    companion object {

        const val TWS_DIALOG_FRAGMENT_PARAMS: String = "TWS_DIALOG_FRAGMENT_PARAMS"
        const val EXTRA: String = "EXTRA"
        const val TWS_DIALOG_FRAGMENT_RESULT_CODE = "TWS_DIALOG_FRAGMENT_RESULT_CODE"
        /**
         * Values a result listener can compare with what it reads under
         * TWS_DIALOG_FRAGMENT_RESULT_CODE.
         */
        const val RESULT_CODE_CANCEL = 0
        const val RESULT_CODE_OK = 1

        @JvmStatic
        fun newInstance(params: TwsDialogFragmentParams, extra: Bundle? = null): TwsDialogFragment {
            val fragment = TwsDialogFragment()
            val args: Bundle = bundleOf(
                TWS_DIALOG_FRAGMENT_PARAMS to params
            )
            args.putBundle(EXTRA, extra)
            fragment.arguments = args
            return fragment
        }

        /**
         * True when a dialog is shown now or is already present under the tag; false only when
         * suppressed params stop it.
         */
        fun tryShow(fragmentManager: FragmentManager, params: TwsDialogFragmentParams, fragmentTag: String, extra: Bundle? = null): Boolean = showIfAbsent(fragmentManager, params, fragmentTag, extra) != null

        fun tryShowDialog(fragmentManager: FragmentManager, params: TwsDialogFragmentParams, fragmentTag: String, extra: Bundle? = null): Boolean =
            tryShow(fragmentManager, params, fragmentTag, extra)

        @JvmStatic
        fun create(params: TwsDialogFragmentParams): TwsDialogFragment = newInstance(params)

        fun showIfAbsent(fragmentManager: FragmentManager, params: TwsDialogFragmentParams, fragmentTag: String, extra: Bundle? = null): TwsDialogFragment? {
            // Suppression is looked up by params.id, and only for params marked suppressible.
            if (params.isSuppressible && AppServices.instance().isSuppressed(params.id)) return null
            val existingFragment: Fragment? = fragmentManager.findFragmentByTag(fragmentTag)
            val fragment: TwsDialogFragment = if (existingFragment == null) {
                val newFragment = newInstance(params, extra)
                newFragment.show(fragmentManager, fragmentTag)
                newFragment
            } else {
                // A fragment already under this tag is returned as is, with its old params and
                // extra, and is not shown again; a fragment of another type under the same tag
                // makes this cast throw.
                existingFragment as TwsDialogFragment
            }
            return fragment
        }
    }
}
