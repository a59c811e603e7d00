package app.shared.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import sab.gt.app.R;

import text.CoreUtils;

/**
 * The "report a problem" dialog Uploader.prepareReport opens: the user adds a comment (and keeps or
 * drops the screenshot taken before it opened) and sends the log bundle; cancelling drops the
 * screenshot.
 */
public class UploadDialog extends AlertDialog {

	public UploadDialog(Activity activity, Uploader uploader) {
		super(activity);
		setOwnerActivity(activity);
		String title = uploader.getReportTitle();
		setTitle(CoreUtils.isNotEmpty(title) ? title : activity.getString(R.string.REPORT_PROBLEM));

		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
		content.setPadding(padding, padding / 2, padding, 0);
		EditText comment = new EditText(activity);
		comment.setId(R.id.comment);
		comment.setHint(R.string.uploadCommentHint);
		content.addView(comment);
		CheckBox screenshot = new CheckBox(activity);
		screenshot.setText(R.string.uploadIncludeScreenshot);
		boolean hasScreenshot = uploader.isTakeScreenshot() && uploader.getScreenshot() != null;
		screenshot.setChecked(hasScreenshot);
		screenshot.setEnabled(hasScreenshot);
		content.addView(screenshot);
		setView(content);

		setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.SEND),
				(dialog, which) -> Uploader.uploadUserReport(activity, true, screenshot.isChecked(),
						comment.getText().toString(), uploader.logType != null ? uploader.logType : Uploader.LogType.USER, null, null));
		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL),
				(dialog, which) -> Uploader.clearScreenshot());
		setOnCancelListener(dialog -> Uploader.clearScreenshot());
	}
}
