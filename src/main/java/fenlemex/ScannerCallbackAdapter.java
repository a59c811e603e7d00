/*
 * Adapts JsonCommand events to a ScannerCallback: failures and resets both become onError, and
 * parsed JSON goes to onSuccess unchanged.
 */
package fenlemex;

import org.json.JSONObject;

import app.command.CommandFlags;
import app.command.JsonCommand;

import app.strings.UiStrings;

import fix.message.ActionContext;

public class ScannerCallbackAdapter extends JsonCommand
{
	/**
	 * This field is never null-checked, so the adapter requires a non-null callback.
	 */
	public final ScannerCallback callback;

	public ScannerCallbackAdapter(ScannerCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void failWithMessage(String message)
	{
		callback.onError(message);
	}

	@Override
	public void reset()
	{
		// A reset is reported to the callback as an error carrying the localized reset message.
		callback.onError(UiStrings.get(UiStrings.RESET_ERROR));
	}

	@Override
	public void handleJson(JSONObject json, ActionContext cb)
	{
		callback.onSuccess(json, cb);
	}

	public interface ScannerCallback
	{
		void onError(String error);

		void onSuccess(JSONObject object, ActionContext cb);
	}

	/**
	 * Identical to the adapter except that it also implements CommandFlags.
	 */
	public static class ScannerCallbackAdapterImpl extends ScannerCallbackAdapter implements CommandFlags
	{
		public ScannerCallbackAdapterImpl(ScannerCallback callback)
		{
			super(callback);
		}
	}
}
