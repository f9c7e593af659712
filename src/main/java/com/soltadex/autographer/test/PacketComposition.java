/*
 * A fragment for composing a packet body by hand. Each button reads the text field and appends to
 * one PacketBodyBuilder as a byte, a four-byte integer or a string, or clears the builder. The
 * host reads the bytes built so far through getBody. Typed text stays in the field after each add.
 */
package com.soltadex.autographer.test;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.soltadex.autographer.R;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.util.ALog;

public class PacketComposition extends Fragment implements View.OnClickListener{
	private static final String TAG = "PacketComposition";
	/**
	 * Made together with the fragment object rather than in onCreateView, so the bytes survive a
	 * new inflation of the view.
	 */
	PacketBodyBuilder mPacketBodyBuilder = new PacketBodyBuilder();
	EditText valueEditText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		ALog.d(TAG, "onCreateView");
	    View mainView = inflater.inflate(R.layout.packet_composition, container, false);
	    
	    valueEditText = (EditText) mainView.findViewById(R.id.valueEditText);
	    
	    ((Button) mainView.findViewById(R.id.addByte)).setOnClickListener(this);
		((Button) mainView.findViewById(R.id.addInteger)).setOnClickListener(this);
		((Button) mainView.findViewById(R.id.addString)).setOnClickListener(this);
		((Button) mainView.findViewById(R.id.clear)).setOnClickListener(this);

	    return mainView;
	}

	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.addByte){
			try {
				// The cast keeps only the low eight bits: 300 becomes 44, and 255 becomes -1, that
				// is 0xFF.
				mPacketBodyBuilder.addByte((byte)Integer.parseInt(valueEditText.getText().toString()));
			} catch (NumberFormatException e) {
				// not a number: nothing is added
			}
        }
		if( v.getId() == R.id.addInteger){
			try {
				mPacketBodyBuilder.addInt(Integer.parseInt(valueEditText.getText().toString()));
			} catch (NumberFormatException e) {
				// not a number: nothing is added
			}
        }
		if( v.getId() == R.id.addString){
			mPacketBodyBuilder.addString(valueEditText.getText().toString());
		}
		if( v.getId() == R.id.clear){
			mPacketBodyBuilder.clear();
		}
		
	}
	
	public byte[] getBody(){
		return mPacketBodyBuilder.getByteArray();
	}


}
