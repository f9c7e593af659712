/*
 * Drives the gallery screens under Robolectric for subclasses' tests. open() must run first: it
 * loads a Camera from a folder, wraps it in a Phone, starts MainActivity, connects the camera,
 * presses the main button and builds GalleryHolder from the intent that button started, then waits
 * until the chapters page shows its thumbnails. The remaining helpers read what each gallery page
 * shows through its list view, or feed it touch events and menu clicks, and they all rely on the
 * fields that open() sets. tearDown() shuts the phone down after each test.
 */
package com.soltadex.autographer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltadex.autographer.GalleryHolder;
import com.soltadex.autographer.MainActivity;
import com.soltadex.autographer.R;
import com.soltadex.autographer.images.AutographerImage;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Camera;
import standin.Phone;

/** Scaffolding for the gallery's runs: from the app's start to the chapters, with the camera stand-in. */
public abstract class StreamRun {
	protected Camera camera;
	protected Phone phone;
	protected ActivityController<GalleryHolder> galleryRun;
	protected GalleryHolder gallery;

	/**
	 * A relative path, so it resolves against the working directory the tests run in.
	 */
	protected static final File SAMPLE = new File("stubs/sample");

	/** Home screen, connected, its button opens the chapters, which load. */
	protected void open(File folder) {
		camera = Camera.load(folder);
		phone = new Phone(camera);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Takes the activity the home screen starts on its own, so that the later
		// getNextStartedActivity() call returns the one the main button starts.
		shadowOf(home).getNextStartedActivity(); // the tour
		// The condition is never true, so this only runs the looper and service starts until the
		// 50 ms timeout before the camera connects.
		phone.runUntil(() -> false, 50);
		// The boolean result is ignored; if no link forms, the wait on the next line fails the
		// test instead.
		camera.connect();
		assertTrue(phone.runUntil(() -> home.findViewById(R.id.waitingLayout).getVisibility() == View.GONE, 10000));
		home.findViewById(R.id.mainButton).performClick();
		// Building from the started intent hands GalleryHolder whatever extras the main button put
		// on it.
		galleryRun = Robolectric.buildActivity(GalleryHolder.class, shadowOf(home).getNextStartedActivity()).setup();
		gallery = galleryRun.get();
		assertTrue(phone.runUntil(() -> loaded(chapters()), 10000));
	}

	@After
	public void tearDown() {
		// phone is still null if open() was never called or failed before the Phone was built.
		if (phone != null) {
			phone.shutDown();
		}
	}

	protected GalleryFragment chapters() {
		return fragment(gallery, GalleryHolder.MODE_CHAPTERS);
	}

	protected GalleryFragment stream() {
		return fragment(gallery, GalleryHolder.MODE_STREAM);
	}

