package permissions;

/**
 * Told when the storage permissions request ends (BaseActivity runs the hook once the user has
 * answered).
 */
public interface StoragePermissionsListener {
    void onStoragePermissionsChanged(boolean granted);
}
