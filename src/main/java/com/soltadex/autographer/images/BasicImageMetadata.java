/*
 * Parses one thumbnail entry of a JSON listing into the id, date, tag, favourite, burst and index
 * values that AutographerImage copies. Each group of fields is read in its own try block, so a
 * missing or malformed key leaves only that group at its defaults and does not stop construction.
 */
package com.soltadex.autographer.images;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicImageMetadata {
	private final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	private String mId;
	private Date mDate;
	private boolean mFav = false;
	private boolean mHasTags = false;
	private boolean mBurst = false;
	private int mIndex = -1;

	public BasicImageMetadata(JSONObject jsonMetadata) {
		// id, hasTags and dt share this one try block, so a failure on an earlier key leaves the
		// later ones unset; for example, a missing hasTags leaves mDate null.
		try {
			mId = jsonMetadata.getString("id");
			mHasTags = (jsonMetadata.getInt("hasTags") == 1);
			SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
			mDate = dateFormatter.parse(jsonMetadata.getString("dt"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		try{
			mFav = jsonMetadata.getInt("fav") == 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Server tags can only set favourite or burst to true; they never clear a fav value of 1
		// read above.
		if(jsonMetadata.has("stags")){
			try {
				JSONArray sTags = jsonMetadata.getJSONArray("stags");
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
		
		// Without an index key, mIndex stays -1.
		if(jsonMetadata.has("index")){
			try {
				mIndex = jsonMetadata.getInt("index");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public Date getDate() {
		return mDate;
	}
	
	public String getId() {
		return mId;
	}

	public boolean isFavourite() {
		return mFav;
	}

	public int getIndex() {
		return mIndex;
	}
	
	public boolean doesHasTags(){
		return mHasTags;
	}
	
	public boolean isBurst(){
		return mBurst;
	}
}
