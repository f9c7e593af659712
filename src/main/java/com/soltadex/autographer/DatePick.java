/*
 * Screen for editing a date and time received as a Calendar and sending it to the device. Tapping
 * the time or date row opens a picker whose result is written into mCurrentDateTime, and the text
 * is then redrawn. Save packs the fields into a SetTime packet and shows a busy overlay. A
 * RetSetTime reply closes the screen, and so does a device disconnect.
 */
package com.soltadex.autographer;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.util.ALog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePick extends AutographerFragmentActivity implements View.OnClickListener{

	String TAG = "DatePick";
	public final static String ARG_DATE_TIME = "dateTime";
	
	/**
	 * Comes from the ARG_DATE_TIME extra; both pickers change it in place and saveDateTime reads
	 * it.
	 */
	Calendar mCurrentDateTime;
	
	View timeLayout;
	View dateLayout;
	
	TextView		timeText;
	TextView		dateText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		// Must be read before updateView, which formats it.
		mCurrentDateTime = (Calendar) getIntent().getSerializableExtra(ARG_DATE_TIME);
		setContentView(R.layout.datepick);
		timeLayout = findViewById(R.id.timeLayout);
		timeLayout.setOnClickListener(this);
		dateLayout = findViewById(R.id.dateLayout);
		dateLayout.setOnClickListener(this);
		
		timeText = (TextView) findViewById(R.id.timeText);
		dateText = (TextView) findViewById(R.id.dateText);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.Autographer_date_amp_time);
		
		updateView();
	 
		// Save sends through the bound service, so it needs this connection to have completed.
		bindAutographerService();	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.date_pick_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case android.R.id.home:
	            // This is called when the Home (Up) button is pressed
	            // in the Action Bar.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	        case R.id.action_save:
	        	saveDateTime();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Fields go out as second, minute, hour, day, month and year. The month keeps Calendar's
	 * 0-based value, so the twelfth month is sent as 11, and a year Y is sent as Y - 1900.
	 */
	private void saveDateTime(){
		showBusy(true);
		PacketBodyBuilder builder = new PacketBodyBuilder();
		builder.addInt(mCurrentDateTime.get(Calendar.SECOND));
		builder.addInt(mCurrentDateTime.get(Calendar.MINUTE));
		builder.addInt(mCurrentDateTime.get(Calendar.HOUR_OF_DAY));
		builder.addInt(mCurrentDateTime.get(Calendar.DAY_OF_MONTH));
		builder.addInt( mCurrentDateTime.get(Calendar.MONTH));
		builder.addInt(mCurrentDateTime.get(Calendar.YEAR) - 1900);
		
		AutographerPacket packet = new AutographerPacket("SetTime", builder.getByteArray());
		// The busy overlay stays up until RetSetTime arrives; no other reply hides it.
		sendPacket(packet);
	}
	
	private void updateView() {
		//Update time
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.UK);
		String currentTime = sdfTime.format(mCurrentDateTime.getTime());
		timeText.setText(currentTime);

		//Update date
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd", Locale.UK);
		String currentDate = sdfDate.format(mCurrentDateTime.getTime());
		dateText.setText(currentDate);
		
		
	}
	
	
	@Override
	protected void onPacketReceived(AutographerPacket packet) {
		ALog.d(TAG, "packet received " + packet.getName());
	
		// Only this reply is acted on; any other packet is just logged.
		if (packet.getName().equals("RetSetTime")) {
			showBusy(false);
			finish();
		}				
	}
	
	@Override
	protected void onAutographerStateChanged(int newState, int oldState) {					
		if (newState == AutographerService.STATE_DISCONNECTED){
			finish();
		}		
	}
	
	@Override
	protected void onAutographerServiceBound() {
		
	}

	@Override
	protected void onAutographerServiceUnbound() {
		
	}
	

	@Override
	public void onClick(View v) {
		if (v == timeLayout) {		
			int hour = mCurrentDateTime.get(Calendar.HOUR_OF_DAY);
			int minute = mCurrentDateTime.get(Calendar.MINUTE);

			TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
					 	@Override
					 	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					 		mCurrentDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
					 		mCurrentDateTime.set(Calendar.MINUTE, minute);
							updateView();
						}
					 }, hour, minute, true);	
					 tpd.show();
		}
		if (v == dateLayout) {		
			int year = mCurrentDateTime.get(Calendar.YEAR);
			int month = mCurrentDateTime.get(Calendar.MONTH);
			int day = mCurrentDateTime.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						mCurrentDateTime.set(Calendar.YEAR, year);
						// The dialog's month is 0-based like Calendar.MONTH, so it is stored
						// unchanged.
						mCurrentDateTime.set(Calendar.MONTH, monthOfYear);
						mCurrentDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						updateView();					
					}
				}, year, month, day);			
			dpd.show();
		}
	}
	
	private void showBusy(boolean b) {
		View v = findViewById(R.id.busyLayout);
		if (b) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void onDestroy() {		
		ALog.d(TAG, "onDestroy");
		// Drops the receiver and the binding; the started service keeps running.
		unbindAutographerService ();
		super.onDestroy();
	}


}
