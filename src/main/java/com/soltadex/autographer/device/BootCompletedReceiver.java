/*
 * Starts AutographerService whenever this broadcast arrives; the service then begins listening for
 * the camera if no app screen is active.
 */
package com.soltadex.autographer.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver { 
	static final String TAG = "BootCompletedReceiver";
	
	@Override 
	public void onReceive(Context context, Intent intent) { 
		Log.d(TAG, "starting service...");
		Intent serviceIntent = new Intent(context, AutographerService.class);
        context.startService(serviceIntent);
	} 
}
