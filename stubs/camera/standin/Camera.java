package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.soltadex.autographer.device.CommandRef;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the wearable camera (stubs/): the device itself can't be had here. It plays the
 * camera's side of the protocol over Robolectric's Bluetooth sockets: it connects to the socket
 * the app listens on, and answers the app's outgoing connect to the bonded device that stands for
 * it. Each link opens with RetDeviceReady; then every request gets exactly one reply, worked out
 * from the state below, or Error (code 0) for an unknown id or command.
 *
 * Its state comes from a folder: camera.json and the JPEG files it names (see README). Images are
 * kept in time order and indexed from 0; ids are ID_LENGTH digits; one collection per hour.
 * Deletes, favourites, tags, the name, the clock and pairing change it for the rest of the run.
 */
public class Camera {
	public static final UUID AUTOGRAPHER_UUID = UUID.fromString("132ab020-4d1a-11e3-956e-0002a5d5c51b");
	public static final int ID_LENGTH = 8;
	private static final long LINK_DELAY_MS = 20;
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String[] SENSORS = {"lat", "lon", "accx", "accy", "accz", "lum", "magx", "magy", "magz", "pir", "tem"};

	/** The camera in range of the phone; the Bluetooth shadows hand it the app's sockets. */
	static volatile Camera inRange;
	/** Server sockets the app listens on with the camera's UUID, newest last. */
	static final List<BluetoothServerSocket> listening = new ArrayList<BluetoothServerSocket>();

	static class Picture {
		String id;
		Calendar time;
		File file;
		JSONObject sensors;
		boolean favourite;
		boolean burst;
		String tag;
	}

	public final BluetoothDevice device;
	private final String mFactoryName;
	private String mName;
	private final String mPin;
	private final List<String> mPaired = new ArrayList<String>();
	private final int mBattery;
	private final int mStorageMb;
	private final String mFirmware;
	private final String mSerial;
	private final String mMac;
	private long mClockOffset;
	private final List<Picture> mPictures = new ArrayList<Picture>();
	private final List<ShadowCameraSocket> mLinks = new ArrayList<ShadowCameraSocket>();

