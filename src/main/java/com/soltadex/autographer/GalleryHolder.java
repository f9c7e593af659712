/*
 * Hosts a two-page pager on an Autographer device connection: page 0 lists chapters and page 1 a
 * stream of images, with a bottom bar for scrolling or for acting on a selection. Once the device
 * service is bound, the pager is built and a GetCollections request is sent. Each reply arrives in
 * onPacketReceived, which sends it by name and id to the chapters fragment, the image request
 * handler, a stream gallery composer or the share/save path. A StreamGalleryComposer asks the
 * device for image counts and metadata chunks until it has a run of images from one clock hour,
 * then adds them as a section to the stream page.
 */
package com.soltadex.autographer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.fragments.GalleryFragment;
import com.soltadex.autographer.gui.NonSwipeableViewPager;
import com.soltadex.autographer.images.AutographerImage;
import com.soltadex.autographer.images.BasicImageMetadata;
import com.soltadex.autographer.images.GallerySection;
import com.soltadex.autographer.images.ImageRequestHandler;
import com.soltadex.autographer.util.ALog;
import com.soltadex.autographer.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/*This activity holds two gallery views, one that shows chapters and one that shows a stream*/
public class GalleryHolder extends AutographerFragmentActivity implements View.OnClickListener {
	
	/**
	 * Packets with this id carry encoded image bytes to be written to disk; the _LAST id marks the
	 * final image of a batch, which also ends the busy view and may start a share.
	 */
	public static final int SAVE_IMAGE_PACKET_ID = 294967296; 
	public static final int SAVE_IMAGE_PACKET_ID_LAST = 294967297;

	/**
	 * These values are list positions in the export dialog, so they must follow the order in which
	 * showExportMenu adds its entries.
	 */
	private static final int MENU_CREATE = 0;
	private static final int MENU_SAVE = 1;
	private static final int MENU_SHARE = 2;
	
	/**
	 * The mode values double as pager page positions; getMode and GalleryFlipperAdapter both
	 * depend on this.
	 */
	public static final int MODE_CHAPTERS = 0;
	public static final int MODE_STREAM = 1;
	
	private NonSwipeableViewPager mGalleryFlipper;
	private GalleryFragment mStreamFragment; 
	private GalleryFragment mChaptersFragment;
	String TAG = "GalleryHolder";
	
	/**
	 * Kept in step with the shown page by the page-change listener; onClick reads this field,
	 * while getMode asks the pager directly.
	 */
	private int mMode = MODE_CHAPTERS;
	private ImageRequestHandler mImageRequestHandler;
	private View mScrollBottomBar;
	private View mSelectionBottomBar;
	private Menu mMenu;
	private View mActionButton;
	private View mFavouriteButton ;
	private View mTagButton ;
	private View mDeleteButton;
	private View mScrollUpButton;
	private View mScrollDownButton;
	/**
	 * Non-null only while a share is being prepared: saveBitmap then writes to the temporary
	 * folder and collects each file Uri here.
	 */
	private ArrayList<Uri> mImageUris;
	/**
	 * One composer per mode; a new request of a mode replaces the previous one, so replies
	 * carrying that mode as packet id reach only the latest composer.
	 */
	private StreamGalleryComposer mGalleryComposerIncluding;
	private StreamGalleryComposer mGalleryComposerBefore;
	private StreamGalleryComposer mGalleryComposerAfter;
	private int mDeviceImageCount;
	/**
	 * True between onStart and onStop, so other code can see whether this activity is visible.
	 */
	public static boolean active = false;
	
