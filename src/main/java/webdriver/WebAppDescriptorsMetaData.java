package webdriver;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.config.AppServices;
import utils.MessageUtils;
import utils.StringHelper;

/**
 * The web app descriptor files the server delivers with the DL request (WebAppDescriptorsDownloadPayload):
 * the columns descriptor, the web apps list and the quote details sections. Each is kept as a JSON
 * file in the app's files directory, with the version it came with.
 */
public enum WebAppDescriptorsMetaData implements CommandSink {
    COLUMNS("columns"),
    WEBAPPS("webapps"),
    QD_SECTIONS("qd_sections");

    /** The whole set, as the Kotlin companion of the descriptors: lookups and the update flag. */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private volatile boolean updated;

        private Companion() {
        }

        public List<CommandSink> fileDescriptors() {
            List<CommandSink> files = new ArrayList<CommandSink>();
            for (WebAppDescriptorsMetaData file : values()) {
                files.add(file);
            }
            return files;
        }

        public WebAppDescriptorsMetaData byFileName(String fileName) {
            for (WebAppDescriptorsMetaData file : values()) {
                if (file.fileName.equals(fileName)) {
                    return file;
                }
            }
            return null;
        }

        /** A DL reply was processed: the files may have changed. */
        public void onFilesUpdated() {
            updated = true;
        }

        public boolean isUpdated() {
            return updated;
        }

        public void markHandled() {
            updated = false;
        }
    }

    private final String fileName;

    WebAppDescriptorsMetaData(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getVersion() {
        return fileVersion();
    }

    /** The name the file is stored under (the descriptor name, encoded as stored values are). */
    public String encryptUserFileName() {
        return StringHelper.encryptValue(fileName) + ".json";
    }

    public String fileVersion() {
        String version = read(versionFile());
        return version.isEmpty() ? null : version;
    }

    /** The stored JSON, "" when there is none. */
    public String readFile() {
        return read(contentFile());
    }

    public void saveFile(String version, String contents) {
        write(contentFile(), contents);
        write(versionFile(), version);
    }

    private File contentFile() {
        return new File(dir(), encryptUserFileName());
    }

    private File versionFile() {
        return new File(dir(), encryptUserFileName() + ".version");
    }

    private static File dir() {
        Context context = AppServices.environment().getContext();
        return new File(context.getFilesDir(), "webapp_descriptors");
    }

    private static String read(File file) {
        if (!file.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            MessageUtils.logError("WebAppDescriptorsMetaData: cannot read " + file.getName() + ": " + e);
            return "";
        }
    }

    private static void write(File file, String text) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            MessageUtils.logError("WebAppDescriptorsMetaData: cannot create " + parent);
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            MessageUtils.logError("WebAppDescriptorsMetaData: cannot write " + file.getName() + ": " + e);
        }
    }
}
