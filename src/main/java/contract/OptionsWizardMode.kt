/*
 * Wizard modes keyed by string id; getById maps null or unknown ids to DO_NOT_ADD.
 */
package contract

enum class OptionsWizardMode(val id: String) {
	ADD_WITH_OPTION_CHAIN("ADD_WITH_OPTION_CHAIN"),
	REPLACE_OPTION_CHAIN("REPLACE_OPTION_CHAIN"),
	DO_NOT_ADD("DO_NOT_ADD");

	companion object {
		@JvmStatic
		fun getById(id: String?): OptionsWizardMode {
			return entries.firstOrNull { it.id == id } ?: DO_NOT_ADD
		}
	}
}
