package mktdata

/**
 * The exchange type of a fund (the swap sheet's "US native fund" test). The code the server sends
 * is the constant's name.
 */
enum class FundExchangeType {
    NATIVE_US_FUND;

    fun code(): String = name
}
