package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Host part (stubs/): the RFCOMM link's two byte streams. Robolectric's piped streams wake a
 * reader only once a second; these wake it at once, and once the link is closed from either end
 * a blocked read fails, as a Bluetooth socket's does.
 */
@Implements(BluetoothSocket.class)
public class ShadowCameraSocket extends ShadowBluetoothSocket {
	/** Bytes from the camera to the app, and from the app to the camera. */
	final Pipe toApp = new Pipe();
	final Pipe toCamera = new Pipe();
	/** Counted down once the app has connected its outgoing socket. */
	final CountDownLatch connected = new CountDownLatch(1);
	/** Set when no device answers on this socket. */
	volatile boolean refused;

	@Implementation
	@Override
	protected void connect() throws IOException {
		if (refused) {
			throw new IOException("connection refused");
		}
		super.connect();
		connected.countDown();
	}

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return toApp.in;
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		return toCamera.out;
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		super.close();
		drop();
	}

	/** The link drops: both directions fail from now on. */
	void drop() {
		toApp.close();
		toCamera.close();
	}

	/** A one-way byte stream between two threads. */
	static class Pipe {
		private byte[] mBuffer = new byte[4096];
		private int mStart;
		private int mEnd;
		private boolean mClosed;

		final InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				synchronized (Pipe.this) {
					while (mStart == mEnd && !mClosed) {
						try {
							Pipe.this.wait();
						} catch (InterruptedException e) {
							throw new java.io.InterruptedIOException();
						}
					}
					if (mStart == mEnd) {
						throw new IOException("link closed");
					}
					int count = Math.min(len, mEnd - mStart);
					System.arraycopy(mBuffer, mStart, b, off, count);
					mStart += count;
					return count;
				}
			}
		};

		final OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				synchronized (Pipe.this) {
					if (mClosed) {
						throw new IOException("link closed");
					}
					if (mEnd + len > mBuffer.length) {
						byte[] grown = new byte[Math.max(mBuffer.length, (mEnd - mStart + len) * 2)];
						System.arraycopy(mBuffer, mStart, grown, 0, mEnd - mStart);
						mEnd -= mStart;
						mStart = 0;
						mBuffer = grown;
					}
					System.arraycopy(b, off, mBuffer, mEnd, len);
					mEnd += len;
					Pipe.this.notifyAll();
				}
			}
		};

		synchronized void close() {
			mClosed = true;
			notifyAll();
		}
	}
}
