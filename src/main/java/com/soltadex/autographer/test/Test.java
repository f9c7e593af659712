/*
 * A test screen for talking to the device by hand. On create it lists each command from CommandRef
 * that is not UNUSED and whose name does not start with "Ret". Tapping a command sends a packet
 * with that name and the body built so far in the shared PacketBodyBuilder, which the buttons grow
 * from the text field. Each received packet is shown field by field: ids from a
 * RetBasicImageMetadata reply fill idList, which the ids button offers for picking, and a RetImage
 * body is shown as a picture. The service is bound in onResume and unbound in onPause, so the
 * binding lasts only while the screen is in front.
 */
package com.soltadex.autographer.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltadex.autographer.AutographerFragmentActivity;
import com.soltadex.autographer.R;
import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.CommandRef;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.util.ALog;
import com.soltadex.autographer.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;


public class Test extends AutographerFragmentActivity implements View.OnClickListener{
	
	String TAG = "Test";
	private PacketBodyBuilder mPacketBodyBuilder;
	ArrayList<String> idList;
	EditText valueEditText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.test);
		// This runs after setContentView because it looks up the commandList layout to add rows
		// to.
		buildCommandList();
		mPacketBodyBuilder = new PacketBodyBuilder();
		idList = new ArrayList<String>();
		
		valueEditText = (EditText) findViewById(R.id.valueEditText);
		((Button) findViewById(R.id.byteButton)).setOnClickListener(this);
		((Button) findViewById(R.id.intButton)).setOnClickListener(this);
		((Button) findViewById(R.id.stringButton)).setOnClickListener(this);
		((Button) findViewById(R.id.clearButton)).setOnClickListener(this);
		((Button) findViewById(R.id.idsButton)).setOnClickListener(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// bound again each time the screen comes back, since onPause unbinds
		bindAutographerService();
	}
	
	@Override
	public void onPause(){
		ALog.d(TAG, "onPause");
		unbindAutographerService();
		super.onPause();
	}
	
	@Override 
	public void onDestroy(){
		ALog.d(TAG, "onDestroy");
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Buttons edit the body; any other view clicked here is a command row added by
		// buildCommandList.
		if(v instanceof Button){
			ALog.d(TAG, "button");
			if( v.getId() == R.id.byteButton){
				try {
					mPacketBodyBuilder.addByte((byte)Integer.parseInt(valueEditText.getText().toString()));
				} catch (NumberFormatException e) {
					// not a number: nothing is added and the field keeps what was typed
					return;
				}
				// The field is cleared and the body shown again only after a value was actually
				// added.
				valueEditText.setText("");
				showBody(mPacketBodyBuilder.getByteArray());
	        }
			if( v.getId() == R.id.intButton){
				try {
					mPacketBodyBuilder.addInt(Integer.parseInt(valueEditText.getText().toString()));
				} catch (NumberFormatException e) {
					return;
				}
				valueEditText.setText("");
				showBody(mPacketBodyBuilder.getByteArray());
	        }
			if( v.getId() == R.id.stringButton){
				mPacketBodyBuilder.addString(valueEditText.getText().toString());
				valueEditText.setText("");
				showBody(mPacketBodyBuilder.getByteArray());
			}
			if( v.getId() == R.id.clearButton){
				mPacketBodyBuilder.clear();
				valueEditText.setText("");
				showBody(mPacketBodyBuilder.getByteArray());
			}
			if( v.getId() == R.id.idsButton){
				
				// The list fills only from replies handled in onPacketReceived, so it stays empty
				// until such a reply arrives.
				if(idList.size() == 0){
					Utils.showAlert("Autographer", "Make a call to GetBasicImageMetadata to get a set of ids", this);
				}else{
					showIdList();
				}
			}
		}else{
			ALog.d(TAG, "not button");
			// command views carry the command name as their tag
			sendPacket(new AutographerPacket((String)(v.getTag()), mPacketBodyBuilder.getByteArray()));
			
		}
		
	}
	
	private void showIdList(){
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Select id");
        // Picking an id puts it into the text field, so the string button can then add it to the
        // body.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        for (String id : idList) {
        	arrayAdapter.add(id);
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
                dialog.dismiss();
                valueEditText.setText(arrayAdapter.getItem(which));
            }
        });
        builderSingle.show();
	}

	
	private void buildCommandList(){
	
		for(int i=0; i< CommandRef.getCommandCount(); i++ ){
			String name = CommandRef.getName(i);
			// Names starting with "Ret" are left out, like the RetImage and RetBasicImageMetadata
			// packets handled on receipt. The row text shows the index in hex, so index 26 gives
			// "0x1a" followed by the name.
			if(!name.equals(CommandRef.UNUSED) && !name.substring(0, 3).equals("Ret")){
				TextView commandTextView = new TextView(this);
				commandTextView.setText("0x"+ Integer.toHexString(i) +" "+ name);
				commandTextView.setPadding(15, 15, 15, 15);
				commandTextView.setTextSize(18);
				commandTextView.setBackgroundResource(android.R.drawable.list_selector_background);
				commandTextView.setOnClickListener(this);
				commandTextView.setTag(name);
				((LinearLayout) findViewById(R.id.commandList)).addView(commandTextView);
			}
		}	
	}
	
	private void showPacket(AutographerPacket p){
		((TextView) findViewById(R.id.commandText)).setText(p.getName());
		int code = p.getCodeField();
		((TextView) findViewById(R.id.codeText)).setText(code+" (0x"+ Integer.toHexString(code) +")");
		int length = p.getLengthField();
		((TextView) findViewById(R.id.lengthText)).setText(length+" (0x"+ Integer.toHexString(length) +")");
		((TextView) findViewById(R.id.packetText)).setText(Utils.bytesToHex(p.asByteArray()));
	}
	
	private void showBody(byte[] body){
		((TextView) findViewById(R.id.bodyText)).setText(Utils.bytesToHex(body));
	}
	
	/**
	 * These hooks do nothing here; the screen reacts only to received packets.
	 */
	protected void onAutographerServiceUnbound(){}
	protected void onAutographerServiceBound(){}
	protected void onAutographerStateChanged(int newState, int oldState){}

	protected void onPacketReceived(AutographerPacket packet){
		ALog.d(TAG, packet.getId()+ ". received packet: " + Utils.bytesToHex(packet.asByteArray()));
		
		// Parse packet for Ids
		if(packet.getName().equals("RetBasicImageMetadata")){
			byte[] body = packet.getBody();
			ALog.d(TAG, "body length: "+ body.length);
			String stringBody = null;
			try {
				stringBody = new String(body, "utf-8");
			} catch (UnsupportedEncodingException e) {e.printStackTrace();}
			ALog.d(TAG, "body as string: "+ stringBody);
			
			try {
				JSONArray idsJson = new JSONArray(stringBody);
				for(int i=0; i < idsJson.length(); i++){
					// The body is read as UTF-8 JSON text: an array of objects, each with an "id"
					// string. Ids are appended, so a repeated reply adds the same ids again. A
					// parse error is logged and stops at that point, keeping the ids already
					// added.
					idList.add(idsJson.getJSONObject(i).getString("id"));
				}
			} catch (JSONException e) {e.printStackTrace();}
		}
		
		// Parse packet for images
		if(packet.getName().equals("RetImage")){
			byte[] imageData = packet.getBody();
			// decodeByteArray gives null when the bytes are not a decodable image, which leaves
			// the view empty.
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			((ImageView) findViewById(R.id.receivedImage)).setImageBitmap(bitmap);
			ALog.d(TAG, "received bitmap: " + bitmap); 
		}
		
		
		// This runs for every packet, whatever its name.
		showPacket(packet);
	}
	
	
}
