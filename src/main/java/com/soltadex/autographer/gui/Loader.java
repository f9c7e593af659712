/*
 * Image view that sets the loader animation as its background and starts it as soon as it is built
 * from XML.
 */
package com.soltadex.autographer.gui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soltadex.autographer.R;

public class Loader extends ImageView{
	public Loader(Context context, AttributeSet attrs){
		super(context,attrs);
		setBackgroundResource(R.drawable.loader);
		// The cast needs R.drawable.loader to be an animation list.
		AnimationDrawable loaderAnimation=(AnimationDrawable)getBackground();
		loaderAnimation.start();
	}
}
