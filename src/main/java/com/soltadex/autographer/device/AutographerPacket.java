/*
 * Holds one framed message as a single byte array: a code byte, a four-byte big-endian body
 * length, then the body. Both public constructors build that frame, the getters read fields back
 * out of it, and the Parcelable methods carry the frame plus a separate id so packets can travel
 * inside intents.
 */
package com.soltadex.autographer.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AutographerPacket implements Parcelable {
	private final static String TAG = "AutographerPacket";

	/*
	 * The first byte in the byte array is the code identifying the packet.
	 * The next 4 are the length of the body. The rest are the packet data.
	 */
	private byte mPacket[];
	/**
	 * Kept outside the frame bytes, so only the Parcel carries it; the service stamps it on
	 * received packets.
	 */
	private int mId;

	public AutographerPacket(String codeRef, byte body[]) {
		this(CommandRef.getCode(codeRef), body);
	}

	public AutographerPacket(byte codeField, byte body[]) {
		byte[] packetCode = new byte[1];
		packetCode[0] = codeField;

		if (body == null) {
			body = new byte[0];
		}

		int len = body.length;

		ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		// ByteBuffer writes big-endian, so a 2-byte body gives the length bytes 0, 0, 0, 2.
		byteBuffer.putInt(len);
		byte[] packetLength = byteBuffer.array();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ByteArrayOutputStream inherits write(byte[]) from OutputStream, which declares
		// IOException, hence the catch.
		try {
			out.write(packetCode);
			out.write(packetLength);
			out.write(body);
		} catch (IOException e) {
			e.printStackTrace();
		}

		mPacket = out.toByteArray();
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them: id, frame length, then the frame.
	 */
	private AutographerPacket(Parcel in) {
		mId = in.readInt();
		int len = in.readInt();
		mPacket = new byte[len];
		in.readByteArray(mPacket);
	}

	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

	public byte getCodeField() {
		return mPacket[0];
	}

	public String getName() {
		return CommandRef.getName(getCodeField());
	}

	public int getLengthField() {
		int length = 0;
		// Rebuilds the big-endian length the constructor wrote; masking with 0xFF stops bytes of
		// 0x80 and above from sign-extending.
		length += (mPacket[1] & 0xFF) << 24;
		length += (mPacket[2] & 0xFF) << 16;
		length += (mPacket[3] & 0xFF) << 8;
		length += (mPacket[4] & 0xFF);

		return length;
	}

	public int getPacketLength() {
		return mPacket.length;
	}

	/**
	 * A copy of everything after the five header bytes; empty when the body was null or empty.
	 */
	public byte[] getBody() {
		return Arrays.copyOfRange(mPacket, 5, mPacket.length);
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] asByteArray() {
		return mPacket;
	}

	public static final Parcelable.Creator<AutographerPacket> CREATOR = new Parcelable.Creator<AutographerPacket>() {
		public AutographerPacket createFromParcel(Parcel in) {
			return new AutographerPacket(in);
		}

		public AutographerPacket[] newArray(int size) {
			return new AutographerPacket[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeInt(mPacket.length);
		dest.writeByteArray(mPacket);
	}
}
