/*
 * Robolectric tests for the PIN step when the camera does not yet list this phone as paired. setUp
 * loads the sample with its paired list emptied, launches MainActivity and connects the camera. It
 * then waits until the service is trusting and the authenticate layout shows. Each test types
 * input through type() and checks the service state, the layout, toasts and whether the camera now
 * lists Phone.ANDROID_ID.
 */
package com.soltadex.autographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.soltadex.autographer.device.AutographerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import standin.Camera;
import standin.Phone;

/** A camera that does not know the phone asks for its PIN. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	private Camera camera;
	private Phone phone;
	private MainActivity home;
	private EditText pin;

	@Before
	public void setUp() {
		// The first argument is the paired entry naming Phone.ANDROID_ID and the second an empty
		// paired list, so the camera starts without knowing this phone.
		camera = Camera.load(CameraFolder.sample("\"paired\": [\"" + Phone.ANDROID_ID + "\"]", "\"paired\": []"));
		phone = new Phone(camera);
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
		pin = (EditText) home.findViewById(R.id.pinEditText);
		phone.runUntil(() -> false, 50);
		camera.connect();
		assertTrue(phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_TRUSTING, 10000));
		assertEquals(View.VISIBLE, home.findViewById(R.id.authenticateLayout).getVisibility());
	}

	@After
	public void tearDown() {
		phone.shutDown();
	}

	/**
	 * Sets the text and fires the done action as a keyboard would, then waits 300 ms so any reply
	 * from the camera is handled before the caller checks.
	 */
	private void type(String text) {
		pin.setText(text);
		pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
		phone.runUntil(() -> false, 300);
	}

	@Test
	public void rightPinConnectsAndTheCameraKnowsThePhone() {
		// The test expects 1234 to be accepted: the service connects, the layout hides and the
		// camera adds this phone to its paired list.
		type("1234");
		assertTrue(phone.runUntil(() -> "Sample Camera".equals(HomeTest.text(home, R.id.deviceName)), 10000));
		assertEquals(AutographerService.STATE_CONNECTED, phone.service.getState());
		assertEquals(View.GONE, home.findViewById(R.id.authenticateLayout).getVisibility());
		assertTrue(camera.isPaired(Phone.ANDROID_ID));
	}

	@Test
	public void wrongPinToastsAndAsksAgain() {
		// A wrong PIN keeps the service trusting and the layout showing, and a later right PIN
		// still connects.
		type("9999");
		assertTrue(phone.runUntil(() -> "Wrong PIN".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(AutographerService.STATE_TRUSTING, phone.service.getState());
		assertEquals(View.VISIBLE, home.findViewById(R.id.authenticateLayout).getVisibility());
		assertFalse(camera.isPaired(Phone.ANDROID_ID));
		type("1234");
		assertTrue(phone.runUntil(() -> phone.service.getState() == AutographerService.STATE_CONNECTED, 10000));
	}

	@Test
	public void inputThatIsNotFourDigitsKeepsTheView() {
		// No input that is not exactly four digits, empty included, may show a toast, change the
		// state or hide the layout.
		for (String input : new String[] {"123", "12a4", "12345", ""}) {
			type(input);
			assertEquals(input, View.VISIBLE, home.findViewById(R.id.authenticateLayout).getVisibility());
			assertEquals(AutographerService.STATE_TRUSTING, phone.service.getState());
			assertEquals(null, ShadowToast.getTextOfLatestToast());
		}
	}
}
