/*
 * Reassembles a packet from a byte stream fed one byte at a time: the first byte becomes the code,
 * the next four build a big-endian length, and later bytes go to the body until the count matches.
 * Each builder yields one packet, so the reader replaces it afterwards.
 */
package com.soltadex.autographer.device;

import java.io.ByteArrayOutputStream;

public class AutographerPacketBuilder {
	@SuppressWarnings("unused")
	private final static String TAG = "AutographerPacketBuilder";

	private byte mCode;
	private int mLength;

	private ByteArrayOutputStream mStream;

	private static int CODE_FIELD_SIZE = 1;
	private static int LENGTH_FIELD_SIZE = 4;

	private static int STATUS_EMPTY = 0;
	private static int STATUS_CODE_ADDED = 1;
	private static int STATUS_LENGTH_ADDED = 2;

	private int mStatus;

	private int mByteCount;

	public AutographerPacketBuilder() {
		mStream = new ByteArrayOutputStream();
		mByteCount = 0;
		mStatus = STATUS_EMPTY;
		mCode = 0;
		mLength = 0;
	}

	/**
	 * Status changes only after all branches have run, so each byte is handled by one stage.
	 * Example: 0x07, 0, 0, 0, 2, 'a', 'b' completes on the seventh byte; with length 0, the fifth
	 * byte already returns true.
	 */
	public boolean addByte(byte b) {
		int newStatus = -1;

		mByteCount++;

		if (getStatus() == STATUS_EMPTY) {
			mCode = b;
			newStatus = STATUS_CODE_ADDED;
		}

		if (getStatus() == STATUS_CODE_ADDED) {
			// The shift is (5 - count) * 8: 24 bits for the second byte, down to 0 for the fifth.
			mLength += ((b & 0xFF) << ((CODE_FIELD_SIZE + LENGTH_FIELD_SIZE)
					- mByteCount) * 8);
			if (mByteCount == CODE_FIELD_SIZE + LENGTH_FIELD_SIZE) {
				newStatus = STATUS_LENGTH_ADDED;
			}
		}

		if (getStatus() == STATUS_LENGTH_ADDED) {
			mStream.write(b);
		}

		if (newStatus != -1) {
			setStatus(newStatus);
		}

		return isBuilt();
	}

	/**
	 * Returns null until the frame is complete.
	 */
	public AutographerPacket toPacket() {
		AutographerPacket packet = null;
		if (isBuilt()) {
			packet = new AutographerPacket(mCode, mStream.toByteArray());
		}

		return packet;
	}

	private boolean isBuilt() {
		return ((getStatus() == STATUS_LENGTH_ADDED)
				&& mByteCount == CODE_FIELD_SIZE + LENGTH_FIELD_SIZE + mLength);
	}

	private int getStatus() {
		return mStatus;
	}

	private void setStatus(int status) {
		mStatus = status;
	}
}
