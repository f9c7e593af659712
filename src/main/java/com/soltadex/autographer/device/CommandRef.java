/*
 * Gives each protocol command name a numeric code equal to its position in one lookup table, so a
 * packet can carry a small number that is turned back into a name. Conversion works both ways: a
 * code indexes the table directly, and a name is found by linear search, with -1 for unknown
 * names. Each request name sits directly before its reply name, and blank placeholder slots hold
 * later codes at fixed positions.
 */
package com.soltadex.autographer.device;

public final class CommandRef {
	/**
	 * Placeholder for reserved codes; because it occurs several times in the table, a lookup of a
	 * single space finds only the first one, code 11.
	 */
	public static final String UNUSED = " ";
	public static final String ERROR = "Error";
	public static final String GET_IMAGE_COUNT = "GetImageCount";
	public static final String RET_IMAGE_COUNT= "RetGetImageCount";
	public static final String GET_IMAGE = "GetImage";
	public static final String RET_IMAGE = "RetImage";
	public static final String DELETE_IMAGE = "DeleteImage";
	public static final String RET_DELETE_IMAGE = "RetDeleteImage";
	public static final String DELETE_ALL = "DeleteAll";
	public static final String RET_DELETE_ALL = "RetDeleteAll";
	public static final String GET_IMAGE_METADATA = "GetImageMetadata";
	public static final String RET_IMAGE_METADATA = "RetImageMetadata";
	
	public static final String SET_TAGS = "SetTags";
	public static final String RET_SET_TAGS = "RetSetTags";
	
	public static final String GET_IMAGE_DATA_HASH = "GetImageDataHash";
	public static final String RET_IMAGE_DATA_HASH = "RetImageDataHash";
	public static final String GET_COLLECTIONS = "GetCollections";
	public static final String RET_COLLECTIONS = "RetCollections";
	public static final String GET_BASIC_IMAGE_METADATA = "GetBasicImageMetadata";
	public static final String RET_BASIC_IMAGE_METADATA = "RetBasicImageMetadata";
	public static final String SET_FAVOURITE = "SetFavourite";
	public static final String RET_SET_FAVOURITE = "RetSetFavourite";
	
	public static final String SET_CAPTURE_RATE = "SetCaptureRate";
	public static final String RET_SET_CAPTURE_RATE = "RetSetCaptureRate";
	public static final String GET_CAPTURE_RATE = "GetCaptureRate";
	public static final String RET_CAPTURE_RATE = "RetCaptureRate";
	public static final String SET_SOUND = "SetSound";
	public static final String RET_SET_SOUND = "RetSetSound";
	public static final String GET_SOUND_ENABLED = "GetSoundEnabled";
	public static final String RET_SOUND_ENABLED = "RetSoundEnabled";
	public static final String SET_FLIGHT_MODE = "SetFlightMode";
	public static final String RET_SET_FLIGHT_MODE = "RetSetFlightMode";
	public static final String GET_FLIGHT_MODE = "GetFlightMode";
	public static final String RET_FLIGHT_MODE = "RetFlightMode";
	/**
	 * The table, not this declaration order, fixes the code: GET_GPS_ENABLED is code 44 and this
	 * reply is 45.
	 */
	public static final String RET_GET_GPS_ENABLED = "RetGetGPSEnabled";
	public static final String GET_GPS_ENABLED = "GetGPSEnabled";
	public static final String SET_GPS_ENABLED = "SetGPSEnabled";
	public static final String RET_GPS_ENABLED = "RetGPSEnabled";
	public static final String GET_BATTERY_INFO = "GetBatteryInfo";
	public static final String RET_BATTERY_INFO = "RetBatteryInfo";
	public static final String GET_STORAGE_INFO = "GetStorageInfo";
	public static final String RET_STORAGE_INFO = "RetStorageInfo";
	public static final String RESET_PAIRING_HISTORY = "ResetPairingHistory";
	public static final String RET_RESET_PAIRING_HISTORY = "RetResetPairingHistory";

	public static final String GET_PAIRED_DEVICE_COUNT = "GetPairedDeviceCount";
	public static final String RET_PAIRED_DEVICE_COUNT = "RetPairedDeviceCount";
	public static final String GET_DEVICE_ID = "GetDeviceID";
	public static final String RET_DEVICE_ID = "RetDeviceID";
	public static final String GET_DEVICE_NAME = "GetDeviceName";
	public static final String RET_DEVICE_NAME = "RetDeviceName";
	public static final String SET_DEVICE_NAME = "SetDeviceName";
	public static final String RET_SET_DEVICE_NAME = "GetSetDeviceName";
	public static final String GET_FIRMWARE_VERSION = "GetFirmwareVersion";
	public static final String RET_FIRMWARE_VERSION = "RetFirmwareVersion";
	public static final String GET_BLUETOOTH_ADDRESS = "GetBluetoothAddress";
	public static final String RET_BLUETOOTH_ADDRESS = "RetBluetoothAddress";
	public static final String GET_API_VERSION = "GetAPIVersion";
	public static final String RET_API_VERSION = "RetAPIVersion";
	public static final String DEVICE_READY = "DeviceReady";
	public static final String RET_DEVICE_READY = "RetDeviceReady";
	public static final String GET_TIME = "GetTime";
	public static final String RET_TIME = "RetTime";
	public static final String SET_TIME = "SetTime";
	public static final String RET_SET_TIME = "RetSetTime";
	public static final String IS_AUTHORISED = "IsAuthorised";
	public static final String RET_IS_AUTHORISED = "RetIsAuthorised";
	public static final String AUTHORISE_WITH_CODE = "AuthoriseWithCode";
	public static final String RET_AUTHORISE_WITH_CODE = "RetAuthoriseWithCode";
	public static final String FACTORY_RESET = "FactoryReset";
	public static final String RET_FACTORY_RESET = "RetFactoryReset";
	
