/*
 * Builds the job settings JSON from the intent's document type before the superclass workflow
 * activity starts, and stores it back in the same intent.
 */
package com.ib;

import android.os.Bundle;

import com.miteksystems.renbedex.misnapworkflow_UX2.RenbeDexWorkflowActivity_UX2;

import org.json.JSONException;
import org.json.JSONObject;

public class TwsRenbeDexActivity extends RenbeDexWorkflowActivity_UX2{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String docType = getIntent().getStringExtra("RenbeDexDocumentType");
        try {
            JSONObject renbedexSettings = createRenbeDexSettings(docType);
            getIntent().putExtra("renbedex.miteksystems.com.JobSettings", renbedexSettings.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The superclass runs after the settings extra is written; if building the JSON failed, it
        // runs without that extra.
        super.onCreate(savedInstanceState);
    }

    private JSONObject createRenbeDexSettings(String docType) throws JSONException {
        // A missing document type falls back to "ACH", and config.geo is always 0.
        return new JSONObject()
            .put("RenbeDexDocumentType", docType == null ? "ACH" : docType)
            .put("config.geo", 0);
    }

}
