/*
 * Reacts to a crash callback, when crash upload is enabled in AppConfig, by preparing a crash log
 * report with a prompt on the current activity.
 */
package shared.app;

import android.app.Activity;
import android.view.View;

import app.compat.AndroidResources;
import app.config.DialogFactory;
import messaging.CrashHandler;
import res.StringIds2;
import app.shared.log.Uploader;
import app.shared.persistent.AppConfig;

public class CrashReportHandler implements CrashHandler.Listener {
    /** handles app crashes and logs */
    @Override
    public void onCrash() {
        if (AppConfig.instance.isCrashUploadEnabled()) {
            Activity activity = DialogFactory.getActivity();
            if (activity != null) {
                View view = activity.getWindow().getDecorView();
                if (view != null) {
                    // Posted with a 200 ms delay onto the decor view. With no activity or no view,
                    // nothing is prepared.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Uploader.prepareReport(activity, true, AndroidResources.getString(StringIds2.crash_report_prompt), Uploader.LogType.CRASH);
                        }
                    }, 200L);
                }
            }
        }
    }
}