	/**
	 * The index in this array is the wire code, so inserting, removing or reordering an entry
	 * renumbers every later command; put UNUSED in a slot instead of deleting it. Index 0 is
	 * ERROR, 1 and 2 are GetImageCount and its reply, and the last entry, RetFactoryReset, is 79.
	 */
	private static final String[] commandCodes = {
		ERROR,
		GET_IMAGE_COUNT, RET_IMAGE_COUNT,
		GET_IMAGE, RET_IMAGE,
		DELETE_IMAGE, RET_DELETE_IMAGE,
		DELETE_ALL, RET_DELETE_ALL,
		GET_IMAGE_METADATA, RET_IMAGE_METADATA,
		UNUSED, UNUSED, UNUSED, UNUSED,
		SET_TAGS, RET_SET_TAGS,
		UNUSED, UNUSED, UNUSED, UNUSED,
		GET_IMAGE_DATA_HASH, RET_IMAGE_DATA_HASH,
		GET_COLLECTIONS, RET_COLLECTIONS,
		GET_BASIC_IMAGE_METADATA, RET_BASIC_IMAGE_METADATA,
		SET_FAVOURITE, RET_SET_FAVOURITE,
		UNUSED, UNUSED, UNUSED,
		SET_CAPTURE_RATE, RET_SET_CAPTURE_RATE,
		GET_CAPTURE_RATE, RET_CAPTURE_RATE,
		SET_SOUND, RET_SET_SOUND,
		GET_SOUND_ENABLED, RET_SOUND_ENABLED,
		SET_FLIGHT_MODE, RET_SET_FLIGHT_MODE,
		GET_FLIGHT_MODE, RET_FLIGHT_MODE,
		GET_GPS_ENABLED, RET_GET_GPS_ENABLED,
		SET_GPS_ENABLED, RET_GPS_ENABLED,
		GET_BATTERY_INFO, RET_BATTERY_INFO,
		GET_STORAGE_INFO, RET_STORAGE_INFO,
		RESET_PAIRING_HISTORY, RET_RESET_PAIRING_HISTORY,
		GET_PAIRED_DEVICE_COUNT, RET_PAIRED_DEVICE_COUNT,
		GET_DEVICE_ID, RET_DEVICE_ID,
		GET_DEVICE_NAME, RET_DEVICE_NAME,
		SET_DEVICE_NAME, RET_SET_DEVICE_NAME,
		GET_FIRMWARE_VERSION, RET_FIRMWARE_VERSION,
		GET_BLUETOOTH_ADDRESS, RET_BLUETOOTH_ADDRESS,
		GET_API_VERSION, RET_API_VERSION,
		DEVICE_READY, RET_DEVICE_READY,
		GET_TIME, RET_TIME,
		SET_TIME, RET_SET_TIME,
		IS_AUTHORISED, RET_IS_AUTHORISED,
		AUTHORISE_WITH_CODE, RET_AUTHORISE_WITH_CODE,
		FACTORY_RESET, RET_FACTORY_RESET
	};
	
	/**
	 * Returns the name stored at the code's index, e.g. 3 gives "GetImage"; a code below 0 or at
	 * or above getCommandCount() throws ArrayIndexOutOfBoundsException, and a placeholder code
	 * such as 12 returns the single space.
	 */
	public static String getName(int commandCode){
		return commandCodes[commandCode];
	}
	
	/**
	 * Scans from code 0 for the first entry equal to the name, so "RetImage" gives 4 and an
	 * unknown name gives -1; a null name throws NullPointerException from equals.
	 */
	public static byte getCode(String commandName){
		byte code = 0;
		// The counter is a byte, so this works only while the table holds at most 127 entries;
		// past that the increment wraps to -128 and the array access fails.
		while ((code < commandCodes.length) && (!commandName.equals(commandCodes[code]))){
			code++;
		}
		// Reached only when the scan ran past the end of the table without a match.
		if (code >= commandCodes.length){
			code = -1;
		}
		return code;
	}
	
	/**
	 * Counts placeholders too, so this is one more than the highest valid code (80 here), not the
	 * number of named commands.
	 */
	public static int getCommandCount(){
		return commandCodes.length;
	}
}
