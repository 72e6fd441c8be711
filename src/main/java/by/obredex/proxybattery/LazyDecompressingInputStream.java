package by.obredex.proxybattery;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads through the entity's decompressing stream, which is made from the wrapped stream on first
 * use, so an entity that is never read never has its compressed header read either.
 */
public class LazyDecompressingInputStream extends InputStream {

	public final InputStream wrappedStream;
	public final DecompressingEntity decompressingEntity;
	public InputStream wrapperStream = null;

	public LazyDecompressingInputStream(final InputStream wrappedStream, final DecompressingEntity decompressingEntity) {
		this.wrappedStream = wrappedStream;
		this.decompressingEntity = decompressingEntity;
	}

	private InputStream stream() {
		if (wrapperStream == null) {
			wrapperStream = decompressingEntity.decorate(wrappedStream);
		}
		return wrapperStream;
	}

	@Override
	public int read() throws IOException {
		return stream().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return stream().read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return stream().skip(n);
	}

	@Override
	public int available() throws IOException {
		return stream().available();
	}

	@Override
	public void close() throws IOException {
		if (wrapperStream != null) {
			wrapperStream.close();
		} else {
			wrappedStream.close();
		}
	}
}
