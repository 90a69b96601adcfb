/*
 * Tests the gateway message codec in two stages: text messages are encoded into binary frames and
 * read back, and malformed text or frames must fail with a specific ResultCode. roundTrip checks
 * the whole path for each command: encode with a key, cut the frame from a buffer, decrypt and
 * parse. textError feeds raw text to the text parser, and frameError feeds raw bytes to the frame
 * reader. Both return the code of the AoiException thrown, and fail the test if nothing is thrown.
 */
package com.synolor.gegw.aoi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.synolor.gegw.aoi.parser.ByteBufferedMessageParser;
import com.synolor.gegw.aoi.parser.ByteMessageParser;
import com.synolor.gegw.aoi.parser.CodingBufferedMessageParser;
import com.synolor.gegw.aoi.parser.DecodingBufferedMessageParser;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.AoigwNotiRSP;
import com.synolor.gegw.aoi.protocol.MessageType;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.ResultCode;
import com.synolor.gegw.aoi.util.ByteUtil;

import org.junit.Test;

import unnamed.AoiException;

/** The gateway's binary frames and the text header rules, with the AES payload cipher. */
public class AopFrameTest {
	private static final byte[] KEY = ByteUtil.toBytes("00112233445566778899AABBCCDDEEFF");

	/**
	 * The frame must be the only one in the buffer. The reader returns it unchanged and then null,
	 * so nothing is left over. Every text passed in must carry MSEQ 0000002A.
	 */
	private static AoiMessage roundTrip(String text, int code, byte[] key) throws Exception {
		byte[] frame = CodingBufferedMessageParser.encodeMessage(text.getBytes(), key, "LID=lid01");
		// Byte 3 of the encoded frame holds the command code that each caller names.
		assertEquals(code, frame[3]);
		DecodingBufferedMessageParser frames = new DecodingBufferedMessageParser();
		frames.append(frame);
		byte[] read = frames.readMessage();
		assertArrayEquals(frame, read);
		assertNull(frames.readMessage());
		AoiMessage m = ByteMessageParser.parse(DecodingBufferedMessageParser.decodeMessage(read, key));
		// MSEQ is read as hexadecimal: 0000002A gives 0x2A, which is 42.
		assertEquals(0x2A, m.getSeq());
		return m;
	}

	/**
	 * The return after fail is only there for the compiler, since fail throws an AssertionError.
	 */
	private static ResultCode textError(String text) {
		ByteBufferedMessageParser parser = new ByteBufferedMessageParser();
		parser.append(text.getBytes());
		try {
			parser.nextMessage();
		} catch (AoiException e) {
			return e.getCode();
		}
		fail("accepted: " + text);
		return null;
	}

	private static ResultCode frameError(byte[] frame) {
		DecodingBufferedMessageParser frames = new DecodingBufferedMessageParser();
		frames.append(frame);
		try {
			frames.readMessage();
		} catch (AoiException e) {
			return e.getCode();
		}
		fail("accepted frame");
		return null;
	}

	@Test
	public void everyGatewayMessageEncodesToItsCommandAndDecodesBack() throws Exception {
		REG reg = (REG) roundTrip("REG AOP/1.0\r\nID: LID=lid01\r\nMSEQ: 0000002A\r\nTYPE: TYPE=0\r\nACCEPTED: MZRUNAPP0130,\r\nAPN: cmnet\r\n\r\n", 1, KEY);
		assertEquals("MZRUNAPP0130,", reg.getAccepted());
		assertEquals("cmnet", reg.getApn());
		RSP ok = (RSP) roundTrip("REGRSP AOP/1.0 200 OK\r\nMSEQ: 0000002A\r\nTOKEN: t0k\r\nHB: 60\r\n\r\n", 2, KEY);
		assertEquals("t0k", ok.getToken());
		assertEquals(60, ok.getHeartbeat());
		// This response has no TOKEN header, so the parsed token stays null even though the status
		// line parses.
		RSP refused = (RSP) roundTrip("REGRSP AOP/1.0 420 TheAppDoesNotBelongToTheSP\r\nMSEQ: 0000002A\r\n\r\n", 2, KEY);
		assertEquals(ResultCode._420, refused.getStatus());
		assertNull(refused.getToken());
		POST post = (POST) roundTrip("POST AOP/1.0\r\nMSEQ: 0000002A\r\nDST: APPID=MZRUNAPP0130\r\nDstAPPID: MZRUNAPP0130\r\n"
				+ "Content-Length: 5\r\nContent-Encoding: identity\r\n\r\nhello", 7, KEY);
		assertEquals("hello", new String(post.getContent()));
		NOTI noti = (NOTI) roundTrip("NOTI AOP/1.0\r\nMSEQ: 0000002A\r\nSRC: APPID=MZRUNAPP0130\r\nDstAPPID: MZRUNAPP0130\r\n"
				+ "TRANSMOD: 0\r\nContent-Encoding: identity\r\nSrcSP: SPID=1\r\nPushType: 2\r\nContent-Length: 2\r\n\r\nhi", 5, KEY);
		assertEquals(2, noti.getPushType());
		assertEquals("hi", new String(noti.getContent()));
		assertEquals(MessageType.ACT, roundTrip("ACT AOP/1.0\r\nMSEQ: 0000002A\r\n\r\n", 3, KEY).getType());
		assertEquals(MessageType.BYE, roundTrip("BYE AOP/1.0\r\nMSEQ: 0000002A\r\n\r\n", 9, KEY).getType());
		assertEquals(MessageType.PSTA, roundTrip("PSTA AOP/1.0\r\nMSEQ: 0000002A\r\nDST: (MZRUNAPP0130,YES)\r\n\r\n", 11, KEY).getType());
		// LOG is the one command sent with a null key, and it still round-trips.
		assertEquals(MessageType.LOG, roundTrip("LOG AOP/1.0\r\nMSEQ: 0000002A\r\nContent-Length: 3\r\n\r\nabc", 13, null).getType());
		// The frame carries the protocol's version bytes 1, 0, 0 whatever version token the text has
		assertEquals(MessageType.ACT, roundTrip("ACT AOP/1.0.0.0\r\nMSEQ: 0000002A\r\n\r\n", 3, KEY).getType());
		// 4294967296 is one past the unsigned 32-bit range, and it still encodes to the same frame
		// command.
		assertEquals(MessageType.BYE, roundTrip("BYE AOP/4294967296\r\nMSEQ: 0000002A\r\n\r\n", 9, KEY).getType());
		// Each response name is its request name plus RSP, and its code is one above the
		// request's. For example, ACT 3 pairs with ACTRSP 4, and LOG 13 with LOGRSP 14.
		String[] answered = { "ACT", "NOTI", "POST", "BYE", "PSTA", "LOG" };
		int[] codes = { 4, 6, 8, 10, 12, 14 };
		for (int i = 0; i < answered.length; i++) {
			RSP rsp = (RSP) roundTrip(answered[i] + "RSP AOP/1.0 409 Conflict\r\nMSEQ: 0000002A\r\n\r\n", codes[i], KEY);
			assertEquals(ResultCode._409, rsp.getStatus());
		}
	}

