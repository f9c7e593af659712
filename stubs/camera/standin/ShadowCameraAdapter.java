package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

/**
 * Host part (stubs/): Robolectric's adapter keeps no server socket, so this one notes each socket
 * the app listens on with the camera's UUID, for the camera stand-in to connect to.
 */
@Implements(BluetoothAdapter.class)
public class ShadowCameraAdapter extends ShadowBluetoothAdapter {

	@Implementation
	@Override
	protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
		BluetoothServerSocket socket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
		if (Camera.AUTOGRAPHER_UUID.equals(uuid)) {
			synchronized (Camera.listening) {
				Camera.listening.add(socket);
			}
		}
		return socket;
	}
}
