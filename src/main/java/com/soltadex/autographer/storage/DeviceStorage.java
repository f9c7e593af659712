/*
 * Keeps a set of device MAC strings in the app's private SharedPreferences, stored as one JSON
 * array text in a file and under a key both named by TAG. saveDevice reads that text, appends the
 * MAC only when it is not already there, and writes the whole array back. retrieveDevices reads
 * the same text and returns its entries in saved order.
 */
package com.soltadex.autographer.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.soltadex.autographer.util.ALog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Handles storage of Autographer Devices.
 */
public class DeviceStorage{

	private static final String TAG = "DeviceStorage";
	public static void saveDevice(String mac, Context context){
		SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		
		JSONArray devices = null;
		try {
			// The "[]" default lets the first save start from an empty array when nothing has been
			// stored yet.
			devices = new JSONArray(settings.getString(TAG, "[]"));
		} catch (JSONException e) {e.printStackTrace();}

		if(!containsDevice(mac, devices)){
			devices.put(mac);
		}	

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(TAG, devices.toString());
		// commit writes synchronously before it returns; its success result is not checked.
		editor.commit();
	}
	
	private static boolean containsDevice(String mac, JSONArray devices){
		boolean found = false;
		if (devices != null) {
		   // The loop stops at the first equal entry; an entry that cannot be read as a string is
		   // logged and counts as no match.
		   for (int i=0; !found && i<devices.length(); i++){ 
			   try {
				found = mac.equals(devices.getString(i));
			} catch (JSONException e) { e.printStackTrace();}
		   } 
		}
		return found;
	}
	
	/*
	 * Returns the macs of all recognised devices
	 */
	public static ArrayList<String> retrieveDevices(Context context){
		ArrayList<String> devices = new ArrayList<String>();
		SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		
		JSONArray array = null;
		String stringArray = settings.getString(TAG, "");
		// With no stored text the list comes back empty without any parsing; text that fails to
		// parse also gives an empty list.
		if(stringArray.length() != 0){
			try {
				array = new JSONArray(stringArray);
			} catch (JSONException e) {
				array = null;
				e.printStackTrace();
			}	
		}
		
		if (array != null) { 
			ALog.d(TAG, array.toString());
		   for (int i=0;i<array.length();i++){ 
		        try {
					devices.add(array.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    } 
		} 
		return devices;
	}

}
