package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Host part (stubs/): a socket the app makes to the bonded device that stands for the camera is
 * handed to the camera stand-in, which answers on it once the app connects.
 */
@Implements(BluetoothDevice.class)
public class ShadowCameraDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice realDevice;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return toCamera(super.createRfcommSocketToServiceRecord(uuid));
	}

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return toCamera(super.createRfcommSocketToServiceRecord(uuid));
	}

	private BluetoothSocket toCamera(BluetoothSocket socket) {
		Camera camera = Camera.inRange;
		if (camera != null && camera.device.getAddress().equals(realDevice.getAddress())) {
			camera.serve(socket);
		}
		return socket;
	}
}
