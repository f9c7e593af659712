/*
 * Checks the byte format the camera link rests on: packets written and rebuilt from a stream, the
 * command table mapping names to codes, packet bodies, and the byte helpers. The read helper feeds
 * each byte to a builder and starts a new builder whenever addByte reports a packet complete. This
 * lets the first test vary how reads split the stream and still expect the same packets.
 */
package com.soltadex.autographer.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltadex.autographer.util.Utils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The packet rules the connection rests on. */
public class PacketTest {

	/** Feeds a stream to builders as ConnectedThread does, in reads of the given size. */
	private static List<AutographerPacket> read(byte[] stream, int readSize) {
		List<AutographerPacket> packets = new ArrayList<AutographerPacket>();
		AutographerPacketBuilder builder = new AutographerPacketBuilder();
		// The outer loop steps by readSize to mirror chunked reads; the inner loop clamps the last
		// chunk to the stream's end.
		for (int start = 0; start < stream.length; start += readSize) {
			for (int i = start; i < Math.min(stream.length, start + readSize); i++) {
				if (builder.addByte(stream[i])) {
					packets.add(builder.toPacket());
					// A fresh builder for each packet, so bytes of the next packet never mix with
					// the finished one.
					builder = new AutographerPacketBuilder();
				}
			}
		}
		return packets;
	}

	@Test
	public void packetsAreRebuiltWhateverTheReadsSplit() throws Exception {
		byte[] body = new byte[300];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) i;
		}
		AutographerPacket image = new AutographerPacket("RetImage", body);
		AutographerPacket ready = new AutographerPacket("RetDeviceReady", null);
		// A packet is one code byte, a four-byte length and the body: 1 + 4 + 300 = 305, and
		// RetImage's code is 4.
		assertEquals(4, image.getCodeField());
		assertEquals(300, image.getLengthField());
		assertEquals(305, image.getPacketLength());
		// An empty body still carries a length of four zero bytes, so RetDeviceReady takes five
		// bytes.
		assertArrayEquals(new byte[] {CommandRef.getCode("RetDeviceReady"), 0, 0, 0, 0}, ready.asByteArray());

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(image.asByteArray());
		stream.write(ready.asByteArray());
		stream.write(image.asByteArray());
		// The stream is 305 + 5 + 305 = 615 bytes; 1024 reads it whole, and 304 ends one byte
		// short of the first packet, so a read spans its end and the next packet's start.
		for (int readSize : new int[] {1, 3, 5, 7, 304, 1024}) {
			List<AutographerPacket> packets = read(stream.toByteArray(), readSize);
			assertEquals(3, packets.size());
			assertEquals("RetImage", packets.get(0).getName());
			assertArrayEquals(body, packets.get(0).getBody());
			assertEquals("RetDeviceReady", packets.get(1).getName());
			assertEquals(0, packets.get(1).getBody().length);
			assertArrayEquals(image.asByteArray(), packets.get(2).asByteArray());
		}
		// After six bytes (header plus one body byte) the builder is unfinished and toPacket gives
		// null.
		AutographerPacketBuilder partial = new AutographerPacketBuilder();
		for (int i = 0; i < 6; i++) {
			assertFalse(partial.addByte(image.asByteArray()[i]));
		}
		assertNull(partial.toPacket());
		// another link's builder, made and used meanwhile, leaves this one's place alone
		assertEquals(1, read(ready.asByteArray(), 1).size());
		for (int i = 6; i < image.getPacketLength() - 1; i++) {
			assertFalse(partial.addByte(image.asByteArray()[i]));
		}
		// Only the 305th byte completes the packet.
		assertTrue(partial.addByte(image.asByteArray()[image.getPacketLength() - 1]));
		assertArrayEquals(body, partial.toPacket().getBody());
	}

	@Test
	public void commandCodesAreTheirPlaceInTheTable() {
		// A code is its index in the 80-entry table, so the name at SetDeviceName's code plus one
		// is the next entry; an unknown name gives -1.
		assertEquals(80, CommandRef.getCommandCount());
		assertEquals(0, CommandRef.getCode("Error"));
		assertEquals(1, CommandRef.getCode("GetImageCount"));
		assertEquals(11, CommandRef.getCode(CommandRef.UNUSED));
		assertEquals(15, CommandRef.getCode("SetTags"));
		assertEquals(32, CommandRef.getCode("SetCaptureRate"));
		assertEquals(79, CommandRef.getCode("RetFactoryReset"));
		assertEquals(-1, CommandRef.getCode("NoSuchCommand"));
		assertEquals("GetSetDeviceName", CommandRef.getName(CommandRef.getCode("SetDeviceName") + 1));
		// Every named code round-trips through getName and getCode, with UNUSED slots left out.
		for (int code = 0; code < CommandRef.getCommandCount(); code++) {
			String name = CommandRef.getName(code);
			if (!name.equals(CommandRef.UNUSED)) {
				assertEquals(name, code, CommandRef.getCode(name));
			}
		}
	}

	@Test
	public void bodiesAreTheFieldsInOrderWithNoSeparators() {
		PacketBodyBuilder builder = new PacketBodyBuilder();
		builder.addString("00000042");
		builder.addInt(258);
		builder.addByte((byte) 4);
		builder.addString("é");
		// Strings go in as UTF-8 bytes, ints as four big-endian bytes (258 = 0x0102 gives 0, 0, 1,
		// 2), bytes as one; é is the two bytes C3 A9.
		byte[] expected = {'0', '0', '0', '0', '0', '0', '4', '2', 0, 0, 1, 2, 4, (byte) 0xC3, (byte) 0xA9};
		assertArrayEquals(expected, builder.getByteArray());
		// getCount counts fields added, four, not bytes.
		assertEquals(4, builder.getCount());
		builder.clear();
		assertEquals(0, builder.getByteArray().length);
	}

	@Test
	public void utilsConvertIntsAndHexAndCheckPins() {
		// Big-endian: 258 = 1 × 256 + 2, and -2 survives the round trip.
		assertArrayEquals(new byte[] {0, 0, 1, 2}, Utils.integerToByteArray(258));
		assertEquals(258, Utils.byteArrayToInt(new byte[] {0, 0, 1, 2}));
		assertEquals(-2, Utils.byteArrayToInt(Utils.integerToByteArray(-2)));
		// The offset 2 skips the two leading 9s and reads the next four bytes.
		assertEquals(0x01020304, Utils.byteArrayToInt(new byte[] {9, 9, 1, 2, 3, 4}, 2));
		// Each byte becomes two upper-case hex digits and a colon, so -1 is FF.
		assertEquals("0A:FF:", Utils.bytesToHex(new byte[] {0x0A, -1}));
		assertArrayEquals(new byte[] {'1', '2', '3', '4'}, Utils.StringToAsciiByteArray("1234"));

		// A pin is exactly four digits; empty, short, long, letter or space fails.
		assertTrue(Utils.validPin("0042"));
		for (String pin : new String[] {"", "123", "12345", "12a4", "12 4"}) {
			assertFalse(pin, Utils.validPin(pin));
		}
	}
}
