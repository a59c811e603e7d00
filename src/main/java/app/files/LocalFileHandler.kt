/*
 * Gives ImageLoader subclasses a writable local-storage base backed by the shared
 * DefaultAccountMenuLookup instance. Paths pass through unchanged, and saves go straight to that
 * storage.
 */
package app.files

import text.CoreUtils

open abstract class LocalFileHandler : ImageLoader() {
    override val storage: AccountMenuLookup
        get() {
            return DefaultAccountMenuLookup.instance()
        }

    override fun onReset() {
    }

    override val isReadOnly: Boolean
        get() {
            return false
        }

    override fun resolvePath(fileName: String): String {
        return fileName
    }

    override fun saveFile(fileName: String) {
        storage.storeFile(fileName)
    }

    /**
     * Blank names are skipped, and the !! relies on isNotBlank having already rejected null.
     */
    fun saveIfNotEmpty(tempFile: String?) {
        if (CoreUtils.isNotBlank(tempFile)) {
            saveFile(tempFile!!)
        }
    }
}
