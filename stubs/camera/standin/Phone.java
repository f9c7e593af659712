package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltadex.autographer.device.AutographerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Host part (stubs/): what the phone does around the app under Robolectric, and no more.
 * Bluetooth is on with the camera as a bonded device, the Play services package is installed, the
 * phone's Android id is set, and AutographerService is created and handed to bindService (as
 * Robolectric creates no bound service by itself); startService reaches onStartCommand.
 */
public class Phone {
	public static final String ANDROID_ID = "5ab1e7c0d2f94e36";
	private static final Duration FRAME = Duration.ofMillis(16);

	public final Application app;
	public final AutographerService service;
	private int mStartId;

	public Phone(Camera camera) {
		// frames come every 16 ms of the looper's clock, as on a screen, not as soon as asked for
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(FRAME);
		app = RuntimeEnvironment.getApplication();
		// a phone starts with no in-app receivers: none of an earlier run's screens hear this one
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(camera == null ? Collections.<BluetoothDevice>emptySet() : Collections.singleton(camera.device));
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		Intent bind = new Intent(app, AutographerService.class);
		service = Robolectric.buildService(AutographerService.class, bind).create().get();
		// as on a phone, unbindService does not call onServiceDisconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AutographerService.class), service.onBind(bind));
	}

	/** Runs the main looper, and hands started services their start, until the condition holds. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(FRAME);
			deliverServiceStarts();
			if (condition.getAsBoolean()) {
				// a broadcast sent just after the change it follows lands too
				sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(FRAME);
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(5);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Ends the run: the service drops its links and the camera its side, so nothing reaches a later run. */
	public void shutDown() {
		service.onDestroy();
		if (Camera.inRange != null) {
			Camera.inRange.disconnect();
		}
	}

	private void deliverServiceStarts() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (new ComponentName(app, AutographerService.class).equals(started.getComponent())) {
				service.onStartCommand(started, 0, ++mStartId);
			}
		}
	}

	/** The texts of the visible views on a screen, in layout order, one a line. */
	public static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
			text.append("[").append(activity.getActionBar().getTitle()).append("]\n");
		}
		collect(activity.findViewById(android.R.id.content), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			if (textView.getText().length() > 0) {
				text.append(textView.getText()).append('\n');
			} else if (textView.getHint() != null) {
				text.append('[').append(textView.getHint()).append(" field]\n");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
