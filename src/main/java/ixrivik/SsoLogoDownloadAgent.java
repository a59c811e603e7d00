/*
 * Fetches an image for IxriVik through an SSO web-app request instead of a plain URL load.
 * fetchUrl wraps a callback in a CompanyLogoImageRequest and starts it through
 * RestWebAppSsoParamsMgr with a fixed SSO type. On success, the returned Bitmap is re-encoded as
 * PNG bytes. These go to the caller's FetchCallback with type "image/png" and an etag built from
 * the bitmap's hashCode. A failure is only logged.
 */
package ixrivik;

import app.config.AppServices;
import app.config.AppFacade;

import android.graphics.Bitmap;

import display.FileFetcher.FetchCallback;

import app.network.CompanyLogoImageRequest;

import java.io.ByteArrayOutputStream;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.MessageUtils;
import utils.StringCallback;

public class SsoLogoDownloadAgent implements IxriVik.DownloadAgent {

    @Override
    public void fetchUrl(String url, FetchCallback fetchCallback) {
        StringCallback stringCallback = new StringCallback() {

            @Override
            public void onResult(Object result) {
                // The request's result is cast straight to Bitmap.
                handleBitmap((Bitmap)result);
            }

            public void handleBitmap(Bitmap bitmap){

                MessageUtils.logInfo("SSOAuthDownloadAgent: Company Logo image request successful. Result: " + bitmap);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, outputStream);
                byte[] byteArray = outputStream.toByteArray();

                // The etag is the decimal text of the bitmap's hashCode.
                String etag = Integer.toString(bitmap.hashCode());

                fetchCallback.onData(byteArray, "image/png", etag);

            }

            @Override
            public void onFailure(String error) {
                MessageUtils.logError("SSOAuthDownloadAgent: Company Logo image request failed. Reason: " + error);
            }
        };

        CompanyLogoImageRequest logoImageRequest =
                new CompanyLogoImageRequest(url, stringCallback);

        AppFacade appServices = AppServices.getInstance();
        RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoTypeForWebApps =
                RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
        // Starts the logo request through the SSO manager, which receives the request object
        // instead of the URL.
        RestWebAppSsoParamsMgr.startSsoRequest(appServices.getServices(), ssoTypeForWebApps, logoImageRequest);

    }

    @Override
    public void fetchUrlWithTag(String url, String etag, FetchCallback fetchCallback) {

    }

}
