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
		shadowOf(Looper.getMainLooper()).idle();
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
}
