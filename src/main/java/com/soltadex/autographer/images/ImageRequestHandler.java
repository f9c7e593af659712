/*
 * Fetches full images from the device one at a time, newest request first. request pushes the
 * image onto the top of a stack. dispatchStack sends a GetImage packet for the stack top only when
 * no request is pending, and maps a fresh call id to that image. onImagePacketReceived matches the
 * reply by that id, decodes the body into the image, notifies the adapter that asked for it and
 * then dispatches the next image. At most 40 images keep their bitmaps, because the oldest one in
 * the queue is cleared when a new one arrives.
 */
package com.soltadex.autographer.images;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.BaseAdapter;

import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.util.IdGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;

public class ImageRequestHandler {
	private static final String TAG = "ImageRequestHandler";
	
	private final int MAX_IMAGES = 40;
	
	private IdGenerator mIdGenerator;
	private ArrayBlockingQueue<AutographerImage> mImageQueue;
	private SparseArray<AutographerImage> mCallMap;
	private Map<AutographerImage, BaseAdapter> mAdapterMap;
	private Stack<AutographerImage> mRequestStack;
	private boolean mPendingRequest;
	private AutographerService mService;
	
	public ImageRequestHandler(AutographerService service) {
		mIdGenerator = new IdGenerator();
		mImageQueue = new ArrayBlockingQueue<AutographerImage>(MAX_IMAGES);
		mCallMap = new SparseArray<AutographerImage>();
		mAdapterMap = new HashMap<AutographerImage, BaseAdapter>();
		mRequestStack = new Stack<AutographerImage>();
		mPendingRequest = false;
		mService = service;
	}

	public synchronized void request(AutographerImage image, BaseAdapter parentAdapter) {
		if(mService != null){
			// Most recent request goes to the top of the stack
			if(mRequestStack.contains(image)){
				mRequestStack.remove(image);
			}
			mRequestStack.push(image);
			mAdapterMap.put(image, parentAdapter);
			
			dispatchStack();
		}
	}

	public synchronized void onImagePacketReceived(AutographerPacket packet, boolean fail) {
		int callId = packet.getId();
		AutographerImage image = mCallMap.get(callId);
		// The call id is used up whether or not the reply succeeded.
		mCallMap.remove(callId);
		
		if(fail){
			// On failure the image is dropped from the stack instead of being retried, so the next
			// request can go out.
			mRequestStack.remove(image);
			mPendingRequest = false;
			dispatchStack();
		}

		else if (image != null) {
			// At 40 entries the queue is full, so the oldest decoded image loses its bitmap before
			// the new one is added; without this step, add would throw IllegalStateException.
			if (mImageQueue.size() == MAX_IMAGES) {
				AutographerImage retrievedImage = mImageQueue.poll();
				retrievedImage.setBitmap((Bitmap) null);
			}
			image.setBitmap(packet.getBody());
			image.setPendingAnimation(true);
			
			mImageQueue.add(image);
			
			// Removes the image by reference wherever it now sits, since newer requests may have
			// been pushed above it.
			mRequestStack.remove(image);
			
			mAdapterMap.get(image).notifyDataSetChanged();
			
			mPendingRequest = false;
			dispatchStack();
		}
		
	}
	
	private void sendGetImage(AutographerImage image, int callId){
		mPendingRequest = true;
		
		PacketBodyBuilder body = new PacketBodyBuilder();
		body.addString(image.getId());
		body.addByte((byte) 2);
		AutographerPacket getImage = new AutographerPacket("GetImage", body.getByteArray());
		getImage.setId(callId);
		
		mService.send(getImage);
	}
	
	private void dispatchStack(){
		if(!mRequestStack.isEmpty() && !mPendingRequest){
			// peek rather than pop: the image stays on the stack until its reply arrives and
			// removes it.
			AutographerImage nextImage = mRequestStack.peek();
			int newId = mIdGenerator.nextId();
			mCallMap.put(newId, nextImage);
			
			sendGetImage(nextImage, newId);
		}
	}
}
