package pb

/**
 * The manage-items screen's model under the name ManageableItemAdapter imports: the one the
 * storage view model creates (storage.viewmodel.StorageModelFactory).
 */
typealias ManageableItemCodec = app.manage.ManageableItemCodec
