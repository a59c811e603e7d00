package app.activity.orders.orderconditions

import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import com.google.gson.Gson
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import utils.OrderConditionsInputCell
import utils.OrderConditionsSelector

/**
 * State of the order conditions screen (OrderConditionsFragment): the conditions being edited, joined by
 * "and"/"or" (an "or" starts a new group), the header's submit/cancel choice and the outside-trading-hours
 * flag. The screen is ready once the contract's time zone is known (TimeZoneChangeDetector); then the
 * conditions of the params' message become cells. Each user action changes the state and posts a new
 * OrderConditionsViewState (one-shot events stay in it until the fragment clears them).
 * Decision: at most MAX_CONDITIONS conditions (the screen has a max-reached message, the tree no number).
 */
class OrderConditionsSubscription2(
    key: BaseSubscription.SubscriptionKey,
    private val params: OrderConditionsFragmentParams
) : ActivityStateHost(key), OrderConditionsAdapter.OrderConditionsListener, TimeZoneChangeDetector.TimeZoneListener {

    private val initialMessage: OrderConditionsMessage = params.orderConditionsMessageJson
        ?.let { Gson().fromJson(it, OrderConditionsMessage::class.java) } ?: OrderConditionsMessage.EMPTY

    private val availableConditions: List<AvailableCondition> =
        Gson().fromJson(params.availableConditionListJson, AvailableConditionList::class.java)?.availableConditions.orEmpty()

    /** The condition cells in order; ops[refId] joins a cell to the next one ("and"/"or"). */
    private val cells = ArrayList<ConditionCellItem>()
    private val ops = HashMap<String, String>()

    /** The ref id of a condition being chosen (shown as a placeholder), null when none. */
    private var pendingRefId: String? = null
    private var refCounter = 0

    private var isCancelOrder = initialMessage.orderConditions.isCancelOrder
    private var allowOutsideTradingHours = initialMessage.orderConditions.allowOutsideTradingHours
    private var timeZoneId: String? = null

    /** The message as the screen loaded it (built from the cells, so unchanged cells compare equal). */
    private var loadedMessage: OrderConditionsMessage = initialMessage

    private val state = MutableStateFlow(buildState(null))

    internal val uiStateFlow: StateFlow<OrderConditionsViewState>
        get() = state

    internal val uiState: OrderConditionsViewState
        get() = state.value

    init {
        TimeZoneChangeDetector(params.contractConidEx, this).start()
    }

    override fun loggerName(): String = "OrderConditionsSubscription2"

    // ---- time zone: the screen gets ready

    override fun onTimeZoneChanged(newTimeZone: NavMenuHost) {
        val firstTime = timeZoneId == null
        timeZoneId = newTimeZone.id
        if (firstTime) {
            initialMessage.orderConditions.conditionList.forEach { condition ->
                val type = OrderConditionType.fromKey(condition.conditionType)
                val cell = newCell(type, UIOrderConditionParam.fromOrderConditionParam(condition.param, newTimeZone.id))
                cells.add(cell)
                condition.logicalOperator?.let { ops[cell.conditionItemRefId] = it }
            }
            // The last condition joins nothing.
            cells.lastOrNull()?.let { ops.remove(it.conditionItemRefId) }
            loadedMessage = buildOrderConditionsMessage()
        }
        post()
    }

    // ---- the fragment's queries

    fun findConditionItem(id: String): ConditionCellItem? = cells.firstOrNull { it.getId() == id }

    fun findAvailableCondition(itemId: String): AvailableConditionItem? =
        availableItems().firstOrNull { it.getId() == itemId }

    fun hasPlaceholderCells(): Boolean = pendingRefId != null

    fun hasUnsavedChanges(): Boolean = buildOrderConditionsMessage() != loadedMessage

    fun buildOrderConditionsMessage(): OrderConditionsMessage {
        val list = cells.map { cell ->
            val param = UIOrderConditionParam.toOrderConditionParam(cell.uiOrderConditionParam)
            OrderCondition(cell.conditionType.key, ops[cell.conditionItemRefId],
                cell.conditionType.getCleanOrderConditionParamForResult(param))
        }
        return OrderConditionsMessage(OrderConditionDetails(isCancelOrder, allowOutsideTradingHours, list))
    }

    /** Marks the cells whose input is missing; false (and an error event) when Done can't go on. */
    fun validateConditions(): Boolean {
        var allFilled = true
        for (i in cells.indices) {
            val cell = cells[i]
            val filled = cell.conditionType.isInputCellFilled(cell.uiOrderConditionParam) != false
            if (!filled) allFilled = false
            if (cell.isError == filled) cells[i] = cell.copy(isError = !filled)
        }
        if (!allFilled) {
            post { it.showNotAllCellsFilledErrorEvent = ShowNotAllCellsFilledErrorEvent() }
            return false
        }
        val single = cells.singleOrNull()
        if (single != null && single.conditionType == OrderConditionType.DATE_TIME && single.uiOrderConditionParam.valueOp == "<=") {
            post { it.showStandaloneLteTimeConditionErrorEvent = ShowStandaloneLteTimeConditionErrorEvent() }
            return false
        }
        post()
        return true
    }

    // ---- changes from the fragment's dialogs

    fun confirmConditionRemoval(conditionRefId: String, keepSlot: Boolean) {
        val index = cells.indexOfFirst { it.conditionItemRefId == conditionRefId }
        if (index < 0) return
        cells.removeAt(index)
        ops.remove(conditionRefId)
        if (keepSlot) {
            pendingRefId = conditionRefId
        } else if (index == cells.size && pendingRefId == null) {
            // The last condition went: the one before it now joins nothing.
            cells.lastOrNull()?.let { ops.remove(it.conditionItemRefId) }
        }
        post()
    }

    fun setPriceMethod(conditionRefId: String, methodId: String) {
        updateCell(conditionRefId) { it.uiOrderConditionParam.triggerMethodId = methodId; it }
    }

    fun setConditionDate(conditionRefId: String, date: LocalDate) {
        updateDateTime(conditionRefId, date, null)
    }

    fun setConditionTime(conditionRefId: String, time: LocalTime) {
        updateDateTime(conditionRefId, null, time)
    }

    /** The new condition of an available row, on the contract the search found (or the order's). */
    fun addAvailableCondition(item: AvailableConditionItem, toolSearchResult: OrderConditionsToolSearchResultHolder?) {
        val zone = timeZoneId ?: return
        if (cells.size >= MAX_CONDITIONS) {
            post { it.attemptToAddConditionOverMaxLimitEvent = AttemptToAddConditionOverMaxLimitEvent() }
            return
        }
        val param = item.orderConditionType.getInitialUIOrderConditionParam(zone)
        param.conditionCondIdEx = item.conIdEx
        toolSearchResult?.applyTo(param)
        val cell = newCell(item.orderConditionType, param, pendingRefId)
        cell.conditionType.tryPrefillInitialValueBasedOnCurrentMarketData(cell)
        cells.add(cell)
        pendingRefId = null
        post()
    }

    // ---- one-shot events the fragment has acted on

    fun clearOverMaxLimitEvent() = post { it.attemptToAddConditionOverMaxLimitEvent = null }
    fun clearPriceTriggerSelectorEvent() = post { it.showPriceTriggerSelectorEvent = null }
    fun clearDatePickerEvent() = post { it.showDatePickerEvent = null }
    fun clearTimePickerEvent() = post { it.showTimePickerEvent = null }
    fun clearContractSearchEvent() = post { it.showContractSearchEvent = null }
    fun clearDiscardConditionDialogEvent() = post { it.showDiscardConditionDialogEvent = null }
    fun clearCloseSoftKeyboardEvent() = post { it.closeSoftKeyboardEvent = null }
    fun clearNotAllCellsFilledErrorEvent() = post { it.showNotAllCellsFilledErrorEvent = null }
    fun clearStandaloneLteTimeConditionErrorEvent() = post { it.showStandaloneLteTimeConditionErrorEvent = null }
    fun clearDateTimeInThePastErrorEvent() = post { it.showSelectedDateTimeOccurInThePastErrorEvent = null }

    // ---- the list's actions

    override fun onUserInteraction() {
        post { it.closeSoftKeyboardEvent = CloseSoftKeyboardEvent() }
    }

    override fun onAndSelected(conditionRefId: String) = selectOperator(conditionRefId, AND)

    override fun onOrSelected(conditionRefId: String) = selectOperator(conditionRefId, OR)

    override fun onInputCellChanged(conditionRefId: String, inputCellParams: OrderConditionsInputCell.InputCellParams) {
        updateCell(conditionRefId) { cell ->
            cell.conditionType.saveInputCellValue(cell.uiOrderConditionParam, inputCellParams.valueString)
            cell.copy(inputCellValueString = inputCellParams.valueString, isError = false)
        }
    }

    override fun onSelectorChanged(conditionRefId: String, selectorParams: OrderConditionsSelector.SelectorParams) {
        updateCell(conditionRefId) { cell ->
            cell.uiOrderConditionParam.valueOp = if (selectorParams.isFirstSelected()) "<=" else ">="
            cell.conditionType.changeConditionCellItemBasedOnNewSelectorValue(cell, !selectorParams.isFirstSelected())
        }
    }

    override fun onAvailableConditionSelected(item: AvailableConditionItem, extPositionHeader: OrderConditionsToolSearchResultHolder?) {
        if (cells.size >= MAX_CONDITIONS) {
            post { it.attemptToAddConditionOverMaxLimitEvent = AttemptToAddConditionOverMaxLimitEvent() }
        } else if (item.orderConditionType.toolSearchRequired() && extPositionHeader == null) {
            val secTypes = availableConditions.firstOrNull { it.conditionKey == item.orderConditionType.key }?.secTypeRestrictionList
            post { it.showContractSearchEvent = ShowContractSearchEvent(item.getId(), item.orderConditionType.key, secTypes) }
        } else {
            addAvailableCondition(item, extPositionHeader)
        }
    }

    /** A placeholder goes at once; a condition after the user confirms (the discard dialog). */
    override fun onConditionDeleted(conditionRefId: String, deleteRownlySelectedOrder: Boolean) {
        if (conditionRefId == pendingRefId) {
            pendingRefId = null
            cells.lastOrNull()?.let { ops.remove(it.conditionItemRefId) }
            post()
            return
        }
        val cell = cells.firstOrNull { it.conditionItemRefId == conditionRefId } ?: return
        if (deleteRownlySelectedOrder) {
            post { it.showDiscardConditionDialogEvent = ShowDiscardConditionDialogEvent(cell) }
        } else {
            confirmConditionRemoval(conditionRefId, false)
        }
    }

    override fun onDateEdit(conditionRefId: String) {
        val cell = cells.firstOrNull { it.conditionItemRefId == conditionRefId } ?: return
        val param = cell.uiOrderConditionParam
        post { it.showDatePickerEvent = ShowDatePickerEvent(conditionRefId, param.date, param.contractTimeZoneString) }
    }

    override fun onTimeEdit(conditionRefId: String) {
        val cell = cells.firstOrNull { it.conditionItemRefId == conditionRefId } ?: return
        val param = cell.uiOrderConditionParam
        post { it.showTimePickerEvent = ShowTimePickerEvent(conditionRefId, param.time, param.contractTimeZoneString) }
    }

    override fun onHeaderSelectorChanged(selectorParams: OrderConditionsSelector.SelectorParams) {
        // The first option submits the order, the second cancels it.
        isCancelOrder = !selectorParams.isFirstSelected()
        post()
    }

    override fun onPriceMethodClick(conditionRefId: String) {
        val cell = cells.firstOrNull { it.conditionItemRefId == conditionRefId } ?: return
        val ids = cell.marketDataParam.availablePriceTriggerMethodIds ?: PriceTriggerMethod.entries.map { it.id }
        val current = cell.uiOrderConditionParam.triggerMethodId?.let { PriceTriggerMethod.findById(it).displayName }
        post { it.showPriceTriggerSelectorEvent = ShowPriceTriggerSelectorEvent(conditionRefId, current, ids) }
    }

    override fun onExtHoursChanged() {
        allowOutsideTradingHours = !allowOutsideTradingHours
        post()
    }

    // ---- state

    private fun selectOperator(conditionRefId: String, op: String) {
        val index = cells.indexOfFirst { it.conditionItemRefId == conditionRefId }
        if (index < 0 || params.isModifyMode) return
        if (index == cells.size - 1) {
            // An operator after the last condition opens the slot of the next one.
            if (cells.size >= MAX_CONDITIONS) {
                post { it.attemptToAddConditionOverMaxLimitEvent = AttemptToAddConditionOverMaxLimitEvent() }
                return
            }
            pendingRefId = nextRefId()
        }
        ops[conditionRefId] = op
        post()
    }

    private fun updateDateTime(conditionRefId: String, date: LocalDate?, time: LocalTime?) {
        val cell = cells.firstOrNull { it.conditionItemRefId == conditionRefId } ?: return
        val param = cell.uiOrderConditionParam
        val newDate = date ?: param.date
        val newTime = time ?: param.time
        if (newDate != null && newTime != null &&
            ZonedDateTime.of(newDate, newTime, ZoneId.of(param.contractTimeZoneString)).isBefore(ZonedDateTime.now())) {
            post { it.showSelectedDateTimeOccurInThePastErrorEvent = ShowSelectedDateTimeOccurInThePastErrorEvent() }
            return
        }
        updateCell(conditionRefId) {
            it.uiOrderConditionParam.date = newDate
            it.uiOrderConditionParam.time = newTime
            it.copy(isError = false)
        }
    }

    /** Cells hold a mutable param: a changed cell is posted as a copy with a copied param, so the list sees the change. */
    private fun updateCell(conditionRefId: String, change: (ConditionCellItem) -> ConditionCellItem) {
        val index = cells.indexOfFirst { it.conditionItemRefId == conditionRefId }
        if (index < 0) return
        val cell = cells[index]
        cells[index] = change(cell.copy(uiOrderConditionParam = cell.uiOrderConditionParam.copy()))
        post()
    }

    private fun newCell(type: OrderConditionType, param: UIOrderConditionParam, refId: String? = null): ConditionCellItem {
        val ref = refId ?: nextRefId()
        return ConditionCellItem("cell_$ref", ref, "", params.isModifyMode, false, type,
            type.getInputCellValue(param), param, OrderConditionMarketDataParam())
    }

    private fun nextRefId(): String = "condition_" + (++refCounter)

    private fun availableItems(): List<AvailableConditionItem> {
        if (params.isModifyMode || (cells.isNotEmpty() && pendingRefId == null)) return emptyList()
        val groupId = if (cells.isEmpty()) null else groupIdAt(cells.size)
        val types = availableConditions.map { OrderConditionType.fromKey(it.conditionKey) }
        return types.mapIndexed { i, type ->
            AvailableConditionItem("available_" + type.key, groupId, type, i == 0, i == types.size - 1, params.contractConidEx)
        }
    }

    /** The group of the condition at this position: an "or" before it starts a new group. */
    private fun groupIdAt(position: Int): String {
        var group = 0
        for (i in 0 until position) {
            if (ops[cells[i].conditionItemRefId] == OR) group++
        }
        return "group_$group"
    }

    private fun buildList(): List<IConditionItem> {
        val list = ArrayList<IConditionItem>()
        list.add(ConditionHeaderItem("header", isCancelOrder, params.isConditionalCancellationAllowed, params.isModifyMode))
        if (params.isModifyMode) list.add(ModificationDisclaimerItem("modification_disclaimer"))
        var currentGroup: String? = null
        for (i in cells.indices) {
            val groupId = groupIdAt(i)
            val cell = if (cells[i].groupId == groupId) cells[i] else cells[i].copy(groupId = groupId)
            cells[i] = cell
            if (groupId != currentGroup) {
                if (currentGroup != null) list.add(GroupVerticalEdgeItem(currentGroup, false))
                list.add(GroupVerticalEdgeItem(groupId, true))
                currentGroup = groupId
            }
            list.add(cell)
            val ref = cell.conditionItemRefId
            val op = ops[ref]
            if (op != null) {
                list.add(AndOrItem("op_$ref", ref, op == AND, true, !params.isModifyMode, groupId, params.isModifyMode))
            } else if (i == cells.size - 1 && !params.isModifyMode) {
                list.add(AndOrItem("and_$ref", ref, true, false, true, groupId, false))
                list.add(AndOrItem("or_$ref", ref, false, false, true, groupId, false))
            }
        }
        pendingRefId?.let { list.add(PlaceholderItem("placeholder_$it", it)) }
        list.addAll(availableItems())
        currentGroup?.let { list.add(GroupVerticalEdgeItem(it, false)) }
        if (cells.isNotEmpty()) {
            list.add(AllowExtHoursItem("allow_ext_hours", allowOutsideTradingHours, params.isOutsideTradingHoursAllowed))
        }
        return list
    }

    private fun buildState(previous: OrderConditionsViewState?): OrderConditionsViewState {
        val list = if (timeZoneId != null) buildList() else emptyList()
        return OrderConditionsViewState(
            contractConidEx = params.contractConidEx,
            hasConditionCells = cells.isNotEmpty(),
            list = list,
            useListAnimations = params.useListAnimations,
            isModifyMode = params.isModifyMode,
            startedWithEmptyList = initialMessage.orderConditions.conditionList.isEmpty(),
            isScreenReadyToDisplay = timeZoneId != null,
            attemptToAddConditionOverMaxLimitEvent = previous?.attemptToAddConditionOverMaxLimitEvent,
            showPriceTriggerSelectorEvent = previous?.showPriceTriggerSelectorEvent,
            showDatePickerEvent = previous?.showDatePickerEvent,
            showTimePickerEvent = previous?.showTimePickerEvent,
            showContractSearchEvent = previous?.showContractSearchEvent,
            showDiscardConditionDialogEvent = previous?.showDiscardConditionDialogEvent,
            closeSoftKeyboardEvent = previous?.closeSoftKeyboardEvent,
            showNotAllCellsFilledErrorEvent = previous?.showNotAllCellsFilledErrorEvent,
            showStandaloneLteTimeConditionErrorEvent = previous?.showStandaloneLteTimeConditionErrorEvent,
            showSelectedDateTimeOccurInThePastErrorEvent = previous?.showSelectedDateTimeOccurInThePastErrorEvent,
        )
    }

    /** Posts the current state, with the pending events kept and the given change applied. */
    private fun post(change: (OrderConditionsViewState) -> Unit = {}) {
        val next = buildState(state.value)
        change(next)
        state.value = next
    }

    companion object {
        const val AND = "and"
        const val OR = "or"
        const val MAX_CONDITIONS = 10
    }
}
