/*
 * Extends StreamRun, whose open, openStream, selectInStream, gallery, phone and camera the tests
 * use. Create, Settings and DatePick are built with Robolectric from the intent the previous
 * screen started. phone.runUntil waits for the camera's answers and for the busy overlay to go.
 * The GIF test decodes the saved file with ImageIO and checks frame count, delay, loop count and
 * colours against the sample JPEGs. The settings tests read the device fields, rename and reset
 * the camera, and set its clock.
 */
package com.soltadex.autographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.soltadex.autographer.fragments.StreamRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import standin.Phone;

/** An animated GIF from the selection, the camera's settings, its date and time. */
@RunWith(RobolectricTestRunner.class)
public class CreateSettingsTest extends StreamRun {

	/**
	 * This helper is static so it can read a TextView's text from any of the screens built here.
	 */
	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Creates from the images selected, with a missing id put among them if one is given. */
	Create openCreate(String missing, String... ids) {
		// The stream is opened at the first id's hour and all the given ids are selected. The
		// action button's dialog then starts Create through its first item.
		openStream(ids[0]);
		selectInStream(ids);
		gallery.findViewById(R.id.actionButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent request = shadowOf(gallery).getNextStartedActivity();
		// The missing id is inserted at index 1 of idList, between the first two selected images,
		// so Create asks the camera for an image it does not have.
		if (missing != null) {
			request.getStringArrayListExtra("idList").add(1, missing);
		}
		Create create = Robolectric.buildActivity(Create.class, request).setup().get();
		assertTrue(phone.runUntil(() -> create.findViewById(R.id.busyLayout).getVisibility() == View.GONE, 10000));
		return create;
	}

	@Test
	public void createPlaysAtTheChosenSpeedAndSavesALoopingGifOfTheImages() throws Exception {
		open(SAMPLE);
		Create create = openCreate(null, "00000004", "00000005", "00000006");
		// x2 is the default speed. Three frames at 500 ms each last 1.5 s, which is shown as
		// 00:01.
		assertEquals("00:00/00:01", text(create, R.id.text));
		assertEquals(Typeface.BOLD, ((TextView) create.findViewById(R.id.x2)).getTypeface().getStyle());

		create.findViewById(R.id.x16).performClick();
		// At x16, three frames last under a second, so the total reads 00:00.
		assertEquals("00:00/00:00", text(create, R.id.text));
		assertEquals(Typeface.BOLD, ((TextView) create.findViewById(R.id.x16)).getTypeface().getStyle());
		create.findViewById(R.id.x4).performClick();

		// a tap plays: one frame every 250 ms at x4, and the speed holds while playing
		create.findViewById(R.id.imageFrame).performClick();
		assertEquals(View.GONE, create.findViewById(R.id.playImage).getVisibility());
		create.findViewById(R.id.x8).performClick();
		// The speed was changed to x8 during playback, and after 250 ms the shown total matches
		// the new speed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals("00:00/00:00", text(create, R.id.text));
		create.findViewById(R.id.imageFrame).performClick();
		assertEquals(View.VISIBLE, create.findViewById(R.id.playImage).getVisibility());
		create.findViewById(R.id.x2).performClick();
		// Back at x2 while stopped, the total is 1.5 s again, shown as 00:01.
		assertEquals("00:00/00:01", text(create, R.id.text));

		shadowOf(create).clickMenuItem(R.id.action_save);
		// Save stays disabled while the GIF is written and is enabled again once the "GIF saved"
		// dialog shows.
		assertFalse(create.mMenu.findItem(R.id.action_save).isEnabled());
		assertTrue(phone.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& "GIF saved".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()), 10000));
		assertTrue(create.mMenu.findItem(R.id.action_save).isEnabled());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button starts a share chooser whose EXTRA_STREAM points at the
		// saved file.
		Intent chooser = shadowOf(create).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/gif", share.getType());
		File gif = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
			reader.setInput(in);
			// getNumImages(true) scans the whole stream, so this is the real frame count.
			assertEquals(3, reader.getNumImages(true));
			for (int frame = 0; frame < 3; frame++) {
				Node control = find(reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0"), "GraphicControlExtension");
				// GIF delayTime is in hundredths of a second, so 50 is the 500 ms per frame of the
				// x2 speed.
				assertEquals("50", control.getAttributes().getNamedItem("delayTime").getNodeValue());
				BufferedImage image = reader.read(frame);
				BufferedImage jpeg = ImageIO.read(new File(SAMPLE, "img" + (frame + 4) + ".jpg"));
				// Frame f must show img(f + 4).jpg, the images 00000004 to 00000006. Colours are
				// compared per channel with slack for the GIF palette.
				assertSameColour(jpeg.getRGB(10, 10), image.getRGB(5, 5));
			}
			Node loop = find(reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0"), "ApplicationExtension");
			assertEquals("NETSCAPE", loop.getAttributes().getNamedItem("applicationID").getNodeValue());
			byte[] data = (byte[]) ((javax.imageio.metadata.IIOMetadataNode) loop).getUserObject();
			// The NETSCAPE application extension stores the loop count little-endian in bytes 1
			// and 2 of its data. 0 means loop forever.
			assertEquals(0, (data[1] & 0xFF) | (data[2] & 0xFF) << 8);
		}
	}

	@Test
	public void anImageTheCameraNoLongerHoldsLeavesAnEmptyFrameAndTheOthersLoad() {
		open(SAMPLE);
		// openCreate waits for the busy overlay to go, which needs every image answered
		Create create = openCreate("00000099", "00000004", "00000005");
		// With the missing image left empty, two frames at 500 ms give 1 s, and saving is still
		// possible.
		assertEquals("00:00/00:01", text(create, R.id.text));
		assertTrue(create.mMenu.findItem(R.id.action_save).isEnabled());
	}

