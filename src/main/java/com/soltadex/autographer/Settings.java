/*
 * Shows and edits the settings of a connected camera device. Once the service binds, or on resume
 * while already bound, it sends a batch of Get packets, and onPacketReceived fills each field from
 * the matching Ret reply: text bodies are decoded as UTF-8 and numbers are read with
 * Utils.byteArrayToInt at four-byte offsets. A busy overlay covers the screen while replies are
 * awaited. Renaming from the text field and factory reset from a confirm dialog each send their
 * own packet, and a disconnected state closes the screen.
 */
package com.soltadex.autographer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.util.ALog;
import com.soltadex.autographer.util.Utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Settings extends AutographerFragmentActivity implements View.OnClickListener{

	String TAG = "Settings";
	/**
	 * Static flag, true only between onStart and onStop of this activity.
	 */
	public static boolean active = false;
	View dateLayout, resetTextButton;
	LinearLayout dummyLayout;
	Calendar mCameraDateTime;
	/**
	 * Last name the device reported; it is put back into the field when an empty name is
	 * submitted.
	 */
	String mOriginalName;

	/**
	 * Set by the bound and unbound callbacks; onResume uses it to choose between requesting info
	 * now and binding first.
	 */
	private boolean mIsBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		dateLayout = findViewById(R.id.dateLayout);
		dateLayout.setOnClickListener(this);

		resetTextButton = findViewById(R.id.resetTextButton);
		resetTextButton.setOnClickListener(this);

		dummyLayout = (LinearLayout) findViewById(R.id.dummyLayout);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.Autographer_settings);

		EditText deviceName = (EditText)findViewById(R.id.deviceName);
		// Runs for any editor action. A non-empty name is sent with the busy overlay shown, and an
		// empty one reverts the text. Focus then moves to dummyLayout so the field stops editing,
		// and returning false leaves default handling in place.
		deviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {		   
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String currentString = v.getText().toString();
				if (currentString.length() > 0){
					showBusy(true);
					sendDeviceName(v.getText().toString());
				}
				else{
					// don't allow empty device name
					v.setText(mOriginalName);
				}
				dummyLayout.requestFocus();
				hideKeyboard(dummyLayout);
				return false;
			}
		});
		// When binding completes, onAutographerServiceBound sets mIsBound and requests the camera
		// info.
		bindAutographerService();
	}

	/**
	 * The body holds just the new name as written by addString; the busy overlay stays up until a
	 * GetSetDeviceName packet arrives.
	 */
	public void sendDeviceName(String deviceName){
		PacketBodyBuilder pbb = new PacketBodyBuilder();
		pbb.addString(deviceName);
		AutographerPacket packet = new AutographerPacket("SetDeviceName", pbb.getByteArray());
		sendPacket(packet);
	}

	
	@Override
	public void onStart(){
		ALog.d(TAG, "onStart");
		super.onStart();
		active = true;
	}

	@Override
	public void onStop(){
		ALog.d(TAG, "onStop");
		super.onStop();
		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the service is not bound yet, the info request waits for onAutographerServiceBound.
		showBusy(true);
		if (mIsBound)
			requestCameraInfo();
		else
			bindAutographerService();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			setOutTransition();
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}
		return returnVal;
	}

	@Override
	public void finish(){
		ALog.d(TAG, "finish");
		super.finish();
		setOutTransition();
	}

	private void setOutTransition(){
	}

	@Override
	protected void onAutographerStateChanged(int newState, int oldState) {
		// Disconnecting closes this screen.
		if (newState == AutographerService.STATE_DISCONNECTED){
			finish();
		}
	}

	@Override
	protected void onAutographerServiceBound() {
		mIsBound = true;
		requestCameraInfo();
	}

	@Override
	protected void onPacketReceived(AutographerPacket packet) {
		// update this settings screen, show date/time/battery, mac address, etc
		if (packet.getName().equals("GetSetDeviceName")){
			showBusy(false);
		}
		if (packet.getName().equals("RetDeviceName")){
			String deviceName = null;
			try {
				deviceName = new String(packet.getBody(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Stays null if decoding failed, and an empty submission would then restore null.
			mOriginalName = deviceName;
			((EditText)findViewById(R.id.deviceName)).setText(deviceName);
		}
		if (packet.getName().equals("RetTime")){
			byte[] body = packet.getBody();
			// The body holds six four-byte ints in the order second, minute, hour, day, month,
			// year, at offsets 0 through 20.
			int second = Utils.byteArrayToInt(body, 0);
			int minute = Utils.byteArrayToInt(body, 4);
			int hour = Utils.byteArrayToInt(body, 8);
			int day = Utils.byteArrayToInt(body, 12);
			int month = Utils.byteArrayToInt(body, 16);
			int year = Utils.byteArrayToInt(body, 20);

			mCameraDateTime = Calendar.getInstance();
			// Clearing drops the current time that getInstance filled in, so milliseconds and any
			// unset fields are zero.
			mCameraDateTime.clear();
			// The year is stored counting from 1900, and the month is passed unchanged, so
			// Calendar treats it as zero-based: a month of 0 formats as 01.
			mCameraDateTime.set((year + 1900), month, day, hour, minute, second);
			// A fixed locale with a 24-hour pattern gives the same text whatever the phone's
			// settings.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.UK);
			String dateString = sdf.format(mCameraDateTime.getTime());
			((TextView)findViewById(R.id.dateTimeText)).setText(dateString);
		}
		if (packet.getName().equals("RetBatteryInfo")){
			byte[] body = packet.getBody();
			// The level is the first body byte, read as a signed Java byte.
			byte battery = body[0];
			((TextView)findViewById(R.id.batteryLevelText)).setText(battery + "%");
		}
		if (packet.getName().equals("RetStorageInfo")){
			byte[] body = packet.getBody();
			// Size and used are two ints at offsets 0 and 4, and dividing by 1024 gives the GB
			// figure: a size of 15360 with 5120 used shows 15.00 GB capacity and 10.00 GB
			// available.
			int size = Utils.byteArrayToInt(body, 0);
			int used = Utils.byteArrayToInt(body, 4);
			int available = size - used;

			float capacityGb = (float)size / 1024;
			float availableGb = (float)available / 1024;
			((TextView)findViewById(R.id.CapacityText)).setText(String.format("%.2f GB", capacityGb));
			((TextView)findViewById(R.id.availableText)).setText(String.format("%.2f GB", availableGb));
		}
		if (packet.getName().equals("RetFirmwareVersion")){
			String versionString = null;
			try {
				versionString = new String(packet.getBody(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			((TextView)findViewById(R.id.firmwareText)).setText(versionString);
		}
		if (packet.getName().equals("RetDeviceID")){
			String idString = null;
			try {
				idString = new String(packet.getBody(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			((TextView)findViewById(R.id.serialNumberText)).setText(idString);
		}
		if (packet.getName().equals("RetBluetoothAddress")){
			byte[] body = packet.getBody();
			String bluetoothMac = Utils.bytesToHex(body);
			bluetoothMac = bluetoothMac.substring(0, bluetoothMac.length()-1);
			((TextView)findViewById(R.id.bluetoothMacText)).setText(bluetoothMac);
			// GetBluetoothAddress is the last request requestCameraInfo sends, so its reply ends
			// the busy state set in onResume.
			showBusy(false);
		}
		if (packet.getName().equals("RetFactoryReset")){
			showBusy(false);
		}
	}

	@Override
	protected void onAutographerServiceUnbound() {
		mIsBound = false;
	}

	@Override
	public void onClick(View v) {
		if (v == dateLayout){
			Intent intent = new Intent(this, DatePick.class);
			// mCameraDateTime is null until a RetTime reply has arrived.
			intent.putExtra("dateTime", mCameraDateTime);
			startActivity(intent);
		}

		if (v == resetTextButton){
			Resources r = getResources();
			// Yes sends the factory reset; No only dismisses the dialog.
			Utils.showLabeledDialog(r.getString(R.string.Autographer_autographer),
					r.getString(R.string.Autographer_are_you_sure_factory_reset), this,
					r.getString(R.string.Autographer_yes), r.getString(R.string.Autographer_no), new DialogInterface.OnClickListener() {  @Override
					public void onClick(DialogInterface dialog, int which) {
						ALog.d(TAG, "reset");
						sendReset();
					} }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						} } );
		}
	}

	@Override
	public void onDestroy(){
		ALog.d(TAG, "onDestroy");
		// The service is released before the superclass tears the activity down.
		unbindAutographerService();
		super.onDestroy();
	}

	private void showBusy(boolean yes){
		// GONE also removes the overlay from layout, not just from sight.
		View busyView = findViewById(R.id.busyLayout);
		if (yes)
			busyView.setVisibility(View.VISIBLE);
		else
			busyView.setVisibility(View.GONE);
	}

	/**
	 * Sends seven requests with no body. Each reply is handled by name in onPacketReceived, so the
	 * order of the replies only matters for when the busy overlay is hidden.
	 */
	private void requestCameraInfo(){
		sendPacket(new AutographerPacket("GetDeviceName", null));
		sendPacket(new AutographerPacket("GetTime", null));
		sendPacket(new AutographerPacket("GetBatteryInfo", null));
		sendPacket(new AutographerPacket("GetStorageInfo", null));
		sendPacket(new AutographerPacket("GetFirmwareVersion", null));
		sendPacket(new AutographerPacket("GetDeviceID", null));
		sendPacket(new AutographerPacket("GetBluetoothAddress", null));
	}

	private void sendReset(){
		// The overlay stays until a RetFactoryReset packet arrives.
		showBusy(true);
		AutographerPacket packet = new AutographerPacket("FactoryReset", null);
		sendPacket(packet);
	}

	private void hideKeyboard(View view){
		InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

}
