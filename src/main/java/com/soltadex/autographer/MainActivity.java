/*
 * Main screen that binds to AutographerService and switches between a waiting layout and a
 * connected layout as the service's state changes. onStart checks for Play services, shows the
 * GetStarted guide on first launch and checks Bluetooth, then binds, either at once or after the
 * system enable prompt returns through onActivityResult. After binding, and on each state change,
 * the service state decides whether to start listening, arm a ten-second timer that offers to pair
 * a new device, auto-confirm, show the PIN view, or go to the connected layout. Going to the
 * connected layout sends GetDeviceName, and the RetDeviceName reply fills the device name label.
 * mState changes only when a layout animation ends, and it decides what taps on the main button
 * and the content area open.
 */
package com.soltadex.autographer;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.test.Test;
import com.soltadex.autographer.util.ALog;
import com.soltadex.autographer.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Set;

public class MainActivity extends AutographerFragmentActivity implements View.OnClickListener {

	//popup reconexion
	private final static int LISTENING_TIME = 10; // seconds
	/**
	 * Created by the listening timer's runnable and dismissed through hidePairNewAutographer once
	 * the service reports connected.
	 */
	AlertDialog mPairNewAutographerDialog;
	/**
	 * Replaced with a new Handler on each startListeningTimer call, so cancelListeningTimer can
	 * only remove the runnable posted by the latest start.
	 */
	Handler mListeningHandler;
	Runnable mListeningRunnable;
	/**
	 * Caps how many drops back to the disconnected state restart listen and the pairing timer.
	 * reconnectCount is never reset in this class, so after two drops the screen only returns to
	 * the waiting layout.
	 */
	private final static int MAX_RECONNECTIONS = 2;
	private int reconnectCount = 0;


	//bluetooth states
	private final static int BT_NOT_SUPPORTED=0;
	/**
	 * Return codes of setupBluetooth, used by the switch in onStart.
	 */
	private final static int BT_NOT_ENABLED=1;
	private final static int BT_OK=2;

	//app states
	public static boolean active = false;
	private final static int STATE_WAITING = 0;
	private final static int STATE_CONNECT = 1;
	/**
	 * Set only in the animation-end listeners of goToConnectState and goToWaitingState, so a tap
	 * during a transition still acts on the previous state.
	 */
	private int mState = STATE_WAITING;

	//request codes
	private static final int REQUEST_ENABLE_BT = 24;
	private static final int REQUEST_PAIR_BT = 25;
	/**
	 * Only logged in onActivityResult; nothing in this class starts an activity with it.
	 */
	private static final int REQUEST_GET_PIN = 26;
	/**
	 * Passed to the Play services error dialog so its result comes back through onActivityResult.
	 */
	private static final int REQUEST_UPDATE_GOOGLE_SERVICES = 27;

	//GUI
	Button mainButton;
	Button testButton;

	ViewGroup waitingLayout;  
	ViewGroup connectLayout;  

	//pin input layout
	ViewGroup authenticateLayout;
	EditText pinEditText;

	/**
	 * Clickable area that opens the gallery only while mState is STATE_CONNECT; in the waiting
	 * state taps on it do nothing.
	 */
	ViewGroup contentLayout;

	TextView mainText;
	TextView deviceName;

	//bluetooth&bluetooth service
	private BluetoothAdapter mBluetoothAdapter;

	//log
	private static final String TAG = "MainActivity";

	//shared preferences
	private static final String PREF_FIRST_LAUNCH="firstLaunch";//first launch of our app

