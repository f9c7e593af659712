/*
 * Shows one image page for the Detail activity, picking its layout by screen orientation and
 * holding a loader until the image data arrives. onActivityCreated registers the page with the
 * activity and onDestroy deregisters it. A touch on the image stops the activity's image player,
 * and a down followed directly by an up is passed on as a tap. onImagePacketReceived decodes the
 * packet body into a bitmap, shows it and removes the loader, so it must only be called while the
 * page's view exists.
 */
package com.soltadex.autographer.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.soltadex.autographer.Detail;
import com.soltadex.autographer.R;
import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.gui.TouchImageView;
import com.soltadex.autographer.images.AutographerImage;
import com.soltadex.autographer.util.ALog;

public class SlidePageFragment extends Fragment {
	public static final String ARG_FRAGMENT_POSITION = "fragmentPosition";
	public static final String ARG_IMAGE_ID = "imageId";
	String TAG = "SlidePageFragment";
	String mImageId;
	private Detail mActivity;
	int mPosition;
	TouchImageView imageBody;
	boolean down, up;
	AutographerImage mImage;
	private Bitmap bmp;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casts the host to Detail, so hosting this fragment in any other activity throws
		// ClassCastException here.
		mActivity = (Detail)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// First, we figure out how our view is going to look
		View rootView = null;
		// Both layouts must contain imageBody and loader, since later code looks them up without
		// checking which layout was used.
		int orientation = mActivity.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rootView = inflater.inflate(R.layout.slide_page_land, container, false);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			rootView = inflater.inflate(R.layout.slide_page, container, false);
		}
		imageBody = (TouchImageView) rootView.findViewById(R.id.imageBody);
		imageBody.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((Detail)getActivity()).getImagePlayer().stop();
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					down = true;
					break;
				case MotionEvent.ACTION_UP:
					// A tap counts only when no other action came between down and up, because
					// every other masked action clears down. For example, DOWN, MOVE, UP gives no
					// tap.
					if (down) {
						ALog.d(TAG, "imageBody down/up");
						((Detail)getActivity()).onImageTap();
					}
					down = false;
					break;
				default:
					down = false;
					break;
				}
				// Returning false lets the TouchImageView still handle the event itself, so zoom
				// and pan keep working.
				return false;
			}


		});


		ALog.d(TAG, mActivity.getClass().toString()+" "+mImageId);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so imageBody is already set when the activity gets this
		// page.
		mActivity.onFragmentViewCreated(this);
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public void onImagePacketReceived(AutographerPacket packet) {
		ALog.d(TAG, "onImagePacketReceived");
		byte[] bytes = packet.getBody();
		bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		imageBody.setImageBitmap(bmp);
		imageBody.setVisibility(View.VISIBLE);
		// The loader is removed straight from the root view, so the root of both layouts must be a
		// FrameLayout.
		View loader = getView().findViewById(R.id.loader);
		loader.setVisibility(View.GONE);
		((FrameLayout) getView()).removeView(loader);
	}

	/**
	 * Null until the first packet has been decoded.
	 */
	public Bitmap getBitmap() {
		return bmp;
	}

	public void resetZoom() {
		imageBody.resetZoom();
	}

	@Override
	public void onDestroy() {
		ALog.d(TAG, "onDestroy");
		// The page deregisters before super.onDestroy runs.
		mActivity.onFragmentDestroyed(this);
		super.onDestroy();
	}
}