	private boolean mSelectionEnabled = false;
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ALog.d(TAG,"onConfigurationChanged");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thumbnail_gallery);
		
		// The selection bar starts hidden and the scroll bar visible; switchBottomBar later swaps
		// them.
		mSelectionBottomBar = findViewById(R.id.selectionBottomBar);
		mActionButton = mSelectionBottomBar.findViewById(R.id.actionButton);
		mActionButton.setOnClickListener(this);
		mFavouriteButton = mSelectionBottomBar.findViewById(R.id.favouriteButton);
		mFavouriteButton.setOnClickListener(this);
		mTagButton = mSelectionBottomBar.findViewById(R.id.tagButton);
		mTagButton.setOnClickListener(this);
		mDeleteButton = mSelectionBottomBar.findViewById(R.id.deleteButton);
		mDeleteButton.setOnClickListener(this);
		mSelectionBottomBar.setVisibility(View.GONE);
		
		mScrollBottomBar = findViewById(R.id.scrollBottomBar);
		mScrollUpButton= mScrollBottomBar.findViewById(R.id.scrollUpButton);
		mScrollUpButton.setOnClickListener(this);
		mScrollDownButton = mScrollBottomBar.findViewById(R.id.scrollDownButton);
		mScrollDownButton.setOnClickListener(this);
		// The pager gets its adapter only in onAutographerServiceBound, so the fragments do not
		// exist yet when onCreate returns.
		mGalleryFlipper =  (NonSwipeableViewPager) findViewById(R.id.galleryFlipper);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setTitle(R.string.Autographer_chapters);
		// Binding starts here; onAutographerServiceBound continues the setup once the service is
		// available.
		bindAutographerService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept for hideOption, showOption and enableOption, which all require this method to have
		// run first.
		mMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.thumbnail_gallery_menu, menu);
		hideOption(R.id.action_select);
		hideOption(R.id.action_done);
		hideOption(R.id.action_clear);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    // Up works like back: it leaves selection first, and from the stream it returns to
	    // chapters.
	    case android.R.id.home:
	    	if (getMode()==MODE_STREAM){
		    	if (mSelectionEnabled){
		    		enableSelection(false);
		    		switchBottomBar();
		    	}
	    		switchMode();
	    	}
	        break;
	    case R.id.action_settings:
	    	Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
			overridePendingTransition(R.anim.bottom_in, R.anim.still);
	    	break;
	    case R.id.action_select:
	    	enableSelection(true);
	    	switchBottomBar();
	    	break;
	    case R.id.action_done:
	    	// Leaving selection also swaps the bottom bar back and restores the stream title,
	    	// which selection mode may have changed.
	    	enableSelection(false);
	    	mStreamFragment.clearSelection();
	    	switchBottomBar();
	    	getActionBar().setTitle(R.string.Autographer_stream);
	    	break;
	    case R.id.action_clear:
	    	mStreamFragment.clearSelection();
	    	break;
	    default:
	        return super.onOptionsItemSelected(item);
	    
	}
	return true;
	}
	
	@Override
    public void onStart() {
        ALog.d(TAG,"onStart");
        super.onStart();
		active = true;
    }

	@Override
    public void onStop() {
        ALog.d(TAG,"onStop");
        super.onStop();
		active = false;
    }
	
	/**
	 * Turns selection on or off, changing the action bar colour, the title colour and the visible
	 * menu items to match. The title view is found through the platform's action_bar_title id,
	 * because the action bar gives no direct access to it. Turning selection off also clears the
	 * stream fragment's selection, so the stream fragment must already exist.
	 */
	public void enableSelection(boolean selectionMode){
		mSelectionEnabled = selectionMode;
		if (selectionMode){
			ALog.d(TAG,"selection enabled");
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.autographer_main_yellow)));
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
			TextView actionBarTitleView = (TextView)this.findViewById(actionBarTitleId);
			actionBarTitleView.setTextColor(Color.BLACK);
			showOption(R.id.action_done);
			showOption(R.id.action_clear);
			hideOption(R.id.action_select);
			mStreamFragment.updateSelectionViews();
		}else{
			ALog.d(TAG,"selection disabled");
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.autographer_black_gray)));
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
			TextView actionBarTitleView = (TextView)this.findViewById(actionBarTitleId);
			actionBarTitleView.setTextColor(Color.WHITE);
			hideOption(R.id.action_done);
			hideOption(R.id.action_clear);
			showOption(R.id.action_select);
			mStreamFragment.clearSelection();
		}
	}
	
	@Override
    public void finish() {
		ALog.d(TAG,"finish");
        super.finish();
        setOutTransition();
    }

	private void setOutTransition(){
    }

	/**
	 * Back steps out one level at a time: from selection to plain stream, from stream to chapters,
	 * and only from chapters does the default back handling run.
	 */
	@Override
	public void onBackPressed() {
		ALog.d(TAG,"onBackPressed "+ getMode());
		if (mSelectionEnabled){
			enableSelection(false);
			switchBottomBar();
			getActionBar().setTitle(R.string.Autographer_stream);
		}else{
			if (getMode()==MODE_STREAM){
				switchMode();
			}else{
				super.onBackPressed();
			}
		}
	}
	
	
	
	/**
	 * Swaps the two bottom bars based on the scroll bar's visibility rather than on
	 * mSelectionEnabled, so each call must pair with a change of selection state to keep them in
	 * step.
	 */
	public void switchBottomBar(){
		if (mScrollBottomBar.getVisibility()!=View.VISIBLE){
			mSelectionBottomBar.setVisibility(View.GONE);
			mScrollBottomBar.setVisibility(View.VISIBLE);
		}else{
			mSelectionBottomBar.setVisibility(View.VISIBLE);
			mScrollBottomBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Enables or disables the four selection actions together.
	 */
	public void enableSelectionBottomBarButtons(boolean enable){
		mActionButton.setEnabled(enable);
		mFavouriteButton.setEnabled(enable);
		mTagButton.setEnabled(enable);
		mDeleteButton.setEnabled(enable);
	}
	
	/**
	 * The mode is the pager page: page MODE_CHAPTERS shows the chapters and page MODE_STREAM the
	 * stream.
	 */
	public int getMode(){
		return mGalleryFlipper.getCurrentItem();
	}
	
	/**
	 * Toggles between the two pages; Up is shown only on the stream page, and leaving the stream
	 * resets the stream fragment.
	 */
	public void switchMode(){
		switch (getMode()){
		case MODE_CHAPTERS:
			mGalleryFlipper.setCurrentItem(MODE_STREAM);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			break;
		case MODE_STREAM:
			mGalleryFlipper.setCurrentItem(MODE_CHAPTERS);
			getActionBar().setDisplayHomeAsUpEnabled(false);
			mStreamFragment.reset();
			break;
		}
		
	}
	
	/**
	 * The id must be in the inflated menu, because findItem returns null for an unknown id.
	 */
	private void hideOption(int id){
	    MenuItem item = mMenu.findItem(id);
	    item.setVisible(false);
	}
	
	private void showOption(int id){
	    MenuItem item = mMenu.findItem(id);
	    item.setVisible(true);
	}
	
	public void enableOption(int id,boolean enable){
	    MenuItem item = mMenu.findItem(id);
	    item.setEnabled(enable);
	}
	

	public boolean isSelectionEnabled() {
		return mSelectionEnabled;
	}

	/**
	 * Scroll buttons act on the fragment of the page recorded in mMode; the selection actions
	 * always act on the stream fragment.
	 */
	@Override
	public void onClick(View view) {
		if (view ==  mScrollUpButton){
			switch (mMode){
			case MODE_CHAPTERS:
				mChaptersFragment.scrollUp();
				break;
			case MODE_STREAM:
				mStreamFragment.scrollUp();
				break;
			}
		}
		if (view ==  mScrollDownButton){
			switch (mMode){
			case MODE_CHAPTERS:
				mChaptersFragment.scrollDown();
				break;
			case MODE_STREAM:
				mStreamFragment.scrollDown();
				break;
			}
		}
		if (view == mActionButton){
			showExportMenu();
		}
		if (view == mFavouriteButton){
			mStreamFragment.setSelectedAsFavourite();
		}
		if (view == mTagButton){
			mStreamFragment.launchTags();
		}
		if (view == mDeleteButton){
			mStreamFragment.deleteSelected();
		}
	}

	/*writes the bitmap as a jpg to the temporary or the picture folder*/
	private int saveBitmap(Bitmap bitmap,boolean temp) {
		// Writes the bitmap as a full-quality JPEG named after the current time in milliseconds
		// and returns 0 on success or -1 if the file cannot be created, opened or closed. A
		// failure leaves mImageUris unchanged.
		String folderPath;
		if (temp){
			folderPath = Utils.getTemporaryFolderPath();
		}else{
			folderPath = Utils.getPictureFolderPath();
		}
		File imageFile = new File(folderPath, System.currentTimeMillis() + ".jpg");
		if (!imageFile.exists()) {
			try {
				imageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		BufferedOutputStream fout;
		try {
			fout = new BufferedOutputStream(new FileOutputStream(imageFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
		try {
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		// A file Uri is recorded only while a share is being prepared.
		if (mImageUris!=null) mImageUris.add(Uri.fromFile(imageFile));
		return 0;
	}

	@Override
	protected void onPacketReceived(AutographerPacket packet) {
		if(packet.getId()==SAVE_IMAGE_PACKET_ID){
			byte[] bitmapArray = packet.getBody();
			Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
			// The second argument is true during a share, so shared images go to the temporary
			// folder and saved ones to the picture folder.
			saveBitmap(bitmap,mImageUris!=null);
		}
		
		if(packet.getId()==SAVE_IMAGE_PACKET_ID_LAST){
			byte[] bitmapArray = packet.getBody();
			Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
			saveBitmap(bitmap,mImageUris!=null);
			// The busy view stays up until the last image arrives; a share then starts with every
			// collected Uri.
			showBusy(false);
			if (mImageUris!=null) onImagesToShareReady();
		}
		
		if(packet.getName().equals("Error")){
			// The error body is logged as hex because it has no text form to show.
			String packetBody = Utils.bytesToHex(packet.getBody());
			
			ALog.d(TAG,"Error: "+packetBody);
		}
		
		// Replies to named requests use ids below 10000; the composer replies are told apart by id
		// 0, 1 or 2 (its mode).
		if (packet.getId()<10000){
			// Each object in the JSON array becomes one chapter section on the chapters page.
			if(packet.getName().equals("RetCollections")){
				String retCollectionsString = null;
				try {
					retCollectionsString = new String(packet.getBody(), "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				ALog.d(TAG,retCollectionsString);
				
				JSONArray jarray = null;
				try {
					jarray = new JSONArray(retCollectionsString);
				} catch (JSONException e1) {
					
					e1.printStackTrace();
				}
				
				GallerySection gs;
				for (int i = 0;i<jarray.length();i++){
					gs = null;
					try {
						gs = new GallerySection(jarray.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mChaptersFragment.addGallerySection(gs);
				}
			}
			
			if(packet.getName().equals("RetImage")|| packet.getName().equals("Error")){
				final AutographerPacket finalPacket = packet;
				// The fail flag lets the request handler finish a pending image request that the
				// device answered with an error.
				final boolean fail = packet.getName().equals("Error");
				Thread thread = new Thread() {
				    @Override
				    public void run() {
						mImageRequestHandler.onImagePacketReceived(finalPacket,fail);
				    }
				};
				thread.run();
			}
			
			//unused feature
			if(packet.getName().equals("NEVER TRUE")){
				String retCollectionsString = null;
				try {
					retCollectionsString = new String(packet.getBody(), "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				JSONArray jarray = null;
				try {
					jarray = new JSONArray(retCollectionsString);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				ArrayList<AutographerImage> images = new ArrayList<AutographerImage>();
				BasicImageMetadata metadata ;
				for (int i = 0;i<jarray.length();i++){
					try {
						metadata = new BasicImageMetadata(jarray.getJSONObject(i));
						AutographerImage image = new AutographerImage(metadata);
						images.add(image);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				GallerySection gs = new GallerySection(images);
				mStreamFragment.addGallerySection(gs);
			}
			
			// Each JSON object becomes an AutographerImage; objects that fail to parse are
			// skipped, and a body that is not a JSON array yields an empty list.
			if(packet.getName().equals("RetBasicImageMetadata")){
				String retCollectionsString = null;
				try {
					retCollectionsString = new String(packet.getBody(), "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				JSONArray jarray = null;
				try {
					jarray = new JSONArray(retCollectionsString);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				

				ArrayList<AutographerImage> images = new ArrayList<AutographerImage>();
				BasicImageMetadata metadata;
				if (jarray!=null){
					ALog.d(TAG,"jsonArrayLength" + jarray.length());
					for (int i = 0;i<jarray.length();i++){
						try {
							metadata = new BasicImageMetadata(jarray.getJSONObject(i));
							AutographerImage image = new AutographerImage(metadata);
							images.add(image);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				ALog.d(TAG,"imageList size: " +images.size());
				
				// The packet id is the request mode set by the composer that asked, so the reply
				// goes back to that composer.
				switch (packet.getId()){
				case StreamGalleryComposer.MODE_BEFORE:
					mGalleryComposerBefore.onBasicImageMetadataResponse(images);
					break;
				case StreamGalleryComposer.MODE_AFTER:
					mGalleryComposerAfter.onBasicImageMetadataResponse(images);
					break;
				case StreamGalleryComposer.MODE_INCLUDING:
					mGalleryComposerIncluding.onBasicImageMetadataResponse(images);
					break;
				}
				
			}
			
			// The count is decoded from the packet body and routed by id in the same way as
			// metadata replies.
			if(packet.getName().equals("RetGetImageCount")){
				int imageCount =  Utils.byteArrayToInt(packet.getBody());
				
				switch (packet.getId()){
	
				case StreamGalleryComposer.MODE_BEFORE:
					mGalleryComposerBefore.onImageCountKnown(imageCount);
					break;
				case StreamGalleryComposer.MODE_AFTER:
					mGalleryComposerAfter.onImageCountKnown(imageCount);
					break;
				case StreamGalleryComposer.MODE_INCLUDING:
					mGalleryComposerIncluding.onImageCountKnown(imageCount);
					break;
				}
				
			}
			
			// Each deletion or favourite reply advances the stream fragment's helper by one image.
			if(packet.getName().equals("RetDeleteImage")){
				ALog.d(TAG,"ret_delte_image");
				mStreamFragment.getImageDeleter().onSingleDeletionPerformed();
			}
			
			if(packet.getName().equals("RetSetFavourite")){
				ALog.d(TAG,"ret_set_favourite");
				mStreamFragment.getImageFavouritizer().onSingleFavouriteSet();
			}
			
		}
	}
	
	@Override
	protected void onAutographerStateChanged(int newState, int oldState) {
		if (newState==AutographerService.STATE_DISCONNECTED){
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.Autographer_disconnected),Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onAutographerServiceBound() {
		ALog.d(TAG,"onAutographerServiceBound");
		mGalleryFlipper.setAdapter(new GalleryFlipperAdapter(getSupportFragmentManager()));
		mGalleryFlipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int position) {
				// The settings item is shown only on chapters and select only on the stream.
				switch(position){
				case MODE_CHAPTERS:	
					getActionBar().setTitle(R.string.Autographer_chapters);
					hideOption(R.id.action_select);
					showOption(R.id.action_settings);
					mMode = MODE_CHAPTERS;
					break;
				case MODE_STREAM:
					getActionBar().setTitle(R.string.Autographer_stream);
					hideOption(R.id.action_settings);
					showOption(R.id.action_select);
					mMode = MODE_STREAM;
					break;
				}
			}
		});
		requestCollections();
	}
	
	/**
	 * Clears the chapters and replaces the image request handler before asking again, so replies
	 * to older image requests go to a handler that is no longer used. Needs a bound service.
	 */
	public void requestCollections(){
		if (mChaptersFragment!=null)mChaptersFragment.reset();
		mImageRequestHandler = new ImageRequestHandler(getAutographerService());
		sendPacket(new AutographerPacket("GetCollections",null));
	}
	
	public ImageRequestHandler getImageRequestHandler(){
		return mImageRequestHandler;
	}

	@Override
	protected void onAutographerServiceUnbound() {
		
	}
	
	
	@Override
	public void onDestroy() {
		ALog.d(TAG,"onDestroy");
		unbindAutographerService();
		super.onDestroy();   
	}
	
	/**
	 * Page positions equal the mode constants; each getItem call stores the new fragment in the
	 * field for its mode, so those fields point to whatever the fragment manager last built.
	 */
	public class GalleryFlipperAdapter extends FragmentPagerAdapter {

		public GalleryFlipperAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment result = null;
			switch (position) {
			case MODE_CHAPTERS:
				mChaptersFragment = new GalleryFragment();
				mChaptersFragment.setMode(MODE_CHAPTERS);
				result = mChaptersFragment;
				break;
			case MODE_STREAM:
				mStreamFragment = new GalleryFragment();
				mStreamFragment.setMode(MODE_STREAM);
				result = mStreamFragment;
				break;
			}
			return result;
		}
	}
	
	/**
	 * Builds the same-hour section that ends just before the given image, starting from its
	 * neighbour at index - 1.
	 */
	public void requestGalleryBefore(AutographerImage image){
		mGalleryComposerBefore = new StreamGalleryComposer(StreamGalleryComposer.MODE_BEFORE);
		mGalleryComposerBefore.compose(image);
	}
	
	/**
	 * Builds the same-hour section that starts just after the given image, starting from its
	 * neighbour at index + 1.
	 */
	public void requestGalleryAfter(AutographerImage image){
		mGalleryComposerAfter = new StreamGalleryComposer(StreamGalleryComposer.MODE_AFTER);
		mGalleryComposerAfter.compose(image);
	}
	
	/**
	 * Builds the same-hour section that contains the given image.
	 */
	public void requestGalleryIncluding(AutographerImage image){
		mGalleryComposerIncluding = new StreamGalleryComposer(StreamGalleryComposer.MODE_INCLUDING);
		mGalleryComposerIncluding.compose(image);
	}

	public int getDeviceImageCount() {
		return mDeviceImageCount;
	}

	public void setDeviceImageCount(int deviceImageCount) {
		mDeviceImageCount = deviceImageCount;
	}

	/**
	 * Shows or hides the busy overlay; it must be in the current layout.
	 */
	public void showBusy(boolean enable) {
		View v = findViewById(R.id.busyLayout);
		if (enable) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Starts a share: setting mImageUris marks it, then the stream fragment saves the selection,
	 * whose images return as SAVE_IMAGE packets.
	 */
	private void initShare(String text) {
		mImageUris = new ArrayList<Uri>();
		mStreamFragment.saveImages();
	}

	/**
	 * One image is shared with a single-item intent and more with a multiple-item intent; clearing
	 * the list afterwards ends the share state.
	 */
	private void onImagesToShareReady() {
		String shareSubject = getResources().getString(R.string.Autographer_share);
		if (mImageUris.size() == 1) {
			this.startActivity(Utils.createSingleShareIntent(mImageUris.get(0), "image/jpg", shareSubject));
		} else {
			this.startActivity(Utils.createMultipleShareIntent(mImageUris, "image/jpg", shareSubject));
		}
		mImageUris = null;
	}
	

	/**
	 * Lists create, save and share; a tap is matched to the MENU_ constants by list position.
	 */
	public void showExportMenu(){
		
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle(getResources().getString(R.string.app_name));

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				this,
		android.R.layout.simple_list_item_1);

		arrayAdapter.add(getResources().getString(R.string.Autographer_create));
		arrayAdapter.add(getResources().getString(R.string.Autographer_save));
		arrayAdapter.add(getResources().getString(R.string.Autographer_share));

		builderSingle.setNegativeButton(
				"cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builderSingle.setAdapter(
				arrayAdapter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case MENU_CREATE:
							mStreamFragment.launchCreate();
							break;
						case MENU_SAVE:
							mStreamFragment.saveImages();
							break;
						case MENU_SHARE:
							initShare("share text");
							break;
						}
					}
				});
		builderSingle.show();
	}
	
	/**
	 * Gathers a run of consecutive device images that share the clock hour of a start image. It
	 * asks for the image count, then requests metadata in chunks going backwards and then forwards
	 * until an image from another hour or the end of the range is reached. Each request uses the
	 * composer's mode as packet id, so onPacketReceived can return replies here. When the run is
	 * complete, it is added to the stream page as one section.
	 */
	public class StreamGalleryComposer{
		public static final int MODE_BEFORE = 0x00;
		public static final int MODE_AFTER = 0x01;
		public static final int MODE_INCLUDING = 0x02;
		
		/**
		 * Largest number of images asked for in one metadata request.
		 */
		static final int MAX_IMAGE_REQUEST = 80;
		
		/**
		 * Current mode; BEFORE and AFTER change to INCLUDING once their neighbour image is known.
		 */
		private int mmMode;
		/**
		 * Fixed at construction and used as the packet id, so replies still reach this composer
		 * after mmMode changes.
		 */
		private int mmRequestMode;
		/**
		 * Lowest and highest device index gathered so far; both start at the start image's index.
		 */
		private int mmFirstIndex;
		private int mmLastIndex;

		private AutographerImage startImage;
		private boolean mmRemainingBefore = true;
		private boolean mmRemainingAfter = true;
		private int mmImageCount;
		private boolean startImageMetadataKnown = false;

        ArrayList<AutographerImage> sameHourImages = new ArrayList<AutographerImage>();
        ArrayList<AutographerImage> sameHourBeforeImages = new ArrayList<AutographerImage>();
        ArrayList<AutographerImage> sameHourAfterImages = new ArrayList<AutographerImage>();
		
		boolean mmReceivedImageResponse = false;
		
		StreamGalleryComposer(int mode){
			this.mmMode = mode;
            this.mmRequestMode = mode;
		}

		/**
		 * Before/after composers begin with a start image that is already described, so they go
		 * straight to the count. An including composer first fetches its start image's metadata,
		 * and the reply calls compose again with the metadata marked known.
		 */
		public void compose(AutographerImage image){
			this.startImage = image;
			
			if (mmMode==MODE_AFTER || mmMode==MODE_BEFORE){
				startImageMetadataKnown = true;
			}
			
			if(startImageMetadataKnown){
				AutographerPacket countPacket = new AutographerPacket("GetImageCount",new byte[0]);
				countPacket.setId(mmRequestMode);
				sendPacket(countPacket);
			}else{
				requestStartImageMetadata(image.getIndex());
			}
			
		}
		
		/**
		 * Stores the device image count here and on the activity. In INCLUDING mode the range
		 * starts as just the start image: index 0 means there is nothing before it, and index
		 * count - 1 (for example 4 of 5) means there is nothing after it. With neither side left,
		 * the section is the start image alone.
		 */
		public void onImageCountKnown(int imageCount){
			ALog.d(TAG,"onImageCountKnown "+imageCount+" mode: "+mmMode);
			mmImageCount = imageCount;
			mDeviceImageCount = imageCount;
			if (mmMode==MODE_INCLUDING){

                mmFirstIndex = startImage.getIndex();
                mmLastIndex = startImage.getIndex();
				
				if (mmFirstIndex==0){
					mmRemainingBefore = false;
				}
				if (mmLastIndex==mmImageCount-1){
					mmRemainingAfter = false;
				}
				
				if (mmRemainingBefore){
					requestImagesBefore();
				}else if(mmRemainingAfter){
					requestImagesAfter();
				}else{
                    if (startImageMetadataKnown){
                        sameHourImages.add(startImage);
                        GallerySection gs = new GallerySection(sameHourImages);
                        mStreamFragment.addGallerySection(gs);
                    }else{
                        requestStartImageMetadata(startImage.getIndex());
                    }
				}
			}
			// Before/after composers fetch only the single neighbour; its reply turns this
			// composer into an including one centred on that neighbour.
			if (mmMode==MODE_BEFORE){
				mmRemainingAfter = false;
				requestSingleImage(startImage.getIndex()-1);
			}
			if (mmMode==MODE_AFTER){
				mmRemainingBefore = false;
				requestSingleImage(startImage.getIndex()+1);
			}

			
		}
		
		/**
		 * The request body is a count followed by a first index, here 1 and the start index.
		 */
		void requestStartImageMetadata(int startImageIndex){
			PacketBodyBuilder rpBuilder = new PacketBodyBuilder();
			rpBuilder.addInt(1);
			rpBuilder.addInt(startImageIndex);
			AutographerPacket request = new AutographerPacket("GetBasicImageMetadata",rpBuilder.getByteArray());
			request.setId(mmRequestMode);
			sendPacket(request);
		}
		
		void requestSingleImage(int index){
			ALog.d(TAG,"requestSingleImage "+index);
			PacketBodyBuilder rpBuilder = new PacketBodyBuilder();
			rpBuilder.addInt(1);
			rpBuilder.addInt(index);
			AutographerPacket request = new AutographerPacket("GetBasicImageMetadata",rpBuilder.getByteArray());
			request.setId(mmRequestMode);
			sendPacket(request);
		}
		
		/**
		 * Asks for up to 80 images ending just below mmFirstIndex. For example, mmFirstIndex 100
		 * gives count 80 from index 20, and mmFirstIndex 30 gives count 30 from index 0.
		 */
		void requestImagesBefore(){
			ALog.d(TAG,"inner requestImagesBefore. firstIndex: "+mmFirstIndex+" lastIndex: "+mmLastIndex+" imageCount: "+mmImageCount);
			PacketBodyBuilder rpBuilder = new PacketBodyBuilder();
			int imageCount = mmFirstIndex;
			if (imageCount > MAX_IMAGE_REQUEST) imageCount = MAX_IMAGE_REQUEST;

			rpBuilder.addInt(imageCount);
			rpBuilder.addInt(mmFirstIndex-imageCount);
			
			AutographerPacket request = new AutographerPacket("GetBasicImageMetadata",rpBuilder.getByteArray());
			request.setId(mmRequestMode);
			sendPacket(request);
			
		}
		
		/**
		 * Asks for up to 80 images starting just after mmLastIndex. For example, 200 images with
		 * mmLastIndex 150 give count 49 from index 151.
		 */
		void requestImagesAfter(){
			ALog.d(TAG,"inner requestImagesAfter. lastIndex: "+mmLastIndex+"  imageCount: "+mmImageCount);
			PacketBodyBuilder rpBuilder = new PacketBodyBuilder();
			
			int imageCount = mmImageCount - mmLastIndex-1;
			if (imageCount > MAX_IMAGE_REQUEST) imageCount = MAX_IMAGE_REQUEST;

			rpBuilder.addInt(imageCount);
			rpBuilder.addInt(mmLastIndex+1);
			
			AutographerPacket request = new AutographerPacket("GetBasicImageMetadata",rpBuilder.getByteArray());
			request.setId(mmRequestMode);
			sendPacket(request);
		}
		
		/**
		 * Handles each metadata reply in one of three phases: the start image's own metadata, the
		 * first reply in BEFORE/AFTER mode, or a chunk of the backward or forward walk. Replies do
		 * not carry their device indexes, so indexes are given here from the requested range.
		 */
		public void onBasicImageMetadataResponse(ArrayList<AutographerImage> imageResponses){
			ALog.d(TAG,"onBasicImageMetadataResponse");
			if (!startImageMetadataKnown){
				// Only the burst flag is taken from the reply; compose then runs again and now
				// sends the count request.
				startImage.setBurst(imageResponses.get(0).isBurst());
				startImageMetadataKnown = true;
				this.compose(startImage);
			}else{
			
				// The first reply of a before/after composer is the single neighbour; compose then
				// restarts with the neighbour as the start image, which sends a new count request.
				if (!mmReceivedImageResponse){
					mmReceivedImageResponse = true;
					switch(mmMode){
					
					case MODE_AFTER:
						ALog.d(TAG,"first onBasicImageMetadataResponse after");
						AutographerImage imageA = imageResponses.get(0);
						imageA.setIndex(startImage.getIndex()+1);
						mmMode = MODE_INCLUDING;
						mmRemainingBefore = true;
						mmRemainingAfter = true;
						this.compose(imageA);
						return;
					case MODE_BEFORE:
						ALog.d(TAG,"first onBasicImageMetadataResponse before");
						AutographerImage imageB = imageResponses.get(imageResponses.size()-1);
						imageB.setIndex(startImage.getIndex()-1);
						mmMode = MODE_INCLUDING;
						mmRemainingBefore = true;
						mmRemainingAfter = true;
						this.compose(imageB);
						return;
					}
					
				}
				
				
				/*top level logic*/
				if (mmRemainingBefore){
					int minImageIndex = -1;
					mmRemainingBefore = false;
					for (int i =imageResponses.size()-1 ;i>=0;i--){
						AutographerImage currentImage = imageResponses.get(i);
						if (sameHour(startImage,currentImage)){
							sameHourBeforeImages.add(0, currentImage);
							minImageIndex = mmFirstIndex-(imageResponses.size()-i);
							//set index here
							currentImage.setIndex(minImageIndex);
							mmRemainingBefore = true;

						}else{
							mmRemainingBefore = false;
						}
					}
					
					if (minImageIndex !=-1){
						mmFirstIndex =minImageIndex;
					}
					
					// The backward walk stops at index 0 or when no image in the chunk matched;
					// the forward walk then starts in the same call.
					if (mmFirstIndex <=0 || minImageIndex ==-1){
						mmRemainingBefore = false;
					}
					
					if (mmRemainingBefore){
						requestImagesBefore();
					}else if(mmRemainingAfter){
						requestImagesAfter();
					}
				}else if (mmRemainingAfter){
					int maxImageIndex = -1;
					mmRemainingAfter = false;
					for (int i =0 ;i<imageResponses.size();i++){
						AutographerImage currentImage = imageResponses.get(i);
						
						if (sameHour(startImage,currentImage)){
							sameHourAfterImages.add(currentImage);
							maxImageIndex = mmLastIndex+i+1;
						    //set index here
							currentImage.setIndex(maxImageIndex);
							mmRemainingAfter = true;
						}else{
							mmRemainingAfter = false;
						}
					}
					
					if (maxImageIndex !=-1){
						mmLastIndex =maxImageIndex;
					}
					
					// The walk stops at the last device index or when no image in the chunk
					// matched.
					if (mmLastIndex >=mmImageCount-1 || maxImageIndex==-1){
						mmRemainingAfter = false;
					}
					
					if (mmRemainingAfter){
						this.requestImagesAfter();
					}
				}
				
				// Both walks are done: the section is before images, then the start image, then
				// after images, in index order, placed at the start image's index.
				if (!mmRemainingBefore && !mmRemainingAfter){
					sameHourImages.addAll(sameHourBeforeImages);
                    sameHourImages.add(startImage);
					sameHourImages.addAll(sameHourAfterImages);
                    GallerySection gs = new GallerySection(sameHourImages);
                    mStreamFragment.addGallerySection(gs,startImage.getIndex());
				}
			}
		}
		
		/**
		 * True only when year, day of year and hour of day all match in the default calendar and
		 * time zone. For example, 10:05 and 10:59 on the same day match, but 10:59 and 11:00 do
		 * not.
		 */
		public boolean sameHour(AutographerImage image1,AutographerImage image2){
			Calendar cal1 = Calendar.getInstance();
	        cal1.setTime(image1.getDate());
	        Calendar cal2 = Calendar.getInstance();
	        cal2.setTime(image2.getDate());
	        boolean sameYear = false,sameDay=false,sameHour = false;

	        if( (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))){
	        	sameYear = true;
	        }
	        if( (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR))){
	        	sameDay = true;
	        }
	        if( (cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY))){
	        	sameHour = true;
	        }
	        return (sameYear && sameDay && sameHour);
		}
	}




}
