/*
 * Holds one gallery image: its id, capture date, favourite, tag and burst flags, and position
 * index, all copied from a BasicImageMetadata, plus a Bitmap and a detail Metadata that are filled
 * in later through setters. The request handlers decode image bytes into it with setBitmap(byte[])
 * and drop the bitmap again with a null Bitmap when they evict it. GallerySection renumbers its
 * index when an earlier image is deleted. The date helpers format the stored Date and return an
 * empty string when no date is set, which is the case after the id-only constructor.
 */
package com.soltadex.autographer.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AutographerImage {
	private final String TAG = "AutographerImage";
	
	private Bitmap mBitmap;
	private Metadata mMetadata;
	
	private String mId;
	private Date mDate;
	private boolean mFav;
	private boolean mHasTags;
	private boolean mBurst;
	/**
	 * Only the id-only constructor keeps this starting value; the metadata constructor overwrites
	 * it.
	 */
	private int mIndex = -111;
	
	/**
	 * Starts true, and ImageRequestHandler sets it to true again each time a new bitmap arrives.
	 */
	private boolean mPendingAnimation = true;
	
	public AutographerImage(BasicImageMetadata basicMetadata){
		this.mId = basicMetadata.getId();
		this.mDate = basicMetadata.getDate();
		this.mFav = basicMetadata.isFavourite();
		this.mHasTags = basicMetadata.doesHasTags();
		this.mBurst = basicMetadata.isBurst();
		this.mIndex = basicMetadata.getIndex();
	}
	
	public AutographerImage(String Id){
		mId = Id;
	}
	
	public void setMetadata(Metadata metadata){
		mMetadata = metadata;
	}
	
	public Bitmap getBitmap(){
		return mBitmap;
	}
	
	/**
	 * Decodes the whole array; if BitmapFactory cannot decode the bytes, mBitmap becomes null.
	 */
	public void setBitmap(byte[] bitmapArray){
		mBitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
	}
	
	public void setBitmap(Bitmap bitmap){
		mBitmap = bitmap;
	}

	public String getId() {
		return mId;
	}

	public Date getDate() {
		return mDate;
	}

	public boolean isFavourite() {
		return mFav;
	}
	
	public boolean isBurst(){
		return mBurst;
	}
	
	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		this.mIndex = index;
	}

	public boolean doesHasTags() {
		return mHasTags;
	}
	
	public String getTimeString(){
		String s = "";
		if(mDate!=null){
			// Uses the device locale, while the two date helpers below fix Locale.UK.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			s = sdf.format(mDate);
		}
		return s;
	}
	
	public String getTimeStringWithSeconds(){
		String s = "";
		if(mDate!=null){
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			s = sdf.format(mDate);
		}
		return s;
	}
	
	public String getDateDayMonthString(){
		String s = "";
		if(mDate!=null){
			// FULL style includes the weekday name; getDayString below uses LONG, which leaves the
			// weekday out.
			DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.UK);
			s = df.format(mDate);
		}
		return s;
	}
	
	public String getDayString(){
		String s = "";
		if(mDate!=null){
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.UK);
			s = df.format(mDate);
		}
		return s;
	}
	
	public void setBurst(boolean bBurst){
		mBurst = bBurst;
	}
	
	/**
	 * Flips only this object's flag; Metadata keeps its own separate favourite flag.
	 */
	public void switchFavourite(){
		mFav = !mFav;
	}
	
	public void setFavourite(boolean bFavourite){
		mFav = bFavourite;
	}
	
	public void setHasTags(boolean bHasTags){
		mHasTags = bHasTags;
	}

	public void setPendingAnimation(boolean bAnimPending) {
		this.mPendingAnimation = bAnimPending;
	}

	public boolean isPendingAnimation() {
		return mPendingAnimation;
	}
}
