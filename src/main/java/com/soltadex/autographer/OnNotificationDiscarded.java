package com.soltadex.autographer;

import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.util.ALog;

/**
 * Screen with no UI of its own. It binds, calls listen only when the service is waiting for
 * confirmation, unbinds at once and finishes (unbindService brings no disconnect callback).
 */
public class OnNotificationDiscarded extends AutographerFragmentActivity{

	@Override
	protected void onStart() {
		super.onStart();
		ALog.d("NOTIF", "onStart");
		bindAutographerService();
	}

	@Override
	protected void onAutographerStateChanged(int newState, int oldState) {
		//nothing
	}
	@Override
	protected void onAutographerServiceBound() {
		ALog.d("NOTIF", "bound");
		if(mAutographerService.getState() == AutographerService.STATE_WAITING_CONFIRMATION){
			mAutographerService.listen();
		}
		unbindAutographerService();
		finish();
	}
	@Override
	protected void onAutographerServiceUnbound() {
		finish();
	}
	@Override
	protected void onPacketReceived(AutographerPacket packet) {
		
	}


}