	protected static GalleryFragment fragment(GalleryHolder gallery, int mode) {
		// This is the tag FragmentPagerAdapter gives its fragments, ending in the item id, which
		// by default is the page position, so mode selects the page.
		return (GalleryFragment) gallery.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.galleryFlipper + ":" + mode);
	}

	/** Every image on screen shows its bitmap. */
	protected static boolean loaded(GalleryFragment fragment) {
		List<View> cells = cells(fragment);
		for (View cell : cells) {
			ImageView image = (ImageView) cell.findViewById(R.id.image);
			if (image.getVisibility() != View.VISIBLE || image.getDrawable() == null) {
				return false;
			}
		}
		// An empty list counts as not loaded, so a list that has not laid out any rows yet cannot
		// pass a wait.
		return !cells.isEmpty();
	}

	/** The thumbnail cells on screen, in list order. */
	protected static List<View> cells(GalleryFragment fragment) {
		List<View> cells = new ArrayList<View>();
		for (int i = 0; i < fragment.mListView.getChildCount(); i++) {
			// Rows without a grid, such as headers, give null and are skipped by the inner loop's
			// condition.
			ViewGroup grid = (ViewGroup) fragment.mListView.getChildAt(i).findViewById(R.id.grid);
			for (int j = 0; grid != null && j < grid.getChildCount(); j++) {
				cells.add(grid.getChildAt(j));
			}
		}
		return cells;
	}

	/**
	 * Only laid-out cells are searched, matched by the AutographerImage tag on their image view; a
	 * missing id fails the test through the AssertionError.
	 */
	protected static View cell(GalleryFragment fragment, String id) {
		for (View cell : cells(fragment)) {
			if (id.equals(((AutographerImage) cell.findViewById(R.id.image).getTag()).getId())) {
				return cell;
			}
		}
		throw new AssertionError("no cell for " + id);
	}

	/** The header texts on screen. */
	protected static List<String> headers(GalleryFragment fragment) {
		List<String> headers = new ArrayList<String>();
		for (int i = 0; i < fragment.mListView.getChildCount(); i++) {
			View row = fragment.mListView.getChildAt(i);
			// Header rows have a leftText but no grid; each is reported as its left and right
			// texts joined by a space, e.g. "Monday 12 photos".
			if (row.findViewById(R.id.grid) == null && row.findViewById(R.id.leftText) != null) {
				headers.add(((TextView) row.findViewById(R.id.leftText)).getText() + " " + ((TextView) row.findViewById(R.id.rightText)).getText());
			}
		}
		return headers;
	}

	protected static List<String> ids(GalleryFragment fragment) {
		List<String> ids = new ArrayList<String>();
		for (AutographerImage image : fragment.getAllImages()) {
			ids.add(image.getId());
		}
		return ids;
	}

	/** Taps a chapter thumbnail and waits for that hour's stream. */
	protected void openStream(String id) {
		cell(chapters(), id).performClick();
		// Waits until the stream has data and every visible cell shows its bitmap, or fails after
		// 10 s.
		assertTrue(phone.runUntil(() -> stream().mGalleryList.size() > 0 && loaded(stream()), 10000));
	}

	/**
	 * A finger drag by dx, dy from (x, y) in a view, which rests before it lifts, so the list does
	 * not fling and reports the end of the scroll as the finger lifts.
	 */
	protected static void drag(View view, float x, float y, int dx, int dy) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 5; step++) {
			// Each step is one event that starts where the last one ended and batches a second
			// sample 10 ms later one fifth further on: with dx 100, step 1 goes 0 then 20, and
			// step 5 goes 80 then 100, ending at down+110 ms.
			MotionEvent move = MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x + dx * (step - 1) / 5f, y + dy * (step - 1) / 5f, 0);
			move.addBatch(down + step * 20 + 10, x + dx * step / 5f, y + dy * step / 5f, 1, 1, 0);
			view.dispatchTouchEvent(move);
		}
		// The same end point repeated about 290 ms later makes the measured velocity zero before
		// the lift.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	protected void touchDown(View view) {
		long now = SystemClock.uptimeMillis();
		// A 50 ms press at (5, 5) in the view's own coordinates, short enough to count as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// Idling the looper runs the click handling that the UP event posts, before the caller
		// checks its result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Where a cell's centre lies in the stream list. */
	protected float[] centre(View cell) {
		int[] list = new int[2], at = new int[2];
		stream().mListView.getLocationOnScreen(list);
		cell.getLocationOnScreen(at);
		// Relative to the list's top-left corner, as drag() expects when it is given the list: a
		// list at (0, 100) with an 80x80 cell at (40, 300) gives (80, 240).
		return new float[] {at[0] - list[0] + cell.getWidth() / 2f, at[1] - list[1] + cell.getHeight() / 2f};
	}

	protected List<String> selected() {
		return stream().getSelectedIds();
	}

	protected void selectInStream(String... ids) {
		// Turns on selection mode first, so the taps select cells instead of opening them; the
		// assertion expects the selection in tap order.
		shadowOf(gallery).clickMenuItem(R.id.action_select);
		for (String id : ids) {
			touchDown(cell(stream(), id));
		}
		assertEquals(Arrays.asList(ids), selected());
	}
}