	@Test
	public void malformedInputGivesItsResultCode() throws Exception {
		byte[] reg = CodingBufferedMessageParser.encodeMessage("REG AOP/1.0\r\nID: LID=lid01\r\nMSEQ: 1\r\nACCEPTED: a,\r\n\r\n".getBytes(), KEY, "LID=lid01");
		try {
			// A frame encrypted under KEY and decoded with a different key must fail with _195,
			// not parse as garbage.
			DecodingBufferedMessageParser.decodeMessage(reg, ByteUtil.toBytes("FFEEDDCCBBAA99887766554433221100"));
			fail("decrypted with the wrong key");
		} catch (AoiException e) {
			assertEquals(ResultCode._195, e.getCode());
		}
		byte[] badTag = reg.clone();
		// Overwriting byte 4 of a valid frame with 9 makes the reader reject it with _405, as an
		// unknown command code 42 does on the next line.
		badTag[4] = 9;
		assertEquals(ResultCode._405, frameError(badTag));
		assertEquals(ResultCode._405, frameError(new byte[] { 1, 0, 0, 42 }));
		assertEquals(ResultCode._402, frameError(new byte[] { 1, 0, 0, 5, 2, 0, 0, 0, 1, 4, (byte) 0x20, 1 }));
		assertEquals(ResultCode._405, textError("FOO AOP/1.0\r\nMSEQ: 1\r\n\r\n"));
		assertEquals(ResultCode._403, textError("ACT AOP/1.x\r\nMSEQ: 1\r\n\r\n"));
		assertEquals(ResultCode._401, textError("ACT AOP/1.0\r\nMSEQ 1\r\n\r\n"));
		// The MSEQ value has nine characters and a non-hex Z, and either flaw is reported as _401.
		assertEquals(ResultCode._401, textError("ACT AOP/1.0\r\nMSEQ: 12345678Z\r\n\r\n"));
		assertEquals(ResultCode._406_1, textError("PASS AOP/1.0\r\nMSEQ: 1\r\n\r\n"));
		assertEquals(ResultCode._406, textError("POST AOP/1.0\r\nMSEQ: 1\r\nDstAPPID: short\r\n\r\n"));
		// A response line with no status code, or with 777, is a header error (_401) rather than
		// an unknown command.
		assertEquals(ResultCode._401, textError("NRSP AOP/1.0\r\nMSEQ: 1\r\n\r\n"));
		assertEquals(ResultCode._401, textError("PRSP AOP/1.0 777 Odd\r\nMSEQ: 1\r\n\r\n"));
		// The response has a type, a status and a sequence number but no DST or SRC, and
		// serialising it must fail with _401.
		RSP rsp = new RSP();
		rsp.setType(MessageType.NOTI);
		rsp.setStatus(ResultCode._200);
		rsp.setSeq(5);
		try {
			new AoigwNotiRSP(rsp).toBytes();
			fail("serialised without DST and SRC");
		} catch (AoiException e) {
			assertEquals(ResultCode._401, e.getCode());
		}
	}
}
