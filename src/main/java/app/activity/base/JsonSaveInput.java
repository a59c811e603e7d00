/*
 * Dialog created by EditFileListener that writes the edited text back to its descriptor file, then
 * shows a toast through the listener's activity. The file's current version is read first and
 * saved together with the new content.
 */
package app.activity.base;

import android.content.Context;
import android.widget.Toast;

import webdriver.WebAppDescriptorsMetaData;

public class JsonSaveInput extends DebugMenu.TextInputDialog {
    public final EditFileListener listener;
    public final WebAppDescriptorsMetaData file;

    public JsonSaveInput(final EditFileListener listener, final Context context,
                         final String title, final String text, final String message,
                         final WebAppDescriptorsMetaData file) {
        super(context, title, text, message);
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void onTextEntered(String s) {
        // A null version is replaced by an empty string before saving, so saveFile never gets null
        // as its version.
        final String version = file.fileVersion();
        file.saveFile(version == null ? "" : version, s);
        Toast.makeText(listener.activity, String.format("Saved changed JSON in \"%s\"", file.getFileName())
                , Toast.LENGTH_SHORT).show();
    }
}
