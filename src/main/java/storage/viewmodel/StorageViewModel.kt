/*
 * A ViewModel that reads the storage key from its SavedStateHandle, builds the matching model, and
 * commits and announces it when cleared.
 */
package storage.viewmodel

import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.manage.ManageableItemCodec
import utils.TwsLocalBroadcastObserver

class StorageViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    val storageKey: String
    val model: ManageableItemCodec

    private fun onStorageViewModelCleared() {
        // The commit happens before the broadcast, so the saved event is sent only after commit
        // returns.
        model.commit()
        TwsLocalBroadcastObserver.broadcast(
            "sab.gt.MANAGE_ITEMS_SAVED",
            bundleOf("sab.gt.MANAGE_ITEMS_SAVED_STORAGE_KEY" to storageKey)
        )
    }

    init {
        // Construction fails if the key is missing, and also if StorageModelFactory does not map
        // it.
        storageKey = savedStateHandle.get<String>("STORAGE_KEY_ARGUMENT")
            ?: throw IllegalArgumentException("Storage key must be provided.")

        model = StorageModelFactory.create(storageKey)
    }

    override fun onCleared() {
        super.onCleared()
        onStorageViewModelCleared()
    }
}
