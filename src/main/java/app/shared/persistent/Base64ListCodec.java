/*
 * Turns a list of items into one Base64 string and back, storing each item as a row of separately
 * encoded text chunks. Subclasses supply how an item is split into chunks (splitItem), how each
 * chunk is encoded and decoded, and how an item is rebuilt from its decoded chunks (createItem).
 * serialize walks getItems, ends every chunk with CHUNK_SEPARATOR and every item with
 * ITEM_SEPARATOR, then Base64-encodes the whole text. load reverses this and replaces the items
 * through setItems. Failures are logged through the logger named by encryptKey and are not thrown.
 */
package app.shared.persistent;

import com.connection.fix.FixUtils;

import text.CoreUtils;
import text.Logger;
import text.StringSplitter;
import utils.AesHmacCrypt;
import utils.BaseLogger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.webapp.Loadable;
import app.webapp.Serializable2;

public abstract class Base64ListCodec<T> implements Serializable2, Loadable {
	public final Logger logger;
	public List<T> items = new ArrayList<>();

	public abstract String encryptKey(String key);
	public abstract String encodeValue(String value) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
	public abstract String decodeValue(String value) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

	/**
	 * The logger's name is whatever encryptKey returns for key, and encryptKey runs here, before
	 * any subclass constructor body.
	 */
	public Base64ListCodec(String key) {
		logger = new BaseLogger(encryptKey(key));
	}

	public Logger getLogger() {
		return logger;
	}

	@Override
	public String serialize() {
		StringBuilder sb = new StringBuilder();
		for (T item : getItems()) {
			// splitItem returns a raw List that is cast to strings, so a chunk that is not a
			// String throws ClassCastException while the loop iterates.
			for (String chunk : (List<String>) splitItem(item)) {
				try {
					sb.append(encodeValue(chunk));
				}catch (Exception e) {
					getLogger().err(".encode Failed to encode item", e);
				}
				// The separator is written even when encoding failed, so a failed chunk leaves an
				// empty slot and later chunks keep their positions; for chunks a and b an item
				// becomes enc(a), CHUNK_SEPARATOR, enc(b), CHUNK_SEPARATOR, then ITEM_SEPARATOR.
				sb.append(CHUNK_SEPARATOR);
			}
			sb.append(ITEM_SEPARATOR);
		}
		String ret;
		try {
			// On failure the whole result is the empty string, not a partial encoding.
			ret = AesHmacCrypt.base64EncodeString(sb.toString());
		} catch (Exception e) {
			getLogger().err(String.format(".encode Failed to encode data '%s' to Base64!", sb), e);
			ret = "";
		}
		return ret;
	}

	public abstract List splitItem(T item);

	public List<T> getItems() {
		return items;
	}

	/**
	 * Stores a copy, so later changes to the caller's list don't reach items, whereas getItems
	 * hands out the live list.
	 */
	public void setItems(List<T> items) {
		this.items = new ArrayList<>(items);
	}

	public abstract T createItem(List<String> items);

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void load(String stream) {
		String normalljzed = null;
		try {
			// If the input is not valid Base64 the method returns here and items keep their
			// previous contents.
			normalljzed = AesHmacCrypt.base64DecodeString(stream);
		} catch (Exception e) {
			getLogger().err(String.format(".decode Failed to decode '%s' from Base64!", stream), e);
			return;
		}
		List ret = new ArrayList();
		StringSplitter splitter = new StringSplitter(normalljzed, ITEM_SEPARATOR);
		while (splitter.hasMoreTokens()) {
			List items = new ArrayList();
			// String.split drops the empty string after the final CHUNK_SEPARATOR, and also any
			// empty chunks just before it, so createItem can receive fewer chunks than splitItem
			// produced.
			for (String chunk : splitter.nextToken().split(CHUNK_SEPARATOR)) {
				try {
					// An empty chunk becomes null. A chunk that fails to decode also becomes null,
					// so the later chunks of that item keep their positions.
					items.add(CoreUtils.isNotEmpty(chunk) ? decodeValue(chunk) : null);
				} catch (Exception e) {
					getLogger().err(String.format(".decode Failed to decode '%s'", chunk), e);
					items.add(null);
				}
			}
			ret.add(createItem(items));
		}
		// The items are replaced as a whole, and only after every row has been rebuilt.
		setItems(ret);
	}

	 public static final String CHUNK_SEPARATOR = FixUtils.recordSeparator;
	 public static final String ITEM_SEPARATOR = FixUtils.groupSeparator;
}
