/*
 * Each test first clears every screen's active flag and boots the service through
 * BootCompletedReceiver. It then waits until the service listens, and drives a camera loaded from
 * stubs/sample and a Phone built around it. The tests check how the service behaves with or
 * without a screen in front: it posts a notification when the camera is ready, listens again after
 * that notification is swiped away, follows Bluetooth turning off and on, and posts nothing while
 * MainActivity is active. tearDown shuts the Phone down after each test so runs stay separate.
 */
package com.soltadex.autographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.device.BootCompletedReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.Camera;
import standin.Phone;

/** The service on its own, started at boot, with no screen active. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private Camera camera;
	private Phone phone;

	@Before
	public void setUp() {
		// no screen of an earlier run is active
		MainActivity.active = GalleryHolder.active = Settings.active = Detail.active = Tags.active = false;
		camera = Camera.load(new File("stubs/sample"));
		phone = new Phone(camera);
		new BootCompletedReceiver().onReceive(phone.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// runUntil reports whether the condition held within the limit, so setup fails if the
		// service never reaches the listening state.
		assertTrue(phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_LISTENING, 5000));
	}

	@After
	public void tearDown() {
		phone.shutDown();
	}

	@Test
	public void aCameraReadyWithNoScreenPostsTheNotificationAndSwipingItAwayListensAgain() {
		camera.connect();
		NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service moves to waiting for confirmation, and exactly one notification is posted
		// for it.
		assertTrue(phone.runUntil(() -> shadowOf(manager).size() == 1, 10000));
		assertEquals(AutographerService.STATE_WAITING_CONFIRMATION, phone.service.getState());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The notification's content intent opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// The delete intent is what runs when the notification is swiped away. Here
		// OnNotificationDiscarded is launched with it directly.
		Intent discarded = shadowOf(notification.deleteIntent).getSavedIntent();
		assertEquals(OnNotificationDiscarded.class.getName(), discarded.getComponent().getClassName());
		OnNotificationDiscarded screen = Robolectric.buildActivity(OnNotificationDiscarded.class, discarded).setup().get();
		// The discard screen finishes on its own, and by then the service is listening again.
		assertTrue(phone.runUntil(screen::isFinishing, 5000));
		assertEquals(AutographerService.STATE_LISTENING, phone.service.getState());
		// the camera can connect to the new listening socket
		camera.connect();
		assertTrue(phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_WAITING_CONFIRMATION, 10000));
	}

	@Test
	public void bluetoothTurningOffDisconnectsAndTurningOnListens() {
		// This intent is built first so the registered receivers for the same action can be
		// counted.
		Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF);
		// started again, the service still listens with one receiver
		new BootCompletedReceiver().onReceive(phone.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// runUntil with a condition that never holds simply runs the phone for the given limit, so
		// the second start has taken effect before the count.
		phone.runUntil(() -> false, 50);
		// A second boot must not register a second Bluetooth state receiver.
		assertEquals(1, shadowOf(phone.app).getReceiversForIntent(off).size());
		phone.app.sendBroadcast(off);
		assertTrue(phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_DISCONNECTED, 5000));
		Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
		phone.app.sendBroadcast(on);
		assertTrue(phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_LISTENING, 5000));
		// Destroying the service unregisters that receiver, which leaves none for the action.
		phone.service.onDestroy();
		assertTrue(shadowOf(phone.app).getReceiversForIntent(off).isEmpty());
	}

	@Test
	public void aScreenInFrontGetsNoNotification() {
		// With a screen active, the service still reaches waiting for confirmation, but the
		// notification manager stays empty.
		MainActivity.active = true;
		camera.connect();
		assertTrue(phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_WAITING_CONFIRMATION, 10000));
		NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertTrue(posted.isEmpty());
	}
}
