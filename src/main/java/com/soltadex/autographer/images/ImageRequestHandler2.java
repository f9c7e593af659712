/*
 * Sends a GetImage packet for each requested image straight away, without queuing, and skips any
 * image that already has a call outstanding. Replies are matched to images by call id. The body is
 * decoded into the image and that image's adapter is notified. A bounded queue keeps at most 40
 * decoded bitmaps by clearing the oldest one.
 */
package com.soltadex.autographer.images;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.BaseAdapter;

import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.util.ALog;
import com.soltadex.autographer.util.IdGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class ImageRequestHandler2 {
	private static final String TAG = "ImageRequestHandler";
	
	private final int MAX_IMAGES = 40;
	
	IdGenerator mIdGenerator;
	ArrayBlockingQueue<AutographerImage> mImageQueue;
	SparseArray<AutographerImage> mCallMap;
	Map<AutographerImage, BaseAdapter> mAdapterMap;
	AutographerService mService;
	
	public ImageRequestHandler2(AutographerService service) {
		mIdGenerator = new IdGenerator();
		mImageQueue = new ArrayBlockingQueue<AutographerImage>(MAX_IMAGES);
		mCallMap = new SparseArray<AutographerImage>();
		mAdapterMap = new HashMap<AutographerImage, BaseAdapter>();
		mService = service;
	}

	public synchronized void request(AutographerImage image, BaseAdapter parentAdapter) {
		if(mService != null){
			// indexOfValue compares by reference, so an image already waiting for a reply is not
			// requested twice, and its adapter entry stays the first one given.
			if(mCallMap.indexOfValue(image) < 0){
				int newId = mIdGenerator.nextId();
				mCallMap.put(newId, image);
				mAdapterMap.put(image, parentAdapter);
				PacketBodyBuilder body = new PacketBodyBuilder();
				body.addString(image.getId());
				body.addByte((byte) 2);
				AutographerPacket getImage = new AutographerPacket("GetImage", body.getByteArray());
				getImage.setId(newId);
				
				mService.send(getImage);
			}
		}
	}

	public synchronized void onImagePacketReceived(AutographerPacket packet) {
		ALog.d(TAG, "onImagePacketReceived");
		int packetId = packet.getId();
		AutographerImage image = mCallMap.get(packetId);
		// Removing the id allows the same image to be requested again later.
		mCallMap.remove(packetId);
		
		if (image != null) {
			// Evicting before adding keeps the 40-slot queue from overflowing; the evicted image
			// keeps its place in the gallery but loses its bitmap.
			if (mImageQueue.size() == MAX_IMAGES) {
				AutographerImage retrievedImage = mImageQueue.poll();
				retrievedImage.setBitmap((Bitmap) null);
			}
			image.setBitmap(packet.getBody());
			mImageQueue.add(image);
			mAdapterMap.get(image).notifyDataSetChanged();
		}
	}
}
