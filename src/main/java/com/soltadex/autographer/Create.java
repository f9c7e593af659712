/*
 * Fetches a list of device images one at a time, shows them as a timed slideshow and can write
 * them out as an animated GIF. Once the service is bound, requestNextImage sends a GetImage packet
 * for the next id. Each reply whose id is at or above PACKET_ID_OFFSET is decoded, and that reply
 * triggers the next request until the received count equals the list size. On the first pass the
 * bitmaps go into mBitmapList. After that, buildGif resets the counters and replays the chain, and
 * each frame goes to the encoder on a worker thread. ImagePlayer steps mCurrentImage on the main
 * thread for playback.
 */
package com.soltadex.autographer;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.util.ALog;
import com.soltadex.autographer.util.AnimatedGifEncoder;
import com.soltadex.autographer.util.IdGenerator;
import com.soltadex.autographer.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Create extends AutographerFragmentActivity implements View.OnClickListener{
	
	String TAG = "Create";
	public final static String ARG_ID_LIST = "idList";
	
	/**
	 * Added to every outgoing packet id by sendPacket, so replies below this value are ignored in
	 * onPacketReceived.
	 */
	public final static int 	PACKET_ID_OFFSET = 200000;	
	
	IdGenerator 	mIdGenerator;
	
	
	View header;
	ImageView playImage;
	View imageFrame;
	ImageView image;
	TextView x2;
	TextView x4;
	TextView x8;
	TextView x16;
	
	boolean thumbnailsLoaded = false;
	
	ArrayList<String> mIdList;
	ArrayList<Bitmap> mBitmapList;
	Menu mMenu;
	ImagePlayer mImagePlayer;
	int mCurrentImage 	= 0;
	
	/**
	 * Frames per second, used by playback, the time readout and the GIF frame delay; the buttons
	 * set it to 2, 4, 8 or 16.
	 */
	int mCurrentSpeedFactor = 2;
	
	private AnimatedGifEncoder mEncoder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create);
		header = findViewById(R.id.header);//get the screen header
		playImage = (ImageView) findViewById(R.id.playImage);
		image = (ImageView) findViewById(R.id.image);
		Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    
		//fix image to 4:3
	    int newHeight = size.x * 480 / 640;
	    
		image.getLayoutParams().height = newHeight;
	    
		imageFrame = findViewById(R.id.imageFrame);
		imageFrame.setOnClickListener(this);
		
		x2 = (TextView) findViewById(R.id.x2);
		x2.setOnClickListener(this);
		x4 = (TextView) findViewById(R.id.x4);
		x4.setOnClickListener(this);
		x8 = (TextView) findViewById(R.id.x8);
		x8.setOnClickListener(this);
		x16 = (TextView) findViewById(R.id.x16);
		x16.setOnClickListener(this);
	
		// Ids are requested in list order, and the list size decides when a fetch pass is
		// complete.
		mIdList = getIntent().getStringArrayListExtra(ARG_ID_LIST);
		ALog.d(TAG, mIdList.toString());
		
		mBitmapList = new ArrayList<Bitmap>();
		mIdGenerator = new IdGenerator();
		mImagePlayer = new ImagePlayer();		
		
		showBusy(true);
		bindAutographerService();
	}
	
	/**
	 * Index of the next id to request; requestNextImage advances it and buildGif resets it to 0.
	 */
	private int currentRequiredImage = 0;
	/**
	 * Replies handled in the current pass; a pass ends when this equals mIdList.size().
	 */
	private int mReceivedImageCount = 0;
	/**
	 * Synchronized because GIF worker threads call it as well as the packet handler. The size byte
	 * is always 2 in this class.
	 */
	private synchronized void requestNextImage(int imageSize) {
		PacketBodyBuilder builder = new PacketBodyBuilder();
		builder.addString(mIdList.get(currentRequiredImage));
		builder.addByte((byte)imageSize);
		// Advanced before sending, so the next call asks for the following id.
		currentRequiredImage ++;	
		AutographerPacket packet = new AutographerPacket("GetImage", builder.getByteArray());
		sendPacket(packet);
	}

	@Override
	public void onClick(View v) {
		if (v == imageFrame) {
			if (mImagePlayer.isPlaying()) {
				mImagePlayer.stop();
			} else {
				mImagePlayer.play();
			}		
		}
		// Speed buttons are accepted only while stopped, because a running player reads
		// mCurrentSpeedFactor to time each step.
		if (!mImagePlayer.isPlaying()) {
			if (v == x2) {
				mCurrentSpeedFactor = 2;
				updateView();			
			}
			if (v == x4) {
				mCurrentSpeedFactor = 4;
				updateView();			
			}
			if (v == x8) {
				mCurrentSpeedFactor = 8;
				updateView();			
			}
			if (v == x16) {
				mCurrentSpeedFactor = 16;
				updateView();			
			}
		}
		
	}
	@Override
	protected void onPacketReceived(AutographerPacket packet) {
		// Only replies to packets from this screen carry ids at or above the offset.
		if (packet.getId() >= PACKET_ID_OFFSET) {
			if (packet.getName().equals("Error")) {
				ALog.d(TAG, "Error");
			}
			// An Error in place of an image gives no bitmap: that frame is left empty and the
			// requests go on.
			if (packet.getName().equals("RetImage") || packet.getName().equals("Error")) {
				ALog.d(TAG, "Image received");
				final Bitmap bitmap;
				byte[] bitmapArray = packet.getBody();
				bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
				// Before the first pass completes, frames build up the preview list; afterwards,
				// each reply belongs to a GIF pass.
				if (!thumbnailsLoaded) {
					mBitmapList.add(bitmap);
					mReceivedImageCount++;
					image.setImageBitmap(bitmap);
					// Example: with 3 ids, the third reply ends the pass and enables Save; the
					// first two each request the next image.
					if (mReceivedImageCount == mIdList.size()) {
						thumbnailsLoaded = true;
						mMenu.findItem(R.id.action_save).setEnabled(true);
						updateView();
						showBusy(false);
					} else {
						requestNextImage(2);
					}
				} else {
					// Encoding runs off the main thread; view and dialog work is posted back
					// through runOnUiThread.
					Thread thread = new Thread() { 
						@Override
						public void run() { 
							addFrameToEncoder(bitmap);
							mReceivedImageCount ++;
							if (mReceivedImageCount == mIdList.size()) {
								runOnUiThread(new Runnable() {	
									public void run() {
										updateView();
										// finish completes the GIF stream once every frame has
										// been added.
										mEncoder.finish();
										showBusy(false);
										mMenu.findItem(R.id.action_save).setEnabled(true);
										
										Utils.showDialog(getResources().getString(R.string.app_name), 
												getResources().getString(R.string.Autographer_gif_saved), 
												Create.this, 
												new DialogInterface.OnClickListener() {														
													@Override
													public void onClick(DialogInterface dialog, int which) {
														String title = getResources()
																.getString(R.string.Autographer_share);
														startActivity(Utils.createSingleShareIntent(
																mGifUri,
																"image/gif",
																title));
													}
												}, null);
									}
								});			         
							} else {
								requestNextImage(2);
							}
						}
					};
					thread.start();
				}			
			}
		}
		
		
		
	}
	
	/**
	 * Synchronized so frames from separate worker threads are not handed to the encoder at the
	 * same time.
	 */
	private synchronized void addFrameToEncoder(Bitmap b) {
		mEncoder.addFrame(b);
	}
	
	@Override
	protected void onAutographerStateChanged(int newState, int oldState) {
		if (newState == AutographerService.STATE_DISCONNECTED) {
			finish();
		}
		
	}
	
	@Override
	protected void onAutographerServiceBound() {
		// Starts the first pass; every later request is triggered by a reply.
		requestNextImage(2);
	}

	@Override
	protected void onAutographerServiceUnbound() {
		
	}
	
	public void sendPacket(AutographerPacket packet) {
		// Example: if nextId returns 5, the packet goes out with id 200005.
		packet.setId(PACKET_ID_OFFSET + mIdGenerator.nextId());
		super.sendPacket(packet);
	}

	
	public void showBusy(boolean b){
		View v = findViewById(R.id.busyLayout);
		if (b) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}
	public void updateView() {
			image.setImageBitmap(mBitmapList.get(mCurrentImage));
			highlightSpeedFactor(mCurrentSpeedFactor);
			// Example: 10 images at x4 give totalTime 2500 ms, shown as "00:02"; at image 6,
			// elapsedTime is 1500 ms, shown as "00:01".
			int totalTime = 1000 * mBitmapList.size() / mCurrentSpeedFactor;
			int elapsedTime = 1000 * mCurrentImage / mCurrentSpeedFactor;
			
			String  total = String.format(Locale.UK, "%02d:%02d", 
					TimeUnit.MILLISECONDS.toMinutes(totalTime),
					TimeUnit.MILLISECONDS.toSeconds(totalTime) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalTime))
					);
			String  elapsed = String.format(Locale.UK, "%02d:%02d", 
					TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
					TimeUnit.MILLISECONDS.toSeconds(elapsedTime) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime))
					);

			
			TextView text = (TextView) header.findViewById(R.id.text);

			text.setText(elapsed + "/" + total);
	}
	
	/**
	 * Resets all four labels to normal grey, then bolds and colours the one that matches n.
	 */
	public void highlightSpeedFactor(int n) {
		x2.setTypeface(null, Typeface.NORMAL);
		x4.setTypeface(null, Typeface.NORMAL);
		x8.setTypeface(null, Typeface.NORMAL);
		x16.setTypeface(null, Typeface.NORMAL);
		
		int unselectedColor = getResources().getColor(R.color.autographer_dark_gray);
		int selectedColor = getResources().getColor(R.color.autographer_main_blue);
		
		x2.setTextColor(unselectedColor);
		x4.setTextColor(unselectedColor);
		x8.setTextColor(unselectedColor);
		x16.setTextColor(unselectedColor);
		
		TextView selectedView = null;
		
		switch (n) {
			case 2:
				selectedView = x2;
				break;
			case 4:
				selectedView = x4;
				break;
			case 8:
				selectedView = x8;
				break;
			case 16:
				selectedView = x16;
				break;
			default:
				break;
		}	
		selectedView.setTextColor(selectedColor);
		selectedView.setTypeface(null, Typeface.BOLD);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getMenuInflater().inflate(R.menu.create_menu, menu);
		
		getActionBar().setTitle("Create");
		// Save stays disabled until the first pass has loaded every image.
		mMenu.findItem(R.id.action_save).setEnabled(false);
		
		return true;
	}

	private Uri mGifUri;
	private void buildGif() throws IOException, FileNotFoundException {
		showBusy(true);
		String dirPath = Utils.getPictureFolderPath();
		
		File dir = new File( dirPath);
		dir.mkdirs();

		// A millisecond timestamp names each file, so repeated saves write separate GIFs.
		File file = new File(dirPath, System.currentTimeMillis()+".gif");
		if (!file.exists()) file.createNewFile();
		
		mGifUri = Uri.fromFile(file);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		mEncoder = new AnimatedGifEncoder();		
		// Example: x8 gives 125 ms per frame, matching the playback speed.
		mEncoder.setDelay(1000/mCurrentSpeedFactor);//1000ms / #images/second
		mEncoder.setRepeat(0);//repeat forever
		mEncoder.start(bos);
		// no second save until this GIF is finished
		mMenu.findItem(R.id.action_save).setEnabled(false);
		
		// thumbnailsLoaded stays true, so this new pass sends each reply to the encoder instead of
		// the preview list.
		mReceivedImageCount = 0;
		currentRequiredImage = 0;
		requestNextImage(2);
		
		
	}
	/**
	 * Steps through mBitmapList on a main-thread Handler, one frame every PERIOD /
	 * mCurrentSpeedFactor ms. At the last frame it rewinds to 0 and stops.
	 */
	private class ImagePlayer {
		private boolean mmPlaying = false;
		private Handler mmHandler = new Handler ();
		private final static int PERIOD = 1000;
		public ImagePlayer () {}
		private Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mCurrentImage == (mBitmapList.size() -1)) {
					mCurrentImage = 0;
					stop();
				} else {
					mCurrentImage++;
					// Reschedules itself before redrawing; stop removes the pending callback.
					mmHandler.postDelayed( this, PERIOD/mCurrentSpeedFactor );	
					updateView();
				}					
			}
		};
		
		public void play() {
			mmPlaying = true;			
			playImage.setVisibility(View.GONE);
			// The first step waits one frame interval, so the current image stays shown for a full
			// frame.
			mmHandler.postDelayed(runnable, PERIOD/mCurrentSpeedFactor);	
		}
		
		public void stop() {
			mmPlaying = false;	
			playImage.setVisibility(View.VISIBLE);
			mmHandler.removeCallbacks (runnable);	
			updateView();
		}
		
		public boolean isPlaying() {
			return mmPlaying;
		}
		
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
				// If the file or stream cannot be opened, the busy overlay is hidden again and no
				// request pass starts.
				try {
					buildGif();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					showBusy(false);
				} catch (IOException e) {
					e.printStackTrace();
					showBusy(false);
				}				
				return true;
	        default:
	            return super.onOptionsItemSelected(item);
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
