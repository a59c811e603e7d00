/*
 * Stores an InternedIdentifier's code and name, plus an optional enabled flag, in a Bundle as a
 * Serializable ConfigurationData under one fixed key, and reads it back. A write replaces any
 * earlier value. A null bundle is ignored on write and gives null on read.
 */
package app.shared.util

import android.os.Build
import android.os.Bundle
import feature.fyi.lib.model.InternedIdentifier
import java.io.Serializable

object ConfigurationBundles {

    private const val CONFIGURATION_EXTRA = "FYI_CONFIGURATION_EXTRA"

    @JvmStatic
    fun putConfiguration(bundle: Bundle?, type: InternedIdentifier) {
        putConfigurationWithEnabled(bundle, type)
    }

    @Suppress("SpellCheckingInspection")
    @JvmStatic
    fun putConfigurationWithEnabled(bundle: Bundle?, type: InternedIdentifier, enabled: Boolean? = null) {
        bundle?.putSerializable(CONFIGURATION_EXTRA, ConfigurationData(type.code, type.name, enabled))
    }

    @JvmStatic
    fun getConfiguration(bundle: Bundle?): ConfigurationData? {
        // On API 33 and later the typed getSerializable overload is used. Older versions cast the
        // result, so any other type stored under the key gives null.
        return if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.TIRAMISU) {
            bundle?.getSerializable(CONFIGURATION_EXTRA, ConfigurationData::class.java)
        } else {
            (bundle?.getSerializable(CONFIGURATION_EXTRA) as? ConfigurationData?)
        }
    }

    data class ConfigurationData(val code: String, val name: String, val enabled: Boolean?) : Serializable
}
