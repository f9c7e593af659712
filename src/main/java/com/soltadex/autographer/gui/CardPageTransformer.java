package com.soltadex.autographer.gui;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A page leaving to the left is held in place while the next page rotates and slides in over it
 * from the right.
 */
public class CardPageTransformer implements ViewPager.PageTransformer {
    private static final float MAX_ROTATION = 8;

    public CardPageTransformer() {

    }

    public void transformPage(View view, float position) {
//		 If the page is swiping between two pages its position will
//		 be between -1 to 1. Less than -1 indicates the page is off the screen to the left
//	     and greater than 1 means the page is offscreen to the right
//			 We also need the width of the screen so that
//			 we can figure out how the user has scrolled across the screen
//			 Grab this view's current width (which is going to be the width of the screen)
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // At exactly -1 or 1 the page counts as off-screen and is hidden.
        if (position <= -1) { // (-Infinity,-1]
            // This page is off the screen to the left.
            view.setAlpha(0);
        }

        if (position >= 1) { // [1,+Infinity)
            // This page is off the screen to the right.
            view.setAlpha(0);
        }

        if (position < 1 && position > -1) {
            view.setAlpha(1);

            if (position <= 0) {
                // keep the page in place while the pager slides it away
                view.setTranslationX(-pageWidth*position);
                view.setRotation(0.0f);
            }

            if (position > 0) {
                // Rotation pivots a quarter in from the top-left. For a 1080 px wide page at
                // position 0.5, it rotates 4 degrees and shifts 54 px.
                view.setPivotX(pageWidth / 4);
                view.setPivotY(pageHeight / 4);
                view.setRotation(MAX_ROTATION * position);
                view.setTranslationX((position * pageWidth) / 10);
            }
        }

    }
}
