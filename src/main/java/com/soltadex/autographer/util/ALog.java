/*
 * Thin logging helpers over Log.d. buffer writes each byte as an unsigned decimal after a colon,
 * so {1, -1} gives ":1:255", and it stops at count or at the array end.
 */
package com.soltadex.autographer.util;

import android.util.Log;

/*
 * Custom logging
 */
public final class ALog {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
	
	public static void buffer(String TAG, byte[] bytes){
		buffer(TAG, bytes, bytes.length);
	}
	
	public static void buffer(String TAG, byte[] bytes, int count){
		String log = "";
		for(int i= 0; i< count && i < bytes.length; i++){
			log += ":"+(bytes[i]&0xff);
		}
		d(TAG, log);
	}

}
