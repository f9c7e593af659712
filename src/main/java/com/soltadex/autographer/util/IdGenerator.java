package com.soltadex.autographer.util;

public class IdGenerator {
	/**
	 * Incremented before returning, so the first id is 1.
	 */
	int mLastId = 0;
	// Access must be atomic so every caller gets a unique id
	public synchronized int nextId(){
		mLastId++;
		return mLastId;
	}
}