	/**
	 * Searches depth-first and returns the first node with the given name in document order, or
	 * null if there is none.
	 */
	static Node find(Node node, String name) {
		if (node.getNodeName().equals(name)) {
			return node;
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			Node found = find(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void assertSameColour(int expected, int actual) {
		// Checks blue, green and red in turn (shifts 0, 8 and 16), each within 24, and ignores
		// alpha. The failure message shows both colours in hex.
		for (int shift = 0; shift <= 16; shift += 8) {
			assertEquals(Integer.toHexString(expected) + " " + Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 24);
		}
	}

	/**
	 * The controller is kept so the date test can pause and resume Settings.
	 */
	org.robolectric.android.controller.ActivityController<Settings> settingsScreen;

	Settings openSettings() {
		shadowOf(gallery).clickMenuItem(R.id.action_settings);
		settingsScreen = Robolectric.buildActivity(Settings.class, shadowOf(gallery).getNextStartedActivity()).setup();
		Settings settings = settingsScreen.get();
		assertTrue(phone.runUntil(() -> settings.findViewById(R.id.busyLayout).getVisibility() == View.GONE, 10000));
		return settings;
	}

	@Test
	public void settingsShowTheCameraAndChangeItsName() {
		// The replacement sets the sample's storage to 2560 MB, which Settings shows as 2560 /
		// 1024 = 2.50 GB for both capacity and available space.
		open(com.soltadex.autographer.CameraFolder.sample("\"storageMb\": 8192", "\"storageMb\": 2560"));
		Settings settings = openSettings();
		assertEquals("Sample Camera", text(settings, R.id.deviceName));
		assertEquals("76%", text(settings, R.id.batteryLevelText));
		assertEquals("2.50 GB", text(settings, R.id.CapacityText));
		assertEquals("2.50 GB", text(settings, R.id.availableText));
		assertEquals("1.4.2", text(settings, R.id.firmwareText));
		assertEquals("SC-000123", text(settings, R.id.serialNumberText));
		assertEquals("00:1A:7D:DA:71:13", text(settings, R.id.bluetoothMacText));
		// The expected text is formatted from the camera's own clock with the same pattern, so it
		// does not depend on when the test runs.
		assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", java.util.Locale.UK).format(camera.getClock().getTime()), text(settings, R.id.dateTimeText));

		EditText name = (EditText) settings.findViewById(R.id.deviceName);
		// An empty name is refused on Done, and the field falls back to the camera's current name.
		name.setText("");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Sample Camera", name.getText().toString());
		name.setText("Trail Cam");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The new name must reach the camera, and the busy overlay must clear.
		assertTrue(phone.runUntil(() -> "Trail Cam".equals(camera.getName()) && settings.findViewById(R.id.busyLayout).getVisibility() == View.GONE, 10000));
	}

	@Test
	public void factoryResetAfterYesRestoresTheNameAndForgetsThePhone() {
		open(SAMPLE);
		Settings settings = openSettings();
		EditText name = (EditText) settings.findViewById(R.id.deviceName);
		name.setText("Trail Cam");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(phone.runUntil(() -> "Trail Cam".equals(camera.getName()), 10000));

		// The reset is confirmed through the positive button. It restores the camera's name and
		// removes this phone's pairing.
		settings.findViewById(R.id.resetTextButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want a factory reset?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(phone.runUntil(() -> "Sample Camera".equals(camera.getName()), 10000));
		assertFalse(camera.isPaired(Phone.ANDROID_ID));

		// Once the camera drops the link after the reset, Settings finishes.
		camera.disconnect();
		assertTrue(phone.runUntil(settings::isFinishing, 10000));
	}

	@Test
	public void datePickSetsTheCamerasClockAndSettingsShowItOnReturn() {
		open(SAMPLE);
		Settings settings = openSettings();
		settings.findViewById(R.id.dateLayout).performClick();
		DatePick pick = Robolectric.buildActivity(DatePick.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		// DatePick opens on the same date and time that Settings shows.
		assertEquals(text(settings, R.id.dateTimeText), text(pick, R.id.dateText) + " " + text(pick, R.id.timeText));

		pick.findViewById(R.id.timeLayout).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 45);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pick.findViewById(R.id.dateLayout).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2025, Calendar.FEBRUARY, 3);
		// The date dialog's positive button is driven through onClick directly, after which the
		// looper is idled so the fields update.
		date.onClick(date, DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("07:45", text(pick, R.id.timeText));
		assertEquals("2025/02/03", text(pick, R.id.dateText));

		shadowOf(pick).clickMenuItem(R.id.action_save);
		// Saving sends the picked time to the camera and finishes DatePick once it is set.
		assertTrue(phone.runUntil(pick::isFinishing, 10000));
		Calendar clock = camera.getClock();
		assertEquals(2025, clock.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, clock.get(Calendar.MONTH));
		assertEquals(3, clock.get(Calendar.DAY_OF_MONTH));
		assertEquals(7, clock.get(Calendar.HOUR_OF_DAY));

		// Pausing and resuming Settings makes it read the clock again. The check then matches only
		// up to "07:4", so the minute may have moved on.
		settingsScreen.pause().resume();
		assertTrue(phone.runUntil(() -> text(settings, R.id.dateTimeText).startsWith("2025/02/03 07:4"), 10000));
	}
}
