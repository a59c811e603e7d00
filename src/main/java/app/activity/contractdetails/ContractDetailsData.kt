package app.activity.contractdetails

/**
 * The contract details screen's state under the name its Kotlin sections use; the class is
 * [ContractDetailsState].
 */
typealias ContractDetailsData = ContractDetailsState
