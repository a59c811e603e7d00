/*
 * Holds the contract id plus optional leg security type and symbol.
 */
package app.trader.shared.options

data class OptionsWizardParams (val conidex : String, val legSecType : String?, val symbol : String?) {

  constructor(conidex : String) : this(conidex, null, null)
}
