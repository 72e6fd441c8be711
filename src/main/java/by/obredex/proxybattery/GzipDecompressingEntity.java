/*
 * Reads a gzip-compressed entity as plain bytes by wrapping its stream in GZIPInputStream.
 */
package by.obredex.proxybattery;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class GzipDecompressingEntity extends DecompressingEntity {

	public GzipDecompressingEntity(final HttpEntity entity) {
		super(entity);
	}

	public InputStream decorate(final InputStream wrapped) {
		try {
			// GZIPInputStream reads the gzip header on construction, so a bad or short header
			// fails here and is rethrown unchecked.
			return new GZIPInputStream(wrapped);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The decoded content is no longer gzip and its length is unknown, so no encoding header is
	 * reported and the length is -1.
	 */
	public Header getContentEncoding() {

		return null;
	}

	public long getContentLength() {
		return -1;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
