/*
 * Keeps the ordered list of AutographerImages for one gallery section, together with a separate
 * set of selected images. The list is built either from a JSON collection's img array and title or
 * from an existing list. Deleting an image removes it, lowers the index of every later image by
 * one and drops it from the selection. getRowList splits the list into a header row followed by
 * fixed-width rows for a grid. The first and last accessors read the ends of the list, so they
 * need a non-empty section.
 */
package com.soltadex.autographer.images;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GallerySection {
	String TAG = "GallerySection";
	
	private String mTitle = "";
	
	private ArrayList<AutographerImage> mImages;
	/**
	 * AutographerImage does not override equals or hashCode, so membership here and the lookups in
	 * mImages work by object identity.
	 */
	private Set<AutographerImage> mSelectedImages;
	
	public GallerySection(JSONObject jsonCollection) {
		mImages = new ArrayList<AutographerImage>();
		mSelectedImages = new HashSet<AutographerImage>();
		
		JSONArray jsonThumbnails = null;
		try {
			jsonThumbnails = jsonCollection.getJSONArray("img");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		for(int i=0; i<jsonThumbnails.length(); i++){
			BasicImageMetadata metadata = null;
			try {
				metadata = new BasicImageMetadata(jsonThumbnails.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			add(new AutographerImage(metadata));
		}
		
		try {
			// The title is read after the images; if it is missing, mTitle stays empty.
			mTitle = jsonCollection.getJSONObject("title").getString("val");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the references into a new list, so later changes to the passed list are not seen
	 * here, although the images themselves are shared.
	 */
	public GallerySection(ArrayList<AutographerImage> images) {
		mImages = new ArrayList<AutographerImage>();
		mSelectedImages = new HashSet<AutographerImage>();
		
		for(int i=0; i< images.size(); i++){
			add(images.get(i));
		}
	}

	public int size(){
		return mImages.size();
	}
	
	public void add(AutographerImage ref){
		mImages.add(ref);
	}
	
	public boolean isSelected(AutographerImage reference){
		return mSelectedImages.contains(reference);
	}
	
	public void setSelected(AutographerImage reference, Boolean selected){
		if(selected){
			mSelectedImages.add(reference);
		}
		else{
			mSelectedImages.remove(reference);
		}
	}
	
	/**
	 * A linear scan that stops at the first match, so with duplicate ids the earliest image wins;
	 * returns null when nothing matches.
	 */
	private AutographerImage findById(String imageId){
		int pos = -1;
		for(int i=0; i<mImages.size() && pos==-1 ; i++){
			if (mImages.get(i).getId().equals(imageId)){
				pos = i;
			}
		}
		
		if(pos>=0){
			return mImages.get(pos);
		}
		else{
			return null;
		}
	}
	
	public boolean contains(AutographerImage image){
		return mImages.contains(image);
	}
	
	public void deleteImageById(String imageId){
		AutographerImage image = findById(imageId);
		if(image!=null){
			deleteImage(image);
		}
	}
	
	public void deleteImagesById(List<String> idList){
		for(String id : idList){
			AutographerImage im = findById(id);
			if(im!=null){
				deleteImage(im);
			}
		}
	}
	
	/**
	 * The contains check runs deleteImage only for images that belong to this section.
	 */
	public void deleteImages(List<AutographerImage> imageList){
		for(AutographerImage im : imageList){
			if (contains(im)){
				deleteImage(im);
			}
		}
	}
	
	/**
	 * Renumbers before removing: deleting position 2 of 5 lowers the indexes held at positions 3
	 * and 4 by one each, so contiguous indexes stay contiguous.
	 */
	public void deleteImage(AutographerImage image){
		int pos = mImages.indexOf(image);
		for(int i=pos+1; i<mImages.size(); i++){
			AutographerImage currentImage = mImages.get(i);
			currentImage.setIndex(currentImage.getIndex()-1);
		}
		mImages.remove(image);
		
		if(isSelected(image)){
			setSelected(image, false);
		}
	}
	
	/**
	 * Walks mImages rather than the set, so the result follows gallery order instead of HashSet
	 * order.
	 */
	public ArrayList<AutographerImage> getSelected(){
		ArrayList<AutographerImage> selectedList = new ArrayList<AutographerImage>();
		for(int i=0; i<mImages.size(); i++){
			AutographerImage currentImage = mImages.get(i);
			if(mSelectedImages.contains(currentImage)){
				selectedList.add(currentImage);
			}
		}
		
		return selectedList;
	}
	
	/**
	 * Returns the live list, so any changes the caller makes alter this section.
	 */
	public ArrayList<AutographerImage> getAll(){
		return mImages;
	}
	
	public void clearSelected(){
		mSelectedImages.clear();
	}
	
	public int getSelectedCount(){
		return mSelectedImages.size();
	}
	
	public AutographerImage get(int position){
		return mImages.get(position);
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}
	
	public Date getFirstDate(){
		return get(0).getDate();
	}
	
	public Date getLastDate(){
		return get(mImages.size()-1).getDate();
	}
	
	public int getFirstIndex(){
		return get(0).getIndex();
	}
	
	public int getLastIndex(){
		return get(mImages.size()-1).getIndex();
	}

	/**
	 * With 7 images and itemsPerRow 3, this gives a header, then rows [0,1,2] and [3,4,5], each
	 * closed when i%3 is 2, and the partial row [6] added after the loop. An empty section gives
	 * only the header. itemsPerRow must be positive, because a value of zero makes the modulo
	 * throw ArithmeticException.
	 */
	public ArrayList<GallerySectionRow> getRowList(int itemsPerRow){
		ArrayList<GallerySectionRow> rowList = new ArrayList<GallerySectionRow>();
		rowList.add(new GallerySectionRow(this, GallerySectionRow.TYPE_HEADER));

		GallerySectionRow currentRow = new GallerySectionRow(this, GallerySectionRow.TYPE_ROW); 
		for(int i=0; i<mImages.size(); i++){
			currentRow.add(mImages.get(i));
			if((i%itemsPerRow)==(itemsPerRow-1)){
				rowList.add(currentRow);
				currentRow = new GallerySectionRow(this, GallerySectionRow.TYPE_ROW);
			}
		}
		
		if(!currentRow.isEmpty()){
			rowList.add(currentRow);
		}
		return rowList;
	}
	
	public AutographerImage getFirstImage(){
		return get(0);
	}
	
	public AutographerImage getLastImage(){
		return get(mImages.size()-1);
	}
	
	public boolean isEmpty(){
		return size()==0;
	}
	
	public ArrayList<String> getImageIds(){
		ArrayList<String> idList = new ArrayList<String>();
		for(int i=0; i<mImages.size(); i++){
			idList.add(mImages.get(i).getId());
		}
		return idList;
	}
	
	public int getPosition(AutographerImage image){
		return mImages.indexOf(image);
	}
}