	/**
	 * Caches the views and sets click listeners. The PIN layout stays hidden until showPinDialog
	 * is called for the trusting state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		//set up gui
		waitingLayout = (ViewGroup) findViewById(R.id.waitingLayout);
		connectLayout = (ViewGroup) findViewById(R.id.connectLayout);
		mainButton = (Button) findViewById(R.id.mainButton);
		mainButton.setOnClickListener(this);
		testButton = (Button) findViewById(R.id.testButton);
		testButton.setOnClickListener(this);
		contentLayout = (ViewGroup) findViewById(R.id.contentLayout);
		contentLayout.setOnClickListener(this);
		authenticateLayout = (ViewGroup) findViewById(R.id.authenticateLayout);
		pinEditText = (EditText) authenticateLayout.findViewById(R.id.pinEditText);
		authenticateLayout.setVisibility(View.GONE);
		mainText = (TextView)findViewById(R.id.mainText);
		deviceName = (TextView)findViewById(R.id.deviceName);

	}
	@Override
	public void onStart() {
		ALog.d(TAG, "onStart");
		super.onStart();
		active = true;

		// Without Play services the error dialog is shown and all Bluetooth setup and binding are
		// skipped for this start.
		if(checkGooglePlayServices()){

			//check for first launch
			boolean firstLaunch = getPreferences(MODE_PRIVATE).getBoolean(PREF_FIRST_LAUNCH, true);
			ALog.d(TAG, "firstLaunch "+firstLaunch);
			if(firstLaunch){
				//set firstLaunch to false;
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				editor.putBoolean(PREF_FIRST_LAUNCH, false);
				editor.commit();
				launchGetStarted();
			}

			int btStatus = setupBluetooth();

			// Only BT_OK binds right away. BT_NOT_ENABLED binds later, in onActivityResult, if the
			// user accepts the system prompt, and BT_NOT_SUPPORTED closes the screen.
			switch (btStatus){
				case BT_NOT_SUPPORTED:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.Autographer_bluetooth_not_supported), Toast.LENGTH_LONG).show();
					finish();
					break;
				case BT_NOT_ENABLED:
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					break;
				case BT_OK:
					//set up bluetooth and bind to the service
					bindAutographerService();
					break;
			}
		}
	}
	@Override
	public void onRestart() {
		ALog.d(TAG, "onRestart");
		super.onRestart();

	}  

	@Override
	public void onResume() {
		ALog.d(TAG, "onResume");
		super.onResume();
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(R.string.app_name);
	}  

	@Override
	public void onPause() {
		ALog.d(TAG, "onPause");
		super.onPause();

	}  

	@Override
	public void onStop() {
		ALog.d(TAG, "onStop");
		super.onStop();
		active = false;
	}  

	@Override
	public void onDestroy() {
		ALog.d(TAG, "onDestroy");

		// Removes temporary files, then sends a media scan broadcast for each file left in the
		// picture folder so media apps pick them up. listFiles returns null when the folder is
		// missing or is not a directory.
		Utils.deleteTemporaryFiles();

		//scan files from temp picture storage
		File folder = new File(Utils.getPictureFolderPath());
		File[] list = folder.listFiles();
		if (list != null) {
			for ( int i=0; i < list.length; i++)
			{
				this.sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(list[i])));
			}
		}


		// Before unbinding, the service is put back into listen so it is still listening after
		// this screen is gone.
		AutographerService service = getAutographerService();
		if(service!=null){
			ALog.d(TAG, "onDestroy service listen");
			getAutographerService().listen();
		}
		unbindAutographerService();
		// Removes any pending timer callback so the pairing dialog cannot be posted after destroy.
		cancelListeningTimer();
		super.onDestroy();

	}  

	@Override
	public void onBackPressed(){
		ALog.d(TAG, "onBackPressed");
		super.onBackPressed();

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case R.id.action_about:
				launchAbout();
				return true;
		}
		return super.onOptionsItemSelected(item);		
	}

	/*******************************
	 * reconnection timeout
	 */

	public void startListeningTimer() {
		// Fires once after LISTENING_TIME * 1000 = 10000 ms. The dialog is shown only if the
		// activity is still between onStart and onStop, as tracked by active.
		mListeningHandler = new Handler();
		mListeningRunnable = new Runnable() {
			@Override
			public void run() {
				if(active){
					mPairNewAutographerDialog = showPairNewAutographer();
				}

			}
		};
		mListeningHandler.postDelayed(mListeningRunnable, LISTENING_TIME * 1000);
	}
	public void cancelListeningTimer() {
		// mListeningHandler is null until the first startListeningTimer call, so cancelling before
		// that does nothing.
		if(mListeningHandler != null){
			mListeningHandler.removeCallbacks(mListeningRunnable);
		}
	}
	private void hidePairNewAutographer(){
		if(mPairNewAutographerDialog!=null){
			if(mPairNewAutographerDialog.isShowing()){
				mPairNewAutographerDialog.dismiss();
			}
		}
	}


