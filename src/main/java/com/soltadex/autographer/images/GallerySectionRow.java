/*
 * Represents one row of a gallery grid as a list of images, tagged with a row type and the section
 * it came from; header rows stay empty.
 */
package com.soltadex.autographer.images;

import java.util.ArrayList;

public class GallerySectionRow extends ArrayList<AutographerImage>{
	private static final long serialVersionUID = 5756718898129406192L;
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_ROW = 1;
	public static final int TYPE_LOADER = 2;
	
	private GallerySection mGallery;
	
	private int mType;
	
	public GallerySectionRow(GallerySection gallery, int type){
		mGallery = gallery;
		mType = type;
	}

	public GallerySection getGallery() {
		return mGallery;
	}

	public int getType() {
		return mType;
	}
	
	/**
	 * Scans every image and matches the stored index field rather than the position in the list.
	 */
	public boolean containsIndex(int index){
		boolean contains = false;
		for(AutographerImage im : this){
			if(im.getIndex()==index) contains=true;
		}
		return contains;
	}
	
	public boolean isLastInGallery(){
		// Compares by reference with the section's last image, and needs a non-empty row.
		return (this.getLast()==getGallery().getLastImage());
	}
	
	public AutographerImage getFirst(){
		return get(0);
	}
	
	public AutographerImage getLast(){
		return get(this.size()-1);
	}
}
