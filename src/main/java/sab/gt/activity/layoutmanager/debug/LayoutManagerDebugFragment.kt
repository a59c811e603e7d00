/*
 * Shows a debug table made of two RecyclerViews, a header row and a body list, whose layout
 * managers and header decoration all share one RecyclerTableFragmentLogic. After the view is
 * created, that logic is built from the screen width, the column widths in the subscription's UI
 * state and any saved state. Only then are the adapters and layout managers attached. UI states
 * from the subscription flow into render while the view is at least started, and the button asks
 * the subscription to toggle its refresh.
 */
package sab.gt.activity.layoutmanager.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ui.layoutdebug.LayoutDebugState
import ui.scrolling.RecyclerTableDecoration
import recyclertable.RecyclerTableFragmentLogic
import app.activity.base.BaseFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.ui.recyclertable.TableContainerLayoutManager
import sab.gt.shared.ui.recyclertable.TableRowLayoutManager
import app.shared.util.BaseUIUtil

class LayoutManagerDebugFragment: BaseFragment<LayoutManagerDebugSubscription>() {

    companion object {
        fun newInstance() : LayoutManagerDebugFragment {
            val newFragment = LayoutManagerDebugFragment()
            
            return newFragment
        }
    }

    private lateinit var rvList: RecyclerView
    private lateinit var rvHeader: RecyclerView

    private lateinit var layoutManagerDebugAdapter: LayoutManagerDebugAdapter
    private lateinit var headerAdapter: HeaderAdapter

    /**
     * Used by the list adapter, both layout managers and the header decoration, so it is created
     * in onViewCreatedGuarded before any of them.
     */
    private lateinit var recyclerTableFragmentLogic : RecyclerTableFragmentLogic

    private lateinit var btnToggleMktData: Button

    override fun onCreateGuarded(savedInstanceState: Bundle?) { }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_layout_manager_debug,container,false)

        return view
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) : LayoutManagerDebugSubscription {
        return LayoutManagerDebugSubscription(key)
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        // Writes the table state into the bundle; when the fragment is recreated, that bundle
        // comes back as savedInstanceState and is passed to the new RecyclerTableFragmentLogic.
        recyclerTableFragmentLogic.saveState(outState)
    }


    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view,savedInstanceState)

        assignViewReferences(view)

        // Makes sure the subscription exists before the table is set up
        getOrCreateSubscription()

        val screenWidth = BaseUIUtil.getScreenWidth(activity)
        val columnWidths = getOrCreateSubscription().getUiState().rowSizes
        recyclerTableFragmentLogic = RecyclerTableFragmentLogic(rvList, rvHeader, screenWidth, columnWidths, savedInstanceState)

        layoutManagerDebugAdapter = LayoutManagerDebugAdapter(recyclerTableFragmentLogic, getOrCreateSubscription())

        // With no item animator, rows given to the adapter in render change in place without
        // animation; setHasFixedSize tells RecyclerView that content changes do not alter its own
        // size, so it can skip a full relayout.
        rvList.itemAnimator = null
        rvList.setHasFixedSize(true)
        rvList.adapter = layoutManagerDebugAdapter
        rvList.layoutManager = TableContainerLayoutManager(recyclerTableFragmentLogic, view.context)

        headerAdapter = HeaderAdapter()

        rvHeader.itemAnimator = null
        rvHeader.setHasFixedSize(true)
        rvHeader.layoutManager = TableRowLayoutManager(recyclerTableFragmentLogic, true)
        rvHeader.adapter = headerAdapter

        rvHeader.addItemDecoration(RecyclerTableDecoration(recyclerTableFragmentLogic, rvHeader.context))

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view lifecycle is at least STARTED, is cancelled when
            // it drops below that, and starts again when it returns; the scope ends with the view.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().getUiStateFlow().collectLatest { state ->
                    render(state)
                }
            }
        }

        btnToggleMktData.setOnClickListener {
            getOrCreateSubscription().toggleRefresh()
        }


    }

    private fun assignViewReferences(view: View) {
        btnToggleMktData = view.findViewById(R.id.btnToggleMktData)
        rvList = view.findViewById(R.id.rvList)
        rvHeader = view.findViewById(R.id.rvHeader)
    }

    fun render(state : LayoutDebugState) {

        layoutManagerDebugAdapter.submitList(state.list)
        headerAdapter.submitList(state.header)

        // A toast is shown for every state whose rowClickedEvent is non-null, and clearSelection
        // is called on the subscription right after it.
        state.rowClickedEvent?.let { event ->

            Toast.makeText(context, event.msg, Toast.LENGTH_SHORT).show()

            getOrCreateSubscription().clearSelection()
        }
    }
}
