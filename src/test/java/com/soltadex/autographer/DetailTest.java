/*
 * Opens Detail the way the gallery does, from the intent it started for a result when an image in
 * the stream was tapped. It then waits until the busy overlay is gone and every SlidePageFragment
 * holds a bitmap. The tests drive the pager, the flip card, the map markers, playback and the
 * action buttons, and check both the screen and the camera. The result intent returned to the
 * gallery carries the deleted, tagged, untagged and favourite ids, and receiving it updates the
 * stream.
 */
package com.soltadex.autographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.soltadex.autographer.fragments.StreamRun;
import com.soltadex.autographer.fragments.SlidePageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The detail screen, opened from an image in the stream. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends StreamRun {
	/**
	 * This is the intent that started Detail, kept so its result can be delivered back to the
	 * gallery under the same request.
	 */
	Intent request;
	org.robolectric.android.controller.ActivityController<Detail> detailRun;
	Detail detail;

	/** Opens the stream at one image's hour and taps that image. */
	void openDetail(String id) {
		openStream(id);
		cell(stream(), id).performClick();
		request = shadowOf(gallery).getNextStartedActivityForResult().intent;
		detailRun = Robolectric.buildActivity(Detail.class, request).setup();
		detail = detailRun.get();
		assertTrue(phone.runUntil(() -> detail.findViewById(R.id.busyLayout).getVisibility() == View.GONE && pagesLoaded(), 10000));
	}

	boolean pagesLoaded() {
		List<SlidePageFragment> pages = pages();
		for (SlidePageFragment page : pages) {
			if (page.getBitmap() == null) {
				return false;
			}
		}
		// A screen with no pages counts as not loaded, so the wait cannot pass before the pager
		// has created any.
		return !pages.isEmpty();
	}

	List<SlidePageFragment> pages() {
		List<SlidePageFragment> pages = new ArrayList<SlidePageFragment>();
		// Only SlidePageFragment instances are collected, which leaves out other fragments such as
		// the map.
		for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
			if (f instanceof SlidePageFragment) {
				pages.add((SlidePageFragment) f);
			}
		}
		return pages;
	}

	ViewPager pager() {
		return (ViewPager) detail.findViewById(R.id.pager);
	}

	GoogleMap map() {
		return ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	String text(int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	/** Runs the looper's clock on, 100 ms at a time, for up to 10 s until the condition holds. */
	static boolean waitFor(java.util.function.BooleanSupplier condition) {
		// Runs at most 100 steps of 100 ms, so 10 s of looper time. The condition is checked once
		// more at the end, so one that became true on the last step still passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return condition.getAsBoolean();
	}

	/** The flip has ended: the shadows are back. */
	boolean flipped() {
		android.view.animation.Animation flip = detail.findViewById(R.id.slidePageContainer).getAnimation();
		// A null animation means none was set, which also counts as ended.
		return detail.findViewById(R.id.slideShadowTop).getVisibility() == View.VISIBLE && (flip == null || flip.hasEnded());
	}

	/** A tap on a page's image. */
	void tapImage() {
		View image = pages().get(0).getView().findViewById(R.id.imageBody);
		// A down and an up at (10, 10), 50 ms apart, are dispatched to the image so its own tap
		// handling runs.
		long now = android.os.SystemClock.uptimeMillis();
		image.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		image.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
	}

	void click(int id) {
		detail.findViewById(id).performClick();
		// runUntil with a condition that never holds lets the phone run for 100, so the click's
		// camera work can start before the next check.
		phone.runUntil(() -> false, 100);
	}

	@Test
	public void detailShowsTheImageItsMetadataAndMapAndFollowsTheMarkers() {
		open(SAMPLE);
		openDetail("00000002");
		// Tapping the second image passes the ids of the opened stream and puts the pager on index
		// 1.
		assertEquals(Arrays.asList("00000001", "00000002", "00000003"), request.getStringArrayListExtra("idList"));
		assertEquals(1, pager().getCurrentItem());
		assertEquals("2 of 3", detail.getActionBar().getTitle());
		assertEquals(3, pages().size());
		assertEquals(320, pages().get(0).getBitmap().getWidth());

		assertEquals("51.5075 LAT, -0.128 LNG", text(R.id.latitudeLongitude));
		assertEquals("0.2x -9.6y 0.5z", text(R.id.accelerometer));
		assertEquals("0.61 Light", text(R.id.light));
		assertEquals("20.9x -3.0y 39.8z", text(R.id.magnetometer));
		assertEquals("PIR Off", text(R.id.pir));
		assertEquals("18.7°C", text(R.id.temperature));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.hasFav).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.isBurst).getVisibility());
		assertEquals("28 November 2026", ((TextView) detail.findViewById(R.id.detailHeader).findViewById(R.id.leftText)).getText().toString());
		assertEquals("09:12", ((TextView) detail.findViewById(R.id.detailHeader).findViewById(R.id.rightText)).getText().toString());

		// a tap on the image flips the card to the capture info, a tap on that flips it back
		tapImage();
		assertTrue(waitFor(() -> detail.findViewById(R.id.captureInfo).getVisibility() == View.VISIBLE
				&& pager().getVisibility() == View.INVISIBLE && flipped()));
		click(R.id.captureInfo);
		assertTrue(waitFor(() -> detail.findViewById(R.id.captureInfo).getVisibility() == View.INVISIBLE
				&& pager().getVisibility() == View.VISIBLE && flipped()));

		// one marker an image, the one at 0,0 hidden, the current one large
		List<Marker> markers = map().getMarkers();
		assertEquals(3, markers.size());
		// The third image's location is 0,0, so its marker exists but is hidden.
		assertFalse(markers.get(2).isVisible());
		// The current image's marker icon is 24 px wide, and the others are 12 px.
		assertEquals(24, markers.get(1).getIcon().getBitmap().getWidth());
		assertEquals(12, markers.get(0).getIcon().getBitmap().getWidth());
		assertEquals(51.5075, map().getCameraTarget().latitude, 0.0001);
		assertEquals(18f, map().getCameraZoom(), 0);
		// Tapping the first marker is handled and moves the pager to page 0, along with the title
		// and header time.
		assertTrue(map().tapMarker(markers.get(0)));
		phone.runUntil(() -> false, 100);
		assertEquals(0, pager().getCurrentItem());
		assertEquals("1 of 3", detail.getActionBar().getTitle());
		assertEquals("09:05", ((TextView) detail.findViewById(R.id.detailHeader).findViewById(R.id.rightText)).getText().toString());
	}

	@Test
	public void playAdvancesEveryOneAndAHalfSecondsUntilPaused() {
		open(SAMPLE);
		openDetail("00000004");
		assertEquals(0, pager().getCurrentItem());
		detail.findViewById(R.id.playButton).performClick();
		// The first advance happens at 1500 ms: page 0 is still shown at 1400 ms, page 1 at 1500
		// ms, and page 2 after another 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertEquals(0, pager().getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, pager().getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(2, pager().getCurrentItem());
		detail.findViewById(R.id.playButton).performClick();
		// The second click paused playback, so 3 s later the page has not changed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(2, pager().getCurrentItem());

		// closed while playing: the pages stop
		detail.findViewById(R.id.playButton).performClick();
		// Destroying Detail while it plays must cancel the pending advances.
		detailRun.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(2, pager().getCurrentItem());
	}

	@Test
	public void favouriteDeleteTagAndShareActOnTheCurrentImageAndTheStreamFollowsOnReturn() {
		open(SAMPLE);
		openDetail("00000005");
		// 00000005 is the second of four images in its stream.
		assertEquals("2 of 4", detail.getActionBar().getTitle());

		click(R.id.favouriteButton);
		// Favouriting must reach the camera, and the busy overlay must clear.
		assertTrue(phone.runUntil(() -> camera.isFavourite("00000005") && detail.findViewById(R.id.busyLayout).getVisibility() == View.GONE, 10000));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.hasFav).getVisibility());

		click(R.id.shareButton);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		// Share offers the current image as a JPEG file that is not empty.
		assertTrue(new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		click(R.id.tagButton);
		Intent tagRequest = shadowOf(detail).getNextStartedActivityForResult().intent;
		// Tag is opened for the current image only.
		assertEquals(Arrays.asList("00000005"), tagRequest.getStringArrayListExtra("idList"));
		Intent tagged = new Intent().putStringArrayListExtra("taggedIds", new ArrayList<String>(Arrays.asList("00000005")))
				.putStringArrayListExtra("untaggedIds", new ArrayList<String>());
		camera.connect(); // nothing: the camera is already linked
		shadowOf(detail).receiveResult(tagRequest, Activity.RESULT_OK, tagged);
		assertTrue(phone.runUntil(() -> detail.findViewById(R.id.busyLayout).getVisibility() == View.GONE, 10000));

		click(R.id.deleteButton);
		// Deleting removes the image from the camera, leaving 8, and the title drops to 2 of 3.
		assertTrue(phone.runUntil(() -> camera.getImageCount() == 8 && "2 of 3".equals(detail.getActionBar().getTitle()), 10000));
		assertFalse(camera.getIds().contains("00000005"));

		detail.finish();
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals(Arrays.asList("00000005"), result.getStringArrayListExtra("deletedIds"));
		assertEquals(Arrays.asList("00000005"), result.getStringArrayListExtra("taggedIds"));
		assertEquals(Arrays.asList("00000005"), result.getStringArrayListExtra("favouriteIds"));
		assertTrue(result.getStringArrayListExtra("untaggedIds").isEmpty());
		// Delivering Detail's result to the gallery under the original request updates the stream,
		// which no longer lists 00000005.
		shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, result);
		phone.runUntil(() -> false, 200);
		assertEquals(Arrays.asList("00000004", "00000006", "00000007"), ids(stream()));
	}

	@Test
	public void deletingTheLastPageStepsBackAndDeletingTheOnlyImageCloses() {
		open(SAMPLE);
		openDetail("00000009");
		// 00000009 is the last of two images.
		assertEquals("2 of 2", detail.getActionBar().getTitle());
		click(R.id.deleteButton);
		// Deleting the last page steps back to the one before it, and its marker is removed too.
		assertTrue(phone.runUntil(() -> "1 of 1".equals(detail.getActionBar().getTitle()), 10000));
		assertEquals(0, pager().getCurrentItem());
		assertEquals(1, map().getMarkers().size());
		click(R.id.deleteButton);
		assertTrue(phone.runUntil(detail::isFinishing, 10000));
		// Deleting the only remaining image closes Detail. Both ids are reported in deletion
		// order, and the camera is left with 7.
		assertEquals(Arrays.asList("00000009", "00000008"), shadowOf(detail).getResultIntent().getStringArrayListExtra("deletedIds"));
		assertEquals(7, camera.getImageCount());
	}

	@Test
	public void deletingTheFirstPageShowsTheNextImagesData() {
		open(SAMPLE);
		openDetail("00000004");
		// The second image's header time is read first, and the first image is selected again
		// before it is deleted.
		assertTrue(map().tapMarker(map().getMarkers().get(1)));
		String nextTime = ((TextView) detail.findViewById(R.id.detailHeader).findViewById(R.id.rightText)).getText().toString();
		assertTrue(map().tapMarker(map().getMarkers().get(0)));
		click(R.id.deleteButton);
		assertTrue(phone.runUntil(() -> "1 of 3".equals(detail.getActionBar().getTitle()), 10000));
		// After the first page is deleted, the former second image becomes page 1 and shows its
		// own time and the large marker.
		assertEquals(nextTime, ((TextView) detail.findViewById(R.id.detailHeader).findViewById(R.id.rightText)).getText().toString());
		assertEquals(24, map().getMarkers().get(0).getIcon().getBitmap().getWidth());
	}

	@Test
	public void aRemovedTagComesBackUntagged() {
		open(SAMPLE);
		openDetail("00000004");
		click(R.id.tagButton);
		Intent tagRequest = shadowOf(detail).getNextStartedActivityForResult().intent;
		Intent untagged = new Intent().putStringArrayListExtra("taggedIds", new ArrayList<String>())
				.putStringArrayListExtra("untaggedIds", new ArrayList<String>(Arrays.asList("00000004")));
		shadowOf(detail).receiveResult(tagRequest, Activity.RESULT_OK, untagged);
		assertTrue(phone.runUntil(() -> detail.findViewById(R.id.busyLayout).getVisibility() == View.GONE, 10000));
		detail.finish();
		assertEquals(Arrays.asList("00000004"), shadowOf(detail).getResultIntent().getStringArrayListExtra("untaggedIds"));
		assertTrue(shadowOf(detail).getResultIntent().getStringArrayListExtra("taggedIds").isEmpty());
	}

	@Test
	public void metadataForMoreThanFortyImagesComesInBatches() {
		// 90 images, 30 s apart, in one hour
		open(com.soltadex.autographer.CameraFolder.generated(90, 30));
		// All 90 images fall in the same stream, so Detail opens with all of them.
		openDetail("00000001");
		assertEquals("1 of 90", detail.getActionBar().getTitle());
		// Every image gets a marker even though the count is well over forty.
		assertEquals(90, map().getMarkers().size());
		assertTrue(map().tapMarker(map().getMarkers().get(85)));
		// A marker deep in the list selects its page, so metadata from later batches has reached
		// the screen.
		assertEquals("86 of 90", detail.getActionBar().getTitle());
	}
}
