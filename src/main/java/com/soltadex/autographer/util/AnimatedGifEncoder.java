package com.soltadex.autographer.util;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF to a stream, one frame per addFrame, through com.squareup.gifencoder.
 * The first frame sets the picture's size; setRepeat(0) loops forever.
 */
public class AnimatedGifEncoder {
	private static final String TAG = "AnimatedGifEncoder";

	private OutputStream mOut;
	private GifEncoder mEncoder;
	private int mDelay = 0;
	private int mRepeat = 0;

	/** Time each following frame is shown, in milliseconds. */
	public void setDelay(int ms) {
		mDelay = ms;
	}

	/** How many times the animation repeats; 0 means forever. */
	public void setRepeat(int iter) {
		mRepeat = iter;
	}

	public boolean start(OutputStream os) {
		mOut = os;
		mEncoder = null;
		return os != null;
	}

	public boolean addFrame(Bitmap im) {
		if (mOut == null || im == null) {
			return false;
		}
		int width = im.getWidth();
		int height = im.getHeight();
		int[] pixels = new int[width * height];
		im.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			if (mEncoder == null) {
				mEncoder = new GifEncoder(mOut, width, height, mRepeat);
			}
			mEncoder.addImage(pixels, width, new ImageOptions().setDelay(mDelay, TimeUnit.MILLISECONDS));
			return true;
		} catch (IOException e) {
			ALog.d(TAG, "addFrame failed " + e);
			return false;
		}
	}

	/** Ends the GIF and closes the stream. */
	public boolean finish() {
		if (mOut == null) {
			return false;
		}
		try {
			if (mEncoder != null) {
				mEncoder.finishEncoding();
			}
			mOut.close();
			return true;
		} catch (IOException e) {
			ALog.d(TAG, "finish failed " + e);
			return false;
		} finally {
			mOut = null;
		}
	}
}
