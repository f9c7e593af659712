/*
 * Gallery list that adds drag range selection when the host activity has selection enabled. A down
 * on an image sets the pivot. A move of more than 10 px sideways then switches on range mode, and
 * the list takes the drag away from its rows. Each later move selects from the pivot to the image
 * under the finger. Holding the finger in the top or bottom sixth of the list sets a scroll
 * distance that a Handler runnable applies every PERIOD ms. setFragment must be called before any
 * touch arrives.
 */
package com.soltadex.autographer.gui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.soltadex.autographer.GalleryHolder;
import com.soltadex.autographer.R;
import com.soltadex.autographer.fragments.GalleryFragment;
import com.soltadex.autographer.images.AutographerImage;
import com.soltadex.autographer.util.ALog;

public class MyListView extends ListView {

	private final static String TAG = "MyListView";
	int mLastX, mLastY;
	GalleryHolder mActivity;
	GalleryFragment mFragment;
	GalleryFragment.GallerySectionListAdapter.GallerySectionAdapter lastAdapter;
	int lastEndIndex;
	Object[] actionDownImageAndAdapter;
	boolean getStartIndex = false;
	int startIndex;
	/**
	 * Pixels scrolled per PERIOD by the runnable. Zero means no scrolling, and it is reset on up
	 * and cancel.
	 */
	int mAutoScrollDistance = 0;
	private Handler mScrollHandler = new Handler();
	boolean detectedActionUp = true;
	boolean mSlideSelectionMode = false;
	private boolean mIsMultipleSelection = false;

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Used both as the repost delay and as the smoothScrollBy duration, so each scroll step ends
	 * as the next one starts.
	 */
	private static final int PERIOD = 100;

	public void setActivity(GalleryHolder activity) {
		mActivity = activity;
		// The runnable reposts itself every PERIOD ms while the list is on a window. Only one
		// chain runs, however often setActivity is called.
		mScrollHandler.removeCallbacks(runnable);
		mScrollHandler.postDelayed(runnable, PERIOD);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mScrollHandler.removeCallbacks(runnable);
		mScrollHandler.postDelayed(runnable, PERIOD);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mScrollHandler.removeCallbacks(runnable);
	}

	public void setFragment(GalleryFragment fragment) {
		mFragment = fragment;
	}

	// Scrolls the list while a range selection is dragged near the top or bottom edge
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (mAutoScrollDistance != 0) {
				smoothScrollBy(mAutoScrollDistance, PERIOD);
			}

			mScrollHandler.postDelayed(this, PERIOD);
		}

	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Needs mFragment to be set and its activity to be a GalleryHolder.
		if (!((GalleryHolder) mFragment.getActivity()).isSelectionEnabled())
			return super.onInterceptTouchEvent(ev);

		int[] listViewCoords = new int[2];
		getLocationOnScreen(listViewCoords);
		// The list's screen offset is added, so x and y are screen coordinates when passed to
		// findImageAndRowInLocation.
		int x = (int) (ev.getX() + listViewCoords[0]);
		int y = (int) (ev.getY() + listViewCoords[1]);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsMultipleSelection = false;

			Object[] imageAndAdapter = mFragment.findImageAndRowInLocation(x, y);
			// Element 0 is the image. When it is null no pivot is set, so the drag cannot start a
			// range.
			AutographerImage startImage = (AutographerImage) imageAndAdapter[0];

			if (startImage != null) {
				mRangeSelector.setPivot(startImage.getIndex());
				mFirstImageSet = true;
			}

			break;
		case MotionEvent.ACTION_UP:
			mIsMultipleSelection = false;
			mAutoScrollDistance = 0;
			mFirstImageSet = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Compares the current x with the latest historical x. For example, 100 then 115
			// differs by 15, which is more than 10, so range mode starts.
			if (ev.getHistorySize() > 0 && mFirstImageSet && Math.abs(ev.getHistoricalX(ev.getHistorySize() - 1) - ev.getX()) > 10)
				mIsMultipleSelection = true;

			break;
		}
		// Once a range selection starts, the list takes the drag from the image under the finger.
		return mIsMultipleSelection || super.onInterceptTouchEvent(ev);
	}

	boolean mFirstImageSet = false;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!((GalleryHolder) mFragment.getActivity()).isSelectionEnabled()) {
			return super.onTouchEvent(ev);
		}
		
		int[] listViewCoords = new int[2];
		getLocationOnScreen(listViewCoords);
		int x = (int) (ev.getX() + listViewCoords[0]);
		int y = (int) (ev.getY() + listViewCoords[1]);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mIsMultipleSelection = false;
			mAutoScrollDistance = 0;
			mFirstImageSet = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Range mode is only switched on by onInterceptTouchEvent.
			if (mIsMultipleSelection) {
				Object[] imageAndAdapter = mFragment.findImageAndRowInLocation(x, y);
				AutographerImage startImage = (AutographerImage) imageAndAdapter[0];
				if (startImage != null) {
					ALog.d(TAG, "over image index: " + startImage.getIndex());
					mRangeSelector.selectTo(startImage.getIndex());
					notifyVisible();
				}
				int autoScrollDistance = 100;
				// The edge zone is a sixth of the height. For a height of 600 the zone is 100, so
				// y below 100 scrolls up 100 px per period, y above 500 scrolls down, and anything
				// between sets 0.
				int autoScrollZoneHeight = getHeight() / 6;
				float currentY = ev.getY();

				mAutoScrollDistance = 0;
				if (currentY < autoScrollZoneHeight) {
					mAutoScrollDistance = -autoScrollDistance;
				}
				if (currentY > getHeight() - autoScrollZoneHeight) {
					mAutoScrollDistance = autoScrollDistance;
				}

			}
			break;
		}
		// In range mode super is skipped, so the list does not scroll under the finger and only
		// the runnable moves it.
		return mIsMultipleSelection ? false : super.onTouchEvent(ev);
	}

	private RangeSelector mRangeSelector = new RangeSelector();

	private class RangeSelector {
		int mPivotIndex, mLastEndIndex;

		public RangeSelector() {
		}

		public void setPivot(int pivotIndex) {
			mPivotIndex = pivotIndex;
			// The last end starts at the pivot, so the first selectTo clears only the pivot before
			// selecting the new range.
			mLastEndIndex = pivotIndex;
		}

		public void selectTo(int endIndex) {
			// Clears the old range and then selects the new one, in that order. For example, with
			// pivot 5, old end 9 and new end 7, it clears 5..9 and then selects 5..7, leaving 8
			// and 9 unselected.
			mFragment.selectMultipleImages(mPivotIndex, mLastEndIndex, false);
			mFragment.selectMultipleImages(mPivotIndex, endIndex, true);
			mFragment.updateSelectionViews();
			mLastEndIndex = endIndex;

		}
	}

	private void notifyVisible() {
		// Refreshes the grid adapter of each visible row so that changed selection states redraw.
		// Rows or slots without a grid are skipped.
		for (int i = 0; i <= getChildCount(); i++) {
			ViewGroup rowView = (ViewGroup) getChildAt(i);
			if (rowView != null) {
				ViewGroup grid = (ViewGroup) rowView.findViewById(R.id.grid);
				if (grid != null) {
					((GalleryFragment.GallerySectionListAdapter.GallerySectionAdapter) ((NonScrollableGridView) grid).getAdapter()).notifyDataSetChanged();
				}
			}
		}

	}


}
