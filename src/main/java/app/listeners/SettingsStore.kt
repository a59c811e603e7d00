/*
 * Keeps key-value settings in memory in three HashMaps, one per value type, so the same key can
 * hold an int, a string and a boolean independently of each other.
 */
package app.listeners

object SettingsStore {

	private val intValues = HashMap<String, Int>()
	private val stringValues = HashMap<String, String>()
	private val booleanValues = HashMap<String, Boolean>()

	@JvmStatic
	fun clearAll() {
		booleanValues.clear()
		intValues.clear()
		stringValues.clear()
	}

	@JvmStatic
	fun getBoolean(key: String):Boolean {
		// A missing boolean reads as false, while the int and string getters return null for a
		// missing key.
		return booleanValues[key] ?: false
	}

	@JvmStatic
	fun getInt(key: String): Int? {
		return intValues[key]
	}

	@JvmStatic
	fun getString(key: String):String? {
		return stringValues[key]
	}

	@JvmStatic
	fun putInt(key: String, value: Int) {
		intValues[key] = value
	}

	@JvmStatic
	fun putString(key: String, value: String) {
		stringValues[key] = value
	}

	@JvmStatic
	fun putBoolean(key: String, value: Boolean) {
		booleanValues[key] = value
	}

}
