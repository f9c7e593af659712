/*
 * Shows the device's images as a vertical list of date sections, each flattened into header,
 * image-row and loader rows, and handles selecting, deleting, favouriting, tagging and saving
 * them. Sections arrive through addGallerySection in date order and are kept in mGalleryList.
 * mSectionRowList is the flat row list that GallerySectionListAdapter renders, and a nested grid
 * adapter draws each image row. In stream mode, scrolling to either end adds a loader row and asks
 * the GalleryHolder activity for the neighbouring section, which comes back through
 * addGallerySection. Edits go out as device packets whose replies are counted by ImageDeleter or
 * ImageFavouritizer, and results from Detail and Tags return through onActivityResult.
 */
package com.soltadex.autographer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soltadex.autographer.Create;
import com.soltadex.autographer.Detail;
import com.soltadex.autographer.GalleryHolder;
import com.soltadex.autographer.R;
import com.soltadex.autographer.Tags;
import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.gui.MyListView;
import com.soltadex.autographer.gui.NonScrollableGridView;
import com.soltadex.autographer.images.AutographerImage;
import com.soltadex.autographer.images.GallerySection;
import com.soltadex.autographer.images.GallerySectionRow;
import com.soltadex.autographer.util.ALog;
import com.soltadex.autographer.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GalleryFragment extends Fragment implements OnClickListener{
	private static final String TAG = "GalleryFragment";
	
	/**
	 * Duration in milliseconds of the one-page scrolls done by scrollUp and scrollDown.
	 */
	private final int SCROLL_DURATION=300;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; results for
	 * REQUEST_CREATE are not acted on there.
	 */
	private final int REQUEST_DETAIL=0; 
	private final int REQUEST_TAGGING=1;
	private final int REQUEST_CREATE=2;
	/**
	 * The adapter keeps a reference to this same list object, so every change to it here must be
	 * followed by notifyDataSetChanged on the adapter.
	 */
	GallerySectionListAdapter mAdapter;
	ArrayList<GallerySectionRow> mSectionRowList=new ArrayList<GallerySectionRow>();
	/**
	 * Kept in date order: addGallerySection only appends sections that start after the last one
	 * and prepends sections that end before the first.
	 */
	ArrayList<GallerySection> mGalleryList=new ArrayList<GallerySection>();
	/**
	 * Set when a loader row is put at that end and the neighbouring section is requested. Cleared
	 * when that section arrives or on reset, so each end has at most one request in flight.
	 */
	boolean mLoadingTop=false;
	boolean mLoadingBottom=false;
	MyListView mListView;
	LinearLayout mScrollContainer;

	/**
	 * Set by deleteSelected to the first and last images of the selection being deleted.
	 */
	AutographerImage mFirstImageDeleted;
	AutographerImage mLastImageDeleted;
	private int mMode;
	private GalleryHolder mActivity;
	LinearLayout floatingHeader;
	/**
	 * 4 in portrait, 6 in landscape; also picks the row layout and the thumbnail width.
	 */
	int mImagesPerRow=4;

	private ImageDeleter mImageDeleter;
	private ImageFavouritizer mImageFavouritizer;
	/**
	 * Number of images in the rows above the first visible row, updated while scrolling, so a
	 * rebuilt list can be scrolled back to the same images.
	 */
	private int mPastImages=0;
	boolean mSlideSelectionMode=false;

	/**
	 * Rebuilds the row list for the new row width. Every section is re-split into rows, a loader
	 * row that was at either end is put back so a pending load keeps its placeholder, and a fresh
	 * adapter is set. The list then scrolls to the row holding the first image that was on screen.
	 * Example: with one header, then rows of 6, and 8 past images, getSectionRowForPastImageCount
	 * returns row 2, which holds images 7 to 12.
	 */
	public synchronized void onConfigurationChanged(Configuration currentConfig){
		super.onConfigurationChanged(currentConfig);
		ALog.d(TAG, "onConfigurationChanged");
		if (currentConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    mImagesPerRow=6;
		} else if (currentConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		    mImagesPerRow=4;
		}
		// Remember the end rows before clearing, to tell whether loader rows must be restored.
		GallerySectionRow firstRow=null; 
		GallerySectionRow lastRow=null;
		if(mSectionRowList.isEmpty()==false){
			firstRow=mSectionRowList.get(0);
			lastRow=mSectionRowList.get(mSectionRowList.size()-1);
		}
		mSectionRowList.clear();
		for(int i=0;i<mGalleryList.size();i++){
			GallerySection currentGallery=mGalleryList.get(i);
			mSectionRowList.addAll(currentGallery.getRowList(mImagesPerRow));
		}
		// Loader rows belong to no section, so getRowList never makes them and they are re-added
		// by hand at the same ends.
		if(firstRow!=null){
			if(firstRow.getType()==GallerySectionRow.TYPE_LOADER)
				mSectionRowList.add(0,firstRow);
		}
		if(lastRow!=null){
			if(lastRow.getType()==GallerySectionRow.TYPE_LOADER)
				mSectionRowList.add(lastRow);
		}
		mAdapter=new GallerySectionListAdapter(mActivity, mSectionRowList);
		mListView.setAdapter(mAdapter);
		// mPastImages was counted with the old row width; converting it back through an image
		// count lands on the row that now holds that image.
		mListView.setSelection(getSectionRowForPastImageCount(mPastImages));

	}
	/**
	 * Empties both lists and clears the loading flags and the saved position. It needs
	 * onCreateView to have run, since it uses floatingHeader and mAdapter.
	 */
	public synchronized void reset(){
		mGalleryList.clear();
		mSectionRowList.clear();
		floatingHeader.setVisibility(View.INVISIBLE);
		mAdapter.notifyDataSetChanged();
		mLoadingTop=false;
		mLoadingBottom=false;
		mPastImages=0;
	}

	/**
	 * Adds a section without a focused image; see the two-argument form.
	 */
	public synchronized void addGallerySection(GallerySection gallerySection){
		addGallerySection(gallerySection,-1);
	}

	/**
	 * Sums the sizes of the TYPE_ROW rows before index currentSectionRowCount, skipping headers
	 * and loaders. Example: header, row of 4, row of 4, then 3 gives 8. The argument must not
	 * exceed mSectionRowList.size().
	 */
	int getPastImageCount(int currentSectionRowCount){
		int imageCount=0;
		for(int i=0;i<currentSectionRowCount;i++){
			GallerySectionRow current=mSectionRowList.get(i);
			if(current.getType()==GallerySectionRow.TYPE_ROW){
				imageCount+=current.size();
			}
		}
		return imageCount;
	}
	
	/**
	 * Returns the row index that holds image number pastImageCount, counting only images in
	 * TYPE_ROW rows. Example: header, row of 4, row of 4 with pastImageCount 5: row 1 brings the
	 * count to 4, row 2 to 8, which overshoots, so row steps back and 2 is returned. With 0 it
	 * returns 0. A count past the images in mSectionRowList stops at the end of the list.
	 */
	int getSectionRowForPastImageCount(int pastImageCount){
		int row=0;
		int imageCount=0;
				
		while(pastImageCount>imageCount&&row<mSectionRowList.size()){
			GallerySectionRow current=mSectionRowList.get(row);
			if(current.getType()==GallerySectionRow.TYPE_ROW){
				imageCount+=current.size();
			}
			row++;
			if(imageCount>pastImageCount)
				row--;
		}
		ALog.d(TAG, "row: "+row+", imageCount: "+imageCount);
		return row;
	}
	
	/**
	 * Inserts a section and scrolls so the view stays near its place. The first section is simply
	 * added; if selectedImageIndex is 0 or more, the list scrolls to the last row that contains
	 * that index. A later section is appended if it starts after the last loaded date, or
	 * prepended if it ends before the first. Either way the loader row at that end is removed and
	 * its loading flag cleared. A section overlapping the loaded range fits neither case and is
	 * not added, though the adapter is still notified.
	 */
	public synchronized void addGallerySection(GallerySection gallerySection,int selectedImageIndex){
		int rowPositionFocus=-1;
		if(mGalleryList.isEmpty()){
			mGalleryList.add(gallerySection);
			ArrayList<GallerySectionRow> rowList=gallerySection.getRowList(mImagesPerRow);
			mSectionRowList.addAll(rowList);
			if(selectedImageIndex>=0){
				// No break, so if several rows report the index, the last of them is focused.
				for(int i=0;i<mSectionRowList.size();i++){
					GallerySectionRow sectionRow=mSectionRowList.get(i);
					if(sectionRow.containsIndex(selectedImageIndex))
						rowPositionFocus=i;
				}
			}
		}else{
			// The loaded range runs from the first section's first date to the last section's last
			// date.
			Date lastDate=mGalleryList.get(mGalleryList.size()-1).getLastDate();
			Date firstDate=mGalleryList.get(0).getFirstDate();

			if(gallerySection.getFirstDate().compareTo(lastDate)>0){
				mGalleryList.add(gallerySection);
				if(mSectionRowList.get(mSectionRowList.size()-1).getType()==GallerySectionRow.TYPE_LOADER){
					mSectionRowList.remove(mSectionRowList.size()-1);
				}
				ArrayList<GallerySectionRow> rowList=gallerySection.getRowList(mImagesPerRow);
				mSectionRowList.addAll(rowList);
				mLoadingBottom=false;
				rowPositionFocus=mListView.getFirstVisiblePosition()+1;
			}else if(gallerySection.getLastDate().compareTo(firstDate)<0){
				mGalleryList.add(0,gallerySection);
				if(mSectionRowList.get(0).getType()==GallerySectionRow.TYPE_LOADER){
					mSectionRowList.remove(0);
				}
				ArrayList<GallerySectionRow> rowList=gallerySection.getRowList(mImagesPerRow);
				mSectionRowList.addAll(0,rowList);
				mLoadingTop=false;
				// Prepending shifts every old row down by rowList.size(). Selecting the last new
				// row puts it at the top, so the rows that were showing stay just below it.
				// Example: 5 new rows go in at 0 to 4 and row 4 becomes the first one shown.
				rowPositionFocus=rowList.size()-1;
			}
		}
		mAdapter.notifyDataSetChanged();
		if(rowPositionFocus>=0)
			mListView.setSelection(rowPositionFocus);
		// The floating header stays hidden until some section has been added.
		floatingHeader.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the row width from the current orientation, then wires up the list view, its adapter
	 * and the floating header. That header is added as an extra child over the list and copies the
	 * header of the section at the top. The scroll listener keeps the header in step and starts
	 * loading at the ends.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ALog.d(TAG, mMode+" onCreateView");
		int orientation=mActivity.getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mImagesPerRow=6;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mImagesPerRow=4;
		}
		View mainView=inflater.inflate(R.layout.gallery, container, false);
		mListView=(MyListView)mainView.findViewById(R.id.list);

		mAdapter=new GallerySectionListAdapter(mActivity, mSectionRowList);
		mListView.setAdapter(mAdapter);
		mListView.setActivity(mActivity);
		mListView.setFragment(this);

		
		// Inflated without attaching and then added by hand, so it sits in mainView over the list.
		// The casts assume the gallery layout's root is a ViewGroup, and onScroll casts the
		// header's params to FrameLayout.LayoutParams.
		floatingHeader=(LinearLayout) inflater.inflate(R.layout.gallery_header, (ViewGroup) mainView, false);
		((ViewGroup)mainView).addView(floatingHeader);

		((TextView)floatingHeader.findViewById(R.id.leftText)).setText("floatingL");
		((TextView)floatingHeader.findViewById(R.id.rightText)).setText("floatingR");
		floatingHeader.setVisibility(View.INVISIBLE);

		//To enable loading "autoloading" on scroll
		mListView.setOnScrollListener(new OnScrollListener() {
			// Values from the latest onScroll and onScrollStateChanged, read by isScrollCompleted
			// to tell whether an end of the list is on screen.
			private int currentScrollState;
			private int currentVisibleItemCount;
			private int currentFirstVisibleItem;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// With no child views yet, firstVisibleItem cannot be looked up in the row list.
				if(visibleItemCount==0)return;

				this.currentFirstVisibleItem=firstVisibleItem;
				this.currentVisibleItemCount=visibleItemCount;
				GallerySectionRow firstRow=mSectionRowList.get(firstVisibleItem);

				// Each pass starts from the default of full height at the top; the push-up below
				// then shrinks or shifts the header.
				FrameLayout.LayoutParams defaultParams=(FrameLayout.LayoutParams) floatingHeader.getLayoutParams();
				defaultParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
				floatingHeader.setLayoutParams(defaultParams);

				floatingHeader.setY(0);

				if(firstRow.getType()==GallerySectionRow.TYPE_LOADER){
					floatingHeader.setVisibility(View.INVISIBLE);
				}
				if(firstRow.getType()==GallerySectionRow.TYPE_HEADER||firstRow.getType()==GallerySectionRow.TYPE_ROW){
					floatingHeader.setVisibility(View.VISIBLE);
					if(mMode==GalleryHolder.MODE_CHAPTERS){
						((TextView)floatingHeader.findViewById(R.id.leftText)).setText(firstRow.getGallery().getFirstImage().getDateDayMonthString());
						((TextView)floatingHeader.findViewById(R.id.rightText)).setText("");
					}else if(mMode==GalleryHolder.MODE_STREAM){
						((TextView)floatingHeader.findViewById(R.id.leftText)).setText(firstRow.getGallery().getFirstImage().getDayString());
					}
				}
				// Only a row at the top can have the next section's header right under it, and
				// only then is the saved position updated.
				if(firstRow.getType()==GallerySectionRow.TYPE_ROW){
					mPastImages=getPastImageCount(currentFirstVisibleItem);
					floatingHeader.setVisibility(View.VISIBLE);
					GallerySectionRow secondRow=mSectionRowList.get(firstVisibleItem+1);
					if(secondRow.getType()==GallerySectionRow.TYPE_HEADER){
						final int wantedPosition = firstVisibleItem;
						// Index of the top row among the list's child views, which are numbered
						// from the first visible position, not counting the list's own header
						// views.
						final int firstPosition = view.getFirstVisiblePosition() - ((ListView)view).getHeaderViewsCount();

						final int wantedChild = wantedPosition - firstPosition;
						if (wantedChild < 0 || wantedChild >= view.getChildCount()) {
							ALog.d(TAG,"Unable to get view for desired position, because it's not being displayed on screen.");
						}else{
							final View listItem = mListView.getChildAt(wantedChild);
							int floatingBodyHeight=floatingHeader.findViewById(R.id.body).getHeight();
							int floatingShadowHeight=floatingHeader.findViewById(R.id.shadow).getHeight();
							float firstViewY=listItem.getY();
							float firstHeight=listItem.getHeight();

							// Bottom edge of the top row in list coordinates, which is where the
							// next section's header begins.
							float actualFirstHeight=firstViewY+firstHeight;					

							// Pushes the floating header away as the next header meets it. Example
							// with a body of 40 and a shadow of 8: a bottom edge at 44 trims the
							// height to 44, cutting part of the shadow; an edge at 30 keeps the
							// height at 40 and moves the header up by 10; an edge at 48 or more
							// shows the full 48.
							if(actualFirstHeight<floatingBodyHeight+floatingShadowHeight){
								if(actualFirstHeight>floatingBodyHeight){
									FrameLayout.LayoutParams floatingParams=(FrameLayout.LayoutParams) floatingHeader.getLayoutParams();
									floatingParams.height=(int) actualFirstHeight;
									floatingHeader.setLayoutParams(floatingParams);
								}else{
									FrameLayout.LayoutParams floatingParams=(FrameLayout.LayoutParams) floatingHeader.getLayoutParams();
									floatingParams.height=floatingBodyHeight;
									floatingHeader.setLayoutParams(floatingParams);
									floatingHeader.setY(-(floatingBodyHeight-actualFirstHeight));
								}
							}else{
								FrameLayout.LayoutParams floatingParams=(FrameLayout.LayoutParams) floatingHeader.getLayoutParams();
								floatingParams.height=floatingBodyHeight+floatingShadowHeight;
								floatingHeader.setLayoutParams(floatingParams);
							}

						}
					}
				}

				// A row that starts a section shows its top shadow, except when it sits right
				// under a header that fills the first visible slot. getView always resets this
				// shadow to gone, so only this loop turns it on.
				for(int i=view.getFirstVisiblePosition();i<=view.getLastVisiblePosition();i++){
					GallerySectionRow currentRow=((GallerySectionListAdapter)mListView.getAdapter()).getItem(i);
					if(currentRow.getType()==GallerySectionRow.TYPE_ROW&&currentRow.getFirst()==currentRow.getGallery().getFirstImage()){
						View topView=view.getChildAt(i-view.getFirstVisiblePosition());

						topView.findViewById(R.id.topShadow).setVisibility(View.VISIBLE);
						if(i-1==view.getFirstVisiblePosition()&&((GallerySectionListAdapter)view.getAdapter()).getItem(i-1).getType()==GallerySectionRow.TYPE_HEADER){
							topView.findViewById(R.id.topShadow).setVisibility(View.GONE);
						}

					}
				}

				// In the stream each header's right text shows the time range of the visible part of
				// its section: the first time, then the time of the section's last row or of the
				// last visible row. Rows whose header is off screen or in the first slot write
				// their range into the floating header.
				if(mMode==GalleryHolder.MODE_STREAM){
					// Example: a header at i, then rows at i+1 and i+2, with i+2 last in its
					// section. The header's right text becomes that section's first image time, a
					// dash, and the last time of row i+2. If the top slot is a row, previousView
					// stays null, so the range starts from that row's first time and goes to the
					// floating header.
					View previousView=null;
					// Index just past the last visible row; a section that runs past the screen
					// ends its range at the last visible row.
					int finalIndex=firstVisibleItem+visibleItemCount;
					String sequenceFirstTime=null;
					for(int i=firstVisibleItem;i<finalIndex;i++){
						int iView=i-firstVisibleItem;
						GallerySectionRow currentRow=mSectionRowList.get(i);
						if(currentRow.getType()==GallerySectionRow.TYPE_HEADER&&i!=firstVisibleItem){
							previousView=view.getChildAt(iView);
							sequenceFirstTime=currentRow.getGallery().getFirstImage().getTimeString();
						}
						if(currentRow.getType()==GallerySectionRow.TYPE_ROW){
							if(previousView==null&&sequenceFirstTime==null){
								sequenceFirstTime=currentRow.getFirst().getTimeString();
							}
							if(currentRow.isLastInGallery()||i==finalIndex-1){
								String lastTime=currentRow.getLast().getTimeString();

								if(previousView!=null){
									((TextView)previousView.findViewById(R.id.rightText)).setText(sequenceFirstTime+"-"+lastTime);
								}else{
									((TextView)floatingHeader.findViewById(R.id.rightText)).setText(sequenceFirstTime+"-"+lastTime);
								}
							}
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading is only checked when the state becomes idle, so a fling triggers it once
				// it stops.
				this.currentScrollState = scrollState;
				this.isScrollCompleted();
			}
			/**
			 * Method to be called when the scrolling completes
			 */
			private void isScrollCompleted() {
				// In stream mode, once scrolling stops at the top and the first section does not
				// start at device index 0, a loader row goes in at the top and the section before
				// the first loaded image is requested. The bottom works the same way when the last
				// section ends before the device's last image, for example last index 99 with 150
				// images on the device. Each loading flag is tested before getGallery(), so while
				// a loader row with a null gallery sits at that end, the test stops early.
				if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {
					if(mMode==GalleryHolder.MODE_STREAM){
						if(currentFirstVisibleItem==0&&mLoadingTop==false
								&&mSectionRowList.get(0).getGallery().getFirstIndex()>0){
							mLoadingTop=true;
							mSectionRowList.add(0,new GallerySectionRow(null,GallerySectionRow.TYPE_LOADER));
							// The loader row is in place before the request goes out, so it is
							// already there when the arriving section removes it.
							mAdapter.notifyDataSetChanged();
							mActivity.requestGalleryBefore(mGalleryList.get(0).getFirstImage());
						}
						if(currentFirstVisibleItem+currentVisibleItemCount==mSectionRowList.size()&&mLoadingBottom==false
								&&mSectionRowList.get(mSectionRowList.size()-1).getGallery().getLastIndex()<mActivity.getDeviceImageCount()-1){
							mLoadingBottom=true;
							mSectionRowList.add(new GallerySectionRow(null,GallerySectionRow.TYPE_LOADER));
							mAdapter.notifyDataSetChanged();
							ALog.d(TAG, "pre requestGalleryAfter");
							mActivity.requestGalleryAfter(mGalleryList.get(mGalleryList.size()-1).getLastImage());
						}
					}
				}

			}        
		});
		return mainView;
	}

	@Override 
	public void onStart(){
		super.onStart();
	}
	/**
	 * The host must be a GalleryHolder or the cast fails; every later use of mActivity relies on
	 * this assignment.
	 */
	public void onAttach(Activity activity){
		super.onAttach(activity); 
		mActivity=(GalleryHolder)getActivity();
	}
	public void onActivityCreated(Bundle savedInstanceState){
		ALog.d(TAG, mMode+" onActivityCreated");

		super.onActivityCreated(savedInstanceState);


	}
	/**
	 * Chapters or stream mode decides header texts, badges, click behaviour and whether the ends
	 * load. Nothing here redraws on change, so views already built keep the old mode until they
	 * are rebound.
	 */
	public void setMode(int mode){
		mMode=mode;
	}
	@Override
	public void onClick(View v){

	}
	/**
	 * Clears the selection in every loaded section, then refreshes the title, buttons and
	 * thumbnails.
	 */
	public void clearSelection(){
		for(GallerySection currentSection:mGalleryList){
			currentSection.clearSelected();
		}
		updateSelectionViews();
		((GallerySectionListAdapter)mListView.getAdapter()).notifyDataSetChanged();
	}
	/**
	 * Counts only the selections in the loaded sections.
	 */
	public int getSelectionCount(){
		int count=0;
		for(GallerySection currentSection:mGalleryList){
			count+=currentSection.getSelectedCount();
		}
		return count;
	}
	/**
	 * The title is a prompt or a plural count, and the clear action and bottom-bar buttons are
	 * enabled only while something is selected.
	 */
	public void updateSelectionViews() {
		int selectionCount=getSelectionCount();
		String title;
		if(selectionCount==0){
			title=getResources().getString(R.string.Autographer_select_images);
			mActivity.enableOption(R.id.action_clear, false);
			mActivity.enableSelectionBottomBarButtons(false);
		}else{
			title=getResources().getQuantityString(R.plurals.Autographer_d_images, selectionCount, selectionCount);
			mActivity.enableOption(R.id.action_clear, true);
			mActivity.enableSelectionBottomBarButtons(true);
		}
		mActivity.getActionBar().setTitle(title);

	}
	/**
	 * Scrolls by one full list height, that is, one page.
	 */
	public void scrollDown() {
		int distance=mListView.getHeight();
		mListView.smoothScrollBy(distance, SCROLL_DURATION);

	}
	public void scrollUp() {
		int distance=mListView.getHeight();
		mListView.smoothScrollBy(-distance, SCROLL_DURATION);
	}
	/**
	 * Gathers the selection from all sections, in section order, and hands it to a new
	 * ImageDeleter. At least one image must be selected: with none, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public void deleteSelected(){
		ArrayList<AutographerImage> selectedImages=new ArrayList<AutographerImage>();
		for(int i=0;i<mGalleryList.size();i++){
			selectedImages.addAll(mGalleryList.get(i).getSelected());
		}
		mFirstImageDeleted=selectedImages.get(0);
		mLastImageDeleted=selectedImages.get(selectedImages.size()-1);
		ALog.d(TAG, "111lastdeletedimageindex"+mLastImageDeleted.getIndex());
		ALog.d(TAG, "111firstdeletedimageindex"+mFirstImageDeleted.getIndex());
		mImageDeleter=new ImageDeleter(selectedImages);
		mImageDeleter.startDeletion();	
	}
	@Override
	public void onDestroy(){
		ALog.d(TAG, "onDestroy");
		super.onDestroy();
	}
	/**
	 * Lets the host route each device reply to the current batch; these are null until the first
	 * delete or favourite batch starts.
	 */
	public ImageDeleter getImageDeleter() {
		return mImageDeleter;
	}
	public ImageFavouritizer getImageFavouritizer() {
		return mImageFavouritizer;
	}
	/**
	 * Tracks one batch of deletions: startDeletion sends one DeleteImage packet per image, and
	 * each reply must lead to one call of onSingleDeletionPerformed. When the count reaches the
	 * batch size, the local lists are pruned. With an empty list no packet is sent, and the count,
	 * checked only after an increment, cannot finish the batch.
	 */
	public class ImageDeleter{
		ArrayList<AutographerImage> mmSelectedImages;
		int mmDeletedImages;
		ImageDeleter(ArrayList<AutographerImage> selectedImages){
			mmSelectedImages=selectedImages;
		}
		public void startDeletion(){
			mActivity.showBusy(true);
			mmDeletedImages=0;
			for(int i=0;i<mmSelectedImages.size();i++){
				PacketBodyBuilder bodyBuilder=new PacketBodyBuilder();
				// Each packet body holds only the image id.
				bodyBuilder.addString(mmSelectedImages.get(i).getId());
				AutographerPacket packet=new AutographerPacket("DeleteImage",
						bodyBuilder.getByteArray());
				mActivity.sendPacket(packet);
			}
		}
		/**
		 * Synchronized so that concurrent calls don't lose an increment. The batch finishes only
		 * when the count equals the batch size exactly, so missing replies leave it open.
		 */
		public synchronized void onSingleDeletionPerformed(){
			mmDeletedImages++;
			if(mmDeletedImages==mmSelectedImages.size()){
				onDeletionFinished();
			}
		}
		/**
		 * Lowers the device image count by the batch size, removes the images from each section,
		 * drops sections left empty and rebuilds the rows. If no rows remain, selection mode ends
		 * and the bottom bar and mode are switched.
		 */
		private void onDeletionFinished(){
			int oldImageCount=mActivity.getDeviceImageCount();
			mActivity.setDeviceImageCount(oldImageCount-mmDeletedImages);
			Iterator<GallerySection> iterator=mGalleryList.iterator(); 
			while(iterator.hasNext()){
				GallerySection currentGallery=iterator.next();
				currentGallery.deleteImages(mmSelectedImages);
				if(currentGallery.isEmpty()==true){
					iterator.remove();
				}
			}
			mSectionRowList.clear();
			for(GallerySection currentGallery:mGalleryList){
				mSectionRowList.addAll(currentGallery.getRowList(mImagesPerRow));
			}
			((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
			updateSelectionViews();
			mActivity.requestCollections();
			mActivity.showBusy(false);
			if(mSectionRowList.size()==0){
				mActivity.enableSelection(false);
				mActivity.switchBottomBar();
				mActivity.switchMode();
			}
		}
	}
	/**
	 * Toggles favourites for a batch. If every selected image is already a favourite, each is sent
	 * a 0 flag and unset; otherwise each is sent 1 and set. Example: three selected with two
	 * favourites sends 1 to all three, so all end up favourites.
	 */
	public class ImageFavouritizer{
		ArrayList<AutographerImage> mmSelectedImages;
		int mmFavouritizedImages;
		boolean mmAllFavourites;
		ImageFavouritizer(ArrayList<AutographerImage> selectedImages){
			mmAllFavourites=true;
			mmSelectedImages=selectedImages;
		}
		public void startFavouritizing(){
			mActivity.showBusy(true);
			mmFavouritizedImages=0;
			mmAllFavourites=true;
			for(AutographerImage current:mmSelectedImages){
				if(!current.isFavourite()){
					mmAllFavourites=false;
				}
			}

			for(int i=0;i<mmSelectedImages.size();i++){
				AutographerImage currentImage=mmSelectedImages.get(i);
				PacketBodyBuilder bodyBuilder=new PacketBodyBuilder();
				bodyBuilder.addString(currentImage.getId());
				if(mmAllFavourites){
					bodyBuilder.addByte((byte) 0);
				}else{
					bodyBuilder.addByte((byte) 1);
				}
				AutographerPacket packet=new AutographerPacket("SetFavourite",
						bodyBuilder.getByteArray());
				mActivity.sendPacket(packet);
			}
		}
		/**
		 * Counted like deletions; the local flags change only after the count reaches the batch
		 * size.
		 */
		public synchronized void onSingleFavouriteSet(){
			mmFavouritizedImages++;
			if(mmFavouritizedImages==mmSelectedImages.size()){
				onFavoritizingFinished();
			}
		}
		/**
		 * Applies locally the same choice that was sent to the device.
		 */
		private void onFavoritizingFinished(){
			for(int i=0;i<mmSelectedImages.size();i++){
				if(mmAllFavourites==true){
					mmSelectedImages.get(i).setFavourite(false);
				}else{
					mmSelectedImages.get(i).setFavourite(true);

				}
			}

			((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
			mActivity.showBusy(false);
		}

	}
	/**
	 * Deletes a given list directly rather than the selection, and leaves mFirstImageDeleted and
	 * mLastImageDeleted as they were.
	 */
	public void deleteImages(ArrayList<AutographerImage> selectedImages){
		mImageDeleter=new ImageDeleter(selectedImages);
		mImageDeleter.startDeletion();
	}

	/**
	 * Flips the flag of each image whose id is listed rather than setting it, so applying the same
	 * list twice restores the old state. Only loaded sections are touched.
	 */
	public void imagesWereFavoritized(ArrayList<String> favoritizedIds){
		for(int i=0;i<mGalleryList.size();i++){
			GallerySection currentGallery=mGalleryList.get(i);
			for(int j=0;j<currentGallery.size();j++){
				AutographerImage currentImage=currentGallery.get(j);
				if(favoritizedIds.contains(currentImage.getId())){
					currentImage.switchFavourite();
				}
			}

		}
		((BaseAdapter)this.mListView.getAdapter()).notifyDataSetChanged();
	}
	/**
	 * An id found in both lists ends up untagged, because the untag check runs second.
	 */
	public void imagesWereTagged(ArrayList<String> taggedIds,ArrayList<String>untaggedIds){
		ALog.d(TAG, " tagged "+taggedIds);
		ALog.d(TAG, " untagged "+untaggedIds);
		for(int i=0;i<mGalleryList.size();i++){
			GallerySection currentGallery=mGalleryList.get(i);
			for(int j=0;j<currentGallery.size();j++){
				AutographerImage currentImage=currentGallery.get(j);
				if(taggedIds.contains(currentImage.getId())){
					currentImage.setHasTags(true);
				}
				if(untaggedIds.contains(currentImage.getId())){
					currentImage.setHasTags(false);
				}
			}

		}
		((BaseAdapter)this.mListView.getAdapter()).notifyDataSetChanged();
	}
	/**
	 * Applies deletions reported from elsewhere. The device count drops by the number of ids, even
	 * for ids not loaded here, and then the sections and rows are rebuilt as in ImageDeleter.
	 * Unlike ImageDeleter, it neither updates the selection title nor switches the bottom bar.
	 */
	public void imagesWereDeleted(ArrayList<String> deletedIds){
		mActivity.showBusy(true);
		ALog.d(TAG, "deletedIds "+deletedIds.toString());
		int oldImageCount=mActivity.getDeviceImageCount();
		mActivity.setDeviceImageCount(oldImageCount-deletedIds.size());
		Iterator<GallerySection> iterator=mGalleryList.iterator(); 
		while(iterator.hasNext()){
			GallerySection currentGallery=iterator.next();
			currentGallery.deleteImagesById(deletedIds);
			if(currentGallery.isEmpty()==true){
				iterator.remove();
			}
		}
		mSectionRowList.clear();
		for(GallerySection currentGallery:mGalleryList){
			mSectionRowList.addAll(currentGallery.getRowList(mImagesPerRow));
		}
		((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
		mActivity.requestCollections();
		mActivity.showBusy(false);
		if(mSectionRowList.size()==0){
			mActivity.enableSelection(false);
			mActivity.switchMode();
		}
	}
	/**
	 * Applies the edits reported by Detail and Tags; a result other than RESULT_OK, or a
	 * REQUEST_CREATE result, changes nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		ALog.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode==REQUEST_DETAIL){
			if(resultCode==Activity.RESULT_OK){
				ALog.d(TAG, "ActivityResult OK");
				ArrayList<String> deletedIds = data.getStringArrayListExtra("deletedIds");
				// Deletions go first, so the tag and favourite updates below only visit images
				// that are still loaded.
				if(deletedIds!=null)imagesWereDeleted(deletedIds);
				ArrayList<String> taggedIds = data.getStringArrayListExtra("taggedIds");
				ArrayList<String> untaggedIds = data.getStringArrayListExtra("untaggedIds");
				imagesWereTagged(taggedIds,untaggedIds);
				
				ArrayList<String> favouriteIds = data.getStringArrayListExtra("favouriteIds");
				if(favouriteIds!=null)imagesWereFavoritized(favouriteIds);
			}
		}else if(requestCode==REQUEST_TAGGING){
			if(resultCode==Activity.RESULT_OK){
				ArrayList<String> taggedIds = data.getStringArrayListExtra("taggedIds");
				ArrayList<String> untaggedIds = data.getStringArrayListExtra("untaggedIds");
				if(taggedIds!=null)imagesWereTagged(taggedIds,untaggedIds);
			}
		}
	}
	/**
	 * Builds the selection in section order and starts a favourite batch with it.
	 */
	public void setSelectedAsFavourite() {
		ArrayList<AutographerImage> selectedImages=new ArrayList<AutographerImage>();
		for(int i=0;i<mGalleryList.size();i++){
			selectedImages.addAll(mGalleryList.get(i).getSelected());
		}
		mImageFavouritizer=new ImageFavouritizer(selectedImages);
		mImageFavouritizer.startFavouritizing();

	}
	/**
	 * Tags gets the selected ids and returns taggedIds and untaggedIds to onActivityResult.
	 */
	public void launchTags(){
		ArrayList<String> selectedIds=getSelectedIds();
		Intent intent = new Intent(mActivity, Tags.class);
		intent.putStringArrayListExtra("idList", selectedIds);
		startActivityForResult(intent, REQUEST_TAGGING);
	}
	public void launchCreate(){
		ArrayList<String> selectedIds=getSelectedIds();
		// Create is given at most 50 ids; a larger selection gets an alert instead.
		if(selectedIds.size()<=50){
			Intent intent = new Intent(mActivity, Create.class);
			intent.putStringArrayListExtra("idList", selectedIds);
			startActivityForResult(intent, REQUEST_CREATE);
		}else{
			Utils.showAlert(getResources().getString(R.string.Autographer_maximum_length), 
					getResources().getString(R.string.Autographer_up_to_50_frames),
					getActivity());
		}

	}
	/**
	 * Maps the flat row list to item views and caches one GallerySectionAdapter per row object, so
	 * an image row keeps its grid adapter across rebinds.
	 */
	public class GallerySectionListAdapter extends BaseAdapter{
		ArrayList<GallerySectionRow> mmSectionRowList;
		ArrayList<GallerySection> mmGallerySectionList;
		private LayoutInflater mmInflater;
		/**
		 * Keyed by row object. The cache only grows while this adapter lives;
		 * onConfigurationChanged makes a new adapter with an empty cache.
		 */
		Map<GallerySectionRow,GallerySectionAdapter> mmGallerySectionAdapters;
		public GallerySectionListAdapter(Context context, ArrayList<GallerySectionRow> sectionRowList){
			mmInflater = LayoutInflater.from(context);
			mmSectionRowList=sectionRowList;
			mmGallerySectionAdapters=new HashMap<GallerySectionRow,GallerySectionAdapter>();

		}
		@Override
		public int getCount() {
			return mmSectionRowList.size();
		}
		@Override
		public void notifyDataSetChanged(){
			super.notifyDataSetChanged();
			ALog.d(TAG, "notifyDataSetChanged");
			ArrayList<GallerySectionAdapter> adapterList=new ArrayList<GallerySectionListAdapter.GallerySectionAdapter>(mmGallerySectionAdapters.values());
			for(GallerySectionAdapter currentAdapter:adapterList){
				currentAdapter.notifyDataSetChanged();
			}
		}
		@Override
		public GallerySectionRow getItem(int position) {
			return mmSectionRowList.get(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final GallerySectionRow currentRow=getItem(position);
			// convertView is only reused within one type, because getItemViewType returns the row
			// type.
			if(getItemViewType(position)==GallerySectionRow.TYPE_ROW){
				if(convertView==null){
					// The layout is chosen when the view is first made, by the row width at that
					// moment.
					if(mImagesPerRow==4){
						convertView = mmInflater.inflate(R.layout.gallery_row, parent, false);
					}else{
						convertView = mmInflater.inflate(R.layout.gallery_row_land, parent, false);
					}
				}
				GallerySectionAdapter sectionRowAdapter=mmGallerySectionAdapters.get(currentRow);
				if(sectionRowAdapter==null){
					sectionRowAdapter=new GallerySectionAdapter(mActivity, mmSectionRowList.get(position));
					mmGallerySectionAdapters.put(currentRow, sectionRowAdapter);
				}
				NonScrollableGridView section=(NonScrollableGridView)(convertView.findViewById(R.id.grid));

				section.setAdapter(sectionRowAdapter);

				// A section's last row shows a bottom shadow. The top shadow is reset here and
				// turned on by the scroll listener.
				if(currentRow.getLast()==currentRow.getGallery().getLastImage()){
					convertView.findViewById(R.id.bottomShadow).setVisibility(View.VISIBLE);
				}else{
					convertView.findViewById(R.id.bottomShadow).setVisibility(View.GONE);
				}
				convertView.findViewById(R.id.topShadow).setVisibility(View.GONE);

			}else if(getItemViewType(position)==GallerySectionRow.TYPE_HEADER){
				if(convertView==null){
					convertView=mmInflater.inflate(R.layout.gallery_header, parent, false);
				}
				// Headers in the list hide their shadow; only the floating header uses it.
				convertView.findViewById(R.id.shadow).setVisibility(View.GONE);
				if(mMode==GalleryHolder.MODE_CHAPTERS){
					((TextView)convertView.findViewById(R.id.leftText)).setText(currentRow.getGallery().getFirstImage().getDateDayMonthString());
					((TextView)convertView.findViewById(R.id.rightText)).setText("");
				}else if (mMode==GalleryHolder.MODE_STREAM){
					((TextView)convertView.findViewById(R.id.leftText)).setText(currentRow.getGallery().getFirstImage().getDayString());
				}

				// A grid adapter is cached for the header row too, though no grid is bound to it
				// here.
				GallerySectionAdapter sectionRowAdapter=mmGallerySectionAdapters.get(currentRow);
				if(sectionRowAdapter==null){
					mmGallerySectionAdapters.put(currentRow, new GallerySectionAdapter(mActivity, mmSectionRowList.get(position)));
				}
			}else if(getItemViewType(position)==GallerySectionRow.TYPE_LOADER){
				if(convertView==null){
					convertView=mmInflater.inflate(R.layout.loader_row, parent, false);
				}
			}
			convertView.setTag(position);
			return convertView;

		}
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		@Override
		public int getItemViewType(int position){
			return getItem(position).getType();
		}
		/**
		 * Grid adapter for one image row: one thumbnail per image, with its badges, selection
		 * overlay, and click, long-click and touch handlers.
		 */
		public class GallerySectionAdapter extends BaseAdapter{
			private LayoutInflater mmmInflater;
			private GallerySectionRow mmmGallerySectionRow;


			public GallerySectionAdapter(Context context, GallerySectionRow gallerySectionRow){
				mmmInflater = LayoutInflater.from(context);
				mmmGallerySectionRow=gallerySectionRow;
			}
			@Override
			public int getCount() {
				return mmmGallerySectionRow.size();
			}

			@Override
			public Object getItem(int position) {
				return mmmGallerySectionRow.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The grid's own adapter, passed with the image to the image request handler.
				final GallerySectionAdapter parentAdapter=(GallerySectionAdapter) ((NonScrollableGridView)(parent)).getAdapter();
				if(convertView == null){
					convertView = mmmInflater.inflate(R.layout.image_thumbnail, parent, false);
					// Square cells sized so that one row fills the list width, for example 1080
					// pixels with 4 per row gives 270. Set only when the view is inflated, so it
					// relies on the list having been laid out.
					int childSize=mListView.getWidth()/mImagesPerRow;
					convertView.setLayoutParams(new AbsListView.LayoutParams(childSize,childSize));
				}

				final AutographerImage currentImage=((AutographerImage)getItem(position));
				((TextView) convertView.findViewById(R.id.time)).setText(currentImage.getTimeString());

				if(mMode==GalleryHolder.MODE_STREAM){
					if(currentImage.isFavourite()==true){
						convertView.findViewById(R.id.hasFav).setVisibility(View.VISIBLE);
					}else{
						convertView.findViewById(R.id.hasFav).setVisibility(View.GONE);

					}
					if(currentImage.doesHasTags()==true){
						convertView.findViewById(R.id.hasTags).setVisibility(View.VISIBLE);
					}else{
						convertView.findViewById(R.id.hasTags).setVisibility(View.GONE);

					}
					if(currentImage.isBurst()==true){
						convertView.findViewById(R.id.isBurst).setVisibility(View.VISIBLE);
					}else{
						convertView.findViewById(R.id.isBurst).setVisibility(View.GONE);

					}
				}else{
					convertView.findViewById(R.id.hasFav).setVisibility(View.GONE);
					convertView.findViewById(R.id.hasTags).setVisibility(View.GONE);
					convertView.findViewById(R.id.isBurst).setVisibility(View.GONE);
				}
				final ImageView imageView=((ImageView)convertView.findViewById(R.id.image));
				imageView.setContentDescription(currentImage.getTimeStringWithSeconds());

				AutographerImage imageTag=(AutographerImage)imageView.getTag();
				// Reload only when the view shows another image or has no bitmap yet
				if(imageTag!=currentImage||((BitmapDrawable)imageView.getDrawable()).getBitmap()==null){
					// The image's own bitmap; null means it has to be requested.
					final Bitmap bitmap=currentImage.getBitmap();
					if(bitmap==null){
						// run() is called directly rather than start(), so the body runs at once
						// on the calling thread. It blanks and tags the view and hands the
						// request, with this grid's adapter, to the activity's handler.
						Thread imageRequestThread=new Thread(){
							public void run(){
								imageView.setVisibility(View.INVISIBLE);
								imageView.setImageBitmap(null);
								mActivity.getImageRequestHandler().request(currentImage,parentAdapter);
								imageView.setTag(currentImage);
							}
						};
						imageRequestThread.run();
					}else{
						imageView.setVisibility(View.VISIBLE);

						imageView.setImageBitmap(bitmap);
						// A freshly arrived bitmap fades in once. The flag is cleared only when
						// the animation ends, so a rebind before then starts it again.
						if(currentImage.isPendingAnimation()==true){
							final Animation fadeInAnimation=AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
							fadeInAnimation.setAnimationListener(new AnimationListener(){
								@Override
								public void onAnimationEnd(Animation animation) {
									currentImage.setPendingAnimation(false);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}

								@Override
								public void onAnimationStart(Animation animation) {

								}
							});
							imageView.startAnimation(fadeInAnimation);
						}
						imageView.setTag(currentImage);
					}
				}
				// Selection is stored in the section, so the overlay follows the image whichever
				// row object shows it.
				if(mmmGallerySectionRow.getGallery().isSelected(currentImage)){
					convertView.findViewById(R.id.selector).setVisibility(View.VISIBLE);
				}else{
					convertView.findViewById(R.id.selector).setVisibility(View.GONE);
				}
				// Times show on chapter thumbnails and are hidden in the stream, where the headers
				// show the time ranges.
				if(mMode==GalleryHolder.MODE_CHAPTERS){
					convertView.findViewById(R.id.time).setVisibility(View.VISIBLE);
				}
				if(mMode==GalleryHolder.MODE_STREAM){
					convertView.findViewById(R.id.time).setVisibility(View.GONE);
				}
				// Outside selection mode, the chapters switch to the stream at this image and the
				// stream opens Detail on its images at this one. In selection mode clicks do nothing; the touch
				// listener toggles instead.
				convertView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(mActivity.isSelectionEnabled()==false){
							if(mMode==GalleryHolder.MODE_STREAM){
								Intent intent = new Intent(mActivity, Detail.class);
								ArrayList<String> idList=new ArrayList<String>();
								// Detail gets the ids of all loaded images, in section order, and
								// this image's place among them.
								for(AutographerImage image:getAllImages()){
									idList.add(image.getId());
								}
								intent.putStringArrayListExtra("idList", idList);
								intent.putExtra("startPosition", idList.indexOf(currentImage.getId()));
								startActivityForResult(intent, REQUEST_DETAIL);
							}
							if(mMode==GalleryHolder.MODE_CHAPTERS){
								mActivity.switchMode();
								mActivity.requestGalleryIncluding(currentImage);
							}
						}
					}
				});
				if(mMode==GalleryHolder.MODE_STREAM){
					// A long press starts selection mode with this image selected. It returns
					// false, so the press is not consumed, but a click that follows finds
					// selection on and does nothing.
					convertView.setOnLongClickListener(new OnLongClickListener(){
						@Override
						public boolean onLongClick(View v) {
							if(mActivity.isSelectionEnabled()==false){
								mActivity.enableSelection(true);
								mActivity.switchBottomBar();
								mmmGallerySectionRow.getGallery().setSelected(currentImage,true);
								updateSelectionViews();
								notifyDataSetChanged();
							}
							return false;
						}
					});
				}
				// Toggles on finger down, only in selection mode. It returns false so click and
				// long-click handling still see the event.
				convertView.setOnTouchListener(new OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(mActivity.isSelectionEnabled()==true&&event.getActionMasked()==MotionEvent.ACTION_DOWN){
							mmmGallerySectionRow.getGallery().setSelected(currentImage,!mmmGallerySectionRow.getGallery().isSelected(currentImage));
							updateSelectionViews();
							notifyDataSetChanged();
						}
						return false;
					}
				});
				return convertView;
			}
		}
	}
	/**
	 * Ids in section order, then in each section's selection order.
	 */
	public ArrayList<String> getSelectedIds(){
		ArrayList<String> selectedIds=new ArrayList<String>();
		for(int i=0;i<mGalleryList.size();i++){
			ArrayList<AutographerImage> selectedImages=mGalleryList.get(i).getSelected();
			for(int j=0;j<selectedImages.size();j++){
				selectedIds.add(selectedImages.get(j).getId());
			}
		}
		return selectedIds;
	}
	/**
	 * Sends one GetImage request per selected id, each body being the id followed by a 0x04 byte,
	 * and turns on the busy state.
	 */
	public void saveImages(){
		mActivity.showBusy(true);
		ArrayList<String> selectedIds=getSelectedIds();
		for(int i=0; i<selectedIds.size();i++){
			PacketBodyBuilder bodyBuilder=new PacketBodyBuilder();
			bodyBuilder.addString(selectedIds.get(i));
			bodyBuilder.addByte((byte) 0x04);
			AutographerPacket getImagePacket=new AutographerPacket("GetImage",
					bodyBuilder.getByteArray());
			// The last request of the batch gets its own packet id
			if(i==selectedIds.size()-1){
				getImagePacket.setId(GalleryHolder.SAVE_IMAGE_PACKET_ID_LAST);
			}else{
				getImagePacket.setId(GalleryHolder.SAVE_IMAGE_PACKET_ID);
			}
			mActivity.sendPacket(getImagePacket);
		}
	}

	/**
	 * Hit-tests a screen point against every thumbnail in the visible rows and returns the image
	 * and its grid adapter. Both stay null on a miss, and if thumbnails overlap the last match
	 * wins. Headers and loaders have no grid and are skipped. The image comes from the view's tag.
	 */
	public Object[] findImageAndRowInLocation(int x, int y){
		Object[] returnArray=new Object[2];
		for(int i=0;i<mListView.getChildCount();i++){
			ViewGroup currentChild=(ViewGroup) mListView.getChildAt(i);
			ViewGroup gridChild= (ViewGroup) currentChild.findViewById(R.id.grid);

			if(gridChild!=null){
				for(int j=0;j<gridChild.getChildCount();j++){
					ImageView currentImage= (ImageView) gridChild.getChildAt(j).findViewById(R.id.image);

					// Locations are on screen, so x and y must be raw screen coordinates, not
					// view-local ones.
					int [] location=new int[2];
					currentImage.getLocationOnScreen(location);
					int w=currentImage.getWidth(),h=currentImage.getHeight();
					Rect r = new Rect();
					r.left = location[0];
					r.top = location[1];
					r.right = r.left + w;
					r.bottom = r.top + h;
					if(r.contains(x,y)){
						AutographerImage image=(AutographerImage) currentImage.getTag();

						returnArray[0]=image;
						ALog.d(TAG, gridChild.toString());
						returnArray[1]=((NonScrollableGridView)gridChild).getAdapter();
					}
				}
			}
		}
		return returnArray;
	}
	/**
	 * Updates the selection for a drag: it clears from start to lastEnd, the previous end, and
	 * then selects from start to end. Both ranges are inclusive and work in either direction.
	 * Example: start 10, lastEnd 15 and end 12 clear 10 to 15 and reselect 10 to 12, so 13 to 15
	 * drop out.
	 */
	public void selectMultipleImagesOld(int start,int end, int lastEnd) {
		//inefficient way to deselect images
		for(int i=0;i<mGalleryList.size();i++){
			GallerySection currentGallery=mGalleryList.get(i);
			for(int j=0;j<currentGallery.size();j++){
				AutographerImage currentImage=currentGallery.get(j);
				int index=currentImage.getIndex();
				if((index>=start&&index<=lastEnd)||(index<=start&&index>=lastEnd)){
					currentGallery.setSelected(currentImage,false);
				}
			}
		}
		for(int i=0;i<mGalleryList.size();i++){
			GallerySection currentGallery=mGalleryList.get(i);
			for(int j=0;j<currentGallery.size();j++){
				AutographerImage currentImage=currentGallery.get(j);
				int index=currentImage.getIndex();
				if((index>=start&&index<=end)||(index<=start&&index>=end)){
					currentGallery.setSelected(currentImage,true);
				}
			}
		}
	}
	/**
	 * Sets every loaded image whose index lies between start and end, inclusive and in either
	 * order, to select. Matching is by image index, not list position, and images in unloaded
	 * sections are untouched.
	 */
	public void selectMultipleImages(int start,int end, boolean select) {
		int from=0;
		int to=0;
		if(start<end){
			from=start;
			to=end;
		}else{
			from=end;
			to=start;
		}
		for(int i=0;i<mGalleryList.size();i++){
			GallerySection currentGallery=mGalleryList.get(i);
			for(int j=0;j<currentGallery.size();j++){
				AutographerImage currentImage=currentGallery.get(j);
				int index=currentImage.getIndex();
				if(index>=from&&index<=to){
					currentGallery.setSelected(currentImage,select);
				}
			}
		}
	}
	/**
	 * All loaded images in section order, which is date order.
	 */
	public ArrayList<AutographerImage> getAllImages() {
		ArrayList<AutographerImage> images=new ArrayList<AutographerImage>();
		for(int i=0;i<mGalleryList.size();i++){
			images.addAll(mGalleryList.get(i).getAll());
		}
		return images;
	}
}
