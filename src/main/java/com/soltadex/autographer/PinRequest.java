/*
 * Standalone PIN entry screen. When the editor action fires with a four-digit PIN, it returns the
 * PIN to its caller under the extra "pin" with RESULT_OK and finishes. Every service callback and
 * the click handler are empty.
 */
package com.soltadex.autographer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.util.ALog;

public class PinRequest extends AutographerFragmentActivity implements View.OnClickListener{

	private final static String TAG="PinRequest";
	
	EditText pinEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authenticate);
		pinEditText = (EditText) findViewById(R.id.pinEditText);
		pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				String pin = v.getText().toString();

				// The PIN is read at the moment of the editor action, so an invalid entry leaves
				// the screen open for another try.
				if (validPin(pin)) {
					ALog.d(TAG, "valid pin");
					
					Intent returnIntent = new Intent();
					returnIntent.putExtra("pin",pin);
					setResult(RESULT_OK,returnIntent);     
					finish();
				} else {
					ALog.d(TAG, "not valid pin");
					// Returns false so an invalid action is not consumed and the field stays as
					// typed; a valid one returns true after finish.
					return false;
				}
				return true;
			}
		});
	}
		private boolean validPin(String pin) {
			// Needs exactly four characters, and each must pass Character.isDigit. "1234" passes,
			// while "123" and "12a4" fail. Character.isDigit also accepts non-Latin Unicode
			// digits.
			if (pin.length() == 4) {

				for (char n : pin.toCharArray()) {
					if (!Character.isDigit(n)) {
						return false;
					}
				}

				return true;
			} else {
				return false;
			}
		}
	@Override
	protected void onAutographerStateChanged(int newState, int oldState) {
		
	}

	@Override
	protected void onAutographerServiceBound() {
		
	}

	@Override
	protected void onAutographerServiceUnbound() {
		
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected void onPacketReceived(AutographerPacket packet) {
		
	}

}
