/*
 * Requests a company logo over SSO and hands the caller a decoded Bitmap. The constructor wraps
 * the caller's StringCallback in a DelegatingCallback, and createCallback builds an anonymous
 * SsoCallback around it. In that callback, readBody turns the raw response stream into a Base64
 * PNG string, and handleResponse decodes the result's body string back into a Bitmap. It then
 * reports either the bitmap or a failure message.
 */
package app.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.net.HttpCallback;
import app.net.HttpCallbackResult;

import cqe.HttpRequestExecutorProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import utils.MessageUtils;
import utils.StringCallback;

public class CompanyLogoImageRequest extends SsoRequest
{
	public CompanyLogoImageRequest(String serviceString, StringCallback callback)
	{
		// Parameters and cookie name are null here; the wrapper matters because SsoRequest.detach
		// casts the listener to DelegatingCallback.
		super("CompanyLogoImageRequest", serviceString, null, null, new DelegatingCallback(callback), HttpRequestExecutorProvider.RequestType.COMPANY_LOGO);
	}

	@Override
	public HttpCallback createCallback(StringCallback callback)
	{
		// Passing this as the ISsoParametersListener means the request itself is the listener that
		// SsoCallback unregisters on response or failure.
		return new SsoCallback("CompanyLogoMetadataSSOCallback", callback, this)
		{
			@Override
			public boolean isRetryable()
			{
				return true;
			}

			@Override
			public void onResult(Object result)
			{
				// Any result that is not an HttpCallbackResult fails here with a
				// ClassCastException.
				handleResponse((HttpCallbackResult) result);
			}

			@Override
			public String readBody(InputStream inStream)
			{
				// decodeStream returns null when the stream is not a decodable image; PNG is
				// lossless, so the quality of 100 has no effect.
				Bitmap bitmap = BitmapFactory.decodeStream(inStream);
				if (bitmap != null)
				{
					ByteArrayOutputStream outstr = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
					return Base64.encodeToString(outstr.toByteArray(), Base64.DEFAULT);
				} else
				{
					MessageUtils.logError("CompanyLogoImageSSOCallback: cannot encode bitmap image, InputStream=" + inStream);
					// An undecodable image yields an empty body rather than null.
					return "";
				}
			}

			@Override
			public void handleResponse(HttpCallbackResult result)
			{
				// The superclass call unregisters the SSO listener before either callback method
				// runs.
				super.handleResponse(result);

				String imageLogoBase64Data = result.getBody();

				try
				{
					// Base64.decode throws IllegalArgumentException on malformed input, which the
					// generic catch below turns into onFailure.
					byte[] imageLogoBinaryData = Base64.decode(imageLogoBase64Data, Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageLogoBinaryData, 0, imageLogoBinaryData.length);

					// callback is the inherited field holding the caller's StringCallback
					if (bitmap != null)
						callback.onResult(bitmap);
					else
						callback.onFailure("CompanyLogoImageSSOCallback: Service response error, bitmap is null. Service response: " + imageLogoBase64Data);
				} catch (Exception e)
				{
					MessageUtils.logErrorWithCause(e.getMessage(), e);

					// The failure text embeds the whole Base64 body, so it can be long.
					callback.onFailure("CompanyLogoImageSSOCallback: Service response (" + imageLogoBase64Data + ") processing error: " + e.getMessage());
				}
			}
		};
	}
}
