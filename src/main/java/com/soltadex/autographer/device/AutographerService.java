/*
 * Runs the Bluetooth link to the camera as a long-lived service: it either listens for the camera
 * to connect in or connects out to a chosen device, then reads framed packets on a dedicated
 * thread. Each received packet is broadcast locally and drives a state machine from device-ready
 * through authorisation to connected, and every state change is broadcast too. Outgoing packets
 * are paced one at a time: send writes only when no reply is pending and queues the rest, and each
 * received packet releases the next. cancelThreads tears down whichever threads exist and empties
 * that queue.
 */
package com.soltadex.autographer.device;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.soltadex.autographer.Detail;
import com.soltadex.autographer.GalleryHolder;
import com.soltadex.autographer.MainActivity;
import com.soltadex.autographer.OnNotificationDiscarded;
import com.soltadex.autographer.R;
import com.soltadex.autographer.Settings;
import com.soltadex.autographer.Tags;
import com.soltadex.autographer.util.ALog;
import com.soltadex.autographer.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public class AutographerService extends Service {
	private final static String TAG = "AutographerService";
	
	/**
	 * Cap on packets held while a reply is pending; send drops further packets instead of blocking
	 * or throwing.
	 */
	private final static int MAX_QUEUED_PACKETS = 500;

	/*
	 * Serial port UUID used for outgoing connections, and the UUID this
	 * service listens on for incoming connections
	 */
	private static final UUID SERIAL_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final UUID AUTOGRAPHER_UUID = UUID
			.fromString("132ab020-4d1a-11e3-956e-0002a5d5c51b");
	
	private static final String NAME = "Autographer";
	
	/**
	 * Local broadcast actions: the state intent carries "state" and "old state" extras, and the
	 * packet intent carries a "packet" extra.
	 */
	public static final String ACTION_STATE_CHANGED = "State Changed";
	public static final String ACTION_PACKET_RECEIVED = "Packet Received";
	
	private BluetoothDevice mBluetoothDevice;
	private BluetoothAdapter mAdapter;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private AcceptThread mAcceptThread;
	// Member fields
	private int mState = STATE_DISCONNECTED;
	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Set while a written packet has no reply yet; send, signalWaitingForResponse and
	 * cancelThreads read and change it under the service's lock.
	 */
	private boolean mWaitingForResponse = false;

	/**
	 * Fair queue of packets waiting behind an earlier request; it is drained one packet per
	 * received reply.
	 */
	private ArrayBlockingQueue<AutographerPacket> packetQueue = new ArrayBlockingQueue<AutographerPacket>(
			MAX_QUEUED_PACKETS, true);
	
	/**
	 * isMinimized reads this to decide whether to listen on start and whether to notify the user.
	 */
	private boolean mBound = false;
	
	private BluetoothStatusReceiver mBluetoothStatusReceiver;
	
	// Constants that indicate the current connection state of
	// the Autographer
	public static final int STATE_DISCONNECTED = 0;
	/**
	 * Listening, where the camera connects in, moves to waiting-confirmation on RetDeviceReady;
	 * connecting, outgoing, moves straight to authorising. Authorising ends in connected or
	 * trusting, and trusting reaches connected on a correct code.
	 */
	public static final int STATE_LISTENING = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_WAITING_CONFIRMATION = 3;
	public static final int STATE_AUTHORISING = 4;
	public static final int STATE_TRUSTING = 5;
	public static final int STATE_CONNECTED = 6;
	
	/*
	 * Id of the last packet written; it is given to the next packet received
	 * as the response to it
	 */
	private int mCurrentPacketId = -1;

	/**
	 * Returned from onBind, so clients in the same process call the service object directly.
	 */
	public class LocalBinder extends Binder {
		public AutographerService getService() {
			return AutographerService.this;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ALog.d(TAG, "Received start id " + startId + ": " + intent);
		
		// Listening starts here only when no app screen is active; otherwise this call does not
		// start it.
		if (isMinimized() && isBluetoothEnabled()) {
			ALog.d(TAG, "Not bound and Main Activiy not active");
			mAdapter = BluetoothAdapter.getDefaultAdapter();
			listen();
		}
		
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		// one receiver for the service's life, however often it is started
		if (mBluetoothStatusReceiver == null) {
			mBluetoothStatusReceiver = new BluetoothStatusReceiver();
			registerReceiver(mBluetoothStatusReceiver, filter);
		}
		
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * True when no client is bound and the main screen is inactive, or when none of the five
	 * screens reports itself active through its static flag.
	 */
	private boolean isMinimized(){
		return ((mBound == false && MainActivity.active == false) ||
				(MainActivity.active == false && GalleryHolder.active == false && 
				Settings.active == false && Detail.active == false && Tags.active == false));
	}
	
	/* 
	 * Receiver that restarts listening when bluetooth turns on and
	 * disconnects when it is turning off
	 */
	public class BluetoothStatusReceiver extends BroadcastReceiver { 
		static final String TAG = "BluetoothStatusReceiver";

	    @Override 
	    public void onReceive(Context c, Intent i) { 
	    	ALog.d(TAG, "onReceive");
	    	String action = i.getAction();
	    	if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	    		int bluetoothState = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	    		// Links are torn down as soon as the adapter starts turning off; since that leaves
	    		// the state DISCONNECTED, listen() goes ahead once the adapter is back on.
	    		switch (bluetoothState) {
	    			case BluetoothAdapter.STATE_OFF:
	    				ALog.d(TAG, "Bluetooth off");
	    			break;
	    			case BluetoothAdapter.STATE_TURNING_OFF:
	    				ALog.d(TAG, "Turning Bluetooth off...");
	    				disconnect();
	    			break;
	    			case BluetoothAdapter.STATE_ON:
	    				ALog.d(TAG, "Bluetooth on");
	    				listen();
	    			break;
	    			case BluetoothAdapter.STATE_TURNING_ON:
	    				ALog.d(TAG, "Turning Bluetooth on...");
	    			break;
	    			default:
	    			break;
	    		}
	    	}
	    } 
	}
	
	/**
	 * Starts up the connection to the device
	 */
	public void connect(BluetoothDevice device) {
		ALog.d(TAG, "connect");
		
		if (isBluetoothEnabled()) {
			// From listening or connected, the current threads are dropped first; from any state
			// in between, the call is ignored so a handshake in progress is not disturbed. The
			// state stays CONNECTING after the socket opens until RetDeviceReady arrives.
			if (mState == STATE_LISTENING || mState == STATE_CONNECTED){
				cancelThreads();
			} else if (mState != STATE_DISCONNECTED){
				return;
			}
			mBluetoothDevice = device;
			mConnectThread = new ConnectThread(mBluetoothDevice);
			mConnectThread.start();
			setStateBroadcast(STATE_CONNECTING);
		}		
	}

	public void listen() {
		ALog.d(TAG, "listen");
		
		// The state check means repeated calls, such as from onStartCommand and the Bluetooth-on
		// receiver, start only one accept thread.
		if (mState != STATE_LISTENING && isBluetoothEnabled()) {
			ALog.d(TAG, "list threads create");
			
			cancelThreads();
				
			// AcceptThread's constructor reads mAdapter, so it must be set first.
			mAdapter = BluetoothAdapter.getDefaultAdapter();
				
			if (mAdapter != null){
				mAcceptThread = new AcceptThread();
				mAcceptThread.start();
					
				setStateBroadcast(STATE_LISTENING);
			}
		}	
	}
	
	public void disconnect() {
		ALog.d(TAG, "disconnect");
		// Stops a second DISCONNECTED broadcast when several failure paths call this.
		if (mState != STATE_DISCONNECTED) {
			cancelThreads();
			setStateBroadcast(STATE_DISCONNECTED);
		}
	}

	@Override
	public void onCreate() {
		ALog.d(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		ALog.d(TAG, "onDestroy");
		disconnect();
		if (mBluetoothStatusReceiver != null) {
			unregisterReceiver(mBluetoothStatusReceiver);
			mBluetoothStatusReceiver = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		ALog.d(TAG, "onBind");
		mBound = true;
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		ALog.d(TAG, "onUnbind");
		mBound = false;
		// Returning true makes the system call onRebind for later binds, and onRebind restores
		// mBound.
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) {
		ALog.d(TAG, "onRebind");
		mBound = true;
	}
	
	/**
	 * The old state is sent along so listeners can spot a repeated state, such as TRUSTING
	 * followed by TRUSTING after a wrong code.
	 */
	private void setStateBroadcast(int state) {
		ALog.d(TAG, stateName(mState) + "->" + stateName(state));
		int oldState = mState;
		mState = state;
		Intent stateIntent = new Intent(ACTION_STATE_CHANGED);
        stateIntent.putExtra("state", mState);
        stateIntent.putExtra("old state", oldState);
        LocalBroadcastManager.getInstance(this).sendBroadcast(stateIntent);
	}

	public int getState() {
		return mState;
	}

	/**
	 * Opens an outgoing RFCOMM socket to the given device and, on success, hands it to a new
	 * ConnectedThread and ends.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private boolean mmFail = false;
		private boolean mmCanceling = false;

		public ConnectThread(BluetoothDevice device) {
			ALog.d(TAG, "device: " + device.getName() + "-" + device.getAddress());
			mBluetoothDevice = device;
			BluetoothSocket tmp = null;
			try {
				ALog.d(TAG, "createInsecureRfcommSocketToServiceRecord");
				tmp = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
			} catch (IOException e) {
				e.printStackTrace();
				// run() checks this flag, so a failed socket creation becomes a disconnect on the
				// new thread rather than an error for the caller.
				mmFail = true;
			}

			mmSocket = tmp;
		}

		public void run() {
			ALog.d(TAG, "Connect Thread run");
			if(mmFail){
				disconnect();
				return;
			}

			try {
				mmSocket.connect();
			} catch (IOException connectException) {
				ALog.d(TAG, "Connect Thread IOException: " + connectException.toString());
				try {
					mmSocket.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
				// A close from cancel() also lands here, and the flag stops it from disconnecting
				// a service that has already moved on.
				if (!mmCanceling) {
					disconnect();
				}
				return;
			}
			
			ALog.d(TAG, "after connect");
			
			mConnectedThread = new ConnectedThread(mmSocket);
			mConnectedThread.start();
		}

		public synchronized void cancel() {
			// Set before closing so the blocked connect(), which then fails, sees it.
			mmCanceling = true;
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
				ALog.d(TAG, "close exception");
			}
		}
	}
	
	public BluetoothDevice getBluetoothDevice(){
		return mBluetoothDevice;
	}
	
	public void setBluetoothAdapter(BluetoothAdapter adapter){
		mAdapter = adapter;
	}
	
	/**
	 * Serves one incoming connection: it blocks in accept until the camera connects, starts a
	 * ConnectedThread with that socket, then ends; an accept failure also ends it.
	 */
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;
		private boolean mmFail = false;
		private boolean mmCanceling = false;

		public AcceptThread() {
			// Use a temporary object that is later assigned to mmServerSocket
			// because mmServerSocket is final
			BluetoothServerSocket tmp = null;
			try {
				// AUTOGRAPHER_UUID is the UUID the camera connects to
				tmp = mAdapter
						.listenUsingInsecureRfcommWithServiceRecord(NAME,
								AUTOGRAPHER_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
				mmFail = true;
			}

			mmServerSocket = tmp;
		}

		public void run() {
			ALog.d(TAG, "Socket Type: BEGIN mAcceptThread" + this);
			setName("AcceptThread");
			BluetoothSocket socket = null;

			if(mmFail){
				disconnect();
				return;
			}

			// Listen to the server socket if we're not connected
			while (socket == null) {
				try {
					// This is a blocking call and will only return on a
					// successful connection or an exception
					ALog.d(TAG, "before acept");
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					Log.d(TAG, "accept() failed", e);
					if (!mmCanceling) {
						disconnect();
					}
					break;
				}
				ALog.d(TAG, "after acept");
				// If a connection was accepted
				if (socket != null) {
					ALog.d(TAG, "connection acepted");
							
					mConnectedThread = new ConnectedThread(
							socket);
					mConnectedThread.start();
				}
			}
			ALog.d(TAG, "END mAcceptThread," );

		}

		public synchronized void cancel() {
			ALog.d(TAG, "cancel " + this);
			mmCanceling = true;
			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of server failed", e);
			}
		}
	}

	private void onServicePacketReceived(AutographerPacket packet) {
		// advances the connection state machine on device ready and authorisation replies
		ALog.d(TAG, "onServicePacketReceived " + packet.getName());
		// Replies that don't match the current state, and body values other than 0 or 1, leave the
		// state unchanged.
		switch (mState) {
			case STATE_LISTENING:
				if(packet.getName().equals("RetDeviceReady")){
					setStateBroadcast(STATE_WAITING_CONFIRMATION);
					// A notification is posted only when no app screen is active.
					if(isMinimized()){
						sendConfirmationNotification();
					}
				}
				break;
			case STATE_CONNECTING:
				if(packet.getName().equals("RetDeviceReady")){
					setStateBroadcast(STATE_AUTHORISING);
					sendIsAuthorised();
				}
				break;
			case STATE_AUTHORISING:
				if(packet.getName().equals("RetIsAuthorised")
						&& packet.getBody().length > 0){
					if(packet.getBody()[0] == 1){
						ALog.d(TAG, "known id");
						setStateBroadcast(STATE_CONNECTED);
					}
					if(packet.getBody()[0] == 0){
						ALog.d(TAG, "unknown id");
						setStateBroadcast(STATE_TRUSTING);
					}
				}
				break;
			case STATE_TRUSTING:
				if(packet.getName().equals("RetAuthoriseWithCode")
						&& packet.getBody().length > 0){
					if(packet.getBody()[0] == 1){
						ALog.d(TAG, "correct pin");
						setStateBroadcast(STATE_CONNECTED);
					}
					if(packet.getBody()[0] == 0){
						ALog.d(TAG, "wrong pin");
						// The state is broadcast again unchanged so listeners learn the code was
						// wrong.
						setStateBroadcast(STATE_TRUSTING);
					}
				}
				break;
			default:
				break;
		}
	}
	
	private boolean isWaitingForResponse() {
		return mWaitingForResponse;
	}

	/**
	 * Called with false once per received packet: it writes the next queued packet and keeps the
	 * flag set, or clears the flag if the queue is empty. Called with true by send before its
	 * immediate write.
	 */
	private synchronized void signalWaitingForResponse(boolean isWaiting) {
		if(!isWaiting){
			AutographerPacket packetToSend = packetQueue.poll();
			if(packetToSend != null)
				writePacket(packetToSend);
			else
				mWaitingForResponse = false;
		}
		else{
			mWaitingForResponse = true;
		}
	}
	
	/**
	 * Keeps at most one request awaiting a reply: while one is pending, packets are queued, and
	 * dropped once 500 are held; otherwise this packet is written at once. Example: three sends in
	 * a row write the first and queue two, which go out as the next two replies arrive.
	 */
	public synchronized void send(AutographerPacket packet) {
		if (isWaitingForResponse()) {
			if (packetQueue.size() < MAX_QUEUED_PACKETS) {
				packetQueue.add(packet);
			}
		} else {
			signalWaitingForResponse(true);
			writePacket(packet);
		}
	}
	
	private void writePacket(AutographerPacket packet){
		// The id is recorded even with no link, and becomes the id of the next received packet.
		mCurrentPacketId = packet.getId();
		// with no link there is nothing to write to
		if (mConnectedThread != null)
			mConnectedThread.write(packet.asByteArray());
	}
	
	/**
	 * Owns one open socket: it turns incoming bytes into packets, broadcasts each one, and writes
	 * outgoing frames for writePacket.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private boolean mmFail = false;
		private boolean mmCanceling = false;
		
		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			ALog.d(TAG, "before getting streams");
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				ALog.d(TAG, "getting streams failed " + e.toString());
				mmFail = true;
			}
			ALog.d(TAG, "after getting streams");
			
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			// A packet spread over several reads is still assembled, because the builder persists
			// across reads.
			int MAX_BUFFER_SIZE = 1048576;
			byte[] buffer = new byte[MAX_BUFFER_SIZE]; 
			int bytes; // bytes returned from read()
			
			boolean noException = true;
			boolean packetHasBeenBuilt;
			
			AutographerPacket receivedPacket;
			byte currByte;
			AutographerPacketBuilder packetBuilder = new AutographerPacketBuilder();

			if (mmFail) {
				disconnect();
				return;
			}

			// Keep listening to the InputStream while connected
			while (noException) {
				try {
					bytes = mmInStream.read(buffer);

					// Feed the received bytes into the packet builder and broadcast each complete packet
					for (int i = 0; i < bytes; i++) {
						currByte = buffer[i];
											
						packetHasBeenBuilt = packetBuilder.addByte(currByte);
						if (packetHasBeenBuilt) {
							
							receivedPacket = packetBuilder.toPacket();
							// Pairs the reply with the request written last, by its id.
							receivedPacket.setId(mCurrentPacketId);
							
							Intent packetIntent = new Intent(ACTION_PACKET_RECEIVED);
							packetIntent.putExtra("packet", receivedPacket);
							LocalBroadcastManager.getInstance(AutographerService.this).sendBroadcast(packetIntent);

							// update the connection state before the next queued packet is sent
							onServicePacketReceived(receivedPacket);
													
							// A builder completes only one packet, so a fresh one takes the next
							// byte, even within the same read.
							packetBuilder = new AutographerPacketBuilder();
							
							signalWaitingForResponse(false);
						}
					}
				} catch (IOException e) {
					ALog.d(TAG, "conneted exception");
					noException = false;
					if (!mmCanceling) {
						ALog.d(TAG, "disconnect no canceling");
						disconnect();
					}
					break;
				}
			}
			ALog.d(TAG, "about to break");
			ALog.d(TAG, "end of thread");
		}

		/* Sends data to the remote device */
		public void write(byte[] bytes) {
			try {
				mmOutStream.write(bytes);
			} catch (IOException e) {
			}
		}

		/* Shuts down the connection */
		public void cancel() {
			// Set before closing so the read that fails because of the close does not call
			// disconnect().
			mmCanceling = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				ALog.d(TAG, "close exception");
			}
		}
	}
	
	/**
	 * Used in the log line for each transition; unknown values give "Undefined state".
	 */
	public static String stateName(int state) {
		String name;
		switch (state) {
		case STATE_DISCONNECTED:
			name = "Disconnected";
			break;
		case STATE_LISTENING:
			name = "Listening";
			break;
		case STATE_CONNECTING:
			name = "Connecting";
			break;
		case STATE_WAITING_CONFIRMATION:
			name = "WaitingConfirmation";
			break;
		case STATE_AUTHORISING:
			name = "Authorising";
			break;
		case STATE_TRUSTING:
			name = "Trusting";
			break;
		case STATE_CONNECTED:
			name = "Connected";
			break;
		default:
			name = "Undefined state";
			break;
		}
		return name;
	}
	
	private void sendIsAuthorised(){
		PacketBodyBuilder builder = new PacketBodyBuilder();
		
		String android_id = android.provider.Settings.Secure.getString(getContentResolver(),
	            android.provider.Settings.Secure.ANDROID_ID); 
		// The id is cut or right-padded with '0' to exactly 16 characters, so a 15-character id
		// gains one trailing '0' and the body is 16 ASCII bytes.
		if(android_id.length() > 16){
			android_id = android_id.substring(0, 16);
		}
		while(android_id.length() < 16){
			android_id = android_id + '0';
		}
		ALog.d(TAG, "Android id prepared");
		byte[] androidId = Utils.StringToAsciiByteArray(android_id);
		for (int i = 0; i < androidId.length; i++) {
			builder.addByte(androidId[i]);
		}
		AutographerPacket isAuthorisedPacket = new AutographerPacket("IsAuthorised",
				builder.getByteArray());
		// Goes through send, so it waits behind any request still awaiting a reply.
		send(isAuthorisedPacket);
	}
	
	private void sendConfirmationNotification() {
		Intent intent = new Intent(this, MainActivity.class);
	    PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
	    
	    Intent cancelIntent = new Intent(this, OnNotificationDiscarded.class);
	    // Dismissing the notification starts OnNotificationDiscarded, and tapping it opens
	    // MainActivity.
	    PendingIntent pCancelIntent = PendingIntent.getActivity(this, 0, cancelIntent, 0);
	    
	    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    
	    // build notification
	    Notification n  = new Notification.Builder(this)
	            .setContentTitle("Autographer Camera")
	            .setContentText("Camera connecting. Tap to open.")
	            .setSmallIcon(R.drawable.notificationicon)
	            .setContentIntent(pIntent)
	            .setAutoCancel(true)
	            .setDeleteIntent(pCancelIntent)
	            .setSound(alarmSound)
	            .build();
	    
	    NotificationManager notificationManager = 
	      (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	    // With the fixed id 0, a newer confirmation notification replaces an older one.
	    notificationManager.notify(0, n);
	}

	/**
	 * The user's answer while waiting for confirmation: accepting starts authorisation on the open
	 * link, and refusing drops the link and listens again.
	 */
	public void confirm(boolean confirmed){
		ALog.d(TAG, "confirm");
		if(confirmed){
			setStateBroadcast(STATE_AUTHORISING);
			sendIsAuthorised();
		}
		else{
			// The state is already LISTENING here, so listen() would return early; the accept
			// thread is started directly with the mAdapter set when listening began.
			setStateBroadcast(STATE_LISTENING);
			cancelThreads();
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
	}
	
	/**
	 * True whenever a default adapter exists, whether or not it is switched on.
	 */
	private boolean isBluetoothEnabled() {
		BluetoothAdapter currentAdapter = BluetoothAdapter.getDefaultAdapter();
		return currentAdapter != null;
	}
	
	private void cancelThreads(){
		// a reply pending on the link that ends never comes, and its queued packets go with it
		synchronized (this) {
			mWaitingForResponse = false;
			packetQueue.clear();
		}
		// Each cancel closes its socket; that thread then fails out of its blocking call and ends
		// on its own.
		if (mConnectThread != null) {
			ALog.d(TAG, "cancelling connect thread");
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			ALog.d(TAG, "cancelling connected thread");
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if(mAcceptThread != null){
			ALog.d(TAG, "cancelling acept thread");

			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}
}
