/*
 * Wraps a byte array as a source whose stream inflates the bytes read from getInput(), and
 * registerFactory passes setFactory a factory that builds a new instance for each byte array.
 */
package shared.app;

import text.ByteSource;
import text.InflatingSource;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class CompressedPayload extends InflatingSource {
	public CompressedPayload(byte[] data) {
		super(data);
	}
	
	public final InflaterInputStream iis = new InflaterInputStream(getInput());

	/**
	 * The same final InflaterInputStream is returned on every call, so a second reader continues
	 * where the first one stopped.
	 */
	@Override
	public InputStream openStream() {
		return iis;
	}
	
	public static class CompressedPayloadFactory implements SourceFactory {
		@Override
		public ByteSource createSource(byte[] data) {
			return new CompressedPayload(data);
		}
	}
	
	public static void registerFactory() {
		setFactory(new CompressedPayloadFactory());
	}
}
