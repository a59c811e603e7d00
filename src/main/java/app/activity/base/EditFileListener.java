/*
 * Click listener for a list of web-app descriptor files. The clicked position picks an item from
 * the adapter, the item's contents are read, and a JsonSaveInput dialog is created, prefilled with
 * that text, so it can be edited and written back. The listener holds the activity that
 * JsonSaveInput later uses for its toast.
 */
package app.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import webdriver.WebAppDescriptorsMetaData;

public class EditFileListener implements DialogInterface.OnClickListener {
    public final DebugMenu debugMenu;
    public final ArrayAdapter adapter;
    public final Activity activity;

    public EditFileListener(final DebugMenu debugMenu, final ArrayAdapter adapter, final Activity activity) {
        this.debugMenu = debugMenu;
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        // The adapter is raw, so this cast relies on every item being a WebAppDescriptorsMetaData;
        // index is the clicked position.
        final WebAppDescriptorsMetaData file = (WebAppDescriptorsMetaData) adapter.getItem(index);
        final String content = file.readFile();
        new JsonSaveInput(this, activity, String.format("Change \"%s\"", file.getFileName())
                , content, String.format("You can change \"%s\" content even break it", file.getFileName()), file);
    }
}
