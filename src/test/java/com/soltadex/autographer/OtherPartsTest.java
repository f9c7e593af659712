/*
 * Robolectric tests for the app's other screens and helpers, each run beside a Camera from
 * stubs/sample and a Phone built around it, which setUp creates and tearDown shuts down. home()
 * brings MainActivity up with the camera connected. The Test screen test starts from there: it
 * builds a packet body from typed values, sends chosen commands and checks the reply fields. Other
 * tests drive single parts on their own: PacketComposition in a plain FragmentActivity,
 * PinRequest, the GetStarted tour, CopyOfAutographerService through its binder and local
 * broadcasts, ImageRequestHandler2, DeviceStorage, CardPageTransformer and ImeEditText. Every wait
 * for an asynchronous result goes through Phone.runUntil with a time limit.
 */
package com.soltadex.autographer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.CommandRef;
import com.soltadex.autographer.device.CopyOfAutographerService;
import com.soltadex.autographer.gui.CardPageTransformer;
import com.soltadex.autographer.gui.ImeEditText;
import com.soltadex.autographer.images.AutographerImage;
import com.soltadex.autographer.images.ImageRequestHandler2;
import com.soltadex.autographer.storage.DeviceStorage;
import com.soltadex.autographer.test.PacketComposition;
import com.soltadex.autographer.test.Test;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Camera;
import standin.Phone;

