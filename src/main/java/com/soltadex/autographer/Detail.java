/*
 * Pages through a list of image ids in a ViewPager, fetching each page's full image and the
 * metadata for all ids from a bound service by sending request packets. It shows the current
 * image's metadata on the back of a flip card and its position as a highlighted marker on a map.
 * Control runs from onCreate into init, then into onBoundInit once the service is bound, and then
 * into onPacketReceived, which matches each reply by name and uses packet ids at or above
 * PACKET_ID_OFFSET to find the page it belongs to. mIdList, mMetadataList, mMarkerList and
 * mPageList share positions, so a deletion removes that position from each list and rebuilds the
 * pager. Delete, favourite and tag changes are gathered in lists and sets, which finish hands back
 * to the caller.
 */
package com.soltadex.autographer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.fragments.SlidePageFragment;
import com.soltadex.autographer.images.Metadata;
import com.soltadex.autographer.util.ALog;
import com.soltadex.autographer.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Full-screen viewer for a list of image ids. It pages through the images, shows each image's
 * metadata on a flip card and its position on a map, and returns the deleted, tagged, untagged
 * and favourited ids to the caller.
 */
public class Detail extends AutographerFragmentActivity implements
		View.OnClickListener {

	/**
	 * Result extra keys under which finish returns the changed ids. Each value is an ArrayList of
	 * ids.
	 */
	public static final String RET_DELETED_IDS   = "deletedIds";
	public static final String RET_TAGGED_IDS    = "taggedIds";
	public static final String RET_UNTAGGED_IDS  = "untaggedIds";
	public static final String RET_FAVOURITE_IDS = "favouriteIds";
	
	/**
	 * Intent extra keys read in onCreate: the ids to page through, and the index of the page shown
	 * first.
	 */
	public static final String ARG_ID_LIST       = "idList";
	public static final String ARG_START_POSITION= "startPosition";
	
	/**
	 * Number of pages the pager keeps alive on each side of the current one. Every live page
	 * requests its own full image.
	 */
	private static final int OFFSCREEN_PAGE_LIMIT = 4;
	/**
	 * Upper bound on the metadata count asked for in one GetImageMetadata request. Longer id lists
	 * are fetched in batches.
	 */
	private static final int MAX_METADATA_REQUEST = 40;
	/**
	 * Ids of request packets sent from here start at this value, and image requests add the page
	 * position to it. Replies with a lower id are not treated as belonging to this screen.
	 */
	public static final int PACKET_ID_OFFSET     = 10000;
	
	String TAG = "Detail";

	/**
	 * Static, so it is shared by every instance of this screen. It is true between onStart and
	 * onStop.
	 */
	public static boolean active = false;
	
	/**
	 * Page order. An image's index here is its position in the pager, and the same index is used
	 * in the metadata, marker and page lists.
	 */
	private ArrayList<String>   mIdList;
	private ArrayList<String>   mDeletedIdList;
	/**
	 * Filled in the order the metadata replies arrive. Because each batch is requested from the
	 * current size onward, an index here matches the same index in mIdList.
	 */
	private ArrayList<Metadata> mMetadataList;
	/**
	 * One marker per metadata entry, added in the same loop, so a marker's index is also its image
	 * position.
	 */
	private ArrayList<Marker>   mMarkerList;
	/**
	 * Tagged and untagged ids are kept exclusive of each other by onActivityResult. The favourite
	 * set flips membership each time a favourite reply arrives.
	 */
	private Set<String>      mTaggedIdSet;
	private Set<String>      mUntaggedIdSet;
	private Set<String>      mFavouriteIdSet;
	
	private View slideShadowTop;
	private View mapShadowTop;
	private LinearLayout dataSquares;
	private View detailHeader;
	private ViewPager mPager;
	private GoogleMap mGoogleMap;
	private Bitmap markerBitmap;
	private Bitmap largeMarkerBitmap;
	private View shareButton;
	private View favouriteButton;
	private View playButton;
	private View captureInfo;
	private View deleteButton;
	private View tagButton;
	
	
	private int startPosition;
	private ArrayList<SlidePageFragment> mPageList;	
	
	/**
	 * Flipped at the start of each card flip, not at the end. A second tap during a flip therefore
	 * sees the new side.
	 */
	private boolean mFront = true;			// currently on front of flip card
	/**
	 * Cleared in onPause and set in onResume. While it is false, onPacketReceived ignores every
	 * packet.
	 */
	private boolean mListeningToService  = true;
	/**
	 * Set by the bound and unbound callbacks. init uses it to skip binding when the service is
	 * already bound.
	 */
	private boolean isBound              = false;
	/**
	 * True from the moment a delete is sent until the delete reply has rebuilt the pager.
	 * Meanwhile image, metadata and favourite replies are dropped.
	 */
	private boolean mDeleting = false;
	/**
	 * Tells onPacketReceived whether a metadata reply is the single refresh after tagging or a
	 * batch of the initial load.
	 */
	private boolean mSingleMetadataRequested = false;
	
	@Override
	public void onStart(){
		ALog.d(TAG, "onStart");
		super.onStart();
		active = true;
	}

	@Override
	public void onStop(){
		ALog.d(TAG, "onStop");
		super.onStop();
		active = false;
	}

	@Override
	public void onResume(){
		ALog.d(TAG, "onResume");
		super.onResume();
		mListeningToService = true;
	}
	
	@Override
	public void onPause(){
		ALog.d(TAG, "onPause");
		super.onPause();
		mListeningToService = false;
	}
	
	
	/**
	 * Builds the empty state lists, finds and wires the views, and prepares the map and marker
	 * icons. It then either binds the service or, when already bound, goes straight to
	 * onBoundInit. mIdList must already be set, because the page slots are sized from it.
	 */
	protected void init(){
		
		// One slot per image; the pager adapter stores each fragment it
		// creates at its position so image packets can be routed to it.
		mPageList = new ArrayList<SlidePageFragment>();
		for(int i = 0; i < mIdList.size(); i++){
			mPageList.add(null);
		}
		
		mDeletedIdList = new ArrayList<String>();
		mMetadataList = new ArrayList<Metadata>();
		mMarkerList     = new ArrayList<Marker>();
		mTaggedIdSet    = new HashSet<String>();
		mUntaggedIdSet  = new HashSet<String>();
		mFavouriteIdSet = new HashSet<String>();
		
		/* 
		 * Get the references to the widgets.
		 */
		// bottom buttons/bar
		View bottomPhotoBar = findViewById(R.id.bottomPhotoBar);
		shareButton = bottomPhotoBar.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(this);
		favouriteButton = bottomPhotoBar.findViewById(R.id.favouriteButton);
		favouriteButton.setOnClickListener(this);
		playButton = bottomPhotoBar.findViewById(R.id.playButton);
		playButton.setOnClickListener(this);
		tagButton = bottomPhotoBar.findViewById(R.id.tagButton);
		tagButton.setOnClickListener(this);
		deleteButton = bottomPhotoBar.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(this);

		slideShadowTop = findViewById(R.id.slideShadowTop);
		mapShadowTop = findViewById(R.id.mapShadowTop);
		
		// Top data pane
		captureInfo = findViewById(R.id.captureInfo);
		captureInfo.setOnClickListener(this);
		
		mPager = (ViewPager) findViewById(R.id.pager);		
		dataSquares = (LinearLayout) findViewById(R.id.dataSquares);
		detailHeader = findViewById(R.id.detailHeader);
		//TODO set up the metadata depending on the position
		dataSquares.setVisibility(View.GONE);
		
		// Map
		mGoogleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();      

		// Create map markers
		largeMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lightdot);
		// The normal marker is the same drawable at half width and height, for example 40x40
		// pixels down to 20x20. The full-size bitmap marks the selected image.
		markerBitmap = Bitmap.createScaledBitmap(largeMarkerBitmap, largeMarkerBitmap.getWidth()/2, largeMarkerBitmap.getHeight()/2, false);
		
		mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker concernedMarker) {

				// Markers were added in image order, so the marker's index is the page to jump to.
				// The jump has no animation.
				int markerPosition = mMarkerList.indexOf(concernedMarker);
				mPager.setCurrentItem(markerPosition, false);
				
				// Returning true consumes the click, so the map does not run its default marker
				// behaviour.
				return true;
			}
		});
		
		getActionBar().setDisplayHomeAsUpEnabled(true);		
		// The busy overlay stays up until all metadata has arrived; onAllMetadataReceived hides
		// it.
		showBusy(true);
		mImagePlayer = new ImagePlayer();
		
		if(!isBound){
			bindAutographerService();
		} else{
			onBoundInit();
		}
		
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		// Positions in the pager, in the metadata and in the markers all come from this list's
		// order.
		mIdList = getIntent().getStringArrayListExtra(ARG_ID_LIST);
		startPosition = getIntent().getIntExtra(ARG_START_POSITION, 0);
		
		setContentView(R.layout.detail);
		init();
		
	}
	
	
	private void updateTitle(){
		// Position is shown one-based, for example current item 0 of 12 ids gives "1 of 12".
		getActionBar().setTitle((mPager.getCurrentItem()+1)+" of "+mIdList.size());
	}
	
	
	@Override
	public void onDestroy(){
		ALog.d(TAG, "onDestroy");
		// Stopping the player removes its pending runnable, which would otherwise keep posting
		// page advances to the handler.
		unbindAutographerService();
		mImagePlayer.stop();
		super.onDestroy();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Navigates up to the parent screen, then plays the same slide-down exit as finish.
			NavUtils.navigateUpFromSameTask(this);
			setOutTransition();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;

		}
		return result;
	}
	
	@Override
	public void finish(){
		ALog.d(TAG, "finish");
		// Returns every change made here as result extras. The sets are copied into ArrayLists
		// because the string-list extra takes an ArrayList. Also reached when the last image is
		// deleted.
		Intent resultIntent = new Intent();
		resultIntent.putStringArrayListExtra(RET_DELETED_IDS, mDeletedIdList);
		ArrayList<String> taggedIdList = new ArrayList<String>(mTaggedIdSet);
		resultIntent.putStringArrayListExtra(RET_TAGGED_IDS, taggedIdList);
		resultIntent.putStringArrayListExtra(RET_UNTAGGED_IDS, new ArrayList<String>(mUntaggedIdSet));
		ArrayList<String> favouriteList = new ArrayList<String>(mFavouriteIdSet);
		resultIntent.putStringArrayListExtra(RET_FAVOURITE_IDS, favouriteList);
		setResult(RESULT_OK, resultIntent);
		super.finish();
		// Set after super.finish so the slide-down exit replaces the default transition.
		setOutTransition();
	}
	
	
	private void setOutTransition() {
		this.overridePendingTransition(R.anim.still, R.anim.bottom_out);		
	}

	private void enableBottomBarButtons(boolean flag){
		shareButton.setEnabled(flag);
		favouriteButton.setEnabled(flag);
		playButton.setEnabled(flag);
		tagButton.setEnabled(flag);
		deleteButton.setEnabled(flag);
	}
	
	  	  
	/**
	 * Sends a DeleteImage request carrying the current id. Nothing changes locally until the
	 * RetDeleteImage reply calls onCurrentImageDeleted. The busy overlay and mDeleting block other
	 * replies meanwhile.
	 */
	private void deleteCurrentImage(){
		mDeleting = true;
		showBusy(true);
		PacketBodyBuilder bodyBuilder = new PacketBodyBuilder();
		int currentPosition = mPager.getCurrentItem();
		bodyBuilder.addString(mIdList.get(currentPosition));
		AutographerPacket packet = new AutographerPacket("DeleteImage", bodyBuilder.getByteArray());
		// The plain offset is used as the id, with no position added; the reply is matched by its
		// name alone.
		packet.setId(PACKET_ID_OFFSET);
		sendPacket(packet);		
	}
	
	private void onCurrentImageDeleted(){
		
		// update internal list of ids [deleted, all, tagged, favourite]
		// update internal list of metadatas
		// update the view
		// TODO Delete the cached image
		
		int newPosition = mPager.getCurrentItem();
		// The id is recorded before it is removed, because the same index is read from mIdList.
		mDeletedIdList.add(mIdList.get(newPosition));
		mIdList.remove(newPosition);
		mMetadataList.remove(newPosition);
		// The marker is removed from the map before its list entry is dropped; afterwards the
		// reference would be lost and the dot would stay on the map.
		mMarkerList.get(newPosition).remove();
		mMarkerList.remove(newPosition);
		
		// Deleting the last page moves back one. For example, with 5 ids, deleting position 4
		// leaves 4 ids, so the new position becomes 3. Deleting any other page keeps the index,
		// which now shows the next image.
		if(newPosition == mIdList.size())
			newPosition--;
		
		// Only reached when the deleted image was the last one left: position 0 with 0 ids
		// remaining becomes -1.
		if (newPosition == -1){
			finish();
		} else {
			// The page slots are reset and a new adapter is set, so the pager recreates its pages
			// for the shortened list. The new pages record themselves again through getItem.
			mPageList = new ArrayList<SlidePageFragment>();
			for(int i = 0; i < mIdList.size(); i++){
				mPageList.add(null);
			}
			mPager.setAdapter(new SlidePagerAdapter(getSupportFragmentManager()));
			mPager.setPageTransformer(false, new ZoomOutPageTransformer());
			mPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
			// The touch listener is set again here, in the same way as in onBoundInit, so single
			// taps on the rebuilt pager still flip the card.
			final GestureDetector tapGestureDetector = new GestureDetector(this, new TapGestureListener());
			mPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					tapGestureDetector.onTouchEvent(event);
					return false;
				}
			});	
			mPager.setCurrentItem(newPosition);
			// At position 0 the pager was already there, so no page-selected call updates the views.
			updateViews(newPosition);
			showBusy(false);
			mDeleting = false;
		}
		
	}
	

	@Override
	public void onClick(View caller) {
		// Each branch checks a different view, so at most one of them runs for a given click.
		if (caller == shareButton) {
			shareCurrentImage();
		}
		if(caller == favouriteButton){
			// Change favourite status of the current metadata
			showBusy(true);
			String currentId = mIdList.get(mPager.getCurrentItem());
			Metadata currentMetadata = mMetadataList.get(mPager.getCurrentItem());
			PacketBodyBuilder bodyBuilder = new PacketBodyBuilder();	
			bodyBuilder.addString(currentId);
			// The byte requests the opposite of the current state: 0 when the image is a favourite
			// and 1 when it is not.
			if(currentMetadata.isFavourite()){
				bodyBuilder.addByte((byte) 0);
			} else {
				bodyBuilder.addByte((byte) 1);
			}
			AutographerPacket packet = new AutographerPacket("SetFavourite", bodyBuilder.getByteArray());
			// The local favourite state changes only when RetSetFavourite comes back with an id at
			// or above the offset.
			packet.setId(PACKET_ID_OFFSET);
			sendPacket(packet);
	
		}
		if (caller == playButton) {
			// The play button toggles the slideshow.
			if(mImagePlayer.isPlaying()){
				mImagePlayer.stop();
			} else {
				mImagePlayer.play();	
			}
		}		
		if(caller == tagButton){
			// start acitivy for result
			Intent intent = new Intent(this, Tags.class);
			String currentId = mIdList.get(mPager.getCurrentItem());
			ArrayList<String> currentIdList = new ArrayList<String>();
			currentIdList.add(currentId);
			intent.putStringArrayListExtra("idList", currentIdList);
			startActivityForResult(intent, REQUEST_TAGGING);
			overridePendingTransition(R.anim.bottom_in, R.anim.still);	
		}
		if (caller == deleteButton) {
			deleteCurrentImage();
		}
		
		if (caller == mPager) {
			ALog.d(TAG, "pager click");
			mPager.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.left_out_layout));
			mPager.getAnimation().start();
		}
		
		// Tapping the metadata card side flips back, in the same way a tap on the pager flips
		// forward.
		if(caller == captureInfo){
			startFlip();
		}
	}
	

	/**
	 * Writes the current page's image to the temporary folder and opens the share chooser for it.
	 * Nothing happens while that image has not arrived.
	 */
	private void shareCurrentImage(){
		// A slot is null before the adapter has created that page and after the page is destroyed.
		SlidePageFragment page = mPageList.get(mPager.getCurrentItem());
		if(page == null || page.getBitmap() == null){
			return;
		}
		// The file is named after the image id and written as JPEG at quality 100, replacing any
		// earlier file of that name.
		File imageFile = new File(Utils.getTemporaryFolderPath(), mIdList.get(mPager.getCurrentItem()) + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(imageFile);
			page.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Shares the file as image/jpeg through a chooser, using the share string resource as its
		// title.
		startActivity(Utils.createSingleShareIntent(Uri.fromFile(imageFile), "image/jpeg",
				getResources().getString(R.string.Autographer_share)));
	}

	private void startFlip(){
		
		// A single animation instance is started on each shadow view, so the listener set below on
		// slideShadowTop's animation fires once when the fade ends. dataSquares is faded only on
		// the front, because it is hidden while the back is shown.
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		slideShadowTop.startAnimation(fadeOutAnimation);
		mapShadowTop.startAnimation(fadeOutAnimation);
		if(mFront){
			dataSquares.startAnimation(fadeOutAnimation);
		}
		
		slideShadowTop.getAnimation().setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ALog.d(TAG, "onAnimationEnd");
				// The faded views are hidden before the flip starts, so they do not snap back to
				// full opacity once the fade ends.
				slideShadowTop.setVisibility(View.INVISIBLE);
				mapShadowTop.setVisibility(View.INVISIBLE);
				dataSquares.setVisibility(View.INVISIBLE);
				flipCard();
			}
		});
		
		
	}
	

	/**
	 * The pager is the card face and captureInfo is the back. When the card is on its back, the
	 * animation is reversed so it swaps the two views the other way.
	 */
	private void flipCard(){
		View rootLayout = findViewById(R.id.slidePageContainer);
		View cardFace = findViewById(R.id.pager);
		View cardBack = findViewById(R.id.captureInfo);
		
		FlipAnimation flipAnimation = new FlipAnimation(cardFace, cardBack);
		
		if(!mFront){
			flipAnimation.reverse();
			mFront = true;
		} else {
			mFront = false;
		}
		// The animation runs on the shared container, so both faces turn together. The face swap
		// happens halfway, inside applyTransformation.
		rootLayout.startAnimation(flipAnimation);
		
		flipAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ALog.d(TAG, "FlipAnimation on end");
				// The shadows come back on both sides. The data squares come back only on the
				// front.
				Animation fadeInAnimation = AnimationUtils.loadAnimation(Detail.this, R.anim.fade_in);
				slideShadowTop.startAnimation(fadeInAnimation);
				mapShadowTop.startAnimation(fadeInAnimation);
				slideShadowTop.setVisibility(View.VISIBLE);
				mapShadowTop.setVisibility(View.VISIBLE);
				if(mFront){
					dataSquares.startAnimation(fadeInAnimation);
					dataSquares.setVisibility(View.VISIBLE);
				}
			}
		});	
	}
	/**
	 * Request code for the tag screen, matched in onActivityResult.
	 */
	private final int REQUEST_TAGGING = 1;
	
	/**
	 * A half-turn about the container's vertical axis that lasts 500 ms. At the halfway point it
	 * hides fromView and shows toView, and it lifts the view along z by up to 200 units in the
	 * middle of the turn.
	 */
	private class FlipAnimation extends Animation {		
        private Camera camera;
        
        private View fromView;
        private View toView;
        
        private float centerX;
        private float centerY;
        
        private boolean forward = true;
        
        public FlipAnimation(View fromView, View toView) {
                this.fromView = fromView;
                this.toView = toView;	
                this.setDuration(500);
                setFillAfter(false);
                setInterpolator(new AccelerateDecelerateInterpolator());
        }
        
        /**
         * Swaps the from and to views and clears forward, which changes the sign of the rotation
         * so the turn runs the other way.
         */
        public void reverse() {
                forward = false;
                View switchView = toView;
                toView = fromView;
                fromView = switchView;
        }       

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
                // Integer division, so an odd width such as 301 gives a centre of 150.
                centerX = width / 2;
                centerY = height / 2;
                camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Angle around the y-axis of the rotation at the given time. It is 
                // calculated both in radians and in the equivalent degrees.
                
                final double radians = Math.PI * interpolatedTime;
                float degrees = (float) (180.0 * radians / Math.PI);         
                
                // Once we reach the midpoint in the animation, we need to hide the
                // source view and show the destination view. We also need to change
                // the angle by 180 degrees so that the destination does not come in
                // flipped around
                if (interpolatedTime >= 0.5f ) {
                        // Example: at t = 0.25 the angle is 45; at t = 0.75 it is 135 - 180 = -45.
                        // After the swap, the new face turns back toward 0 instead of showing
                        // mirrored.
                        degrees -= 180.f;                        
                        fromView.setVisibility(View.INVISIBLE);
                        toView.setVisibility(View.VISIBLE);
                }
                
                if(forward){
                	// The forward flip uses negative angles, so the two directions rotate opposite
                	// ways.
                	degrees = -degrees;
                }

                final Matrix matrix = t.getMatrix();
                camera.save();
                
                // This does the 3d transformation of translating and rotating the 
                // view.
                camera.translate(0, 0, (float) (200.f * Math.sin(radians)));
                camera.rotateY(degrees);
                camera.getMatrix(matrix);
                camera.restore();
                // The camera rotates about the origin. Shifting the centre to the origin first and
                // back afterwards makes the turn and lift happen about the view's centre.
                matrix.preTranslate(-centerX, -centerY);
                matrix.postTranslate(centerX, centerY);
        }

	}
	
	
	/**
	 * Requests metadata starting at the given id. The count is capped at the batch size no matter
	 * how many ids remain. For example, with 100 ids, requests start at 0, 40 and 80, and each
	 * asks for 40.
	 */
	private void requestMetadata(int startPosition){
		
		PacketBodyBuilder builder = new PacketBodyBuilder();
		builder.addString(mIdList.get(startPosition));
		
		int metadataAmount = mIdList.size();
		if(metadataAmount > MAX_METADATA_REQUEST){
			metadataAmount = MAX_METADATA_REQUEST;
		}
		builder.addInt(metadataAmount);
		
		AutographerPacket getImageMetadata = new AutographerPacket("GetImageMetadata", builder.getByteArray());
		sendPacket(getImageMetadata);		
	}
	
	
	/**
	 * Asks for the metadata of one image, after a tag change. The id is the offset plus the
	 * position, so the reply can be written back into mMetadataList at that index.
	 */
	private void requestSingleMetadata(String id, int position){
		showBusy(true);
		mSingleMetadataRequested = true;
		// Request the metadata of the specific image
		PacketBodyBuilder builder = new PacketBodyBuilder();
		builder.addString(id);
		builder.addInt(1);
		AutographerPacket getSingleMetadata = new AutographerPacket("GetImageMetadata", builder.getByteArray());
		getSingleMetadata.setId(PACKET_ID_OFFSET + position);
		
		sendPacket(getSingleMetadata);			
	}
	

	@Override
	protected void onAutographerStateChanged(int newState, int oldState) {	
	}
	
	
	/**
	 * Requests the full image of a page whose view now exists. The reply's id is the offset plus
	 * the page's position, which is how onPacketReceived routes it back to the page.
	 */
	public void onFragmentViewCreated(SlidePageFragment slidePageFragment){
		int position = mPageList.indexOf(slidePageFragment);
		// A fragment that is not in the current slot list is ignored; this happens after the slots
		// were reset by a deletion.
		if(position < 0){
			return;
		}
		PacketBodyBuilder builder = new PacketBodyBuilder();
		builder.addString(mIdList.get(position));
		builder.addByte((byte) 4);
		AutographerPacket getImage = new AutographerPacket("GetImage", builder.getByteArray());
		getImage.setId(PACKET_ID_OFFSET + position);
		sendPacket(getImage);
	}

	/** A tap on a page's image flips the card, as a tap on the pager does. */
	public void onImageTap(){
		startFlip();
	}

	public ImagePlayer getImagePlayer(){
		return mImagePlayer;
	}

	/**
	 * Clearing the slot keeps later image replies for that position from reaching a destroyed
	 * page, and makes sharing do nothing until the page is created again.
	 */
	public void onFragmentDestroyed(SlidePageFragment slidePageFragment){
		if(mPageList.contains(slidePageFragment)){
			int pos = mPageList.indexOf(slidePageFragment);
			mPageList.set(pos, null);
		}
	}
	
	@Override
	protected void onPacketReceived(AutographerPacket packet) {
		
		
		// Every reply is ignored while the screen is paused.
		if (mListeningToService) {
			ALog.d(TAG, "onPacketReceived " + packet.getName());
			
			// Check packet is to do with this Activity if it has an id greater than envisaged image ids
			// TODO set the threshold for packet ids to make sure the packet came from this Activity
			
			if(packet.getName().equals("RetDeleteImage")){
				// The delete reply is handled outside the mDeleting check, because it is the reply
				// that ends the deletion.
				onCurrentImageDeleted();
			}
			
		
			if(!mDeleting){
				if (packet.getName().equals("RetImage")) {
					int packetId = packet.getId();
					// The position is taken back from the id, for example reply id 10003 goes to
					// page 3. Replies with ids below the offset are ignored.
					if(packetId >= PACKET_ID_OFFSET){	
						int position = packetId - PACKET_ID_OFFSET;
						// The page may have been destroyed after it sent its request, in which
						// case the image is dropped.
						if(mPageList.get(position) != null){
							mPageList.get(position).onImagePacketReceived(packet);			
						}
						
					}
				}
			
				if (packet.getName().equals("RetImageMetadata")) {

					String packetString = null;
					try {
						// The body is a UTF-8 JSON array with one object per image.
						packetString = new String(packet.getBody(), "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					JSONArray jsonArray = null;
					try {
						jsonArray = new JSONArray(packetString);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					if(mSingleMetadataRequested){

						Metadata newMetadata = null;
						try {
							newMetadata = new Metadata(jsonArray.getJSONObject(0));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The position is recovered from the id set in requestSingleMetadata. The
						// entry is replaced in place and no marker is added.
						int position = packet.getId()-PACKET_ID_OFFSET;
						mMetadataList.set(packet.getId()-PACKET_ID_OFFSET, newMetadata);

						updateViews(position);

						mSingleMetadataRequested = false;
						showBusy(false);	
					} else {

						// Batch replies are appended, each with a marker at its latitude and
						// longitude, which keeps metadata and markers at the same indices as the
						// ids.
						for(int i = 0; i < jsonArray.length(); i++){
							Metadata newMetadata = null;
							try {
								newMetadata = new Metadata(jsonArray.getJSONObject(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mMetadataList.add(newMetadata);

							MarkerOptions newMarkerOptions = new MarkerOptions();
							newMarkerOptions.position(new LatLng(newMetadata.getLatitude(), newMetadata.getLongitude()));
							newMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));

							Marker newMarker = mGoogleMap.addMarker(newMarkerOptions);
							// A position of exactly 0,0 is treated as having no location. The
							// marker stays in the list to keep indices aligned but is hidden, and
							// updateViews does not move the camera to it.
							if(newMetadata.getLatitude() == 0 && newMetadata.getLongitude() == 0){
								newMarker.setVisible(false);
							}
							mMarkerList.add(newMarker);	
						}

						// The next batch starts at the number of entries already received. For
						// example, after 40 of 100, the next request starts at id index 40.
						if(mMetadataList.size() < mIdList.size()){
							ALog.d(TAG, "more metadata");
							requestMetadata(mMetadataList.size());
						} else {
							ALog.d(TAG, "enough");
							onAllMetadataReceived();
						}

					}		
				}
			
				if (packet.getName().equals("RetSetFavourite")) {
					// The reply is applied to the page showing now: it flips the metadata flag and
					// toggles the id in the favourite set, so favouriting and then unfavouriting
					// leaves no entry.
					int packetId = packet.getId();
					if(packetId >= PACKET_ID_OFFSET){	
						
						String currentId = mIdList.get(mPager.getCurrentItem());
						mMetadataList.get(mPager.getCurrentItem()).switchFavourite();
						if(mFavouriteIdSet.contains(currentId)){
							mFavouriteIdSet.remove(currentId);
						} else {
							mFavouriteIdSet.add(currentId);
						}
						updateViews(mPager.getCurrentItem());
						showBusy(false);
					}
				}
			}
		}
	}	
		
	
	/**
	 * The page-change listener is added only now. updateViews reads the metadata and marker at a
	 * position, and those lists are full only after the last batch.
	 */
	private void onAllMetadataReceived(){
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				updateViews(position);

			}
		});


		// The pager may already be at startPosition. No page-selected call happens for it, so the
		// views are filled here directly.
		int currentPosition = mPager.getCurrentItem();
		updateViews(currentPosition);

		dataSquares.setVisibility(View.VISIBLE);
		showBusy(false);
	}
	
	
	/**
	 * The metadata and the marker must both exist at the position. The title, the metadata card
	 * and the marker highlight all follow the given page.
	 */
	private void updateViews(int position){
		
		// Update the metadata view
		updateMetadataView(mMetadataList.get(position));
		updateTitle();
		
		// Return all markers to original icon 
		for(Marker marker : mMarkerList){
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
		}
		
		// Change the selected marker icon and move map camera
		Marker currentMarker = mMarkerList.get(position);
		currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(largeMarkerBitmap));
		if(currentMarker.isVisible()){
			// Hidden markers, those at 0,0, leave the map where it is. Otherwise the map centres
			// on the marker at zoom level 18.
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentMarker.getPosition(), 18));
		}
		
	}
	
	
	// busy animator effect
	private void showBusy(boolean flag) {
		// Shows or hides the busy overlay. It is shown during the initial load, deletion,
		// favouriting and the single metadata refresh.
		View v = findViewById(R.id.busyLayout);
		if (flag) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}


	/**
	 * Creates one page per id. Each page receives its id and position as arguments.
	 */
	private class SlidePagerAdapter extends FragmentStatePagerAdapter {

		public SlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			ALog.d(TAG, "new fragment " + mIdList.get(position));
			SlidePageFragment fragment = new SlidePageFragment();
			Bundle args = new Bundle();
			args.putString("imageId", mIdList.get(position));
			args.putInt("fragmentPosition", position);
			fragment.setArguments(args);
			// Records the new page at its position, so image replies and sharing can find it.
			// onFragmentDestroyed clears the slot.
			mPageList.set(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return mIdList.size();
		}
	}

	
	/**
	 * Pages at or beyond one page width away are made transparent. The page leaving to the left is
	 * held in place, while the next page slides in from the right with a slight tilt.
	 */
	private class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		private static final float MAX_ROTATION = 8f;
		
		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight= view.getHeight();
			if (position <= -1.0f) {
				// This page is way off-screen to the left.
				view.setAlpha(0f);

			} 
			if (position >= 1){
				view.setAlpha(0f);
			}
			if (position < 1 && position > -1) {
				view.setAlpha(1f);
				if (position <= 0) {
					// This cancels the pager's own scroll offset. For example, at position -0.5
					// with width 1000 the page is shifted back by 500 and appears to stay still.
					view.setTranslationX(-pageWidth * position);
					view.setRotation(0);
				} 
				if(position > 0){
					// Example: at position 0.5 with width 1000 and height 1600, the pivot is at
					// 250,400, the page tilts 4 degrees, and it sits 50 pixels further right.
					view.setPivotX(pageWidth / 4);
					view.setPivotY(pageHeight / 4);
					view.setRotation(MAX_ROTATION * position );
					view.setTranslationX(pageWidth * position / 10);
				}
			}
		}
	}

	
	// Called once the Autographer service is bound
	private void onBoundInit(){
		
		// Runs both when the service binds and directly from init when it is already bound. It
		// sets up the pager, then starts the metadata load from the first id.
		mPager.setAdapter(new SlidePagerAdapter(getSupportFragmentManager()));
		mPager.setPageTransformer(false, new ZoomOutPageTransformer());
		mPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
		final GestureDetector tapGestureDetector = new GestureDetector(this, new TapGestureListener());
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tapGestureDetector.onTouchEvent(event);
				return false;
			}
		});	
		
		// The start page is selected before any metadata exists. Its views are filled once
		// onAllMetadataReceived runs.
		mPager.setCurrentItem(startPosition);
		requestMetadata(0);
	}	
	
	
	@Override
	protected void onAutographerServiceBound() {
				
		isBound=true;
		
		onBoundInit();
		
		
	}
	
	/**
	 * Fills the card's sensor texts, shows or hides the favourite, tag and burst indicators, and
	 * sets the header time and day from the given metadata.
	 */
	private void updateMetadataView(Metadata m){
		
		View v = findViewById(R.id.captureInfo);
		TextView latTextView = ((TextView)v.findViewById(R.id.latitudeLongitude));
		latTextView.setText(m.getLatLonString());
		TextView accTextView = ((TextView)v.findViewById(R.id.accelerometer));
		accTextView.setText(m.getAccString());
		TextView lightTextView = ((TextView)v.findViewById(R.id.light));
		lightTextView.setText(m.getLightString());
		TextView magTextView = ((TextView)v.findViewById(R.id.magnetometer));
		magTextView.setText(m.getMagString());
		TextView pirTextView = ((TextView)v.findViewById(R.id.pir));
		pirTextView.setText(m.getPirString());
		TextView tempTextView = ((TextView)v.findViewById(R.id.temperature));
		tempTextView.setText(m.getTempString());
		
		
		if(m.isFavourite()){
			dataSquares.findViewById(R.id.hasFav).setVisibility(View.VISIBLE);
		} else {
			dataSquares.findViewById(R.id.hasFav).setVisibility(View.GONE);
		}
		
		if(m.hasTags()){
			dataSquares.findViewById(R.id.hasTags).setVisibility(View.VISIBLE);
		} else {
			dataSquares.findViewById(R.id.hasTags).setVisibility(View.GONE);
		}
		
		if(m.isBurst()){
			dataSquares.findViewById(R.id.isBurst).setVisibility(View.VISIBLE);
		} else {
			dataSquares.findViewById(R.id.isBurst).setVisibility(View.GONE);
		}

		((TextView) detailHeader.findViewById(R.id.rightText)).setText(m.getTimeString());
		((TextView) detailHeader.findViewById(R.id.leftText)).setText(m.getDayString());
	}
	
	
	@Override
	protected void onAutographerServiceUnbound() {
		isBound=false;
	}
	
	/**
	 * Returns false, and the pager's touch listener also returns false, so the pager still
	 * receives every touch and swiping keeps working while single taps flip the card.
	 */
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {			
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			ALog.d(TAG, "pager singletap");
			startFlip();
			return false;
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ALog.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_TAGGING:

			if (resultCode == RESULT_OK) {
				// The tag screen was opened with a single id, so only the first element of either
				// list is used.
				ArrayList<String> resultTaggedIds = data.getStringArrayListExtra("taggedIds");
				ArrayList<String> resultUntaggedIds = data.getStringArrayListExtra("untaggedIds");
				if(resultTaggedIds != null){
					// The tag screen was opened with a single id, which comes back in one of the
					// lists: tagged, or untagged when its tag was removed.
					String taggedId;
					if(!resultTaggedIds.isEmpty()){
						taggedId = resultTaggedIds.get(0);
						mTaggedIdSet.add(taggedId);
						mUntaggedIdSet.remove(taggedId);
					} else {
						taggedId = resultUntaggedIds.get(0);
						mUntaggedIdSet.add(taggedId);
						mTaggedIdSet.remove(taggedId);
					}
					// The refreshed metadata is written back at this position, so the tag
					// indicator on the card updates.
					int position = mIdList.indexOf(taggedId);
					requestSingleMetadata(taggedId, position);
				}
			}
			break;
		}
	}
	
	
	private ImagePlayer mImagePlayer;
	
	/**
	 * While playing, the pager advances one page every 1500 ms. The runnable reposts itself after
	 * each step, so advancing continues until stop removes it.
	 */
	public class ImagePlayer {
				
		private static final int PERIOD = 1500;
		
		private boolean mmPlaying = false;
		private Handler mmHandler = new Handler();
		
		private Runnable runnable = new Runnable (){
		    @Override 
		    public void run() { 
		        int currentPosition = mPager.getCurrentItem();
		        // Each step moves one page without the slide animation.
		        mPager.setCurrentItem(currentPosition + 1, false);
		        mmHandler.postDelayed(this, PERIOD); 
		    }
		};
		
		public ImagePlayer(){
			
		}
		
		public void play(){
			mmPlaying = true;
			// The first advance happens one period after play is pressed.
			mmHandler.postDelayed(runnable, PERIOD);
		}
		
		public void stop(){
			mmPlaying = false;
			// Removes the pending step. The running runnable therefore cannot post another one
			// after this.
			mmHandler.removeCallbacks(runnable);
		}
		
		public boolean isPlaying(){
			return mmPlaying;
		}
		
	}
	
}
