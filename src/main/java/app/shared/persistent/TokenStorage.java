/*
 * Stores one authentication token in an encrypted list store: the first list item is the token.
 * encodeRecord and createItem convert a token to and from seven strings: user name, type id,
 * Base64 token bytes, timestamp, mask id, label and region. storeToken replaces the list and calls
 * persist, which runs the onPersist callback passed in by the owner. resetToken, clearToken and
 * setTimestamp all build a new token and store it through storeTokenSafely.
 */
package app.shared.persistent;

import android.util.Base64;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;

import java.util.ArrayList;
import java.util.List;

import shared.app.DeviceInfo;
import text.CoreUtils;
import utils.MessageUtils;

public class TokenStorage extends EncryptedStorage
{
	/**
	 * Run on every persist, so it must be non-null.
	 */
	public final Runnable onPersist;

	public TokenStorage(String key, Runnable onPersist) {
        super(key);
		this.onPersist = onPersist;
    }

	@SuppressWarnings("unchecked")
	@Override
	public List splitItem(Object item) {
		return encodeRecord((LoadedTokenData)item);
	}

	@Override
	public String encryptKey(String key) {
		// The key is prefixed, so tokens stored under different keys are kept apart.
		return "TokenStorage:"+key;
	}

	public void clearToken() {
		resetToken(getToken());
	}

	public void resetToken(LoadedTokenData token) {
		if(token==null) {
			return;
		}
		// The user name and type are kept, while the data is emptied and the timestamp set to 0.
		// When no token is stored, nothing happens.
		LoadedTokenData newToken = new LoadedTokenData(token.getUserName(), TokenByteData.EMPTY_DATA, token.getTokenType(), 0L);
		storeTokenSafely(newToken, "Failed to clear token data!");
    }

	@Override
	public LoadedTokenData createItem(List record) {
		final int N = record.size();
		// An empty record yields a token with no type.
		if(N==0) {
			getLogger().warning(".decodeRecord no items to decode. Using dummy token");
			return LoadedTokenData.ofType(null);
		}

		final String userName = (String)record.get(0);
		final String strTokenType = (String)record.get(1);
		final String tokenDataStr = (String)record.get(2);
		final String timeStampStr = (String)record.get(3);
		// Records with fewer than seven fields still load: the mask id becomes null, which leads
		// to 0, and the label and region become empty.
		final String maskIdStr = record.size() >4? (String)record.get(4) : null;
		final String tokenLabel = record.size()> 5? (String)record.get(5) : "";
		final String region = record.size()> 6? (String)record.get(6) : "";

		XYZSessionTokenType tokenType = null;
		try {
			// A type that is empty or not numeric is logged and left null; an empty type comes
			// from encodeRecord when the token had no type.
			tokenType = XYZSessionTokenType.byId(Integer.parseInt(strTokenType));
		} catch (NumberFormatException e) {
			getLogger().err("decodeRecord. Failed to decode token type:"+strTokenType);
		}

		if(CoreUtils.isEmpty(userName)){
			getLogger().warning(".decodeRecord user is empty. Using dummy token");
			return LoadedTokenData.ofType(tokenType);
		}

		// Empty timestamp or mask fields become 0, and empty token data becomes a zero-length
		// array.
		final long timeStamp = CoreUtils.isEmpty(timeStampStr) ? 0L : Long.parseLong(timeStampStr);
		final byte[] tokenData = CoreUtils.isEmpty(tokenDataStr) ? new byte[0] : Base64.decode(tokenDataStr, Base64.NO_WRAP);
		final long maskId = CoreUtils.isEmpty(maskIdStr)? 0L : Long.parseLong(maskIdStr);

		// Loaded bytes are tagged with STORAGE encryption, which storeToken requires before it
		// will save them again.
		return new LoadedTokenData(userName, new TokenByteData(tokenData, TokenByteData.ENCRYPTION.STORAGE), tokenType, timeStamp, maskId, tokenLabel, region);
	}

	public List encodeRecord(LoadedTokenData item) {
		List record = new ArrayList();
		record.add(item.getUserName());
		record.add(item.getTokenType()==null ? "" : String.valueOf(item.getTokenType().id()));

		record.add(item.getTokenData().isEmpty()
				 ? ""
				 : Base64.encodeToString(item.getTokenData().getData(), Base64.NO_WRAP));

		final long ts = item.getTimeStamp();
		// A timestamp of 0 or Long.MAX_VALUE is written as "0"; any other value is written in
		// decimal. The mask id is handled the same way.
		record.add(MessageUtils.isZeroOrMaxLong(ts)? "0" : String.valueOf(ts));

		final long maskId = item.getMaskId();
		record.add(!MessageUtils.isZeroOrMaxLong(maskId)? String.valueOf(maskId) : "0");

		record.add(item.getLabel());
		record.add(CoreUtils.sanitize(item.getRegion()));

		return record;
	}

	public boolean hasValidToken() {
		LoadedTokenData token = getToken();
		return token!=null && !token.hasUserName() && !token.getTokenData().isEmpty();
	}

	public final void persist() {
		onPersist.run();
		// Logs the saved token only when the country override or auth debug mode is on.
		if(DeviceInfo.isCountryOverrideEnabled() || AuthenticationHandler.isDebug()) {
			getLogger().log(".saveMe Saved: "+getToken(), true);
        }
    }

	public void setTimestamp(long timestamp) {
		LoadedTokenData oldVal = getToken();
		if (oldVal==null){
			getLogger().err(".timestamp Attempt to set timestamp while data is null!");
			return;
		}
		// Copies the user, data, type and label into the five-argument constructor, which takes no
		// mask id or region.
		LoadedTokenData newToken = new LoadedTokenData(oldVal.getUserName(), oldVal.getTokenData(), oldVal.getTokenType(), timestamp, oldVal.getLabel());
		storeTokenSafely(newToken, "Failed to update timestamp!");
	}

	public LoadedTokenData getToken() {
		return getItems().size()>0? (LoadedTokenData)getItems().get(0) : null;
    }

	public void storeToken(LoadedTokenData token) {
		// IllegalAccessError is an Error, not an Exception, so storeTokenSafely's catch does not
		// stop it.
		if(token.getTokenData().getEncryption()!= TokenByteData.ENCRYPTION.STORAGE){
			throw new IllegalAccessError("Attempt to store non encrypted data!");
		}
		// Clearing before adding keeps the list at one item, which is what getToken reads.
		getItems().clear();
		getItems().add(token);
		persist();
	}

	public final void storeTokenSafely(LoadedTokenData token, String errorMessage) {
		try {
			storeToken(token);
		} catch (Exception e) {
			getLogger().err(".tokenDataInt "+errorMessage, e);
		}
	}

	public String getUserName() {
		LoadedTokenData token = getToken();
		return token==null? null : token.getUserName();
	}
}
