/*
 * Android bound service that keeps one RFCOMM Bluetooth link to a device and reports state changes
 * and received packets as local broadcasts. Connecting or probing starts a ConnectThread that
 * blocks in connect; on success it starts a ConnectedThread that assembles incoming bytes into
 * packets and broadcasts them, and on failure it either moves to the next probe candidate or calls
 * reconnect. Outgoing packets go one at a time: send writes at once when no reply is pending and
 * queues otherwise, and each received packet releases the next queued one. mState, the pending
 * flag and the queue are shared between caller threads and both worker threads; the send path
 * synchronizes on the service.
 */
package com.soltadex.autographer.device;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.soltadex.autographer.util.ALog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public class CopyOfAutographerService extends Service {
	private final static String TAG = "AutographerService";
	/**
	 * Service-record UUID passed to createRfcommSocketToServiceRecord, so the remote device has to
	 * advertise this same UUID for the connection to succeed.
	 */
	private static final UUID MY_UUID = UUID.fromString("132ab020-4d1a-11e3-956e-0002a5d5c51b");
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_LISTENING = 3;
	public static final int STATE_RECONNECTING = 4;
	public static final int STATE_PROBING = 5;

	/**
	 * Capacity of packetQueue; send silently drops any packet that arrives when this many are
	 * already waiting.
	 */
	private static final int MAX_QUEUED_PACKETS = 500;

	public static final String ACTION_STATE_CHANGED = "State Changed";

	public final static String ACTION_PACKET_RECEIVED = "Packet Received";
	
	private int mState = STATE_DISCONNECTED;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	
	private BluetoothDevice mBluetoothDevice;
	
	private int mReconnectionAttempts = 0;
	/**
	 * With 0, the first failure raises mReconnectionAttempts to 1, 1 <= 0 is false, and reconnect
	 * goes straight to STATE_DISCONNECTED without retrying.
	 */
	public static final int MAX_RECONNECTION_ATTEMPTS = 0;
	
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
	    public CopyOfAutographerService getService() {
	        // Return this service instance so clients can call public methods
	        return CopyOfAutographerService.this;
	    }
	}
	
	/**
	 * Candidates for probe(); mCurrentProbe is the index of the next one to try, not the one in
	 * progress.
	 */
	private ArrayList<BluetoothDevice> mProbingDeviceList;
	private int mCurrentProbe = 0;
	
	/**
	 * True from the moment a packet is written until any packet is received back; while set, send
	 * queues instead of writing.
	 */
	private boolean mWaitingForResponse = false;
	private ArrayBlockingQueue<AutographerPacket> packetQueue = new ArrayBlockingQueue<AutographerPacket>(MAX_QUEUED_PACKETS, true);
	
	/**
	 * Id of the packet written last, -1 before any write; each received packet is stamped with it
	 * so receivers can pair a reply with its request.
	 */
	private int mCurrentPacketId = -1;
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		ALog.d(TAG,"Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }
	
	public void connect(BluetoothDevice _device){
		// Each explicit connect gets a fresh retry budget; setStateBroadcast also resets it once
		// CONNECTED is reached.
		mReconnectionAttempts = 0;
		mBluetoothDevice = _device;
		mConnectThread = new ConnectThread(mBluetoothDevice);
		mConnectThread.start();
		setStateBroadcast(STATE_CONNECTING);
	}
	
	public void disconnect(){
		// The state is set to DISCONNECTED before the sockets close, so the read or write failure
		// that the close causes in ConnectedThread sees DISCONNECTED and does not call reconnect.
		setStateBroadcast(STATE_DISCONNECTED);
		cancelThreads();
	}
	
	public void probe(ArrayList<BluetoothDevice> _devices){
		ALog.d(TAG,"probe");
		mProbingDeviceList = _devices;
		mCurrentProbe = 0;
		// The state must be PROBING before the first attempt, because ConnectThread checks it on
		// failure to choose between trying the next device and reconnecting.
		setStateBroadcast(STATE_PROBING);
		probeNextDevice();
	}
	
	/**
	 * With two devices, the first two calls try indexes 0 and 1; a third call finds 2 < 2 false
	 * and ends probing as DISCONNECTED.
	 */
	private void probeNextDevice(){
		ALog.d(TAG,"probeNextDevice");
		if (mCurrentProbe < mProbingDeviceList.size()){
			// Closes any earlier attempt or link before the next candidate gets its own socket.
			cancelThreads();
			BluetoothDevice _device = mProbingDeviceList.get(mCurrentProbe);
			mCurrentProbe++;
			mConnectThread = new ConnectThread(_device);
			mConnectThread.start();
		}else{
			// can not probe more
			setStateBroadcast(STATE_DISCONNECTED);
			cancelThreads();
		}
	}
	
	@Override
	public void onCreate() {
		ALog.d(TAG,"onCreate");
	}

	@Override
	public void onDestroy() {
		ALog.d(TAG,"onDestroy");
		disconnect();
	}

	@Override
	public IBinder onBind(Intent intent) {
		ALog.d(TAG,"onBind");
		return mBinder;
	}
	
	private void setStateBroadcast(int _state){
		// Logs the transition before mState is overwritten, then sends both values as the "state"
		// and "old state" extras.
		ALog.d(TAG,stateName(mState) + "->" + stateName(_state));
		
		if (_state == STATE_CONNECTED){
			mReconnectionAttempts = 0;
		}
		
		int _old_state = mState;
		mState = _state;
	
		Intent intent = new Intent(ACTION_STATE_CHANGED);
		intent.putExtra("state",mState);
		intent.putExtra("old state",_old_state);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	public int getState(){
		return mState;
	}
	
	/**
	 * Called from the worker threads on a connect, read or write failure; it retries the same
	 * mBluetoothDevice until the attempt count exceeds MAX_RECONNECTION_ATTEMPTS.
	 */
	private void reconnect(){
		mReconnectionAttempts ++;
		if (mReconnectionAttempts <= MAX_RECONNECTION_ATTEMPTS){
			setStateBroadcast(STATE_RECONNECTING);
			ALog.d(TAG,"Reconnection attempt " + mReconnectionAttempts);
			mConnectThread = new ConnectThread(mBluetoothDevice);
			mConnectThread.start();
		}else{
			setStateBroadcast(STATE_DISCONNECTED);
		}
	}
	
	private void cancelThreads(){
		if (mConnectThread != null){
			mConnectThread.cancel();
		}
		if (mConnectedThread != null){
			mConnectedThread.cancel();
		}
	}
	
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;

		public ConnectThread(BluetoothDevice device) {
			ALog.d(TAG,"device: " + device.getName() + "-" + device.getAddress());
			// Overwrites the service field, so during probing getBluetoothDevice and any later
			// reconnect refer to the candidate currently being tried.
			mBluetoothDevice = device;
			// Use a temporary object that is later assigned to mmSocket,
			// because mmSocket is final
			BluetoothSocket tmp = null;

			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				ALog.d(TAG,"createRfcommSocketToServiceRecord");
				tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				// On failure tmp stays null, and run treats the missing socket as a failed
				// connection.
				e.printStackTrace();
			}
			ALog.d(TAG,"socket created: " + tmp);
			mmSocket = tmp;
		}

		public void run() {
			ALog.d(TAG,"Connect Thread run");

			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception. A socket that could not be made
				// fails the same way.
				if (mmSocket == null) throw new IOException("no socket");
				mmSocket.connect();
			} catch (IOException connectException) {
				// Unable to connect; close the socket and get out
				ALog.d(TAG,"Connect Thread IOException: " + connectException.toString());
				
				try {
					if (mmSocket != null) mmSocket.close();
					// PROBING is only set by probe, so outside probing every failed attempt goes
					// to reconnect.
					if (CopyOfAutographerService.this.getState() != STATE_PROBING){
						ALog.d(TAG,"Connect Thread: no STATE_PROBING");
						
						// RECONNECT
						reconnect();
					}else{
						ALog.d(TAG,"Connect Thread: STATE_PROBING");
						
						// PROBE NEXT DEVICE
						probeNextDevice();
					}
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
				// Returning here means no ConnectedThread is started for a failed attempt.
				return;
			}

			// Do work to manage the connection (in a separate thread)
			ALog.d(TAG,"after connect");
			// a reply pending on an earlier link never comes, and its queued packets go with it
			synchronized (CopyOfAutographerService.this) {
				mWaitingForResponse = false;
				packetQueue.clear();
			}
			mConnectedThread = new ConnectedThread(mmSocket);
			mConnectedThread.start();
			// tell the device is connected
			setStateBroadcast(STATE_CONNECTED);
		}

		/** Will cancel an in-progress connection, and close the socket */
		public void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Owns an open socket: it reads and parses incoming bytes on its own thread, and write is
	 * called from the thread that sends.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the input and output streams, using temp objects because
			// member streams are final
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}
		
		public void run() {
		        AutographerPacketBuilder packetBuilder = new AutographerPacketBuilder();
		        
		        // A read returns up to 1 MiB at once, and the bytes are fed to the builder one at
		        // a time, so one read may finish several packets or only part of one.
		        byte[] buffer = new byte[1048576];  // buffer store for the stream
		        int bytes; // bytes returned from read()

		        // Keep listening to the InputStream until an exception occurs
		        while (true) {
		            try {
		                // Read from the InputStream
		                bytes = mmInStream.read(buffer);
		                for (int i = 0;i<bytes;i++){
		                	// addByte returns true only when the byte completes a packet; toPacket
		                	// is valid only then.
		                	boolean isBuilt = packetBuilder.addByte(buffer[i]);
		                	if (isBuilt){
		                		AutographerPacket _packet = packetBuilder.toPacket();
		                		if (_packet.getName().equals(CommandRef.RET_DEVICE_READY)){
		                			// signal device is ready
		                			setStateBroadcast(STATE_LISTENING);
		                		}
		                		_packet.setId(mCurrentPacketId);
			                	Intent intent = new Intent(ACTION_PACKET_RECEIVED);
								intent.putExtra("packet",_packet);
							    LocalBroadcastManager.getInstance(CopyOfAutographerService.this).sendBroadcast(intent);
								
							    // clear byte builder for next packet
			                	packetBuilder = new AutographerPacketBuilder();
			                	
			                	// allow to send the next packet
			                	signalWaitingForResponse(false);
		                	}
		                }
		            } catch (IOException e) {
		            	try {
							mmSocket.close();
						} catch (IOException e1) {
						}
		            	// A socket closed by disconnect() fails here with the state already
		            	// DISCONNECTED, so no reconnect follows; in every case the loop ends and
		            	// the thread exits.
		            	if (mState != STATE_DISCONNECTED){
		            		reconnect();
		            	}
		                break;
		            }
		        }
		}

		/* Sends data to the remote device */
		public void write(byte[] bytes) {
			try {
				mmOutStream.write(bytes);
			} catch (IOException e) {
				// Same rule as the read loop: a failed write triggers a reconnect unless
				// disconnect() has already run.
				if (mState != STATE_DISCONNECTED){
					reconnect();
				}
			}
		}

		/* Shuts down the connection */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
	
	public BluetoothDevice getBluetoothDevice(){
		return mBluetoothDevice;
	}
	
	private boolean isWaitingForResponse(){
		return mWaitingForResponse;
	}
	
	/**
	 * false sends the next queued packet and leaves the flag set, and clears the flag only when
	 * the queue is empty; true just marks a reply as pending. Example: three quick sends write #1
	 * and queue #2 and #3; the first reply writes #2, the second writes #3, and the third clears
	 * the flag.
	 */
	private synchronized void signalWaitingForResponse(boolean flag){
		if (flag == false) {
			AutographerPacket _packet = packetQueue.poll();
			if (_packet != null) {
				writePacket(_packet);
			}else{		
				mWaitingForResponse = false;
			}
		} else {
			mWaitingForResponse = true;
		}
	}
	
	public synchronized void send(AutographerPacket _packet){
		if (isWaitingForResponse()){
			// The size check keeps add from throwing IllegalStateException on a full queue; the
			// packet is dropped instead.
			if (packetQueue.size() < MAX_QUEUED_PACKETS){
				packetQueue.add(_packet);
			}
		}else{
			// The flag is set before the write, so a reply that arrives while writing still sees a
			// pending request.
			signalWaitingForResponse(true);
			writePacket(_packet);
		}
	}
	
	/**
	 * Writes nothing until a connection has created mConnectedThread.
	 */
	private void writePacket(AutographerPacket _packet) {
		// The id is recorded and the pending flag stays set even when there is no link, so later
		// sends queue until a packet arrives or a new connection clears the flag and queue.
		mCurrentPacketId = _packet.getId();
		// with no link there is nothing to write to
		if (mConnectedThread != null){
			mConnectedThread.write(_packet.asByteArray());
		}
	}
	
	/**
	 * Used for logging; any value outside the six state constants gives "Undefined state".
	 */
	public static String stateName(int _state){
		String _name = "";
		switch(_state){
			case STATE_DISCONNECTED :
				_name = "Disconnected";
				break;
			case STATE_CONNECTING :
				_name = "Connecting";
				break;
			case STATE_CONNECTED :
				_name = "Connected";
				break;
			case STATE_LISTENING :
				_name = "Listening";
				break;
			case STATE_RECONNECTING :
				_name = "Reconnecting";
				break;
			case STATE_PROBING :
				_name = "Probing";
				break;
			default:
				_name = "Undefined state";
		}
		return _name;
	}
}
