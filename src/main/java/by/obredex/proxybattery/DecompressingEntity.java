/*
 * Wraps an HttpClient entity so that reading its content goes through a decompressing stream, with
 * subclasses supplying the decompressor through decorate. The raw content stream and this entity
 * are handed to LazyDecompressingInputStream, and writeTo copies whatever getContent yields.
 */
package by.obredex.proxybattery;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public abstract class DecompressingEntity extends HttpEntityWrapper {

	public static final int BUFFER_SIZE = 2048;
	public InputStream content;

	public DecompressingEntity(final HttpEntity wrapped) {
		super(wrapped);
	}

	public abstract InputStream decorate(final InputStream wrapped);

	private InputStream getDecompressingStream() {
		try {
			InputStream in = super.wrappedEntity.getContent();
			return new LazyDecompressingInputStream(in, this);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public InputStream getContent() {
		// A streaming entity's content can be read only once, so its stream is built once and
		// cached; a repeatable entity gets a new stream on each call.
		if (super.wrappedEntity.isStreaming()) {
			if (content == null) {
				content = getDecompressingStream();
			}
			return content;
		} else {
			return getDecompressingStream();
		}
	}

	public void writeTo(final OutputStream outstream) {
		try {
			InputStream instream = getContent();
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int l;
				while ((l = instream.read(buffer)) != -1) {
					outstream.write(buffer, 0, l);
				}
			} finally {
				instream.close();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// T is inferred as RuntimeException at each call and the cast is erased, so the checked
		// exception is thrown as is; the return type lets callers write throw sneakyThrow(t).
		throw (T) t;
	}
}
