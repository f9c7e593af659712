/*
 * Drives the home screen against a camera and phone loaded from the sample folder. It checks what
 * happens when no camera connects for ten seconds, when a bonded device is chosen or none exists,
 * and when a connected camera drops. setUp builds the screen, discards the tour it opens, and
 * waits for the phone's service to listen. tearDown shuts the phone down. waitTenSeconds is the
 * shared step proving the pairing prompt appears only once ten seconds have passed.
 */
package com.soltadex.autographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.soltadex.autographer.device.AutographerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import standin.Camera;
import standin.Phone;

/** No camera for ten seconds, pairing from the bonded list, and a lost camera. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
	private Camera camera;
	private Phone phone;
	/**
	 * Kept beside home so a test can drive the screen's lifecycle, as the closing test does with
	 * pause, stop and destroy.
	 */
	private ActivityController<MainActivity> homeRun;
	private MainActivity home;

	@Before
	public void setUp() {
		camera = Camera.load(new File("stubs/sample"));
		phone = new Phone(camera);
		homeRun = Robolectric.buildActivity(MainActivity.class).setup();
		home = homeRun.get();
		// Starting the screen also starts the tour; taking it off the started-activity queue keeps
		// tests that read that queue, such as the settings one, from seeing it first.
		shadowOf(home).getNextStartedActivity(); // the tour
		// Every test assumes the listening state, since the ten-second prompt and the drop counts
		// are measured from it; 5000 is the wait limit given to runUntil.
		assertTrue(phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_LISTENING, 5000));
	}

	@After
	public void tearDown() {
		phone.shutDown();
	}

	/**
	 * Idles the main looper nine seconds and finds no dialog, then one more second and finds the
	 * pairing question showing, so the prompt is pinned between nine and ten seconds; the dialog
	 * is returned for the caller to answer.
	 */
	private AlertDialog waitTenSeconds() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Do you wish to pair a new Autographer?", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void tenSecondsWithNoCameraOfferTheBondedDevicesAndConnectOut() {
		waitTenSeconds().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the bonded-device list posted by the positive answer appear before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sample Camera", list.getListView().getAdapter().getItem(0));
		shadowOf(list).clickOnItem(0);
		// The main text changes as soon as the item is clicked, before the connection completes.
		assertEquals("Connecting...", HomeTest.text(home, R.id.mainText));
		assertTrue(phone.runUntil(() -> "Sample Camera".equals(HomeTest.text(home, R.id.deviceName)), 10000));
		assertEquals(AutographerService.STATE_CONNECTED, phone.service.getState());
		// The service must hold the very device picked from the list, the camera's own.
		assertEquals(camera.device, phone.service.getBluetoothDevice());
	}

	@Test
	public void aHomeScreenClosedWithinTheTenSecondsAsksNothingEvenWithNoTemporaryFolder() throws Exception {
		// a file stands where the temporary folder goes, so that folder cannot be listed
		File tmp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Autographer/tmp");
		tmp.getParentFile().mkdirs();
		// createNewFile returns false if something already exists there, so this proves the
		// blocking file is in place.
		assertTrue(tmp.createNewFile());
		// Five seconds into the first screen's ten, it is closed; its timer must then never fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		homeRun.pause().stop().destroy();
		// The closed screen's timer would have been due five seconds from here, and waitTenSeconds
		// finds no dialog at nine, so only the new screen asks.
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_LISTENING, 5000));
		// only the new screen's timer asks, ten seconds after it started
		waitTenSeconds();
	}

	@Test
	public void aDeviceChosenWithBluetoothOffFailsAndTheScreenListensAgain() {
		waitTenSeconds().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Bluetooth goes off after the list is shown but before an item is picked, so the connect
		// attempt fails.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_LISTENING, 5000));
	}

	@Test
	public void noBondedDeviceOpensTheBluetoothSettingsAndListsAgainOnReturn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// An empty bonded set makes the positive answer open the Bluetooth settings instead of a
		// list.
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		waitTenSeconds().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());

		// back with nothing paired: the list is not offered and the settings do not open again
		while (shadowOf(home).getNextStartedActivityForResult() != null) {
			// the screens started so far
		}
		// A cancelled return with still nothing bonded must start no new screen.
		shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(home).getNextStartedActivityForResult());
		// Once the camera is bonded, an OK return brings up the list with it.
		shadowOf(adapter).setBondedDevices(Collections.singleton(camera.device));
		shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(list.isShowing());
		assertEquals("Sample Camera", list.getListView().getAdapter().getItem(0));
	}

	@Test
	public void aLostCameraBringsTheWaitingLayoutBackAndListensAgainAtMostTwice() {
		// Three drops in a row: drops 1 and 2 leave the service listening again, drop 3 leaves it
		// disconnected.
		for (int drop = 1; drop <= 3; drop++) {
			assertTrue(camera.connect());
			// The waiting layout going away marks the connection as made.
			assertTrue(phone.runUntil(() -> home.findViewById(R.id.waitingLayout).getVisibility() == View.GONE, 10000));
			camera.disconnect();
			assertTrue(phone.runUntil(() -> home.findViewById(R.id.connectLayout).getVisibility() == View.GONE, 10000));
			assertEquals(View.VISIBLE, home.findViewById(R.id.waitingLayout).getVisibility());
			assertEquals("Get started", HomeTest.text(home, R.id.mainButton));
			int expected = drop <= 2 ? AutographerService.STATE_LISTENING : AutographerService.STATE_DISCONNECTED;
			assertEquals("drop " + drop, expected, phone.service.getState());
		}
	}
}