/** The test screen, the body composer, the PIN screen, About, the tour and the other public parts. */
@RunWith(RobolectricTestRunner.class)
public class OtherPartsTest {
	/**
	 * The test-screen test replaces both fields with a changed sample, so they are not final.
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
		phone.shutDown();
	}

	/**
	 * Launches MainActivity, discards the tour intent the first launch starts, and lets queued
	 * work run for 50 ms. It then connects the camera and waits up to 10000 ms for the waiting
	 * layout to hide. Callers rely on the home screen being connected when this returns.
	 */
	private MainActivity home() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(home).getNextStartedActivity(); // the tour
		phone.runUntil(() -> false, 50);
		camera.connect();
		assertTrue(phone.runUntil(() -> home.findViewById(R.id.waitingLayout).getVisibility() == View.GONE, 10000));
		return home;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@org.junit.Test
	public void testScreenSendsEachCommandWithTheBodyAndShowsTheReplies() {
		// the camera's third image is no picture
		phone.shutDown();
		// CameraFolder.sample is given the img3.jpg entry and camera.json, which gives the camera
		// the third image described in the comment above.
		camera = Camera.load(CameraFolder.sample("\"img3.jpg\"", "\"camera.json\""));
		phone = new Phone(camera);
		MainActivity home = home();
		home.findViewById(R.id.testButton).performClick();
		// The intent the home screen started is handed to buildActivity so the Test screen starts
		// as it would from that click. The controller is kept for the later pause and resume.
		org.robolectric.android.controller.ActivityController<Test> testRun = Robolectric.buildActivity(Test.class, shadowOf(home).getNextStartedActivity()).setup();
		Test test = testRun.get();
		phone.runUntil(() -> false, 50);
		LinearLayout commands = (LinearLayout) test.findViewById(R.id.commandList);
		List<String> listed = new ArrayList<String>();
		// Collects the label of every entry, in the form hex code, space, command name.
		for (int i = 0; i < commands.getChildCount(); i++) {
			listed.add(((TextView) commands.getChildAt(i)).getText().toString());
		}
		assertTrue(listed.contains("0x3a GetDeviceName"));
		assertTrue(listed.contains("0x19 GetBasicImageMetadata"));
		// No entry may be a reply (a name starting with Ret after the space) or end in a bare 0x.
		// The label is the failure message.
		for (String command : listed) {
			assertFalse(command, command.contains(" Ret") || command.trim().endsWith("0x"));
		}

		EditText value = (EditText) test.findViewById(R.id.valueEditText);
		value.setText("7");
		test.findViewById(R.id.byteButton).performClick();
		value.setText("258");
		test.findViewById(R.id.intButton).performClick();
		value.setText("ab");
		test.findViewById(R.id.stringButton).performClick();
		// Worked example: byte 7 gives 07; int 258 (0x102) gives four bytes, high byte first,
		// 00:00:01:02; ab gives 61:62. Each byte is followed by a colon.
		assertEquals("07:00:00:01:02:61:62:", text(test, R.id.bodyText));
		// a number that is missing or not one adds nothing
		value.setText("");
		test.findViewById(R.id.byteButton).performClick();
		value.setText("x");
		test.findViewById(R.id.intButton).performClick();
		assertEquals("07:00:00:01:02:61:62:", text(test, R.id.bodyText));
		test.findViewById(R.id.clearButton).performClick();
		assertEquals("", text(test, R.id.bodyText));

		// no ids yet: an alert
		test.findViewById(R.id.idsButton).performClick();
		assertEquals("Make a call to GetBasicImageMetadata to get a set of ids", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// away and back: the screen hears the camera again
		testRun.pause().resume();
		phone.runUntil(() -> false, 50);
		// command() matches the entry's tag, which is the bare name, because the label also
		// carries the hex code.
		command(commands, "GetDeviceName").performClick();
		assertTrue(phone.runUntil(() -> "RetDeviceName".equals(text(test, R.id.commandText)), 10000));
		int code = CommandRef.getCode("RetDeviceName");
		// The code shows as decimal followed by hex in parentheses; the length uses the same form,
		// so 13 becomes 13 (0xd).
		assertEquals(code + " (0x" + Integer.toHexString(code) + ")", text(test, R.id.codeText));
		assertEquals("13 (0xd)", text(test, R.id.lengthText));
		assertTrue(text(test, R.id.packetText).endsWith("53:61:6D:70:6C:65:20:43:61:6D:65:72:61:"));

		// The body for GetBasicImageMetadata is two ints, 2 then 0. Its reply is what gives the
		// ids button a list to offer.
		value.setText("2");
		test.findViewById(R.id.intButton).performClick();
		value.setText("0");
		test.findViewById(R.id.intButton).performClick();
		command(commands, "GetBasicImageMetadata").performClick();
		assertTrue(phone.runUntil(() -> "RetBasicImageMetadata".equals(text(test, R.id.commandText)), 10000));
		test.findViewById(R.id.clearButton).performClick();
		test.findViewById(R.id.idsButton).performClick();
		AlertDialog ids = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the id list is expected to be 00000002, and clicking it copies that string
		// into the value field.
		assertEquals("00000002", ids.getListView().getAdapter().getItem(1));
		shadowOf(ids).clickOnItem(1);
		assertEquals("00000002", value.getText().toString());
		// The GetImage body is the picked id as a string followed by the byte 4.
		test.findViewById(R.id.stringButton).performClick();
		value.setText("4");
		test.findViewById(R.id.byteButton).performClick();
		command(commands, "GetImage").performClick();
		assertTrue(phone.runUntil(() -> "RetImage".equals(text(test, R.id.commandText)), 10000));
		// The decoded reply image is expected to be 320 pixels wide.
		assertEquals(320, ((BitmapDrawable) ((ImageView) test.findViewById(R.id.receivedImage)).getDrawable()).getBitmap().getWidth());

		// an image that does not decode shows nothing
		test.findViewById(R.id.clearButton).performClick();
		value.setText("00000003");
		test.findViewById(R.id.stringButton).performClick();
		value.setText("4");
		test.findViewById(R.id.byteButton).performClick();
		command(commands, "GetImage").performClick();
		// The ImageView is expected to hold a BitmapDrawable whose bitmap is null, so the wait
		// checks getBitmap rather than getDrawable.
		assertTrue(phone.runUntil(() -> ((BitmapDrawable) ((ImageView) test.findViewById(R.id.receivedImage)).getDrawable()).getBitmap() == null, 10000));
	}

	/**
	 * Returns the first child whose tag equals the bare command name. When no entry matches, an
	 * AssertionError carrying that name fails the test.
	 */
	private static View command(LinearLayout commands, String name) {
		for (int i = 0; i < commands.getChildCount(); i++) {
			if (name.equals(commands.getChildAt(i).getTag())) {
				return commands.getChildAt(i);
			}
		}
		throw new AssertionError(name);
	}

	@org.junit.Test
	public void packetCompositionBuildsTheBodyInAnyFragmentActivity() {
		// A bare FragmentActivity host shows that PacketComposition works without the Test screen
		// around it. commitNow attaches the fragment at once, so getView is not null on the next
		// line.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		PacketComposition composer = new PacketComposition();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, composer).commitNow();
		EditText value = (EditText) composer.getView().findViewById(R.id.valueEditText);
		// Worked example: 300 is 0x12C, and only its low byte 0x2C, 44, is kept. The int 1 gives
		// 0,0,0,1 and hi gives its two characters. The empty text and x that follow add nothing.
		value.setText("300");
		composer.getView().findViewById(R.id.addByte).performClick();
		value.setText("1");
		composer.getView().findViewById(R.id.addInteger).performClick();
		value.setText("hi");
		composer.getView().findViewById(R.id.addString).performClick();
		value.setText("");
		composer.getView().findViewById(R.id.addByte).performClick();
		value.setText("x");
		composer.getView().findViewById(R.id.addInteger).performClick();
		assertArrayEquals(new byte[] {44, 0, 0, 0, 1, 'h', 'i'}, composer.getBody());
		composer.getView().findViewById(R.id.clear).performClick();
		assertEquals(0, composer.getBody().length);
	}

	@org.junit.Test
	public void pinRequestReturnsAFourDigitPinAndKeepsOtherInput() {
		PinRequest pin = Robolectric.buildActivity(PinRequest.class).setup().get();
		EditText input = (EditText) pin.findViewById(R.id.pinEditText);
		// Three digits, a letter among digits and five digits must each leave the screen open.
		for (String wrong : new String[] {"123", "12a4", "12345"}) {
			input.setText(wrong);
			input.onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertFalse(wrong, pin.isFinishing());
		}
		// The leading zero survives because the PIN comes back as the string extra pin, not as a
		// number.
		input.setText("0421");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		assertEquals("0421", shadowOf(pin).getResultIntent().getStringExtra("pin"));
	}

	@org.junit.Test
	public void aboutOpensFromTheHomeMenuWithItsTexts() {
		MainActivity home = home();
		shadowOf(home).clickMenuItem(R.id.action_about);
		About about = Robolectric.buildActivity(About.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The gathered screen text is the failure message, so a miss shows what the screen held.
		String screen = Phone.screenText(about);
		assertTrue(screen, screen.contains("[About]") && screen.contains("Autographer 1.0.0"));
	}

	@org.junit.Test
	public void theTourGoesForwardWithNextAndTheLastPageFinishes() {
		GetStarted tour = Robolectric.buildActivity(GetStarted.class).setup().get();
		ViewFlipper titles = (ViewFlipper) tour.findViewById(R.id.titleFlipper);
		assertEquals("Welcome", ((TextView) titles.getCurrentView()).getText().toString());
		// The seven pages match dot1 to dot7. Six Next clicks move through pages 1 to 6, each
		// making that page's title, picture and dot current with the dot at full alpha. The
		// seventh click, on the last page, finishes the tour.
		for (int page = 1; page < 7; page++) {
			shadowOf(tour).clickMenuItem(R.id.action_next);
			assertEquals(page, titles.getDisplayedChild());
			assertEquals(page, ((ViewFlipper) tour.findViewById(R.id.pictureFlipper)).getDisplayedChild());
			assertEquals(1f, tour.findViewById(new int[] {R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4, R.id.dot5, R.id.dot6, R.id.dot7}[page]).getAlpha(), 0);
			assertFalse(tour.isFinishing());
		}
		shadowOf(tour).clickMenuItem(R.id.action_next);
		assertTrue(tour.isFinishing());
	}

	@org.junit.Test
	public void copyOfTheServiceProbesConnectsAndStampsEachReplyWithItsRequest() {
		CopyOfAutographerService service = Robolectric.buildService(CopyOfAutographerService.class).create().get();
		// onBind returns a LocalBinder whose getService gives the instance the rest of the test
		// drives, as a bound client would get it.
		service = ((CopyOfAutographerService.LocalBinder) service.onBind(new Intent())).getService();
		List<Integer> states = new ArrayList<Integer>();
		List<AutographerPacket> replies = new ArrayList<AutographerPacket>();
		// One receiver collects both broadcasts: state changes go into states (with -1 if the
		// extra is missing), and any other action is taken as a received packet.
		LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(CopyOfAutographerService.ACTION_STATE_CHANGED)) {
					states.add(intent.getIntExtra("state", -1));
				} else {
					replies.add((AutographerPacket) intent.getParcelableExtra("packet"));
				}
			}
		}, new IntentFilter(CopyOfAutographerService.ACTION_STATE_CHANGED) {{ addAction(CopyOfAutographerService.ACTION_PACKET_RECEIVED); }});

		// before any link: nothing is written, and nothing fails
		service.send(new AutographerPacket("GetDeviceName", null));

		// Probing tries a device that is not the camera before the camera itself and must end
		// holding the camera.
		BluetoothDevice stranger = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
		service.probe(new ArrayList<BluetoothDevice>(Arrays.asList(stranger, camera.device)));
		// The lambda below needs an effectively final variable, and service was reassigned above,
		// so it is copied first.
		CopyOfAutographerService probing = service;
		assertTrue(phone.runUntil(() -> probing.getState() == CopyOfAutographerService.STATE_LISTENING, 10000));
		assertEquals(camera.device, service.getBluetoothDevice());
		// The state broadcasts must arrive exactly in this order: probing, connected, listening.
		assertEquals(Arrays.asList(CopyOfAutographerService.STATE_PROBING, CopyOfAutographerService.STATE_CONNECTED,
				CopyOfAutographerService.STATE_LISTENING), states);

		// Ids 7 and 8 let each reply be matched to its request.
		AutographerPacket name = new AutographerPacket("GetDeviceName", null);
		name.setId(7);
		AutographerPacket battery = new AutographerPacket("GetBatteryInfo", null);
		battery.setId(8);
		service.send(name);
		service.send(battery);
		// Three replies are awaited for two requests. Only the second and third are checked, and
		// each must carry the name and id of its request in order.
		assertTrue(phone.runUntil(() -> replies.size() == 3, 10000));
		assertEquals("RetDeviceName", replies.get(1).getName());
		assertEquals(7, replies.get(1).getId());
		assertEquals("RetBatteryInfo", replies.get(2).getName());
		assertEquals(8, replies.get(2).getId());

		// After disconnect and a 50 ms wait, the last state broadcast must be disconnected; the
		// camera is then disconnected on its own side.
		service.disconnect();
		phone.runUntil(() -> false, 50);
		assertEquals(CopyOfAutographerService.STATE_DISCONNECTED, states.get(states.size() - 1).intValue());
		camera.disconnect();

		// with Bluetooth off no socket is made: the attempt fails
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		states.clear();
		// Connecting with the adapter off must still broadcast disconnected within 5000 ms.
		service.connect(camera.device);
		assertTrue(phone.runUntil(() -> states.contains(CopyOfAutographerService.STATE_DISCONNECTED), 5000));
	}

	@org.junit.Test
	public void imageRequestHandler2AsksOncePerImageAndSetsTheBitmapFromTheReply() throws Exception {
		// Called only to leave phone.service connected for the handler.
		home();
		ImageRequestHandler2 handler = new ImageRequestHandler2(phone.service);
		android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<String>(phone.app, 0);
		AutographerImage image = new AutographerImage("00000003");
		// Requesting the same image twice must still yield one reply, as counted below.
		handler.request(image, adapter);
		handler.request(image, adapter);
		// the reply reaches the handler as the screens' receivers pass it on
		List<AutographerPacket> replies = new ArrayList<AutographerPacket>();
		// The receiver can be registered after the requests because the reply is only handled
		// while runUntil lets queued work run.
		LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AutographerPacket packet = intent.getParcelableExtra("packet");
				replies.add(packet);
				handler.onImagePacketReceived(packet);
			}
		}, new IntentFilter("Packet Received"));
		assertTrue(phone.runUntil(() -> image.getBitmap() != null, 10000));
		// A further 200 ms gives any second reply time to arrive before the count is checked.
		phone.runUntil(() -> false, 200);
		assertEquals(1, replies.size());
		assertEquals(160, image.getBitmap().getWidth());
	}

	@org.junit.Test
	public void deviceStorageKeepsEachMacOnceInOrder() {
		// Starts empty in each test. Saving the first MAC again leaves each address listed once,
		// in first-saved order.
		assertTrue(DeviceStorage.retrieveDevices(phone.app).isEmpty());
		DeviceStorage.saveDevice("00:1A:7D:DA:71:13", phone.app);
		DeviceStorage.saveDevice("11:22:33:44:55:66", phone.app);
		DeviceStorage.saveDevice("00:1A:7D:DA:71:13", phone.app);
		assertEquals(Arrays.asList("00:1A:7D:DA:71:13", "11:22:33:44:55:66"), DeviceStorage.retrieveDevices(phone.app));
	}

	@org.junit.Test
	public void cardPageTransformerHidesOffscreenPagesAndTurnsTheIncomingOne() {
		View page = new View(phone.app);
		// Laying the view out 400 by 800 gives the transformer a width to work from. The expected
		// offsets scale with it: position -0.5 expects 200, half the width.
		page.layout(0, 0, 400, 800);
		CardPageTransformer transformer = new CardPageTransformer();
		// Positions -1 and 1 lie fully off screen and give alpha 0, while -0.5 keeps the page
		// opaque.
		transformer.transformPage(page, -1f);
		assertEquals(0f, page.getAlpha(), 0);
		transformer.transformPage(page, -0.5f);
		assertEquals(1f, page.getAlpha(), 0);
		assertEquals(200f, page.getTranslationX(), 0.01);
		// At 0.5 the incoming page is expected to turn 4 degrees, shift 20 and pivot at 100, a
		// quarter of the 400 width.
		transformer.transformPage(page, 0.5f);
		assertEquals(4f, page.getRotation(), 0.01);
		assertEquals(20f, page.getTranslationX(), 0.01);
		assertEquals(100f, page.getPivotX(), 0.01);
		transformer.transformPage(page, 1f);
		assertEquals(0f, page.getAlpha(), 0);
	}

	@org.junit.Test
	public void imeEditTextReportsDeleteKeysAndInputConnectionDeletes() {
		ImeEditText edit = new ImeEditText(phone.app);
		edit.setText("abc");
		int[] deletes = {0};
		// A one-element array lets the lambda count calls, since a captured local int could not be
		// changed.
		edit.setOnDeleteCallback(() -> deletes[0]++);
		InputConnection connection = edit.onCreateInputConnection(new EditorInfo());
		// A DEL key down and up together count as one delete and another key counts none;
		// deleteSurroundingText counts one more.
		connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals(1, deletes[0]);
		connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(1, deletes[0]);
		connection.deleteSurroundingText(1, 0);
		assertEquals(2, deletes[0]);
	}
}
