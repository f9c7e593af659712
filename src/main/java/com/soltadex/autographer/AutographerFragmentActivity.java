/*
 * Base activity that links a screen to the background device service and passes the service's
 * messages on to the subclass. A subclass calls bindAutographerService, which starts and binds the
 * service. Once it connects, a receiver is registered for the "Packet Received" and "State
 * Changed" local broadcasts, and then the subclass's onAutographerServiceBound hook runs.
 * DataReceiver turns each broadcast into a call to onPacketReceived or onAutographerStateChanged.
 * The helpers that forward to the service need a live connection. unbindAutographerService undoes
 * the registration and the binding.
 */
package com.soltadex.autographer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.util.ALog;

public abstract class AutographerFragmentActivity extends FragmentActivity {
	private static final String TAG = "AutographerFragmentActivy";
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; sendPacket, connect,
	 * getAutographerServiceState and getConnectedBluetoothDevice all dereference it, so they can
	 * only be called while connected.
	 */
	protected AutographerService mAutographerService;
	private DataReceiver mReceiver;
	/**
	 * Records what bindService returned, so unbindAutographerService calls unbindService only when
	 * the bind was accepted.
	 */
	private boolean mIsBound = false;
	
	private ServiceConnection mAutographerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ALog.d(TAG, "onServiceConnected");
			
			mAutographerService = ((AutographerService.LocalBinder) service).getService();
			// A receiver left over from an earlier connection is kept and registered again rather
			// than replaced.
			if (mReceiver == null) {
				mReceiver = new DataReceiver();
			}
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("Packet Received");
			intentFilter.addAction("State Changed");
			
			// The service's broadcasts stay inside the app, so no other app can send these actions.
			LocalBroadcastManager.getInstance(AutographerFragmentActivity.this).registerReceiver(mReceiver, intentFilter);
			// The hook runs after the receiver is registered, so replies to packets sent from
			// inside it reach onPacketReceived.
			onAutographerServiceBound();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			ALog.d(TAG, "onServiceDisconnected");
			
			// The reference is dropped after an unexpected disconnect, so the forwarding helpers
			// have no service until the next connection.
			mAutographerService = null;
			onAutographerServiceUnbound();
		}
		
	};
	
	public AutographerFragmentActivity() {
		
	}
	
	public void sendPacket(AutographerPacket packet) {
		mAutographerService.send(packet);
	}
	
	protected void connect(BluetoothDevice device) {
		mAutographerService.connect(device);
	}
	
	protected void bindAutographerService() {
		ALog.d(TAG, "bindAutographerService");
		
		Intent i = new Intent(this, AutographerService.class);
		// The service is started as well as bound, so it keeps running after unbindService and
		// stops only through stopAutographerService.
		startService(i);
		mIsBound = bindService(i, mAutographerConnection, Context.BIND_AUTO_CREATE);
	}
	
	protected void unbindAutographerService() {
		ALog.d(TAG, "unbindAutographerService");
		
		// Unregistering and nulling the receiver first makes a repeated call do nothing here.
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mIsBound) {
			ALog.d(TAG, "unbinding");
			
			unbindService(mAutographerConnection);
			mIsBound = false;
		}		
	}
	
	protected void stopAutographerService() {
		stopService(new Intent(this, AutographerService.class));
	}
	
	protected int getAutographerServiceState() {
		return mAutographerService.getState();
	}
	
	protected BluetoothDevice getConnectedBluetoothDevice() {
		return mAutographerService.getBluetoothDevice();
	}
	
	public AutographerService getAutographerService() {
		return mAutographerService;
	}
	
	protected abstract void onAutographerServiceBound();
	
	protected abstract void onAutographerServiceUnbound();
	
	protected abstract void onPacketReceived(AutographerPacket packet);
	
	protected abstract void onAutographerStateChanged(int newState, int oldState);
	
	private class DataReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is tested twice; since an intent has one action, at most one branch runs.
			if (intent.getAction().equals("Packet Received")) {
				AutographerPacket receivedPacket = intent.getParcelableExtra("packet");
				onPacketReceived(receivedPacket);
			}	
			if (intent.getAction().equals("State Changed")) {
				// A missing extra reads as -1 for either state.
				int newState = intent.getIntExtra("state", -1);
				int oldState = intent.getIntExtra("old state", -1);
				
				onAutographerStateChanged(newState, oldState);
			}
		}	
	}
}
