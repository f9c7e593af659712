package com.soltadex.autographer;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * About screen, opened from the home screen's menu. Up returns to the home screen.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		getActionBar().setTitle(R.string.Autographer_about);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