	/*****************************
	 * bluetooth setup
	 * @return 0: if not support, 1: not enabled, 2: ok
	 */
	private int setupBluetooth(){

		// getDefaultAdapter returns null on hardware without Bluetooth. Otherwise the adapter is
		// kept for showPairedDeviceList and is handed to the service once it is bound.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			return BT_NOT_SUPPORTED;
		}else{
			if (!mBluetoothAdapter.isEnabled()) {
				return BT_NOT_ENABLED;
			}else{
				return BT_OK;
			}
		}
	}
	/**************************
	 * state control
	 */
	private void goToConnectState(){

		// The name request goes out first. The reply arrives later through onPacketReceived, which
		// sets deviceName.
		sendNameRequest();

		connectLayout.setVisibility(View.VISIBLE);
		waitingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		connectLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		// This second startAnimation on waitingLayout replaces fade_out, so the listener below is
		// attached to bottom_out. When it ends, the waiting layout is hidden and mState becomes
		// STATE_CONNECT.
		waitingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_out));

		waitingLayout.getAnimation().setAnimationListener(new Animation.AnimationListener() {

			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override public void onAnimationEnd(Animation animation) {
				waitingLayout.setVisibility(View.GONE);

				mainButton.setText(getResources().getString(R.string.Autographer_connect));

				mState = STATE_CONNECT;

			}
		});
	}
	private void goToWaitingState(){

		waitingLayout.setVisibility(View.VISIBLE);
		// The test button is hidden when returning to waiting. The state goes back to
		// STATE_WAITING only when connectLayout's fade_out ends.
		testButton.setVisibility(View.GONE);
		waitingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		connectLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		waitingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_in));
		connectLayout.getAnimation().setAnimationListener(new Animation.AnimationListener() {

			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override public void onAnimationEnd(Animation animation) {
				mainButton.setText(getResources().getString(R.string.Autographer_get_started));
				connectLayout.setVisibility(View.GONE);
				mState=STATE_WAITING;
			}
		});
	}
	@Override
	public void onClick(View v) {
		// Main button: in the waiting state it opens the guide, in the connect state it opens the
		// gallery. The content area reacts only in the connect state. The test button always opens
		// Test.
		if(v == mainButton){
			switch(mState){
				case STATE_WAITING:
					launchGetStarted();
					break;
				case STATE_CONNECT:
					launchChapters();
					break;
			}
		}
		if(v == contentLayout){
			switch (mState) {
				case STATE_CONNECT:
					launchChapters();
					break;
			}
		}

		if(v == testButton){
			launchTest();
		}
	}

	/**********************************
	 * AlertDialog that asks whether to pair a new Autographer
	 */
	public AlertDialog showPairNewAutographer(){

		Resources res = getResources();

		// Yes opens the bonded-device picker and No only closes the dialog.
		return Utils.showLabeledDialog(
				res.getString(R.string.Autographer_autographer),
				res.getString(R.string.Autographer_do_you_wish_to_pair_a_new_),
				this,
				res.getString(R.string.Autographer_yes),
				res.getString(R.string.Autographer_no),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showPairedDeviceList();
						dialog.dismiss();
					}
				}, 
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}  
	public void showPairedDeviceList(){
		// Lists bonded devices by name. With none bonded, it opens the system Bluetooth settings
		// instead, and onActivityResult calls this method again on return if one was paired there.
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle(getResources().getString(R.string.Autographer_select_paired_device));

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		// The bonded set is captured here and searched again by the item handler. A chosen name is
		// matched back by name, so each bonded device that has that name is passed to connect.
		final Set<BluetoothDevice> deviceList = mBluetoothAdapter.getBondedDevices();
		if (deviceList.size() > 0) {
			for (BluetoothDevice device : deviceList) {
				// The UUIDs are only logged and have no effect on which devices are listed.
				ParcelUuid[] uuids = device.getUuids();

				if (uuids != null) {
					for(ParcelUuid currentUuid : uuids){
						ALog.d(TAG, device.getName() +" uuid: "+ currentUuid.toString());
					}
				}

				arrayAdapter.add(device.getName());
			}

		}

		builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strName = arrayAdapter.getItem(which);

				for (BluetoothDevice device : deviceList) {
					if(TextUtils.equals(device.getName(), strName)){

						mainText.setText(getResources().getString(R.string.Autographer_connecting));

						connect(device);
						Toast.makeText(getApplicationContext(), strName, Toast.LENGTH_SHORT).show();  
					}	
				}
			}
		});
		// With no bonded devices the picker is not shown; the system Bluetooth settings open
		// instead, and onActivityResult comes back here only if something was bonded there.
		if (deviceList.size() > 0) {
			builderSingle.show();
		}else{
			Intent settingsIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivityForResult(settingsIntent,  REQUEST_PAIR_BT);
		}

	}
	/**********************************
	 * start activity
	 */
	private void launchAbout(){
		Intent intent = new Intent(this, About.class);
		startActivity(intent);
	}
	private void launchTest(){
		Intent testIntent = new Intent(this, Test.class);
		startActivity(testIntent);
	}
	private void launchChapters(){
		Intent intent = new Intent(this, GalleryHolder.class);
		startActivity(intent);
	}
	private void launchGetStarted(){

		Intent intent = new Intent(this, GetStarted.class);
		startActivity(intent);

	}
	/**********************
	 * AutographerFragmentActivity implementation
	 */
	@Override
	protected void onAutographerStateChanged(int newState, int oldState) {
		ALog.d(TAG, "onAutographerStateChanged");

		// newState is the service state. Disconnected falls back to the waiting layout. While under
		// the reconnect cap, it also restarts listen and the timer, cancelling the old timer first
		// so only one is pending.
		switch(newState){
			case AutographerService.STATE_DISCONNECTED:

				if(reconnectCount<MAX_RECONNECTIONS){
					getAutographerService().listen();
					cancelListeningTimer();
					startListeningTimer();
					reconnectCount++;
				}
				goToWaitingState();
				break;
			// A device asking for confirmation is accepted automatically with true. The timer is
			// stopped so the pair-new dialog does not appear during the handshake.
			case AutographerService.STATE_WAITING_CONFIRMATION:
				cancelListeningTimer();
				getAutographerService().confirm(true);
				break;
			case AutographerService.STATE_AUTHORISING:
				// Authorising also stops the timer, but the layout stays as it is until a later
				// state arrives.
				cancelListeningTimer();
				break;
			case AutographerService.STATE_TRUSTING:
				// Entering the trusting state again from itself shows the wrong-PIN toast before
				// the PIN view is shown again.
				if(oldState == AutographerService.STATE_TRUSTING){
					Toast.makeText(this, getResources().getString(R.string.Autographer_wrong_pin),Toast.LENGTH_SHORT).show();
				}
				showPinDialog();
				break;
			case AutographerService.STATE_CONNECTED:
				// On connect, any open pair-new dialog is closed before the connected layout is
				// animated in.
				hidePairNewAutographer();
				goToConnectState();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onAutographerServiceBound() {
		ALog.d(TAG, "onAutographerServiceBound");

		//set bt adapter
		getAutographerService().setBluetoothAdapter(mBluetoothAdapter);

		int serviceState = getAutographerService().getState();

		ALog.d(TAG, "service state: "+serviceState);

		switch(serviceState){
			case AutographerService.STATE_DISCONNECTED:
				getAutographerService().listen();
				startListeningTimer();
				break;

			case AutographerService.STATE_LISTENING:
				startListeningTimer();
				break;

			case AutographerService.STATE_WAITING_CONFIRMATION:
				getAutographerService().confirm(true);
				break;

			case AutographerService.STATE_TRUSTING:
				showPinDialog();
				break;
			case AutographerService.STATE_CONNECTED:
				hidePairNewAutographer();
				goToConnectState();
				break;
		}

	}

	@Override
	protected void onAutographerServiceUnbound() {
		ALog.d(TAG, "onAutographerServiceUnbound");
	}

	@Override
	protected void onPacketReceived(AutographerPacket packet){
		ALog.d(TAG, "onPacketReceived "+packet.getName());

		// Only RetDeviceName is handled; its body is decoded as UTF-8 text. UTF-8 is a charset
		// every Java platform must support, so the catch does not trigger in practice.
		if(packet.getName().equals("RetDeviceName")){
			String packetString = null;

			try {
				packetString = new String(packet.getBody(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			deviceName.setText(packetString);

		}


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ALog.d(TAG, "onActivityResult. requestCode: "+requestCode+" resultCode: "+resultCode);
		// Declining the Bluetooth prompt closes the screen. Accepting it binds the service as
		// onStart would have done.
		if(requestCode == REQUEST_ENABLE_BT) {
			if(resultCode == RESULT_OK) {
				bindAutographerService();
			}
			if(resultCode == RESULT_CANCELED) {
				finish();
			}
		} 
		// After the settings screen, the picker reopens only if at least one device is bonded now;
		// otherwise nothing more happens.
		if(requestCode == REQUEST_PAIR_BT && mBluetoothAdapter.getBondedDevices().size() > 0){
			showPairedDeviceList();
		}
		if(requestCode == REQUEST_GET_PIN){
			ALog.d(TAG, "request_get_pin");
		}
	}

	/******************************
	 * pin request view
	 */
	public void showPinDialog(){
		// The editor listener is set again on each call, replacing the previous one, so repeated
		// trusting states never leave more than one handler on the field.
		authenticateLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in));
		authenticateLayout.setVisibility(View.VISIBLE);

		pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				String pin = v.getText().toString();

				// A valid PIN is sent, the keyboard is hidden and the layout fades out, then it is
				// hidden when the animation ends. An invalid PIN returns true, so the action is
				// consumed and the view stays up for another try.
				if (Utils.validPin(pin)) {
					ALog.d(TAG, "valid pin");

					sendPin(pin);
					hideKeyboard((EditText)v);
					authenticateLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_out));

					authenticateLayout.getAnimation().setAnimationListener(new Animation.AnimationListener() {

						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}

						@Override public void onAnimationEnd(Animation animation) {
							authenticateLayout.setVisibility(View.GONE);
						}
					});
				} else {
					return true;
				}
				return false;
			}
		});
		pinEditText.requestFocus();
		showKeyboard(pinEditText);
	}
	public void sendPin(String pin){
		// Sends the first four bytes of the ASCII form as the AuthoriseWithCode body, so the pin
		// must have at least four characters; showPinDialog calls this only after Utils.validPin
		// passes. For example, "1234" becomes the bytes 49, 50, 51, 52.
		PacketBodyBuilder builder = new PacketBodyBuilder();
		byte[] asciiPin = Utils.StringToAsciiByteArray(pin);
		builder.addByte(asciiPin[0]);	
		builder.addByte(asciiPin[1]);
		builder.addByte(asciiPin[2]);
		builder.addByte(asciiPin[3]);

		AutographerPacket authoriseWithCodePacket = new AutographerPacket("AuthoriseWithCode", builder.getByteArray());
		sendPacket(authoriseWithCodePacket);


	}
	public void sendDeviceReady(){
		AutographerPacket deviceReadyPacket  = new AutographerPacket("DeviceReady", null);
		sendPacket(deviceReadyPacket);
	}
	public void sendNameRequest(){
		AutographerPacket getDeviceNamePacket  = new AutographerPacket("GetDeviceName", null);
		sendPacket(getDeviceNamePacket);
	}
	private void showKeyboard(EditText ed) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(ed, 0);
	} 
	private void hideKeyboard(EditText ed) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
	}  

	private boolean checkGooglePlayServices(){
		// Any result other than 0 shows the library's own error dialog and returns false, so
		// onStart skips the rest of its setup.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if(result==0){
			return true;
		}else{
			//dialog depends of error

			GooglePlayServicesUtil.getErrorDialog(result, this, REQUEST_UPDATE_GOOGLE_SERVICES).show();
			return false;
		}
	}
}
