package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Host part (stubs/): each socket the app makes to a device is a new one (Robolectric hands out
 * one shared socket). A socket to the bonded device that stands for the camera is handed to the
 * camera stand-in, which answers on it once the app connects; any other device does not answer,
 * so connecting to it fails. With Bluetooth off no socket can be made, as on a phone.
 */
@Implements(BluetoothDevice.class)
public class ShadowCameraDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice realDevice;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return toCamera(Shadow.newInstanceOf(BluetoothSocket.class));
	}

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return toCamera(Shadow.newInstanceOf(BluetoothSocket.class));
	}

	private BluetoothSocket toCamera(BluetoothSocket socket) throws IOException {
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			throw new IOException("Bluetooth is off");
		}
		Camera camera = Camera.inRange;
		if (camera != null && camera.device.getAddress().equals(realDevice.getAddress())) {
			camera.serve(socket, true);
		} else {
			((ShadowCameraSocket) Shadow.extract(socket)).refused = true;
		}
		return socket;
	}
}
