/*
 * Shows each snackbar model from the view model over the fragment's content, styled by its success
 * flag.
 */
package sab.gt.fragment.addtowatchlists

import kotlinx.coroutines.flow.FlowCollector
import app.shared.util.BaseUIUtil

internal class SnackBarCollector(
    private val fragment: AddToWatchlistsBottomSheetDialogFragment,
) : FlowCollector<AddToWatchlistsViewModel.SnackBarModel> {

    override suspend fun emit(value: AddToWatchlistsViewModel.SnackBarModel) {
        showSnackBar(value)
    }

    private suspend fun showSnackBar(model: AddToWatchlistsViewModel.SnackBarModel) {
        // Without a context, which happens when the fragment is not attached, the message is
        // dropped and only an error is logged.
        fragment.context?.let { context ->
            BaseUIUtil.showSnackbarText(
                context,
                fragment.content,
                model.text,
                model.isSuccess
            )
        } ?: fragment.logger().err(".collectFlows Can't show snackbar. Context is absent")
    }
}
