// Stand-in for com.miteksystems.renbedex.misnapworkflow_UX2.RenbeDexWorkflowActivity_UX2, the
// cheque-capture SDK's capture screen (served by no registry). The host here has no capture
// engine: the screen reads its job settings (intent extra "renbedex.miteksystems.com.JobSettings")
// and ends as cancelled.
package com.miteksystems.renbedex.misnapworkflow_UX2;

import android.app.Activity;
import android.os.Bundle;


import org.json.JSONException;
import org.json.JSONObject;

public class RenbeDexWorkflowActivity_UX2 extends Activity {
    public static final String JOB_SETTINGS = "renbedex.miteksystems.com.JobSettings";

    private JSONObject jobSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String settings = getIntent().getStringExtra(JOB_SETTINGS);
        try {
            jobSettings = settings != null ? new JSONObject(settings) : new JSONObject();
        } catch (JSONException e) {
            jobSettings = new JSONObject();
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public JSONObject getJobSettings() {
        return jobSettings;
    }
}
