package com.soltadex.autographer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltadex.autographer.CameraFolder;
import com.soltadex.autographer.Create;
import com.soltadex.autographer.GalleryHolder;
import com.soltadex.autographer.MainActivity;
import com.soltadex.autographer.R;
import com.soltadex.autographer.Settings;
import com.soltadex.autographer.Tags;
import com.soltadex.autographer.images.AutographerImage;
import com.soltadex.autographer.images.GallerySection;
import com.soltadex.autographer.images.GallerySectionRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Camera;
import standin.Phone;

/** J5 to J7: chapters, the stream, selection and its actions, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	Camera camera;
	Phone phone;
	GalleryHolder gallery;

	static final File SAMPLE = new File("stubs/sample");

	/** Home screen, connected, its button opens the chapters, which load. */
	void open(File folder) {
		camera = Camera.load(folder);
		phone = new Phone(camera);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(home).getNextStartedActivity(); // the tour
		phone.runUntil(() -> false, 50);
		camera.connect();
		assertTrue(phone.runUntil(() -> home.findViewById(R.id.waitingLayout).getVisibility() == View.GONE, 10000));
		home.findViewById(R.id.mainButton).performClick();
		gallery = Robolectric.buildActivity(GalleryHolder.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertTrue(phone.runUntil(() -> loaded(chapters()), 10000));
	}

	@After
	public void tearDown() {
		phone.shutDown();
	}

	GalleryFragment chapters() {
		return fragment(gallery, GalleryHolder.MODE_CHAPTERS);
	}

	GalleryFragment stream() {
		return fragment(gallery, GalleryHolder.MODE_STREAM);
	}

	static GalleryFragment fragment(GalleryHolder gallery, int mode) {
		return (GalleryFragment) gallery.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.galleryFlipper + ":" + mode);
	}

	/** Every image on screen shows its bitmap. */
	static boolean loaded(GalleryFragment fragment) {
		List<View> cells = cells(fragment);
		for (View cell : cells) {
			ImageView image = (ImageView) cell.findViewById(R.id.image);
			if (image.getVisibility() != View.VISIBLE || image.getDrawable() == null) {
				return false;
			}
		}
		return !cells.isEmpty();
	}

	/** The thumbnail cells on screen, in list order. */
	static List<View> cells(GalleryFragment fragment) {
		List<View> cells = new ArrayList<View>();
		for (int i = 0; i < fragment.mListView.getChildCount(); i++) {
			ViewGroup grid = (ViewGroup) fragment.mListView.getChildAt(i).findViewById(R.id.grid);
			for (int j = 0; grid != null && j < grid.getChildCount(); j++) {
				cells.add(grid.getChildAt(j));
			}
		}
		return cells;
	}

	static View cell(GalleryFragment fragment, String id) {
		for (View cell : cells(fragment)) {
			if (id.equals(((AutographerImage) cell.findViewById(R.id.image).getTag()).getId())) {
				return cell;
			}
		}
		throw new AssertionError("no cell for " + id);
	}

	/** The header texts on screen. */
	static List<String> headers(GalleryFragment fragment) {
		List<String> headers = new ArrayList<String>();
		for (int i = 0; i < fragment.mListView.getChildCount(); i++) {
			View row = fragment.mListView.getChildAt(i);
			if (row.findViewById(R.id.grid) == null && row.findViewById(R.id.leftText) != null) {
				headers.add(((TextView) row.findViewById(R.id.leftText)).getText() + " " + ((TextView) row.findViewById(R.id.rightText)).getText());
			}
		}
		return headers;
	}

	static List<String> ids(GalleryFragment fragment) {
		List<String> ids = new ArrayList<String>();
		for (AutographerImage image : fragment.getAllImages()) {
			ids.add(image.getId());
		}
		return ids;
	}

	/** Taps a chapter thumbnail and waits for that hour's stream. */
	void openStream(String id) {
		cell(chapters(), id).performClick();
		assertTrue(phone.runUntil(() -> stream().mGalleryList.size() > 0 && loaded(stream()), 10000));
	}

	/** A finger drag by dx, dy from (x, y) in a view. */
	static void drag(View view, float x, float y, int dx, int dy) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 5; step++) {
			MotionEvent move = MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x + dx * (step - 1) / 5f, y + dy * (step - 1) / 5f, 0);
			move.addBatch(down + step * 10 + 5, x + dx * step / 5f, y + dy * step / 5f, 1, 1, 0);
			view.dispatchTouchEvent(move);
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	@Test
	public void chaptersShowEveryHourWithItsThumbnails() {
		open(SAMPLE);
		assertEquals(Arrays.asList("Saturday, 28 November 2026 ", "Saturday, 28 November 2026 ", "Sunday, 29 November 2026 "), headers(chapters()));
		assertEquals(camera.getIds(), ids(chapters()));
		assertEquals(9, cells(chapters()).size());
		assertEquals("Chapters", gallery.getActionBar().getTitle());

		shadowOf(gallery).clickMenuItem(R.id.action_settings);
		assertEquals(Settings.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scrollButtonsScrollAPage() {
		open(CameraFolder.generated(40, 5));
		int before = chapters().mListView.getFirstVisiblePosition();
		gallery.findViewById(R.id.scrollDownButton).performClick();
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
		assertTrue(phone.runUntil(gallery::isFinishing, 10000));
		assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aThumbnailOpensItsHourAndScrollingLoadsTheNeighbours() {
		open(SAMPLE);
		openStream("00000005");
		assertEquals(GalleryHolder.MODE_STREAM, gallery.getMode());
		assertEquals("Stream", gallery.getActionBar().getTitle());
		assertEquals(Arrays.asList("00000004", "00000005", "00000006", "00000007"), ids(stream()));
		assertEquals("10:02-10:58", ((TextView) stream().floatingHeader.findViewById(R.id.rightText)).getText().toString());

		// the whole hour is on screen: a drag that ends at the top loads the hour before, and one
		// that ends at the bottom the hour after, each under a loader row
		drag(stream().mListView, 160, 60, 0, 150);
		assertTrue(stream().mLoadingTop);
		assertEquals(GallerySectionRow.TYPE_LOADER, stream().mSectionRowList.get(0).getType());
		assertTrue(phone.runUntil(() -> stream().mGalleryList.size() == 2 && loaded(stream()), 10000));
		assertEquals(camera.getIds().subList(0, 7), ids(stream()));
		drag(stream().mListView, 160, 60, 0, -150);
		assertTrue(stream().mLoadingBottom);
		assertTrue(phone.runUntil(() -> stream().mGalleryList.size() == 3 && loaded(stream()), 10000));
		assertEquals(camera.getIds(), ids(stream()));
		assertEquals(Arrays.asList("29 November 2026 14:20-14:44"), headers(stream()).subList(2, 3));

		gallery.onBackPressed();
		assertEquals(GalleryHolder.MODE_CHAPTERS, gallery.getMode());
		assertFalse(gallery.isFinishing());
		assertTrue(stream().mGalleryList.isEmpty());
	}

	void touchDown(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Where a cell's centre lies in the stream list. */
	float[] centre(View cell) {
		int[] list = new int[2], at = new int[2];
		stream().mListView.getLocationOnScreen(list);
		cell.getLocationOnScreen(at);
		return new float[] {at[0] - list[0] + cell.getWidth() / 2f, at[1] - list[1] + cell.getHeight() / 2f};
	}

	List<String> selected() {
		return stream().getSelectedIds();
	}

	void selectInStream(String... ids) {
		shadowOf(gallery).clickMenuItem(R.id.action_select);
		for (String id : ids) {
			touchDown(cell(stream(), id));
		}
		assertEquals(Arrays.asList(ids), selected());
	}

	@Test
	public void selectionTogglesTapsSelectsDraggedRangesAndCountsInTheTitle() {
		open(SAMPLE);
		openStream("00000005");
		shadowOf(gallery).clickMenuItem(R.id.action_select);
		assertTrue(gallery.isSelectionEnabled());
		assertEquals("Select images", gallery.getActionBar().getTitle());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.selectionBottomBar).getVisibility());
		assertFalse(gallery.findViewById(R.id.deleteButton).isEnabled());

		touchDown(cell(stream(), "00000006"));
		assertEquals(Arrays.asList("00000006"), selected());
		assertEquals("1 image", gallery.getActionBar().getTitle());
		assertEquals(View.VISIBLE, cell(stream(), "00000006").findViewById(R.id.selector).getVisibility());
		touchDown(cell(stream(), "00000006"));
		assertTrue(selected().isEmpty());

		// a horizontal drag from the first image to the third selects the range
		float[] from = centre(cell(stream(), "00000004"));
		float[] to = centre(cell(stream(), "00000006"));
		drag(stream().mListView, from[0], from[1], (int) (to[0] - from[0]), 0);
		assertEquals(Arrays.asList("00000004", "00000005", "00000006"), selected());
		assertEquals("3 images", gallery.getActionBar().getTitle());
		assertTrue(gallery.findViewById(R.id.deleteButton).isEnabled());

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
		selectInStream("00000001", "00000002");
		gallery.findViewById(R.id.favouriteButton).performClick();
		assertTrue(phone.runUntil(() -> camera.isFavourite("00000001"), 10000));
		assertTrue(camera.isFavourite("00000002"));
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
		assertTrue(phone.runUntil(() -> camera.getImageCount() == 7 && ids(stream()).size() == 2, 10000));
		assertEquals(Arrays.asList("00000005", "00000007"), ids(stream()));
		assertFalse(camera.getIds().contains("00000004"));
		assertEquals(7, gallery.getDeviceImageCount());
	}

	@Test
	public void theActionMenuCreatesSavesAndShares() throws Exception {
		open(SAMPLE);
		openStream("00000005");
		selectInStream("00000004", "00000005");

		gallery.findViewById(R.id.actionButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent create = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Create.class.getName(), create.getComponent().getClassName());
		assertEquals(Arrays.asList("00000004", "00000005"), create.getStringArrayListExtra("idList"));

		File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Autographer/Autographer Images");
		gallery.findViewById(R.id.actionButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(phone.runUntil(() -> pictures.list() != null && pictures.list().length == 2
				&& gallery.findViewById(R.id.busyLayout).getVisibility() == View.GONE, 10000));
		for (File jpeg : pictures.listFiles()) {
			assertTrue(jpeg.getName().endsWith(".jpg"));
			byte[] bytes = java.nio.file.Files.readAllBytes(jpeg.toPath());
			assertEquals(320, android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
		}

		gallery.findViewById(R.id.actionButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(phone.runUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null, 10000));
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		assertEquals(2, new File(com.soltadex.autographer.util.Utils.getTemporaryFolderPath()).list().length);
	}

	@Test
	public void createTakesAtMostFiftyImages() {
		open(CameraFolder.generated(51, 1));
		openStream("00000001");
		shadowOf(gallery).clickMenuItem(R.id.action_select);
		stream().selectMultipleImages(0, 50, true);
		gallery.findViewById(R.id.actionButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals("Maximum length", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void tagsOpensForTheSelectionAndTheStreamMarksFollowItsResult() {
		open(SAMPLE);
		openStream("00000005");
		selectInStream("00000004", "00000005");
		gallery.findViewById(R.id.tagButton).performClick();
		Intent request = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(Tags.class.getName(), request.getComponent().getClassName());
		assertEquals(Arrays.asList("00000004", "00000005"), request.getStringArrayListExtra("idList"));

		Tags tags = Robolectric.buildActivity(Tags.class, request).setup().get();
		assertTrue(phone.runUntil(() -> ((ViewGroup) tags.findViewById(R.id.tagLinearLayout)).getChildCount() == 1, 10000));
		assertEquals("park (1)", ((TextView) ((ViewGroup) tags.findViewById(R.id.tagLinearLayout)).getChildAt(0)).getText().toString());
		assertFalse(tags.findViewById(R.id.tagEditText).isEnabled());
		((ViewGroup) tags.findViewById(R.id.tagLinearLayout)).getChildAt(0).performClick();
		shadowOf(tags).clickMenuItem(R.id.action_remove);
		TextView input = (TextView) tags.findViewById(R.id.tagEditText);
		assertTrue(input.isEnabled());
		input.setText("day out");
		input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		assertEquals("day out (2)", ((TextView) ((ViewGroup) tags.findViewById(R.id.tagLinearLayout)).getChildAt(0)).getText().toString());
		shadowOf(tags).clickMenuItem(R.id.action_save);
		assertTrue(phone.runUntil(tags::isFinishing, 10000));
		assertEquals("day%20out", camera.getTag("00000004"));
		assertEquals("day%20out", camera.getTag("00000005"));
		Intent result = shadowOf(tags).getResultIntent();
		assertEquals(Arrays.asList("00000004", "00000005"), result.getStringArrayListExtra("taggedIds"));
		assertTrue(result.getStringArrayListExtra("untaggedIds").isEmpty());

		shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, result);
		phone.runUntil(() -> false, 100);
		assertEquals(View.VISIBLE, cell(stream(), "00000005").findViewById(R.id.hasTags).getVisibility());
	}
}
