/*
 * Static helpers used across the app: hex and big-endian integer conversions for packet bytes,
 * alert dialogs, picture and temporary folder paths under the public Pictures directory, share
 * chooser intents and a PIN check.
 */
package com.soltadex.autographer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class Utils {
	private static final String TAG = "Utils";
	
	/*
	 * convert byte array to hex string 
	 * @param bytes source byte array
	 * @return converted string
	 */
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex(byte[] bytes) {
	    // Each byte takes three characters, two uppercase hex digits and a colon, with a trailing
	    // colon too: {0x0A, 0xFF} gives "0A:FF:", and an empty array gives an empty string.
	    char[] hexChars = new char[bytes.length * 3];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 3] = hexArray[v >>> 4];
	        hexChars[j * 3 + 1] = hexArray[v & 0x0F];
	        hexChars[j * 3 + 2] = ':';
	    }
	    return new String(hexChars);
	}
	
	public static byte[] integerToByteArray(int i){
		// ByteBuffer is big-endian by default, so 258 gives {0, 0, 1, 2}.
		ByteBuffer b = ByteBuffer.allocate(4);
		b.putInt(i);
		return b.array();
	}
	
	static public int byteArrayToInt(byte[] b) 
    {
        // This reverses integerToByteArray: b[0] is the high byte and at least four bytes are
        // needed, so {0, 0, 1, 2} gives 258.
        return   b[3] & 0xFF |
                (b[2] & 0xFF) << 8 |
                (b[1] & 0xFF) << 16 |
                (b[0] & 0xFF) << 24;
    }
	
	static public int byteArrayToInt(byte[] b, int start) 
    {
        // Same as above, reading the four bytes from start to start+3.
        return   b[start+3] & 0xFF |
                (b[start+2] & 0xFF) << 8 |
                (b[start+1] & 0xFF) << 16 |
                (b[start] & 0xFF) << 24;
    }
	
	public static void showAlert(String title, String message, Context c){
		(new AlertDialog.Builder(c))
		.setMessage(message)
		.setTitle(title)
		.setCancelable(true)
		.setNeutralButton(android.R.string.ok,
	        new DialogInterface.OnClickListener()
	        {
	            // The handler is empty because the dialog closes on its own when the button is
	            // pressed.
	            public void onClick(DialogInterface dialog, int whichButton)
	            {}
	        }
	    )
		.show();
	}
	
	public static void showDialog(String title, String message, Context c, 
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
		alertDialog.setMessage(message);
		alertDialog.setTitle(title);
		alertDialog.setCancelable(true);

    	alertDialog.setPositiveButton(android.R.string.ok, positive);
    	alertDialog.setNegativeButton(android.R.string.cancel, negative);

    	alertDialog.show();
	}
	
	public static AlertDialog showLabeledDialog(String title, String message, Context c, String positiveText,
			String negativeText, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
		alertDialog.setMessage(message);
		alertDialog.setTitle(title);
		alertDialog.setCancelable(true);

    	alertDialog.setPositiveButton(positiveText, positive);
    	alertDialog.setNegativeButton(negativeText, negative);

    	// create is called before show so the caller gets the dialog back, for example to dismiss
    	// it later.
    	AlertDialog ad = alertDialog.create();
    	ad.show();
    	return ad;
	}
	
	
	public static void showError(String message, Context c){
		showAlert("Error", message, c);
	}
	
	public static String getPictureFolderPath(){
		String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)+ "/Autographer/Autographer Images";
		ALog.d(TAG, "picture path"+ path);
		
		File dir = new File(path);
		// mkdirs creates any missing parent folders. Its result is not checked, so the path is
		// returned even when the folder could not be made.
		dir.mkdirs();
		
        return path;
	}
	
	public static String getTemporaryFolderPath(){
		String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)+ "/Autographer/tmp";
		ALog.d(TAG, "temp path"+ path);
		
		File dir = new File(path);
		dir.mkdirs();
		
        return path;
	}
	
	public static void deleteTemporaryFiles(){
		String path = getTemporaryFolderPath();
		File dir = new File(path);
		// Only entries directly inside are deleted; a subfolder that still has files stays, as
		// delete does not remove it. The listing is null when the folder cannot be read.
		File[] files = dir.listFiles();
		if (files != null)
			for(File c : files)
				c.delete();
	}
	
	/*
	 * mimeType e.g. image/jpeg
	 */
	public static Intent createSingleShareIntent(Uri uri, String mimeType,  String title){
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setType(mimeType);
		// Lets the app that receives the intent read the content at the given URI.
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		// Wrapped in a chooser so the user picks the target app, under the given title.
		return Intent.createChooser(share, title);
	}
	
	public static Intent createMultipleShareIntent(ArrayList<Uri> uriList, String mimeType, String title){
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType(mimeType);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		return Intent.createChooser(shareIntent, title);
	}
	
	public static byte[] StringToAsciiByteArray(String str){
		byte[] toReturn = null;
		try {
			// Characters outside ASCII become the replacement byte '?'. US-ASCII is a required
			// charset, so the catch does not run in practice.
			toReturn = str.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return toReturn;
	}
	
	
	public static boolean validPin(String pin) {
	    // The PIN must be exactly four characters, each a digit by Character.isDigit: "0420"
	    // passes, while "12a4" and "12345" fail. isDigit also counts non-Latin digits.
	    if(pin.length() != 4) return false;
	    for (char c : pin.toCharArray())
	        if (!Character.isDigit(c)) return false;

	    return true;
	}

}
