/*
 * Shows the items of a StorageViewModel in a RecyclerView. newInstance stores the storage key in
 * the arguments. onCreateGuarded passes those arguments to SavedStateViewModelFactory as default
 * state, which lets the view model see the key. onViewCreatedGuarded then uses the model for the
 * activity title and to build the adapter. Because viewModel is lateinit, onCreateGuarded must run
 * before onViewCreatedGuarded.
 */
package sab.gt.ui.manageitems

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.activity.base.BaseFragment
import app.shared.activity.base.BaseSubscription
import app.shared.ui.manageitems.ManageableItemAdapter
import sab.gt.app.R
import storage.viewmodel.StorageViewModel

class ManageItemsFragment : BaseFragment<BaseSubscription>() {
    override fun loggerName(): String = "ManageItemsFragment"
    private lateinit var rvList: RecyclerView
    private var adapter: ManageableItemAdapter? = null
    private lateinit var viewModel: StorageViewModel

    companion object {

        fun newInstance(key: String): ManageItemsFragment {
            return ManageItemsFragment().apply {
                arguments = Bundle().apply {
                    putString(STORAGE_KEY_ARGUMENT, key)
                }
            }
        }

        const val STORAGE_KEY_ARGUMENT = "STORAGE_KEY_ARGUMENT"
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The provider is scoped to this fragment, so the same StorageViewModel instance is
        // returned while this fragment's scope lives.
        viewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(requireActivity().application, this, arguments),
        )[StorageViewModel::class.java]
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): BaseSubscription {
        // No live data subscription is used; every key gets NULL_SUBSCRIPTION.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutId = R.layout.manage_items_fragment
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // When activity is null, only an error is logged, and the list setup below still runs.
        activity?.run {
            setTitle(viewModel.model.title())
        } ?: logger().err("FragmentActivity was null inside ${loggerName()}")

        rvList = view.findViewById<RecyclerView>(R.id.rvList)
        // Without an item animator, item changes are applied without animation.
        rvList.itemAnimator = null  // Disable item animations
        // The adapter receives both the RecyclerView and the model, and a reference to it is kept
        // in the adapter field.
        adapter = ManageableItemAdapter(rvList, viewModel.model)
    }
}
