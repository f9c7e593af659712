/*
 * Robolectric tests that launch MainActivity beside a Camera loaded from stubs/sample and a Phone
 * built around it, covering what the home screen does at start and after the camera connects. Each
 * test gets a fresh Camera and Phone in setUp and shuts the Phone down in tearDown. launch() takes
 * the activity through setup and then lets queued work run briefly. Tests then read the next
 * started intent off the activity's shadow, make the camera connect, and poll with Phone.runUntil
 * until views or the service state change. The start branches checked are the first-launch tour,
 * missing Play services, no Bluetooth support and Bluetooth switched off.
 */
package com.soltadex.autographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.soltadex.autographer.device.AutographerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Camera;
import standin.Phone;

/** The home screen's start branches and, once the camera connects, its name and buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Recreated in setUp for every test from the same stubs/sample folder.
	 */
	private Camera camera;
	private Phone phone;

	@Before
	public void setUp() {
		camera = Camera.load(new File("stubs/sample"));
		phone = new Phone(camera);
	}

	@After
	public void tearDown() {
		// JUnit runs @After methods whether the test passed or failed, so the Phone is shut down
		// after every test.
		phone.shutDown();
	}

	private MainActivity launch() {
		// setup() takes the activity through create, start and resume. The condition never holds,
		// so runUntil can only end on its 50 ms limit, which gives queued work time to run before
		// the assertions.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		phone.runUntil(() -> false, 50);
		return home;
	}

	@Test
	public void knownCameraConnectsAndShowsItsName() {
		MainActivity home = launch();
		// Right after launch, with no camera connected yet, the service is expected to be
		// listening.
		assertEquals(AutographerService.STATE_LISTENING, phone.service.getState());
		// the first launch opens the tour
		assertEquals(GetStarted.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(camera.connect());
		// Polls for up to 10000 ms until the device name reads Sample Camera and the waiting
		// layout is gone; assertTrue fails if time runs out first.
		assertTrue(phone.runUntil(() -> "Sample Camera".equals(text(home, R.id.deviceName))
				&& home.findViewById(R.id.waitingLayout).getVisibility() == View.GONE, 10000));
		assertEquals(View.VISIBLE, home.findViewById(R.id.connectLayout).getVisibility());
		assertEquals("Connect", text(home, R.id.mainButton));

		// Each click below is expected to start one activity. getNextStartedActivity takes that
		// intent off the shadow, so the next check sees only its own click.
		home.findViewById(R.id.mainButton).performClick();
		assertEquals(GalleryHolder.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.contentLayout).performClick();
		assertEquals(GalleryHolder.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.testButton).performClick();
		// The class is written out in full because Test in this file already names the imported
		// JUnit annotation.
		assertEquals(com.soltadex.autographer.test.Test.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		shadowOf(home).clickMenuItem(R.id.action_about);
		assertEquals(About.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void waitingButtonOpensTheTourAndOnlyTheFirstLaunchOpensItByItself() {
		// The first launch in a test starts the tour by itself; the second launch in the same test
		// starts nothing until its main button is clicked.
		assertEquals(GetStarted.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
		MainActivity second = launch();
		assertNull(shadowOf(second).getNextStartedActivity());
		second.findViewById(R.id.mainButton).performClick();
		assertEquals(GetStarted.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		// the content area does nothing while waiting
		second.findViewById(R.id.contentLayout).performClick();
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void missingPlayServicesShowsTheErrorDialogAndSetsNothingUp() {
		// Removing the Play services package from the shadow package manager sends launch down the
		// error-dialog branch.
		shadowOf(phone.app.getPackageManager()).removePackage("com.google.android.gms");
		MainActivity home = launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		// On this branch no service connection is bound, no activity is started (not even the
		// tour) and the service stays disconnected.
		assertTrue(shadowOf(phone.app).getBoundServiceConnections().isEmpty());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(AutographerService.STATE_DISCONNECTED, phone.service.getState());
	}

	@Test
	public void noBluetoothToastsAndFinishes() {
		// Reports the device as having no Bluetooth, so launch is expected to end with a toast and
		// the activity finishing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity home = launch();
		assertEquals("Bluetooth not supported", ShadowToast.getTextOfLatestToast());
		assertTrue(home.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToEnableIt() {
		// With the adapter off, setup is expected to ask for Bluetooth to be enabled through a
		// started-for-result intent.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = controller.get();
		shadowOf(home).getNextStartedActivity(); // the tour
		Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		// Cancelling the enable request finishes the activity without binding the service.
		shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(home.isFinishing());
		assertTrue(shadowOf(phone.app).getBoundServiceConnections().isEmpty());

		// A second launch asks again. No tour intent is read off here because the tour opens only
		// on a test's first launch.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent second = shadowOf(again).getNextStartedActivityForResult().intent;
		// The adapter is switched on before the OK result is delivered, so the service can reach
		// listening within 5000 ms.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(again).receiveResult(second, Activity.RESULT_OK, null);
		assertTrue(phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_LISTENING, 5000));
		assertFalse(again.isFinishing());
	}

	/**
	 * PairingTest also uses this helper. It assumes the id names a TextView in the activity's
	 * layout.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
