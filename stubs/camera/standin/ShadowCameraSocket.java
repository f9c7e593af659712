package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * Host part (stubs/): closing a socket ends the camera's side of that link too, so the app's
 * blocked read fails as on a phone.
 */
@Implements(BluetoothSocket.class)
public class ShadowCameraSocket extends ShadowBluetoothSocket {
	@RealObject
	private BluetoothSocket realSocket;

	@Implementation
	@Override
	protected void close() throws IOException {
		super.close();
		Camera camera = Camera.inRange;
		if (camera != null) {
			camera.closed(realSocket);
		}
	}
}
