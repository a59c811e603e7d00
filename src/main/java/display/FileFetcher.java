package display;

/**
 * Holder for the fetch callback type.
 */
public abstract class FileFetcher {

    /**
     * Receives fetched file bytes along with both the requested path and the file path.
     */
    public interface FetchCallback {

        /**
         * Called when a file has been fetched.
         */
        public abstract void onData(byte[] data, String path, String filePath);
    }
}
