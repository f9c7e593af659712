/*
 * Collects typed body fields in the order they are added and serialises them in that order into
 * one byte array. Bytes become one byte each, integers are converted by Utils.integerToByteArray,
 * and strings become their UTF-8 bytes with no length or terminator. The builder can be cleared
 * and reused.
 */
package com.soltadex.autographer.device;

import com.soltadex.autographer.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PacketBodyBuilder {
	private static final String TAG = "PacketBodyBuilder";
	public static final int TYPE_BYTE = 0;
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_STRING = 2;	
	
	/**
	 * Pairs a TYPE_* code with its boxed value; getByteArray casts the value according to that
	 * code.
	 */
	public class Field{
		private final int mmType;
		private final Object mmValue;
		
		public Field(int _type, Object _value){
			mmType = _type;
			mmValue = _value;
		}
		
		public int getType(){
			return mmType;
		}
		
		public Object getValue(){
			return mmValue;
		}
	}
	
	private ArrayList<Field> mFieldList = new ArrayList<Field>();
	
	public void addByte(Byte _value){
		mFieldList.add(new Field(TYPE_BYTE,_value));
	}
	
	public void addInt(int _value){
		mFieldList.add(new Field(TYPE_INTEGER,_value));
	}
	
	public void addString(String string){
		mFieldList.add(new Field(TYPE_STRING,string));
	}
	
	public byte[] getByteArray(){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		for (int i=0;i<mFieldList.size();i++){
			Field _field = mFieldList.get(i);
			switch (_field.getType()){
				case (TYPE_BYTE):
					// The Byte unboxes and widens to int, and write keeps its low 8 bits, so -1 is
					// written as 0xFF; a null Byte throws NullPointerException here.
					stream.write((Byte)_field.getValue());
					break;
				case (TYPE_INTEGER):
					try {
						stream.write(Utils.integerToByteArray((Integer)_field.getValue()));
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case (TYPE_STRING):
					try {
						// A string carries no length prefix, so whatever reads the body must find
						// its end some other way.
						stream.write(((String)_field.getValue()).getBytes("utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
			}
		}

		return stream.toByteArray();
	}
	
	public void clear(){
		mFieldList.clear();
	}
	
	/**
	 * Counts fields, not bytes of the serialised body.
	 */
	public int getCount(){
		return mFieldList.size();
	}
}
