package app.activity.contractdetails

import account.Account
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import orders.list.OrderRow
import portfolio.isNonZeroValue

class BottomSheetToHeaderViewModel : ViewModel() {

  val accountInfo = MutableLiveData<AccountInfo>()
  val selectedContract = MutableLiveData<ContractDetails>()
  val contractDetails = MutableLiveData<ContractDetails>()
  val relatedCount = MutableLiveData<Int>()
  val orderCounts = MutableLiveData<OrderCounts>()
  val accountChange = MutableLiveData<Account>()
  /** The first order of the contract, shown in the header's order row. */
  val orderSummary = MutableLiveData<OrderRow>()
  /** The position's zigzag (exercise) text; the header's zigzag icon shows by it. */
  val positionSummary = MutableLiveData<String?>()
  val titleMode = MediatorLiveData<TitleMode>()
  val changedData = MediatorLiveData<ChangedDataType>()
  private val exchangeAvailableData = MutableLiveData<Boolean>()

  /** Whether the position can be exchanged (the position fragment posts it with each record; the header shows the
   *  exchange tooltip by it). */
  fun exchangeAvailable(): MutableLiveData<Boolean> = exchangeAvailableData

  /** The position's zigzag (exercise) text (the position fragment's name for positionSummary). */
  fun zigzagText(): MutableLiveData<String?> = positionSummary

  // [0] position, [1] partitioned position, [2] related positions, [3] orders
  private val titleFlags = booleanArrayOf(false, false, false, false)

  init {
    titleMode.addSource(accountInfo) {
      // Flags 0 and 1 come from the same account update, so each new value replaces both.
      titleFlags[0] = it.accountId.isNonZeroValue()
      titleFlags[1] = it.isActive
      updateTitleMode()
    }
    titleMode.addSource(relatedCount) {
      // Flags 2 and 3 keep their last value until their own source posts again.
      titleFlags[2] = it > 0
      updateTitleMode()
    }
    titleMode.addSource(orderCounts) {
      titleFlags[3] = it.orders > 0
      updateTitleMode()
    }
    changedData.addSource(accountChange) {
      // Any account change, even to the same account, posts SELECTED_ACCOUNT again.
      changedData.value = ChangedDataType.SELECTED_ACCOUNT
    }
  }

  fun isOrdersMode() = titleMode.value == TitleMode.ORDERS

  fun isRelatedPositionsMode() = titleMode.value == TitleMode.RELATED_POSITIONS

  private fun updateTitleMode() {
    // Order sets priority: a partitioned position wins over a position, then related positions,
    // then orders. Example: an active account with two related positions still gives
    // PARTITIONED_POSITION.
    val newTitleMode = when {
      titleFlags[1] -> TitleMode.PARTITIONED_POSITION
      titleFlags[0] -> TitleMode.POSITION
      titleFlags[2] -> TitleMode.RELATED_POSITIONS
      titleFlags[3] -> TitleMode.ORDERS
      else -> TitleMode.NONE
    }

    // Only a real change is posted, so observers do not rerun for an unchanged mode.
    if (newTitleMode != titleMode.value) {
      titleMode.value = newTitleMode
    }
  }

  companion object

  class AccountInfo(
    val accountId: String?,
    val isActive: Boolean
  )

  class ContractDetails(
    val name: String?,
    val type: String?,
    val code: String?,
    val currency: String?,
    val exchange: String?,
    val expiry: String?,
    val lotSize: Int,
    val description: String?,
    val isSettled: Boolean,
    val quantity: Int
  )

  class OrderCounts(
    val orders: Int,
    val partitioned: Int,
    val positions: Int
  )

  enum class ChangedDataType {
    SELECTED_ACCOUNT,
    NONE
  }

  enum class TitleMode {
    POSITION,
    PARTITIONED_POSITION,
    RELATED_POSITIONS,
    ORDERS,
    NONE
  }
}