	private Camera(File folder) throws IOException, JSONException, ParseException {
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(folder, "camera.json").toPath()), StandardCharsets.UTF_8));
		mFactoryName = json.getString("name");
		mName = mFactoryName;
		mPin = json.getString("pin");
		JSONArray paired = json.optJSONArray("paired");
		for (int i = 0; paired != null && i < paired.length(); i++) {
			mPaired.add(paired.getString(i));
		}
		mBattery = json.getInt("battery");
		mStorageMb = json.getInt("storageMb");
		mFirmware = json.getString("firmware");
		mSerial = json.getString("serial");
		mMac = json.getString("mac");
		JSONArray images = json.getJSONArray("images");
		for (int i = 0; i < images.length(); i++) {
			JSONObject image = images.getJSONObject(i);
			Picture p = new Picture();
			p.time = parse(image.getString("dt"));
			p.file = new File(folder, image.getString("file"));
			p.sensors = new JSONObject();
			for (String key : SENSORS) {
				p.sensors.put(key, image.optDouble(key, 0));
			}
			p.favourite = image.optBoolean("favourite");
			p.burst = image.optBoolean("burst");
			p.tag = image.optString("tag", "");
			mPictures.add(p);
		}
		mPictures.sort(Comparator.comparing((Picture p) -> p.time));
		for (int i = 0; i < mPictures.size(); i++) {
			mPictures.get(i).id = String.format(Locale.ROOT, "%0" + ID_LENGTH + "d", i + 1);
		}
		device = ShadowBluetoothDevice.newInstance(mMac);
		org.robolectric.Shadows.shadowOf(device).setName(mName);
	}

	/** Loads the camera from a folder and puts it in range. */
	public static Camera load(File folder) {
		try {
			Camera camera = new Camera(folder);
			inRange = camera;
			synchronized (listening) {
				listening.clear();
			}
			return camera;
		} catch (IOException | JSONException | ParseException e) {
			throw new IllegalArgumentException("camera folder " + folder + ": " + e, e);
		}
	}

	/** The camera connects to the socket the app listens on, as when it is switched on nearby. */
	public boolean connect() {
		BluetoothServerSocket server;
		synchronized (listening) {
			if (listening.isEmpty()) {
				return false;
			}
			server = listening.get(listening.size() - 1);
		}
		serve(org.robolectric.Shadows.shadowOf(server).deviceConnected(device), false);
		return true;
	}

	/** The camera goes out of range: every link drops, and the app's reads fail. */
	public void disconnect() {
		synchronized (mLinks) {
			for (ShadowCameraSocket link : mLinks) {
				link.drop();
			}
			mLinks.clear();
		}
	}

	public synchronized String getName() {
		return mName;
	}

	public synchronized boolean isPaired(String androidId) {
		return mPaired.contains(androidId);
	}

	public synchronized int getImageCount() {
		return mPictures.size();
	}

	/** Ids in time order. */
	public synchronized List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		for (Picture p : mPictures) {
			ids.add(p.id);
		}
		return ids;
	}

	public synchronized boolean isFavourite(String id) {
		return find(id).favourite;
	}

	public synchronized String getTag(String id) {
		return find(id).tag;
	}

	public synchronized Calendar getClock() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + mClockOffset);
		return c;
	}

	/**
	 * A link, from either side: RetDeviceReady, then one reply for each request until it drops.
	 * On the app's outgoing socket the camera answers once the app has connected, a moment later,
	 * as over the air.
	 */
	void serve(BluetoothSocket appSocket, final boolean outgoing) {
		final ShadowCameraSocket socket = Shadow.extract(appSocket);
		Thread link = new Thread("camera link") {
			@Override
			public void run() {
				try {
					OutputStream toApp = socket.toApp.out;
					DataInputStream fromApp = new DataInputStream(socket.toCamera.in);
					if (outgoing) {
						socket.connected.await();
					}
					Thread.sleep(LINK_DELAY_MS);
					write(toApp, CommandRef.getCode("RetDeviceReady"), null);
					String phoneId = null;
					while (true) {
						byte code = fromApp.readByte();
						byte[] body = new byte[fromApp.readInt()];
						fromApp.readFully(body);
						String request = code > 0 && code < CommandRef.getCommandCount() ? CommandRef.getName(code) : "";
						if ("IsAuthorised".equals(request)) {
							phoneId = ascii(body);
						}
						byte[] reply;
						synchronized (Camera.this) {
							reply = answer(request, body, phoneId);
						}
						// each request's reply is the next command in CommandRef; Error carries the request's code
						if (reply == null) {
							write(toApp, (byte) 0, new byte[] {code});
						} else {
							write(toApp, (byte) (code + 1), reply);
						}
					}
				} catch (IOException | InterruptedException e) {
					// the link dropped
				}
				synchronized (mLinks) {
					mLinks.remove(socket);
				}
			}
		};
		link.setDaemon(true);
		synchronized (mLinks) {
			mLinks.add(socket);
		}
		link.start();
	}

	private static void write(OutputStream out, byte code, byte[] body) throws IOException {
		if (body == null) {
			body = new byte[0];
		}
		ByteBuffer packet = ByteBuffer.allocate(5 + body.length);
		packet.put(code).putInt(body.length).put(body);
		out.write(packet.array());
	}

	/** The reply to one request, or null for Error. */
	private byte[] answer(String request, byte[] body, String phoneId) {
		ByteBuffer in = ByteBuffer.wrap(body);
		switch (request) {
		case "IsAuthorised":
			return new byte[] {(byte) (mPaired.contains(phoneId) ? 1 : 0)};
		case "AuthoriseWithCode":
			boolean right = mPin.equals(ascii(body));
			if (right && phoneId != null && !mPaired.contains(phoneId)) {
				mPaired.add(phoneId);
			}
			return new byte[] {(byte) (right ? 1 : 0)};
		case "GetDeviceName":
			return utf8(mName);
		case "SetDeviceName":
			mName = new String(body, StandardCharsets.UTF_8);
			return new byte[0];
		case "GetTime": {
			Calendar c = getClock();
			return ByteBuffer.allocate(24).putInt(c.get(Calendar.SECOND)).putInt(c.get(Calendar.MINUTE))
					.putInt(c.get(Calendar.HOUR_OF_DAY)).putInt(c.get(Calendar.DAY_OF_MONTH))
					.putInt(c.get(Calendar.MONTH)).putInt(c.get(Calendar.YEAR) - 1900).array();
		}
		case "SetTime": {
			if (body.length < 24) {
				return null;
			}
			Calendar c = Calendar.getInstance();
			c.clear();
			int second = in.getInt(), minute = in.getInt(), hour = in.getInt(), day = in.getInt(), month = in.getInt(), year = in.getInt();
			c.set(year + 1900, month, day, hour, minute, second);
			mClockOffset = c.getTimeInMillis() - System.currentTimeMillis();
			return new byte[0];
		}
		case "GetBatteryInfo":
			return new byte[] {(byte) mBattery};
		case "GetStorageInfo": {
			long used = 0;
			for (Picture p : mPictures) {
				used += p.file.length();
			}
			return ByteBuffer.allocate(8).putInt(mStorageMb).putInt((int) ((used + (1 << 20) - 1) >> 20)).array();
		}
		case "GetFirmwareVersion":
			return utf8(mFirmware);
		case "GetDeviceID":
			return utf8(mSerial);
		case "GetBluetoothAddress": {
			String[] parts = mMac.split(":");
			byte[] mac = new byte[parts.length];
			for (int i = 0; i < parts.length; i++) {
				mac[i] = (byte) Integer.parseInt(parts[i], 16);
			}
			return mac;
		}
		case "FactoryReset":
			mName = mFactoryName;
			mPaired.clear();
			return new byte[0];
		case "GetCollections": {
			JSONArray collections = new JSONArray();
			JSONArray hour = null;
			String hourTitle = null;
			for (int i = 0; i < mPictures.size(); i++) {
				String title = format(mPictures.get(i).time).substring(0, 13) + ":00:00";
				if (!title.equals(hourTitle)) {
					hourTitle = title;
					hour = new JSONArray();
					collections.put(object("title", object("val", title), "img", hour));
				}
				hour.put(basic(i));
			}
			return utf8(collections.toString());
		}
		case "GetImageCount":
			return ByteBuffer.allocate(4).putInt(mPictures.size()).array();
		case "GetBasicImageMetadata": {
			if (body.length < 8) {
				return null;
			}
			int count = in.getInt(), first = in.getInt();
			if (first < 0 || count < 0) {
				return null;
			}
			JSONArray list = new JSONArray();
			for (int i = first; i < first + count && i < mPictures.size(); i++) {
				list.put(basic(i));
			}
			return utf8(list.toString());
		}
		case "GetImageMetadata": {
			int first = indexOf(body);
			if (first < 0 || body.length < ID_LENGTH + 4) {
				return null;
			}
			int count = ByteBuffer.wrap(body, ID_LENGTH, 4).getInt();
			JSONArray list = new JSONArray();
			for (int i = first; i < first + count && i < mPictures.size(); i++) {
				list.put(full(i));
			}
			return utf8(list.toString());
		}
		case "GetImage": {
			int index = indexOf(body);
			if (index < 0 || body.length < ID_LENGTH + 1) {
				return null;
			}
			return jpeg(mPictures.get(index).file, body[ID_LENGTH]);
		}
		case "DeleteImage": {
			int index = indexOf(body);
			if (index < 0) {
				return null;
			}
			mPictures.remove(index);
			return new byte[0];
		}
		case "SetFavourite": {
			int index = indexOf(body);
			if (index < 0 || body.length < ID_LENGTH + 1) {
				return null;
			}
			mPictures.get(index).favourite = body[ID_LENGTH] == 1;
			return new byte[0];
		}
		case "SetTags": {
			int index = indexOf(body);
			if (index < 0) {
				return null;
			}
			mPictures.get(index).tag = new String(body, ID_LENGTH, body.length - ID_LENGTH, StandardCharsets.UTF_8);
			return new byte[0];
		}
		default:
			return null;
		}
	}

	private JSONObject basic(int index) {
		Picture p = mPictures.get(index);
		JSONArray stags = new JSONArray();
		if (p.favourite) {
			stags.put("favourite");
		}
		if (p.burst) {
			stags.put("burst");
		}
		return object("id", p.id, "dt", format(p.time), "hasTags", p.tag.isEmpty() ? 0 : 1,
				"fav", p.favourite ? 1 : 0, "stags", stags, "index", index);
	}

	private JSONObject full(int index) {
		JSONObject json = basic(index);
		Picture p = mPictures.get(index);
		try {
			for (String key : SENSORS) {
				json.put(key, p.sensors.get(key));
			}
			JSONArray tags = new JSONArray();
			if (!p.tag.isEmpty()) {
				tags.put(object("val", p.tag));
			}
			json.put("tags", tags);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	/** The full JPEG (size 4), or a copy at most 160 pixels wide (size 2). */
	private static byte[] jpeg(File file, byte size) {
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			if (size != 2) {
				return bytes;
			}
			BufferedImage image = ImageIO.read(file);
			if (image == null || image.getWidth() <= 160) {
				return bytes;
			}
			int height = Math.max(1, image.getHeight() * 160 / image.getWidth());
			BufferedImage thumb = new BufferedImage(160, height, BufferedImage.TYPE_INT_RGB);
			thumb.getGraphics().drawImage(image.getScaledInstance(160, height, Image.SCALE_SMOOTH), 0, 0, null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(thumb, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	private int indexOf(byte[] body) {
		if (body.length < ID_LENGTH) {
			return -1;
		}
		String id = new String(body, 0, ID_LENGTH, StandardCharsets.US_ASCII);
		for (int i = 0; i < mPictures.size(); i++) {
			if (mPictures.get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private Picture find(String id) {
		return mPictures.get(indexOf(id.getBytes(StandardCharsets.US_ASCII)));
	}

	private static JSONObject object(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	private static Calendar parse(String text) throws ParseException {
		Calendar c = Calendar.getInstance();
		c.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).parse(text));
		return c;
	}

	private static String format(Calendar time) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).format(time.getTime());
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String ascii(byte[] body) {
		return new String(body, StandardCharsets.US_ASCII);
	}
}
