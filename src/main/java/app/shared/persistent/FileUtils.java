/*
 * Helpers for files in the app's private storage. deleteTempFiles removes the entries of the
 * context's file list that a filter accepts, and deleteNewsFiles supplies a filter for one name
 * prefix. openFile hands an existing file to an external viewer through a FileProvider content URI
 * built by createViewIntent. Failures are logged, and when opening they are also shown as a toast
 * rather than thrown.
 */
package app.shared.persistent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import app.shared.ui.table.ItemFilter;

import utils.MessageUtils;

import app.compat.AndroidResources;

import res.StringIds2;

public abstract class FileUtils {

    public static void deleteNewsFiles(Context context) {
        deleteTempFiles(context, new ItemFilter<String>() {
            public boolean isNewsFile(String itemName) {
                return itemName.startsWith("atws_news_");
            }

            @Override
            public boolean accept(String item) {
                return isNewsFile(item);
            }
        });
    }

    public static void deleteTempFiles(Context context, ItemFilter<String> filter) {
        // Starts as an empty array, so a failure while listing falls through to the early return
        // below.
        String fileList[] = new String[0];
        try {
            fileList = context.fileList();
        } catch (Throwable t) {
            MessageUtils.logErrorWithCause("Failed to delete temp files !", t);
        }
        if (fileList == null || fileList.length == 0) {
            return;
        }
        for (String filePath : fileList) {
            if (!filter.accept(filePath)) {
                continue;
            }
            // Names come from fileList, so deleteFile resolves them inside the app's private files
            // directory. A false result is only logged and the loop keeps going.
            final boolean deleted = context.deleteFile(filePath);
            if (deleted) {
                continue;
            }
            MessageUtils.logError("Failed to delete file '" + filePath + "'");
        }
    }

    public static void openFile(final File file, Context context, String typeName) {
        if (file.exists()) {
            try {
                context.startActivity(createViewIntent(context, file, typeName));
            } catch (Exception e) {
                MessageUtils.logErrorWithCause("Failed to open file '" + file + "'", e);
                // typeName serves both as the MIME type given to the intent and as the argument
                // shown in this error text.
                final String errorMsg = AndroidResources.getFormattedString(StringIds2.openFileError, typeName);
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            final String fileNotExistMsg = AndroidResources.getFormattedString(StringIds2.fileNotFound, file.toString());
            Toast.makeText(context, fileNotExistMsg, Toast.LENGTH_LONG).show();
        }
    }

    public static Intent createViewIntent(Context context, File file, String mimeType) {
        // getUriForFile only succeeds when this authority matches a FileProvider declared for the
        // app and the file lies under its configured paths. Otherwise it throws, and openFile
        // catches that.
        Uri fileUri = FileProvider.getUriForFile(context, "sab.gt.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
        intent.setDataAndType(fileUri, mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
