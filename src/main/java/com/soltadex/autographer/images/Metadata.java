/*
 * Parses the detail JSON of one image into a capture date, sensor readings, GPS position, tags and
 * favourite and burst flags, and formats these as display strings. Numeric keys are read with
 * optDouble and optInt, so an absent sensor value becomes NaN and a missing PIR value reads as
 * off, instead of throwing. Only the date uses a strict parse, which leaves mDate null when it
 * fails. AutographerImage stores one of these objects through setMetadata.
 */
package com.soltadex.autographer.images;

import com.soltadex.autographer.util.ALog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Metadata {
	String TAG = "Metadata";
	
	/**
	 * Divisor that turns raw lum into a fraction: a raw value of 13107 gives 0.2, which
	 * getLightString shows as "0.20 Light".
	 */
	private final float MAX_LUM_VALUE = 65535.0f;
	private final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	private String mId;
	private Date mDate;
	private boolean mFav = false;
	private boolean mBurst = false;
	private float mLatitude;
	private float mLongitude;
	private float mAx;
	private float mAy;
	private float mAz;
	private float mLight;
	private float mMx;
	private float mMy;
	private float mMz;
	private boolean mPir;
	private float mTemperature;
	private ArrayList<String> mTagList;

	public Metadata(JSONObject json) {
		try {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
			mDate = dateFormatter.parse(json.getString("dt"));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// None of these opt calls throw; a missing lat or lon becomes NaN, and getLatLonString
		// prints it as NaN.
		mId = json.optString("id");
		mLatitude = (float) json.optDouble("lat");
		mLongitude = (float) json.optDouble("lon");
		mAx = (float) json.optDouble("accx");
		mAy = (float) json.optDouble("accy");
		mAz = (float) json.optDouble("accz");
		mLight = (float) json.optDouble("lum") / MAX_LUM_VALUE;
		mMx = (float) json.optDouble("magx");
		mMy = (float) json.optDouble("magy");
		mMz = (float) json.optDouble("magz");
		// Only an integer value of 1 counts as on; a missing pir reads as 0.
		mPir = json.optInt("pir") == 1;
		mTemperature = (float) json.optDouble("tem");
		
		mTagList = new ArrayList<String>();
		JSONArray jsonTags = json.optJSONArray("tags");
		if (jsonTags != null) {
			for (int i = 0; i < jsonTags.length(); i++) {
				// Keeps only the val string of each tag object, in array order.
				mTagList.add(jsonTags.optJSONObject(i).optString("val"));
			}
		}
		
		// Same server-tag scan as in BasicImageMetadata, but no fav key is read here, so the
		// favourite flag comes only from stags.
		if(json.has("stags")){
			try {
				JSONArray sTags = json.getJSONArray("stags");
				for(int i=0; i<sTags.length(); i++){
					String s = sTags.getString(i);
					if(s.equals("favourite")){
						mFav = true;
					}
					if(s.equals("burst")){
						mBurst = true;
					}
				}					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		ALog.d(TAG, json.toString());
		ALog.d(TAG, "" + mFav);
	}
	
	public String getLatLonString(){
		return mLatitude + " LAT, " + mLongitude + " LNG";
	}
	
	public String getAccString(){
		return mAx + "x " + mAy + "y " + mAz + "z";
	}
	
	public String getMagString(){
		return mMx + "x " + mMy + "y " + mMz + "z";
	}
	
	public String getPirString(){
		String pirText;
		if(mPir) pirText = "On";
		else pirText = "Off";
		return "PIR " + pirText;
	}
	
	public String getTempString(){
		return mTemperature + "°C";
	}
	
	public String getLightString(){
		// Formats with two decimals in the default locale, so the decimal separator may be a
		// comma.
		return String.format("%.2f", mLight) + " Light";
	}
	
	public ArrayList<String> getTags(){
		return mTagList;
	}
	
	public boolean hasTags(){
		return (mTagList != null && !mTagList.isEmpty());
	}
	
	/**
	 * Changes only this object; AutographerImage keeps its own favourite flag.
	 */
	public void switchFavourite(){
		mFav = !mFav;
	}

	public boolean isFavourite() {
		return mFav;
	}

	public boolean isBurst() {
		return mBurst;
	}
	
	public String getTimeString(){
		String s = "";
		if(mDate!=null){
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			s = sdf.format(mDate);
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

	public float getLatitude() {
		return mLatitude;
	}

	public float getLongitude() {
		return mLongitude;
	}
}
