package ixrivik;

/**
 * A cached remote file as kept in the metadata database: the URL it was loaded from, the etag the
 * server gave it, the local file name (storage key), when it was stored and when it was last used.
 * IxriVik checks and revalidates local copies through it (image and video caches alike).
 */
public class RemoteFile {
    public final String url;
    public final String etag;
    public final String fileName;
    public final long createdAt;
    public long lastUsed;

    public RemoteFile(String url, String etag, String fileName, long createdAt, long lastUsed) {
        this.url = url;
        this.etag = etag;
        this.fileName = fileName;
        this.createdAt = createdAt;
        this.lastUsed = lastUsed;
    }

    public String getUrl() {
        return url;
    }

    public String getEtag() {
        return etag;
    }

    public String getFileName() {
        return fileName;
    }

    public String fileName() {
        return fileName;
    }

    /** The storage key of the local copy (its file name). */
    public String getKey() {
        return fileName;
    }

    /** Name for messages: the file name and the URL it came from. */
    public String displayName() {
        return fileName + " (" + url + ")";
    }

    public String getName() {
        return displayName();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    @Override
    public String toString() {
        return "RemoteFile[url=" + url + ", etag=" + etag + ", file=" + fileName + ", created=" + createdAt
                + ", lastUsed=" + lastUsed + "]";
    }
}
