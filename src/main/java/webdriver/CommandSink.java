package webdriver;

/**
 * A descriptor file the DL (download) request lists: its name and the version the app holds
 * (null when it holds none).
 */
public interface CommandSink {

    String getFileName();

    String getVersion();
}
