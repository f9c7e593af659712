/*
 * Three ViewFlippers move together from the action bar's Next item. The displayed child of
 * titleFlipper is the one page index used both for the last-page check and for choosing which dot
 * view is fully opaque. updateDots runs once after the views are found and again after every
 * advance, so the dots match the flippers from the first frame on.
 */
package com.soltadex.autographer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ViewFlipper;

/**
 * First-launch tour. Each page is one child of the title, picture and description flippers, and
 * its dot is lit. Next goes to the following page; on the last page it finishes the tour.
 */
public class GetStarted extends Activity {
	/**
	 * Dots are indexed by page: the dot at the displayed child's position gets alpha 1, and the
	 * other dots get 0.3.
	 */
	private static final int[] DOTS = {R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4, R.id.dot5, R.id.dot6, R.id.dot7};

	private ViewFlipper titleFlipper;
	private ViewFlipper pictureFlipper;
	private ViewFlipper descriptionFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_started);
		getActionBar().setTitle(R.string.Autographer_get_started);
		titleFlipper = (ViewFlipper) findViewById(R.id.titleFlipper);
		pictureFlipper = (ViewFlipper) findViewById(R.id.pictureFlipper);
		descriptionFlipper = (ViewFlipper) findViewById(R.id.descriptionFlipper);
		updateDots();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.get_started_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_next) {
			next();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void next() {
		// Only titleFlipper is checked, so all three flippers need the same child count. With
		// seven pages, index 2 advances to index 3, while index 6 finishes the activity.
		if (titleFlipper.getDisplayedChild() == titleFlipper.getChildCount() - 1) {
			finish();
			return;
		}
		titleFlipper.showNext();
		pictureFlipper.showNext();
		descriptionFlipper.showNext();
		updateDots();
	}

	private void updateDots() {
		int page = titleFlipper.getDisplayedChild();
		for (int i = 0; i < DOTS.length; i++) {
			findViewById(DOTS[i]).setAlpha(i == page ? 1f : 0.3f);
		}
	}
}
