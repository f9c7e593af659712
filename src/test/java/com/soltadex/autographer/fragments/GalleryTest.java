/*
 * Exercises the gallery screen against the sample camera folder and generated folders. It covers
 * the chapters view of hours with their thumbnails, the stream view of one hour that grows at its
 * ends, and selection with its favourite, delete, create, save, share and tag actions. Most tests
 * call open and openStream first, drive views through the inherited helpers, and use
 * phone.runUntil to wait for camera replies. The last tests build GallerySection objects, a
 * recording service and an ImageRequestHandler directly, checking their rules without a screen.
 */
package com.soltadex.autographer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltadex.autographer.CameraFolder;
import com.soltadex.autographer.Create;
import com.soltadex.autographer.GalleryHolder;
import com.soltadex.autographer.R;
import com.soltadex.autographer.Settings;
import com.soltadex.autographer.Tags;
import com.soltadex.autographer.images.AutographerImage;
import com.soltadex.autographer.images.GallerySection;
import com.soltadex.autographer.images.GallerySectionRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.widget.BaseAdapter;
import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.images.ImageRequestHandler;
import org.json.JSONObject;
import java.nio.file.Files;

/** Chapters, the stream, selection and its actions, tags, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends StreamRun {
	@Test
	public void chaptersShowEveryHourWithItsThumbnails() {
		open(SAMPLE);
		// Three chapter headers for the sample, two hours on the Saturday and one on the Sunday;
		// each header text ends with a space.
		assertEquals(Arrays.asList("Saturday, 28 November 2026 ", "Saturday, 28 November 2026 ", "Sunday, 29 November 2026 "), headers(chapters()));
		// Together the chapters list every camera image in camera order, nine thumbnail cells.
		assertEquals(camera.getIds(), ids(chapters()));
		assertEquals(9, cells(chapters()).size());
		assertEquals("Chapters", gallery.getActionBar().getTitle());

		shadowOf(gallery).clickMenuItem(R.id.action_settings);
		assertEquals(Settings.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scrollButtonsScrollAPage() {
		// Forty images 300 seconds apart give more rows than one screen, so there is room to
		// scroll.
		open(CameraFolder.generated(40, 300));
		int before = chapters().mListView.getFirstVisiblePosition();
		gallery.findViewById(R.id.scrollDownButton).performClick();
		// The scroll is not instant, so the looper is idled a second before the position is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		int after = chapters().mListView.getFirstVisiblePosition();
		assertTrue(after > before);
		gallery.findViewById(R.id.scrollUpButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(chapters().mListView.getFirstVisiblePosition() < after);
	}

	@Test
	public void aLostCameraClosesTheChapters() {
		open(SAMPLE);
		camera.disconnect();
		// The gallery must finish on its own once the camera drops, with a Disconnected toast.
		assertTrue(phone.runUntil(gallery::isFinishing, 10000));
		assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());

		// once closed, the lists' auto-scroll no longer runs
		galleryRun.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		java.io.StringWriter pending = new java.io.StringWriter();
		// Dumping the main looper prints its pending messages; any naming MyListView would be a
		// scroll callback still queued after destroy.
		Looper.getMainLooper().dump(new android.util.PrintWriterPrinter(new java.io.PrintWriter(pending, true)), "");
		assertFalse(pending.toString(), pending.toString().contains("MyListView"));
	}

	@Test
	public void aThumbnailOpensItsHourAndScrollingLoadsTheNeighbours() {
		open(SAMPLE);
		openStream("00000005");
		assertEquals(GalleryHolder.MODE_STREAM, gallery.getMode());
		assertEquals("Stream", gallery.getActionBar().getTitle());
		// Opening image 5 shows its whole hour, images 4 to 7, and the floating header gives that
		// hour's first and last times.
		assertEquals(Arrays.asList("00000004", "00000005", "00000006", "00000007"), ids(stream()));
		assertEquals("10:02-10:58", ((TextView) stream().floatingHeader.findViewById(R.id.rightText)).getText().toString());

		// the whole hour is on screen: a drag that ends at the top loads the hour before, and one
		// that ends at the bottom the hour after, each under a loader row
		drag(stream().mListView, 160, 60, 0, 150);
		assertTrue(stream().mLoadingTop);
		// While the earlier hour loads, row 0 is a loader row.
		assertEquals(GallerySectionRow.TYPE_LOADER, stream().mSectionRowList.get(0).getType());
		// With the hour before added there are two sections, holding the first seven images.
		assertTrue(phone.runUntil(() -> stream().mGalleryList.size() == 2 && loaded(stream()), 10000));
		assertEquals(camera.getIds().subList(0, 7), ids(stream()));
		drag(stream().mListView, 160, 60, 0, -150);
		assertTrue(stream().mLoadingBottom);
		assertTrue(phone.runUntil(() -> stream().mGalleryList.size() == 3 && loaded(stream()), 10000));
		assertEquals(camera.getIds(), ids(stream()));
		// The third section's header is its day with its first and last times.
		assertEquals(Arrays.asList("29 November 2026 14:20-14:44"), headers(stream()).subList(2, 3));

		// Back from the stream returns to chapters rather than closing, and empties the stream's
		// sections.
		gallery.onBackPressed();
		assertEquals(GalleryHolder.MODE_CHAPTERS, gallery.getMode());
		assertFalse(gallery.isFinishing());
		assertTrue(stream().mGalleryList.isEmpty());
	}

	@Test
	public void rotatingRowsTheChaptersAndTheStreamSixInLandscapeAndFourInPortrait() {
		// 24 images 300 seconds apart fill two hours of twelve.
		open(CameraFolder.generated(24, 300));
		List<String> chapterIds = ids(chapters());
		rotate("+land");
		// Twelve images an hour row as 6 and 6 in landscape and 4, 4, 4 in portrait, with no image
		// lost or reordered.
		assertEquals(Arrays.asList(6, 6), rowLengths(chapters()).subList(0, 2));
		assertEquals(chapterIds, ids(chapters()));
		assertTrue(loaded(chapters()));

		openStream(chapterIds.get(0));
		List<String> streamIds = ids(stream());
		assertEquals(Arrays.asList(6, 6), rowLengths(stream()));
		rotate("+port");
		assertEquals(Arrays.asList(4, 4, 4), rowLengths(stream()));
		assertEquals(streamIds, ids(stream()));
		assertTrue(loaded(stream()));
		gallery.onBackPressed();
		// Back in chapters after rotating in the stream, the chapters are re-rowed for portrait
		// too.
		assertEquals(4, (int) rowLengths(chapters()).get(0));
		assertEquals(chapterIds, ids(chapters()));
	}

	@Test
	public void rotatingAShortStreamAfterALongScrolledOneRowsItsOwnImages() {
		// 60 images in the hour from 9:00, then 2 from 10:00
		open(CameraFolder.generated(62, 60));
		openStream("00000001");
		// The first stream is scrolled well down its 60 images before going back.
		stream().mListView.setSelection(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		gallery.onBackPressed();
		// Scrolling the chapters to the end brings the second hour into view so its thumbnails
		// load.
		chapters().mListView.setSelection(chapters().mListView.getCount() - 1);
		assertTrue(phone.runUntil(() -> loaded(chapters()), 10000));
		openStream("00000061");
		rotate("+land");
		// After rotation the stream holds only the second hour's two images, in one row of two.
		assertEquals(Arrays.asList("00000061", "00000062"), ids(stream()));
		assertEquals(Arrays.asList(2), rowLengths(stream()));
	}

	/**
	 * Applies the qualifiers through a configuration change, checks by identity that the same
	 * gallery instance survives, then idles 100 ms for the new layout.
	 */
	private void rotate(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		galleryRun.configurationChange();
		assertTrue(gallery == galleryRun.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Sizes of image rows only, skipping headers and loaders, in list order.
	 */
	private static List<Integer> rowLengths(GalleryFragment fragment) {
		List<Integer> lengths = new ArrayList<Integer>();
		for (GallerySectionRow row : fragment.mSectionRowList) {
			if (row.getType() == GallerySectionRow.TYPE_ROW) {
				lengths.add(row.size());
			}
		}
		return lengths;
	}

	@Test
	public void selectionTogglesTapsSelectsDraggedRangesAndCountsInTheTitle() {
		open(SAMPLE);
		openStream("00000005");
		// Entering selection changes the title and shows the bottom bar; delete stays disabled
		// while nothing is selected.
		shadowOf(gallery).clickMenuItem(R.id.action_select);
		assertTrue(gallery.isSelectionEnabled());
		assertEquals("Select images", gallery.getActionBar().getTitle());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.selectionBottomBar).getVisibility());
		assertFalse(gallery.findViewById(R.id.deleteButton).isEnabled());

		// A touch-down toggles one image: the first selects it and shows its selector, the second
		// clears it.
		touchDown(cell(stream(), "00000006"));
		assertEquals(Arrays.asList("00000006"), selected());
		// The title counts the selection: "1 image" for one, "3 images" for three.
		assertEquals("1 image", gallery.getActionBar().getTitle());
		assertEquals(View.VISIBLE, cell(stream(), "00000006").findViewById(R.id.selector).getVisibility());
		touchDown(cell(stream(), "00000006"));
		assertTrue(selected().isEmpty());

		// a horizontal drag from the first image to the third selects the range
		float[] from = centre(cell(stream(), "00000004"));
		float[] to = centre(cell(stream(), "00000006"));
		// Drags by the x distance between the two cell centres, with y unchanged.
		drag(stream().mListView, from[0], from[1], (int) (to[0] - from[0]), 0);
		assertEquals(Arrays.asList("00000004", "00000005", "00000006"), selected());
		assertEquals("3 images", gallery.getActionBar().getTitle());
		assertTrue(gallery.findViewById(R.id.deleteButton).isEnabled());

		// Clear empties the selection but keeps selection mode; Done leaves the mode and drops
		// what was selected.
		shadowOf(gallery).clickMenuItem(R.id.action_clear);
		assertTrue(selected().isEmpty());
		touchDown(cell(stream(), "00000007"));
		shadowOf(gallery).clickMenuItem(R.id.action_done);
		assertFalse(gallery.isSelectionEnabled());
		assertTrue(selected().isEmpty());
		assertEquals("Stream", gallery.getActionBar().getTitle());

		// a long press starts selection with that image
		cell(stream(), "00000005").performLongClick();
		assertTrue(gallery.isSelectionEnabled());
		assertEquals(Arrays.asList("00000005"), selected());
	}

	@Test
	public void favouriteSetsAllSelectedOrClearsThemWhenAllAreSet() {
		open(SAMPLE);
		openStream("00000002");
		// The first press sets both; the second, now that all are set, clears both.
		selectInStream("00000001", "00000002");
		gallery.findViewById(R.id.favouriteButton).performClick();
		assertTrue(phone.runUntil(() -> camera.isFavourite("00000001"), 10000));
		assertTrue(camera.isFavourite("00000002"));
		// The cell's favourite mark follows the camera's state.
		assertEquals(View.VISIBLE, cell(stream(), "00000001").findViewById(R.id.hasFav).getVisibility());

		gallery.findViewById(R.id.favouriteButton).performClick();
		assertTrue(phone.runUntil(() -> !camera.isFavourite("00000001") && !camera.isFavourite("00000002"), 10000));
		phone.runUntil(() -> cell(stream(), "00000002").findViewById(R.id.hasFav).getVisibility() == View.GONE, 5000);
		assertEquals(View.GONE, cell(stream(), "00000002").findViewById(R.id.hasFav).getVisibility());
	}

	@Test
	public void deleteRemovesTheImagesOnTheCameraAndFromTheStream() {
		open(SAMPLE);
		openStream("00000005");
		selectInStream("00000004", "00000006");
		gallery.findViewById(R.id.deleteButton).performClick();
		// Waits for the camera to drop to 7 of its 9 images and the stream to show 2 of its 4.
		assertTrue(phone.runUntil(() -> camera.getImageCount() == 7 && ids(stream()).size() == 2, 10000));
		assertEquals(Arrays.asList("00000005", "00000007"), ids(stream()));
		assertFalse(camera.getIds().contains("00000004"));
		// The gallery's own count of device images follows the delete.
		assertEquals(7, gallery.getDeviceImageCount());
	}

	@Test
	public void theActionMenuCreatesSavesAndShares() throws Exception {
		open(SAMPLE);
		openStream("00000005");
		selectInStream("00000004", "00000005");

		// In the action menu, item 0 is create, 1 save and 2 share, as the checks below show.
		gallery.findViewById(R.id.actionButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent create = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Create.class.getName(), create.getComponent().getClassName());
		// Create receives the selected ids in order.
		assertEquals(Arrays.asList("00000004", "00000005"), create.getStringArrayListExtra("idList"));

		File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Autographer/Autographer Images");
		gallery.findViewById(R.id.actionButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Save writes one JPEG per selected image into Pictures/Autographer/Autographer Images and
		// hides the busy layout when done.
		assertTrue(phone.runUntil(() -> pictures.list() != null && pictures.list().length == 2
				&& gallery.findViewById(R.id.busyLayout).getVisibility() == View.GONE, 10000));
		for (File jpeg : pictures.listFiles()) {
			assertTrue(jpeg.getName().endsWith(".jpg"));
			byte[] bytes = java.nio.file.Files.readAllBytes(jpeg.toPath());
			// Each saved JPEG decodes to a bitmap 320 pixels wide.
			assertEquals(320, android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
		}

		gallery.findViewById(R.id.actionButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Share for two images goes through a chooser wrapping ACTION_SEND_MULTIPLE and leaves one
		// file per image in the temporary folder.
		assertTrue(phone.runUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null, 10000));
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		assertEquals(2, new File(com.soltadex.autographer.util.Utils.getTemporaryFolderPath()).list().length);

		// one image: a single share
		shadowOf(gallery).clickMenuItem(R.id.action_clear);
		touchDown(cell(stream(), "00000006"));
		gallery.findViewById(R.id.actionButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(phone.runUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null, 10000));
		Intent single = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With one image the chooser wraps ACTION_SEND instead.
		assertEquals(Intent.ACTION_SEND, single.getAction());
	}

	@Test
	public void createTakesAtMostFiftyImages() {
		open(CameraFolder.generated(51, 60));
		openStream("00000001");
		shadowOf(gallery).clickMenuItem(R.id.action_select);
		stream().selectMultipleImages(0, 50, true);
		gallery.findViewById(R.id.actionButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Create with more than fifty selected starts no activity and shows a Maximum length
		// dialog.
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals("Maximum length", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void tagsOpensForTheSelectionAndTheStreamMarksFollowItsResult() {
		open(SAMPLE);
		openStream("00000005");
		selectInStream("00000004", "00000005");
		gallery.findViewById(R.id.tagButton).performClick();
		// Tags is started for a result with the selected ids, then built directly from that
		// request.
		Intent request = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(Tags.class.getName(), request.getComponent().getClassName());
		assertEquals(Arrays.asList("00000004", "00000005"), request.getStringArrayListExtra("idList"));

		Tags tags = Robolectric.buildActivity(Tags.class, request).setup().get();
		assertTrue(phone.runUntil(() -> ((ViewGroup) tags.findViewById(R.id.tagLinearLayout)).getChildCount() == 1, 10000));
		// Each existing tag is listed with the number of selected images carrying it: park on one
		// of the two.
		assertEquals("park (1)", ((TextView) ((ViewGroup) tags.findViewById(R.id.tagLinearLayout)).getChildAt(0)).getText().toString());
		assertFalse(tags.findViewById(R.id.tagEditText).isEnabled());
		((ViewGroup) tags.findViewById(R.id.tagLinearLayout)).getChildAt(0).performClick();
		shadowOf(tags).clickMenuItem(R.id.action_remove);
		TextView input = (TextView) tags.findViewById(R.id.tagEditText);
		// The input stays disabled until the listed tag is removed.
		assertTrue(input.isEnabled());
		input.setText("day out");
		input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		// The new tag applies to both selected images, so it shows with count 2.
		assertEquals("day out (2)", ((TextView) ((ViewGroup) tags.findViewById(R.id.tagLinearLayout)).getChildAt(0)).getText().toString());
		shadowOf(tags).clickMenuItem(R.id.action_save);
		assertTrue(phone.runUntil(tags::isFinishing, 10000));
		// Saved tags are URL-encoded, with a space as %20.
		assertEquals("day%20out", camera.getTag("00000004"));
		assertEquals("day%20out", camera.getTag("00000005"));
		Intent result = shadowOf(tags).getResultIntent();
		assertEquals(Arrays.asList("00000004", "00000005"), result.getStringArrayListExtra("taggedIds"));
		assertTrue(result.getStringArrayListExtra("untaggedIds").isEmpty());

		// Feeding the tagged and untagged ids back to the gallery updates the stream's tag marks.
		shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, result);
		// A condition that never holds lets the phone run for the whole 100 ms limit, so the
		// result's update is processed before the mark is read.
		phone.runUntil(() -> false, 100);
		assertEquals(View.VISIBLE, cell(stream(), "00000005").findViewById(R.id.hasTags).getVisibility());
	}

	/**
	 * Builds an image from metadata JSON with keys id, hasTags, fav, dt and index; hasTags and fav
	 * are 0.
	 */
	static AutographerImage image(String id, int index, String dt) throws Exception {
		AutographerImage image = new AutographerImage(new com.soltadex.autographer.images.BasicImageMetadata(
				new JSONObject().put("id", id).put("hasTags", 0).put("fav", 0).put("dt", dt).put("index", index)));
		return image;
	}

	/**
	 * Makes count images of one hour on 28 November 2026, a minute apart, indexed from firstIndex
	 * with ids one higher, zero-padded to eight digits: section(5, 7, 9) gives indexes 5 to 11,
	 * ids 00000006 to 00000012 and times 09:00 to 09:06.
	 */
	static GallerySection section(int firstIndex, int count, int hour) throws Exception {
		ArrayList<AutographerImage> images = new ArrayList<AutographerImage>();
		for (int i = 0; i < count; i++) {
			images.add(image(String.format("%08d", firstIndex + i + 1), firstIndex + i, String.format("2026-11-28T%02d:%02d:00", hour, i)));
		}
		return new GallerySection(images);
	}

	@Test
	public void sectionsMakeRowsAndShiftIndexesOnDelete() throws Exception {
		GallerySection section = section(5, 7, 9);
		// Seven images at three per row: a header, then rows of 3, 3 and 1, the last marked last
		// in the gallery.
		List<GallerySectionRow> rows = section.getRowList(3);
		assertEquals(4, rows.size());
		assertEquals(GallerySectionRow.TYPE_HEADER, rows.get(0).getType());
		assertEquals(Arrays.asList(3, 3, 1), Arrays.asList(rows.get(1).size(), rows.get(2).size(), rows.get(3).size()));
		assertTrue(rows.get(3).isLastInGallery());

		AutographerImage second = section.get(1);
		section.setSelected(second, true);
		// Deleting the second image (index 6) clears its selection and shifts later indexes down
		// by one, giving 5 to 10.
		section.deleteImage(second);
		assertEquals(Arrays.asList(5, 6, 7, 8, 9, 10), indexes(section));
		assertEquals(0, section.getSelectedCount());
		// The unknown id is ignored; 00000009, index 7 by then, goes and the rest shift to 5 to 9.
		section.deleteImagesById(Arrays.asList("00000009", "unknown!"));
		assertEquals(Arrays.asList(5, 6, 7, 8, 9), indexes(section));
		section.deleteImageById("unknown!");
		assertEquals(Arrays.asList(5, 6, 7, 8, 9), indexes(section));
		assertEquals(Arrays.asList("00000006", "00000008", "00000010", "00000011", "00000012"), section.getImageIds());
	}

	static List<Integer> indexes(GallerySection section) {
		List<Integer> indexes = new ArrayList<Integer>();
		for (AutographerImage image : section.getAll()) {
			indexes.add(image.getIndex());
		}
		return indexes;
	}

	@Test
	public void sectionsAreAppendedOrPrependedInDateOrderAndOverlapsRefused() throws Exception {
		open(SAMPLE);
		openStream("00000005");
		GalleryFragment stream = stream();
		stream.reset();
		// Sections arrive out of date order; hours 10, 11 and 9 are placed in order, and the
		// second hour-10 section (44 and 45) overlaps the first's times and is refused.
		stream.addGallerySection(section(40, 4, 10));
		stream.addGallerySection(section(50, 3, 11));
		stream.addGallerySection(section(30, 2, 9));
		stream.addGallerySection(section(44, 2, 10));
		assertEquals(3, stream.mGalleryList.size());
		assertEquals(Arrays.asList(30, 31, 40, 41, 42, 43, 50, 51, 52), allIndexes(stream));
		// Each section is a header plus one row, so 2 + 2 + 2.
		assertEquals(2 + 2 + 2, stream.mSectionRowList.size());

		// deleting a whole section and part of another rebuilds the rows; indexes shift within a section
		stream.imagesWereDeleted(new ArrayList<String>(Arrays.asList("00000031", "00000032", "00000041")));
		assertEquals(2, stream.mGalleryList.size());
		assertEquals(Arrays.asList(40, 41, 42, 50, 51, 52), allIndexes(stream));
		assertEquals(4, stream.mSectionRowList.size());
	}

	static List<Integer> allIndexes(GalleryFragment fragment) {
		List<Integer> indexes = new ArrayList<Integer>();
		for (AutographerImage image : fragment.getAllImages()) {
			indexes.add(image.getIndex());
		}
		return indexes;
	}

	@Test
	public void theStreamWalksInBatchesToItsHoursEdgesAtTheDevicesFirstAndLastImages() {
		// two hours of 120 images, 30 s apart: more than one batch of 80 each
		open(CameraFolder.generated(240, 30));
		openStream("00000001");
		// Opening the first image loads only its hour, indexes 0 to 119, though that takes more
		// than one batch.
		assertEquals(camera.getIds().subList(0, 120), ids(stream()));
		assertEquals(Arrays.asList(0, 119), Arrays.asList(stream().mGalleryList.get(0).getFirstIndex(), stream().mGalleryList.get(0).getLastIndex()));

		gallery.onBackPressed();
		List<GallerySection> chapters = chapters().mGalleryList;
		AutographerImage last = chapters.get(chapters.size() - 1).getLastImage();
		gallery.switchMode();
		// Asking for the device's last image opens its hour alone, indexes 120 to 239.
		gallery.requestGalleryIncluding(last);
		assertTrue(phone.runUntil(() -> stream().mGalleryList.size() == 1, 10000));
		assertEquals(camera.getIds().subList(120, 240), ids(stream()));
		assertEquals(Arrays.asList(120, 239), Arrays.asList(stream().mGalleryList.get(0).getFirstIndex(), stream().mGalleryList.get(0).getLastIndex()));
	}

	/** A service that keeps what is sent to it. */
	static class Recorder extends AutographerService {
		/**
		 * Filled by the synchronized send, which records packets and passes nothing on.
		 */
		final List<AutographerPacket> sent = new ArrayList<AutographerPacket>();

		@Override
		public synchronized void send(AutographerPacket packet) {
			sent.add(packet);
		}
	}

	/**
	 * The first eight body bytes of an image request are the image id as text.
	 */
	static String requestedId(AutographerPacket packet) {
		return new String(packet.getBody(), 0, 8);
	}

	@Test
	public void imagesAreFetchedOneAtATimeNewestFirstAndTheOldestIsReleased() throws Exception {
		Recorder service = new Recorder();
		ImageRequestHandler handler = new ImageRequestHandler(service);
		BaseAdapter adapter = new android.widget.ArrayAdapter<String>(org.robolectric.RuntimeEnvironment.getApplication(), 0);
		byte[] jpeg = Files.readAllBytes(new File(SAMPLE, "img1.jpg").toPath());
		List<AutographerImage> images = new ArrayList<AutographerImage>();
		for (int i = 0; i < 43; i++) {
			images.add(image(String.format("%08d", i + 1), i, "2026-11-28T09:00:00"));
			handler.request(images.get(i), adapter);
		}
		// Forty-three requests at once send a single packet, for the first image, with 2 as body
		// byte 8.
		assertEquals(1, service.sent.size());
		assertEquals("00000001", requestedId(service.sent.get(0)));
		assertEquals(2, service.sent.get(0).getBody()[8]);

		// the failed image is dropped; then the newest request goes first
		AutographerPacket error = new AutographerPacket("Error", null);
		error.setId(service.sent.get(0).getId());
		// An Error reply matched by packet id drops image 1 with no bitmap and sends the next
		// request, for the newest, 00000043.
		handler.onImagePacketReceived(error, true);
		assertNull(images.get(0).getBitmap());
		assertEquals("00000043", requestedId(service.sent.get(1)));
		// Each good reply sends exactly one more request: after reply i there are i + 2 packets.
		for (int i = 1; i <= 41; i++) {
			AutographerPacket reply = new AutographerPacket("RetImage", jpeg);
			reply.setId(service.sent.get(i).getId());
			handler.onImagePacketReceived(reply, false);
			assertEquals(i + 2, service.sent.size());
		}
		// 41 loaded, at most 40 kept: the first loaded (the newest request) is released
		assertNull(images.get(42).getBitmap());
		assertNotNull(images.get(41).getBitmap());
		assertNotNull(images.get(2).getBitmap());
		// Requests run newest first, 43 down to 3, so packet 42 asks for 00000002.
		assertEquals("00000002", requestedId(service.sent.get(42)));
	}

	@Test
	public void tagsAreUrlEncodedWithSpacesAsPercent20AndTrimmedTo40() {
		open(SAMPLE);
		saveTag("00000001", "a b+c ".repeat(9));
		// Nine repeats of "a b+c " encode well past 40 characters; the first 40 are kept, "+" as
		// %2B: three "a%20b%2Bc%20" (36) plus "a%20" (4).
		assertEquals("a%20b%2Bc%20a%20b%2Bc%20a%20b%2Bc%20a%20", camera.getTag("00000001"));
		// the cut falls before a whole letter, not inside its escapes
		saveTag("00000002", "é".repeat(7));
		// Each é is six encoded characters; six fit in 36, and a seventh would need 42.
		assertEquals("%C3%A9".repeat(6), camera.getTag("00000002"));
	}

	/** Opens Tags for one image, saves the text as its tag and closes the screen. */
	private void saveTag(String id, String text) {
		android.content.Intent intent = new android.content.Intent(gallery, Tags.class);
		intent.putStringArrayListExtra("idList", new ArrayList<String>(Arrays.asList(id)));
		org.robolectric.android.controller.ActivityController<Tags> tagsRun = Robolectric.buildActivity(Tags.class, intent).setup();
		Tags tags = tagsRun.get();
		android.widget.TextView input = (android.widget.TextView) tags.findViewById(R.id.tagEditText);
		// The input is enabled only after the phone has run, so the wait comes before typing.
		assertTrue(phone.runUntil(input::isEnabled, 10000));
		input.setText(text);
		input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		org.robolectric.Shadows.shadowOf(tags).clickMenuItem(R.id.action_save);
		assertTrue(phone.runUntil(tags::isFinishing, 10000));
		// The Tags screen is destroyed so the next saveTag starts on a fresh one.
		tagsRun.pause().stop().destroy();
	}
}
