/*
 * Holds one order's fields as read from an API message, and merges later messages for the same
 * order into it. OrderRecordFactory reads each field tag from a message, converts the raw value to
 * the field's type and passes everything to the constructor; only the order id is required. diff
 * runs an incoming message through the shared FACTORY, then compares each optional field with this
 * record and keeps the new value only when it is non-null and different. The merged copy and the
 * tag ids of the changed fields come back together in UpdateResult, and the record diff was called
 * on is left unchanged.
 */
package app.order2

import fix.message.ApiMessage
import fix.message.OrderResponseBuilder
import app.contract2.ContractDescriptor
import fix.tag.FieldTags

/**
 * Order data read from API messages.
 */
data class OrderRecord(
    val orderId: Long,

    val parentOrderId: String?,
    val widePriceAttributesMask: Long?,
    val conIdEx: String?,
    val symbol: String?,
    val ocaGroupType: String?,
    val secType: String?,
    val contractDescription1: String?,
    val contractDescription2: String?,
    val contractDescription4: String?,
    val isEventTrading: Boolean?,
    val companyName: String?,
    val listingExchange: String?,
    val directedExchange: String?,
    val orderDescription: String?,
    val bgColor: String?,
    val extPosHolder: String?,
    val side: Char?,
    val status: String?,
    val tif: String?,
    val size: Double?,
    val formattedCumFill: String?,
    val currency: String?,
    val cashQuantity: Double?,
    val orderType: String?,
    val conditionsJson: String?,
    val formattedLimitPrice: String?,
    val formattedAuxPrice: String?,
    val orderDescriptionWithContractAndExchange: String?,
    val usePriceManagementAlgo: Boolean?,
    val offsetPercent: Double?,
    val offsetAmount: String?,
    val trailingAmount: String?,
    val limitPriceOffset: String?,
    val displaySize: Int?,
    val allocationMethodId: Char?,
    val orderOriginatorId: Char?,
    val algoStrategy: String?,
    val isOutsideRTH: Boolean?,
    val account: String?,
    val stopPrice: String?,
    val isUSOvernightTrading: Boolean?,
    val manualOrderTime: Long?,
    val sizeAndFills: String?,
) {
    /**
     * One factory instance is shared by every record. diff parses each update message through it,
     * so a change to how a tag is read in OrderRecordFactory also changes what diff sees as sent
     * or changed.
     */
    companion object {
        /**
         * OrderRecordFactory has no fields and no mutable state, so sharing one instance across
         * calls holds nothing between messages.
         */
        val FACTORY: OrderRecordFactory = OrderRecordFactory()
    }

    /**
     * Yields null when conIdEx is null, and otherwise wraps the string in a ContractDescriptor.
     * Because diff can replace conIdEx, calling this on the record returned by diff may give a
     * different descriptor than calling it on the old record.
     */
    fun toContractId(): ContractDescriptor? {
        return this.conIdEx?.let { ContractDescriptor(it) }
    }

    /**
     * changedTags lists tag ids in the order diff checks the fields, not in the order the
     * constructor declares them. For example, MANUAL_ORDER_TIME is checked and added before
     * STOP_PRICE, although stopPrice is declared first. Each tag appears at most once, and the
     * list is empty when nothing changed.
     */
    data class UpdateResult(
        val newOrderRecord: OrderRecord,
        val changedTags: List<Int>
    )

    // Takes every non-null field of the update that differs from this record and collects the tags of those fields.
    fun diff(updateMessage: ApiMessage): UpdateResult {
        /**
         * The update is a full OrderRecord whose fields are null wherever the message lacked the
         * tag or the factory could not parse the value. The factory requires ORDER_ID, so an
         * update message without it throws before any comparison. The update's orderId is never
         * compared with this one.
         */
        val update: OrderRecord = FACTORY.fromMessage(updateMessage)
        /**
         * Filled in the same sequence as the blocks below. Callers that depend on the position of
         * a tag in this list depend on the order of these blocks.
         */
        val changedTags: MutableList<Int> = mutableListOf()

        val tmp_parentOrderId: String? = this.parentOrderId
        val tmp_parentOrderId_x = update.parentOrderId
        /**
         * Every block follows one rule. A null update value means "not sent", so the old value is
         * kept and no tag is added. A non-null value that equals the old one is also kept
         * silently. Example: old "A" and new "B" gives "B" plus PARENT_ORDER_ID; old "A" and new
         * null keeps "A"; old null and new "X" counts as a change. A field can never be cleared
         * back to null through diff.
         */
        val updated_parentOrderId = if ((tmp_parentOrderId_x != null) && (tmp_parentOrderId != tmp_parentOrderId_x)) {
            changedTags.add(FieldTags.PARENT_ORDER_ID.tagId())
            tmp_parentOrderId_x
        } else { tmp_parentOrderId }

        val tmp_widePriceAttributesMask: Long? = this.widePriceAttributesMask
        val tmp_widePriceAttributesMask_x = update.widePriceAttributesMask
        /**
         * Long? values are compared by value, not by reference. A mask the factory could not parse
         * arrives here as null, so it neither overwrites the stored mask nor adds
         * WIDE_PRICE_ATTRIBUTES_MASK.
         */
        val updated_widePriceAttributesMask = if ((tmp_widePriceAttributesMask_x != null) && (tmp_widePriceAttributesMask != tmp_widePriceAttributesMask_x)) {
            changedTags.add(FieldTags.WIDE_PRICE_ATTRIBUTES_MASK.tagId())
            tmp_widePriceAttributesMask_x
        } else { tmp_widePriceAttributesMask }

        val tmp_conIdEx: String? = this.conIdEx
        val tmp_conIdEx_x = update.conIdEx
        /**
         * Replacing conIdEx here changes the result of toContractId on the returned record.
         */
        val updated_conIdEx = if ((tmp_conIdEx_x != null) && (tmp_conIdEx != tmp_conIdEx_x)) {
            changedTags.add(FieldTags.CON_ID_EX.tagId())
            tmp_conIdEx_x
        } else { tmp_conIdEx }

        val tmp_symbol: String? = this.symbol
        val tmp_symbol_x = update.symbol
        val updated_symbol = if ((tmp_symbol_x != null) && (tmp_symbol != tmp_symbol_x)) {
            changedTags.add(FieldTags.SYMBOL.tagId())
            tmp_symbol_x
        } else { tmp_symbol }

        val tmp_ocaGroupType: String? = this.ocaGroupType
        val tmp_ocaGroupType_x = update.ocaGroupType
        val updated_ocaGroupType = if ((tmp_ocaGroupType_x != null) && (tmp_ocaGroupType != tmp_ocaGroupType_x)) {
            changedTags.add(FieldTags.OCA_GROUP_TYPE.tagId())
            tmp_ocaGroupType_x
        } else { tmp_ocaGroupType }

        val tmp_secType: String? = this.secType
        val tmp_secType_x = update.secType
        val updated_secType = if ((tmp_secType_x != null) && (tmp_secType != tmp_secType_x)) {
            changedTags.add(FieldTags.SEC_TYPE.tagId())
            tmp_secType_x
        } else { tmp_secType }

        val tmp_contractDescription1: String? = this.contractDescription1
        val tmp_contractDescription1_x = update.contractDescription1
        val updated_contractDescription1 = if ((tmp_contractDescription1_x != null) && (tmp_contractDescription1 != tmp_contractDescription1_x)) {
            changedTags.add(FieldTags.CONTRACT_DESCRIPTION_1.tagId())
            tmp_contractDescription1_x
        } else { tmp_contractDescription1 }

        val tmp_contractDescription2: String? = this.contractDescription2
        val tmp_contractDescription2_x = update.contractDescription2
        val updated_contractDescription2 = if ((tmp_contractDescription2_x != null) && (tmp_contractDescription2 != tmp_contractDescription2_x)) {
            changedTags.add(FieldTags.CONTRACT_DESCRIPTION_2.tagId())
            tmp_contractDescription2_x
        } else { tmp_contractDescription2 }

        val tmp_contractDescription4: String? = this.contractDescription4
        val tmp_contractDescription4_x = update.contractDescription4
        val updated_contractDescription4 = if ((tmp_contractDescription4_x != null) && (tmp_contractDescription4 != tmp_contractDescription4_x)) {
            changedTags.add(FieldTags.CONTRACT_DESCRIPTION_4.tagId())
            tmp_contractDescription4_x
        } else { tmp_contractDescription4 }

        val tmp_isEventTrading: Boolean? = this.isEventTrading
        val tmp_isEventTrading_x = update.isEventTrading
        /**
         * Only null counts as absent. A sent false against a stored true is a change, so
         * IS_EVENT_TRADING is added and false is kept.
         */
        val updated_isEventTrading = if ((tmp_isEventTrading_x != null) && (tmp_isEventTrading != tmp_isEventTrading_x)) {
            changedTags.add(FieldTags.IS_EVENT_TRADING.tagId())
            tmp_isEventTrading_x
        } else { tmp_isEventTrading }

        val tmp_companyName: String? = this.companyName
        val tmp_companyName_x = update.companyName
        val updated_companyName = if ((tmp_companyName_x != null) && (tmp_companyName != tmp_companyName_x)) {
            changedTags.add(FieldTags.COMPANY_NAME.tagId())
            tmp_companyName_x
        } else { tmp_companyName }

        val tmp_listingExchange: String? = this.listingExchange
        val tmp_listingExchange_x = update.listingExchange
        val updated_listingExchange = if ((tmp_listingExchange_x != null) && (tmp_listingExchange != tmp_listingExchange_x)) {
            changedTags.add(FieldTags.LISTING_EXCHANGE.tagId())
            tmp_listingExchange_x
        } else { tmp_listingExchange }

        val tmp_directedExchange: String? = this.directedExchange
        val tmp_directedExchange_x = update.directedExchange
        val updated_directedExchange = if ((tmp_directedExchange_x != null) && (tmp_directedExchange != tmp_directedExchange_x)) {
            changedTags.add(FieldTags.DIRECTED_EXCHANGE.tagId())
            tmp_directedExchange_x
        } else { tmp_directedExchange }

        val tmp_orderDescription: String? = this.orderDescription
        val tmp_orderDescription_x = update.orderDescription
        val updated_orderDescription = if ((tmp_orderDescription_x != null) && (tmp_orderDescription != tmp_orderDescription_x)) {
            changedTags.add(FieldTags.ORDER_DESCRIPTION.tagId())
            tmp_orderDescription_x
        } else { tmp_orderDescription }

        val tmp_bgColor: String? = this.bgColor
        val tmp_bgColor_x = update.bgColor
        val updated_bgColor = if ((tmp_bgColor_x != null) && (tmp_bgColor != tmp_bgColor_x)) {
            changedTags.add(FieldTags.BG_COLOR.tagId())
            tmp_bgColor_x
        } else { tmp_bgColor }

        val tmp_extPosHolder: String? = this.extPosHolder
        val tmp_extPosHolder_x = update.extPosHolder
        val updated_extPosHolder = if ((tmp_extPosHolder_x != null) && (tmp_extPosHolder != tmp_extPosHolder_x)) {
            changedTags.add(FieldTags.EXT_POS_HOLDER.tagId())
            tmp_extPosHolder_x
        } else { tmp_extPosHolder }

        val tmp_side: Char? = this.side
        val tmp_side_x = update.side
        /**
         * Compared as single characters. A Char the factory got directly from SIDE.read is used
         * unchanged.
         */
        val updated_side = if ((tmp_side_x != null) && (tmp_side != tmp_side_x)) {
            changedTags.add(FieldTags.SIDE.tagId())
            tmp_side_x
        } else { tmp_side }

        /**
         * Strings are compared by content with ==, so "Filled" and "filled" count as different
         * statuses and add STATUS.
         */
        val tmp_status: String? = this.status
        val tmp_status_x = update.status
        val updated_status = if ((tmp_status_x != null) && (tmp_status != tmp_status_x)) {
            changedTags.add(FieldTags.STATUS.tagId())
            tmp_status_x
        } else { tmp_status }

        val tmp_tif: String? = this.tif
        val tmp_tif_x = update.tif
        val updated_tif = if ((tmp_tif_x != null) && (tmp_tif != tmp_tif_x)) {
            changedTags.add(FieldTags.TIF.tagId())
            tmp_tif_x
        } else { tmp_tif }

        val tmp_size: Double? = this.size
        val tmp_size_x = update.size
        /**
         * Both operands are typed Double?, so Kotlin compares them under IEEE 754. A NaN on both
         * sides is reported as changed on every update, while 0.0 and -0.0 are treated as equal
         * and keep the old value.
         */
        val updated_size = if ((tmp_size_x != null) && (tmp_size != tmp_size_x)) {
            changedTags.add(FieldTags.SIZE.tagId())
            tmp_size_x
        } else { tmp_size }

        val tmp_formattedCumFill: String? = this.formattedCumFill
        val tmp_formattedCumFill_x = update.formattedCumFill
        val updated_formattedCumFill = if ((tmp_formattedCumFill_x != null) && (tmp_formattedCumFill != tmp_formattedCumFill_x)) {
            changedTags.add(FieldTags.FORMATTED_CUM_FILL.tagId())
            tmp_formattedCumFill_x
        } else { tmp_formattedCumFill }

        val tmp_currency: String? = this.currency
        val tmp_currency_x = update.currency
        val updated_currency = if ((tmp_currency_x != null) && (tmp_currency != tmp_currency_x)) {
            changedTags.add(FieldTags.CURRENCY.tagId())
            tmp_currency_x
        } else { tmp_currency }

        val tmp_cashQuantity: Double? = this.cashQuantity
        val tmp_cashQuantity_x = update.cashQuantity
        /**
         * Same floating-point rule as size. A cash quantity of 100.0 against a stored 100.0 adds
         * no tag.
         */
        val updated_cashQuantity = if ((tmp_cashQuantity_x != null) && (tmp_cashQuantity != tmp_cashQuantity_x)) {
            changedTags.add(FieldTags.CASH_QUANTITY.tagId())
            tmp_cashQuantity_x
        } else { tmp_cashQuantity }

        val tmp_orderType: String? = this.orderType
        val tmp_orderType_x = update.orderType
        val updated_orderType = if ((tmp_orderType_x != null) && (tmp_orderType != tmp_orderType_x)) {
            changedTags.add(FieldTags.ORDER_TYPE.tagId())
            tmp_orderType_x
        } else { tmp_orderType }

        /**
         * The JSON is compared as a plain string and never parsed. Two texts that differ only in
         * key order or whitespace count as a change, and CONDITIONS_JSON is added.
         */
        val tmp_conditionsJson: String? = this.conditionsJson
        val tmp_conditionsJson_x = update.conditionsJson
        val updated_conditionsJson = if ((tmp_conditionsJson_x != null) && (tmp_conditionsJson != tmp_conditionsJson_x)) {
            changedTags.add(FieldTags.CONDITIONS_JSON.tagId())
            tmp_conditionsJson_x
        } else { tmp_conditionsJson }

        /**
         * Formatted prices are compared as text, not as numbers. Old "1.50" against new "1.5" adds
         * FORMATTED_LIMIT_PRICE even though both represent the same amount.
         */
        val tmp_formattedLimitPrice: String? = this.formattedLimitPrice
        val tmp_formattedLimitPrice_x = update.formattedLimitPrice
        val updated_formattedLimitPrice = if ((tmp_formattedLimitPrice_x != null) && (tmp_formattedLimitPrice != tmp_formattedLimitPrice_x)) {
            changedTags.add(FieldTags.FORMATTED_LIMIT_PRICE.tagId())
            tmp_formattedLimitPrice_x
        } else { tmp_formattedLimitPrice }

        val tmp_formattedAuxPrice: String? = this.formattedAuxPrice
        val tmp_formattedAuxPrice_x = update.formattedAuxPrice
        val updated_formattedAuxPrice = if ((tmp_formattedAuxPrice_x != null) && (tmp_formattedAuxPrice != tmp_formattedAuxPrice_x)) {
            changedTags.add(FieldTags.FORMATTED_AUX_PRICE.tagId())
            tmp_formattedAuxPrice_x
        } else { tmp_formattedAuxPrice }

        val tmp_orderDescriptionWithContractAndExchange: String? = this.orderDescriptionWithContractAndExchange
        val tmp_orderDescriptionWithContractAndExchange_x = update.orderDescriptionWithContractAndExchange
        val updated_orderDescriptionWithContractAndExchange = if ((tmp_orderDescriptionWithContractAndExchange_x != null) && (tmp_orderDescriptionWithContractAndExchange != tmp_orderDescriptionWithContractAndExchange_x)) {
            changedTags.add(FieldTags.ORDER_DESCRIPTION_WITH_CONTRACT_AND_EXCHANGE.tagId())
            tmp_orderDescriptionWithContractAndExchange_x
        } else { tmp_orderDescriptionWithContractAndExchange }

        val tmp_usePriceManagementAlgo: Boolean? = this.usePriceManagementAlgo
        val tmp_usePriceManagementAlgo_x = update.usePriceManagementAlgo
        val updated_usePriceManagementAlgo = if ((tmp_usePriceManagementAlgo_x != null) && (tmp_usePriceManagementAlgo != tmp_usePriceManagementAlgo_x)) {
            changedTags.add(FieldTags.USE_PRICE_MANAGEMENT_ALGO.tagId())
            tmp_usePriceManagementAlgo_x
        } else { tmp_usePriceManagementAlgo }

        val tmp_offsetPercent: Double? = this.offsetPercent
        val tmp_offsetPercent_x = update.offsetPercent
        /**
         * offsetPercent is Double?, so the IEEE 754 comparison described for size applies here as
         * well.
         */
        val updated_offsetPercent = if ((tmp_offsetPercent_x != null) && (tmp_offsetPercent != tmp_offsetPercent_x)) {
            changedTags.add(FieldTags.OFFSET_PERCENT.tagId())
            tmp_offsetPercent_x
        } else { tmp_offsetPercent }

        val tmp_offsetAmount: String? = this.offsetAmount
        val tmp_offsetAmount_x = update.offsetAmount
        val updated_offsetAmount = if ((tmp_offsetAmount_x != null) && (tmp_offsetAmount != tmp_offsetAmount_x)) {
            changedTags.add(FieldTags.OFFSET_AMOUNT.tagId())
            tmp_offsetAmount_x
        } else { tmp_offsetAmount }

        val tmp_trailingAmount: String? = this.trailingAmount
        val tmp_trailingAmount_x = update.trailingAmount
        val updated_trailingAmount = if ((tmp_trailingAmount_x != null) && (tmp_trailingAmount != tmp_trailingAmount_x)) {
            changedTags.add(FieldTags.TRAILING_AMOUNT.tagId())
            tmp_trailingAmount_x
        } else { tmp_trailingAmount }

        val tmp_limitPriceOffset: String? = this.limitPriceOffset
        val tmp_limitPriceOffset_x = update.limitPriceOffset
        val updated_limitPriceOffset = if ((tmp_limitPriceOffset_x != null) && (tmp_limitPriceOffset != tmp_limitPriceOffset_x)) {
            changedTags.add(FieldTags.LIMIT_PRICE_OFFSET.tagId())
            tmp_limitPriceOffset_x
        } else { tmp_limitPriceOffset }

        /**
         * Any display size that toIntOrNull rejected in the factory arrives as null and is ignored
         * here, so the stored size survives a malformed update.
         */
        val tmp_displaySize: Int? = this.displaySize
        val tmp_displaySize_x = update.displaySize
        val updated_displaySize = if ((tmp_displaySize_x != null) && (tmp_displaySize != tmp_displaySize_x)) {
            changedTags.add(FieldTags.DISPLAY_SIZE.tagId())
            tmp_displaySize_x
        } else { tmp_displaySize }

        /**
         * The factory keeps only the first character of the raw value. Raw values that share a
         * first character compare equal here and add no tag.
         */
        val tmp_allocationMethodId: Char? = this.allocationMethodId
        val tmp_allocationMethodId_x = update.allocationMethodId
        val updated_allocationMethodId = if ((tmp_allocationMethodId_x != null) && (tmp_allocationMethodId != tmp_allocationMethodId_x)) {
            changedTags.add(FieldTags.ALLOCATION_METHOD_ID.tagId())
            tmp_allocationMethodId_x
        } else { tmp_allocationMethodId }

        val tmp_orderOriginatorId: Char? = this.orderOriginatorId
        val tmp_orderOriginatorId_x = update.orderOriginatorId
        val updated_orderOriginatorId = if ((tmp_orderOriginatorId_x != null) && (tmp_orderOriginatorId != tmp_orderOriginatorId_x)) {
            changedTags.add(FieldTags.ORDER_ORIGINATOR_ID.tagId())
            tmp_orderOriginatorId_x
        } else { tmp_orderOriginatorId }

        val tmp_algoStrategy: String? = this.algoStrategy
        val tmp_algoStrategy_x = update.algoStrategy
        val updated_algoStrategy = if ((tmp_algoStrategy_x != null) && (tmp_algoStrategy != tmp_algoStrategy_x)) {
            changedTags.add(FieldTags.ALGO_STRATEGY.tagId())
            tmp_algoStrategy_x
        } else { tmp_algoStrategy }

        val tmp_isOutsideRTH: Boolean? = this.isOutsideRTH
        val tmp_isOutsideRTH_x = update.isOutsideRTH
        /**
         * The value has already been through OrderResponseBuilder.isTrueValue in the factory.
         * Whatever that returns for a present tag is compared here, and only an absent tag yields
         * null.
         */
        val updated_isOutsideRTH = if ((tmp_isOutsideRTH_x != null) && (tmp_isOutsideRTH != tmp_isOutsideRTH_x)) {
            changedTags.add(FieldTags.IS_OUTSIDE_RTH.tagId())
            tmp_isOutsideRTH_x
        } else { tmp_isOutsideRTH }

        val tmp_account: String? = this.account
        val tmp_account_x = update.account
        val updated_account = if ((tmp_account_x != null) && (tmp_account != tmp_account_x)) {
            changedTags.add(FieldTags.ACCOUNT.tagId())
            tmp_account_x
        } else { tmp_account }

        val tmp_isUSOvernightTrading: Boolean? = this.isUSOvernightTrading
        val tmp_isUSOvernightTrading_x = update.isUSOvernightTrading
        val updated_isUSOvernightTrading = if ((tmp_isUSOvernightTrading_x != null) && (tmp_isUSOvernightTrading != tmp_isUSOvernightTrading_x)) {
            changedTags.add(FieldTags.IS_US_OVERNIGHT_TRADING.tagId())
            tmp_isUSOvernightTrading_x
        } else { tmp_isUSOvernightTrading }

        /**
         * This check runs before stopPrice and after isUSOvernightTrading, which is why
         * MANUAL_ORDER_TIME sits between those tags in changedTags.
         */
        val tmp_manualOrderTime: Long? = this.manualOrderTime
        val tmp_manualOrderTime_x = update.manualOrderTime
        val updated_manualOrderTime = if ((tmp_manualOrderTime_x != null) && (tmp_manualOrderTime != tmp_manualOrderTime_x)) {
            changedTags.add(FieldTags.MANUAL_ORDER_TIME.tagId())
            tmp_manualOrderTime_x
        } else { tmp_manualOrderTime }

        val tmp_stopPrice: String? = this.stopPrice
        val tmp_stopPrice_x = update.stopPrice
        val updated_stopPrice = if ((tmp_stopPrice_x != null) && (tmp_stopPrice != tmp_stopPrice_x)) {
            changedTags.add(FieldTags.STOP_PRICE.tagId())
            tmp_stopPrice_x
        } else { tmp_stopPrice }

        val tmp_sizeAndFills: String? = this.sizeAndFills
        val tmp_sizeAndFills_x = update.sizeAndFills
        /**
         * Last check. If a field is added to the constructor and the factory but gets no block
         * here, copy keeps the old value and the field never shows up in changedTags.
         */
        val updated_sizeAndFills = if ((tmp_sizeAndFills_x != null) && (tmp_sizeAndFills != tmp_sizeAndFills_x)) {
            changedTags.add(FieldTags.SIZE_AND_FILLS.tagId())
            tmp_sizeAndFills_x
        } else { tmp_sizeAndFills }

        /**
         * copy builds a new instance and leaves this record as it was. orderId is not passed, so
         * the merged record always keeps this record's orderId, whatever the update carried.
         */
        val newOrderRecord: OrderRecord = copy(parentOrderId = updated_parentOrderId,
            widePriceAttributesMask = updated_widePriceAttributesMask,
            conIdEx = updated_conIdEx,
            symbol = updated_symbol,
            ocaGroupType = updated_ocaGroupType,
            secType = updated_secType,
            contractDescription1 = updated_contractDescription1,
            contractDescription2 = updated_contractDescription2,
            contractDescription4 = updated_contractDescription4,
            isEventTrading = updated_isEventTrading,
            companyName = updated_companyName,
            listingExchange = updated_listingExchange,
            directedExchange = updated_directedExchange,
            orderDescription = updated_orderDescription,
            bgColor = updated_bgColor,
            extPosHolder = updated_extPosHolder,
            side = updated_side,
            status = updated_status,
            tif = updated_tif,
            size = updated_size,
            formattedCumFill = updated_formattedCumFill,
            currency = updated_currency,
            cashQuantity = updated_cashQuantity,
            orderType = updated_orderType,
            conditionsJson = updated_conditionsJson,
            formattedLimitPrice = updated_formattedLimitPrice,
            formattedAuxPrice = updated_formattedAuxPrice,
            orderDescriptionWithContractAndExchange = updated_orderDescriptionWithContractAndExchange,
            usePriceManagementAlgo = updated_usePriceManagementAlgo,
            offsetPercent = updated_offsetPercent,
            offsetAmount = updated_offsetAmount,
            trailingAmount = updated_trailingAmount,
            limitPriceOffset = updated_limitPriceOffset,
            displaySize = updated_displaySize,
            allocationMethodId = updated_allocationMethodId,
            orderOriginatorId = updated_orderOriginatorId,
            algoStrategy = updated_algoStrategy,
            isOutsideRTH = updated_isOutsideRTH,
            account = updated_account,
            stopPrice = updated_stopPrice,
            isUSOvernightTrading = updated_isUSOvernightTrading,
            manualOrderTime = updated_manualOrderTime,
            sizeAndFills = updated_sizeAndFills)

        /**
         * The caller gets both the merged record and the list of tags that differ. An update that
         * matches this record on every sent field returns an empty list and a record equal to this
         * one.
         */
        return UpdateResult(newOrderRecord, changedTags)
    }

    /**
     * Turns one message into an OrderRecord with one read per field tag. readString is used for
     * text fields, and read is used for the rest, followed by a conversion where the field's type
     * needs one. A missing tag gives null for every field except orderId.
     */
    class OrderRecordFactory {
        fun fromMessage(message: ApiMessage): OrderRecord {
            // The only required field. When the message has no ORDER_ID, !! throws a
            // NullPointerException, and this happens for diff's update messages as well as initial
            // ones.
            val orderId = FieldTags.ORDER_ID.read(message)!!
            val parentOrderId = FieldTags.PARENT_ORDER_ID.readString(message)
            // The raw value is parsed with toLongOrNull. Text that is not a whole number, such as
            // "12x", becomes null instead of throwing, and diff then treats it as not sent.
            val widePriceAttributesMask = FieldTags.WIDE_PRICE_ATTRIBUTES_MASK.read(message)?.toLongOrNull()
            val conIdEx = FieldTags.CON_ID_EX.readString(message)
            val symbol = FieldTags.SYMBOL.readString(message)
            val ocaGroupType = FieldTags.OCA_GROUP_TYPE.readString(message)
            val secType = FieldTags.SEC_TYPE.readString(message)
            val contractDescription1 = FieldTags.CONTRACT_DESCRIPTION_1.readString(message)
            val contractDescription2 = FieldTags.CONTRACT_DESCRIPTION_2.readString(message)
            val contractDescription4 = FieldTags.CONTRACT_DESCRIPTION_4.readString(message)
            // Read without conversion, so the value FieldTags yields for IS_EVENT_TRADING must
            // already be a Boolean?. Compare isOutsideRTH below, which goes through isTrueValue.
            val isEventTrading = FieldTags.IS_EVENT_TRADING.read(message)
            val companyName = FieldTags.COMPANY_NAME.readString(message)
            val listingExchange = FieldTags.LISTING_EXCHANGE.readString(message)
            val directedExchange = FieldTags.DIRECTED_EXCHANGE.readString(message)
            val orderDescription = FieldTags.ORDER_DESCRIPTION.readString(message)
            val bgColor = FieldTags.BG_COLOR.readString(message)
            val extPosHolder = FieldTags.EXT_POS_HOLDER.readString(message)
            // Taken as the Char? that SIDE.read yields, while allocationMethodId and
            // orderOriginatorId below take the first element of the raw value.
            val side = FieldTags.SIDE.read(message)
            val status = FieldTags.STATUS.readString(message)
            val tif = FieldTags.TIF.readString(message)
            val size = FieldTags.SIZE.read(message)?.toDouble()
            val formattedCumFill = FieldTags.FORMATTED_CUM_FILL.readString(message)
            val currency = FieldTags.CURRENCY.readString(message)
            val cashQuantity = FieldTags.CASH_QUANTITY.read(message)?.toDouble()
            val orderType = FieldTags.ORDER_TYPE.readString(message)
            val conditionsJson = FieldTags.CONDITIONS_JSON.readString(message)
            val formattedLimitPrice = FieldTags.FORMATTED_LIMIT_PRICE.readString(message)
            val formattedAuxPrice = FieldTags.FORMATTED_AUX_PRICE.readString(message)
            val orderDescriptionWithContractAndExchange = FieldTags.ORDER_DESCRIPTION_WITH_CONTRACT_AND_EXCHANGE.readString(message)
            val usePriceManagementAlgo = FieldTags.USE_PRICE_MANAGEMENT_ALGO.read(message)
            val offsetPercent = FieldTags.OFFSET_PERCENT.read(message)?.toDoubleOrNull()
            val offsetAmount = FieldTags.OFFSET_AMOUNT.readString(message)
            val trailingAmount = FieldTags.TRAILING_AMOUNT.readString(message)
            val limitPriceOffset = FieldTags.LIMIT_PRICE_OFFSET.readString(message)
            // toIntOrNull also yields null for values outside Int. For example, "3000000000"
            // exceeds 2147483647 and becomes null rather than wrapping around.
            val displaySize = FieldTags.DISPLAY_SIZE.read(message)?.toIntOrNull()
            // Only the first character is kept, so "AB" becomes 'A' and an empty value becomes
            // null. orderOriginatorId on the next line is read the same way.
            val allocationMethodId = FieldTags.ALLOCATION_METHOD_ID.read(message)?.firstOrNull()
            val orderOriginatorId = FieldTags.ORDER_ORIGINATOR_ID.read(message)?.firstOrNull()
            val algoStrategy = FieldTags.ALGO_STRATEGY.readString(message)
            // An absent tag stays null. A present value is passed to
            // OrderResponseBuilder.isTrueValue, and its result is stored. This differs from
            // isEventTrading, which is used as read.
            val isOutsideRTH = FieldTags.IS_OUTSIDE_RTH.read(message)?.let { OrderResponseBuilder.isTrueValue(it) }
            val account = FieldTags.ACCOUNT.readString(message)
            val stopPrice = FieldTags.STOP_PRICE.readString(message)
            val isUSOvernightTrading = FieldTags.IS_US_OVERNIGHT_TRADING.read(message)?.let { OrderResponseBuilder.isTrueValue(it) }
            // Read directly into a Long?, with no parsing step of its own.
            val manualOrderTime = FieldTags.MANUAL_ORDER_TIME.read(message)
            val sizeAndFills = FieldTags.SIZE_AND_FILLS.readString(message)

            // Named arguments tie each local value to its field, so the order of the reads above
            // does not matter to the result. This constructor call, the matching block in diff and
            // the copy call in diff must all name the same fields.
            return OrderRecord(orderId = orderId,
                parentOrderId = parentOrderId,
                widePriceAttributesMask = widePriceAttributesMask,
                conIdEx = conIdEx,
                symbol = symbol,
                ocaGroupType = ocaGroupType,
                secType = secType,
                contractDescription1 = contractDescription1,
                contractDescription2 = contractDescription2,
                contractDescription4 = contractDescription4,
                isEventTrading = isEventTrading,
                companyName = companyName,
                listingExchange = listingExchange,
                directedExchange = directedExchange,
                orderDescription = orderDescription,
                bgColor = bgColor,
                extPosHolder = extPosHolder,
                side = side,
                status = status,
                tif = tif,
                size = size,
                formattedCumFill = formattedCumFill,
                currency = currency,
                cashQuantity = cashQuantity,
                orderType = orderType,
                conditionsJson = conditionsJson,
                formattedLimitPrice = formattedLimitPrice,
                formattedAuxPrice = formattedAuxPrice,
                orderDescriptionWithContractAndExchange = orderDescriptionWithContractAndExchange,
                usePriceManagementAlgo = usePriceManagementAlgo,
                offsetPercent = offsetPercent,
                offsetAmount = offsetAmount,
                trailingAmount = trailingAmount,
                limitPriceOffset = limitPriceOffset,
                displaySize = displaySize,
                allocationMethodId = allocationMethodId,
                orderOriginatorId = orderOriginatorId,
                algoStrategy = algoStrategy,
                isOutsideRTH = isOutsideRTH,
                account = account,
                stopPrice = stopPrice,
                isUSOvernightTrading = isUSOvernightTrading,
                manualOrderTime = manualOrderTime,
                sizeAndFills = sizeAndFills)
        }
    }
}
