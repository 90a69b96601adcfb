/*
 * Encodes a raw AOI message as a compact binary frame. The raw bytes are parsed into a typed
 * message, a CRLF text header block (plus any body) is built for it, optionally encrypted, and the
 * result is packed as tagged fields. Each frame starts with three version bytes and a one-byte
 * command code. That code comes from the message type, or for responses from the type of request
 * answered, and it selects which fields follow. The type-code table is built once and shared by
 * all calls through a static field.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.ContentEncoding;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.MessageType;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.PSTA;
import com.synolor.gegw.aoi.protocol.PhoneNumberType;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.ResultCode;
import com.synolor.gegw.aoi.protocol.RSP;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;
import unnamed.AoiTimeUtil;
import unnamed.NetworkUtil;
import unnamed.PushHelper;
import unnamed.StateHolder;

public class CodingBufferedMessageParser {

	/**
	 * Lazily filled table from MessageType ordinal to the switch keys used in encodeMessage. It
	 * stays null until the first getTypeCodes call.
	 */
	private static int[] cachedTypeCodes;

	private static void writeVersion(ByteArrayOutputStream stream,
			AoiMessage message) {
		// The frame's three version bytes carry the protocol version AOP/1.0 that every start line
		// is written with and that the decoder reads back, not the message's session id (a
		// start-line token of any digit count). "AOP/1.0" writes bytes 1 and 0, then the padding 0.
		String version = "AOP/1.0";
		String[] parts = version
				.substring(version.indexOf("/") + 1)
				.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			stream.write((byte) Integer
					.parseInt(parts[i].trim()));
		}
		if (parts.length == 2) {
			stream.write(0);
		}
	}

	/**
	 * Writes tag 4, a two-byte length and the bytes. A null array writes nothing at all, not even
	 * the tag, while an empty array writes the tag followed by length 0x00 0x00.
	 */
	private static void writeBinaryField(ByteArrayOutputStream stream,
			byte[] data) {
		if (data == null) {
			return;
		}
		stream.write(4);
		writeRaw(stream, toBytes(data.length, 2));
		writeRaw(stream, data);
	}

	// Big-endian encoding of value into the given number of bytes
	private static byte[] toBytes(int value, int length) {
		byte[] result = new byte[length];
		int index;
		for (index = 0; index < length; index++) {
			// Multiplication binds tighter than >>>, so the shift is (length-1-index)*8. For value
			// 300 and length 2, index 0 shifts by 8 to give 0x01 and index 1 keeps the low byte
			// 0x2C. Bits above length*8 are dropped.
			result[index] = (byte) (value >>> (length - 1 - index) * 8);
		}

		return result;

	}

	public static byte[] encodeMessage(byte[] rawMessage,
			byte[] encryptionKey, String idString)
			throws AoiMessageException, AoiStatusException {
		byte[] text = null;
		byte[] payload = null;
		// Every branch below reads fields from this parsed message. When no branch produces text,
		// payload stays null and no payload field is written.
		AoiMessage message = ByteMessageParser.parse(rawMessage);
		if (message instanceof REG) {
			REG reg = (REG) message;
			StringBuilder builder = new StringBuilder();
			// The IMSI header is only added for mobile numbers. A null number type skips it.
			if ((null != reg.getNumberType())
					&& (reg.getNumberType() == PhoneNumberType.Mobile)) {
				NetworkUtil.appendHeader(builder, "IMSI", "IMSI="
						+ reg.getImsi());
			}
			if (null != reg.getAcc()) {
				NetworkUtil.appendHeader(builder, "ACC",
						reg.getAcc());
			}
			if (null != reg.getApn()) {
				NetworkUtil.appendHeader(builder, "APN",
						reg.getApn());
			}
			if (null != reg.getAccepted()) {
				NetworkUtil.appendHeader(builder, "ACCEPTED",
						reg.getAccepted());
			}
			// A timestamp of -1 marks an absent value and is not formatted.
			if (-1L != reg.getTimestamp()) {
				NetworkUtil.appendHeader(
						builder,
						"TIMESTAMP",
						AoiTimeUtil.formatTime(new Date(reg.getTimestamp())));
			}
			if (null != reg.getUserAgent()) {
				NetworkUtil.appendHeader(builder, "UA", reg.getUserAgent()
						.toString());
			}
			// The extra CRLF ends the header block with an empty line. getBytes uses the platform
			// default charset.
			text = builder.append("\r\n").toString()
					.getBytes();
		} else if ((message instanceof NOTI)) {
			NOTI noti = (NOTI) message;
			StringBuilder builder = new StringBuilder();
			NetworkUtil.appendHeader(builder, "SRC", noti
					.getSource().toString());
			NetworkUtil.appendHeader(builder, "DstAPPID",
					noti.getDstAppId());
			NetworkUtil
					.appendHeader(
							builder,
							"Content-Encoding",
							noti.getContentEncoding() == ContentEncoding.gzip ? "gzip"
									: "identity");
			NetworkUtil.appendHeader(builder, "SrcSP", "SPID="
					+ noti.getSrcSp());
			if (null != noti.getSpName()) {
				NetworkUtil.appendHeader(builder, "SPName",
						"SPName=" + noti.getSpName());
			}
			if (-1 != noti.getTiming()) {
				NetworkUtil.appendHeader(builder, "Timing",
						noti.getTiming());
			}
			// For NOTI the content length only sizes the body copy below; no Content-Length header
			// is written. A null body counts as length 0, so no merge happens.
			if (null != noti.getContent()) {
				noti.setContentLength(noti.getContent().length);
			} else {
				noti.setContentLength(0);
			}
			// Push type 0 is still sent; only negative values are left out.
			if (0 <= noti.getPushType()) {
				NetworkUtil.appendHeader(builder, "PushType",
						noti.getPushType());
			}
			if (null != noti.getPushProperty()) {
				NetworkUtil.appendHeader(builder, "PushProperty",
						noti.getPushProperty());
			}
			text = builder.append("\r\n").toString()
					.getBytes();

			// The body is appended directly after the blank line that ends the headers.
			if (0 < noti.getContentLength()) {
				byte[] merged = new byte[text.length
						+ noti.getContentLength()];
				System.arraycopy(text, 0, merged, 0,
						text.length);
				System.arraycopy(noti.getContent(), 0, merged,
						text.length, noti.getContentLength());
				text = merged;

			}

		} else if ((message instanceof POST)) {
			POST post = (POST) message;
			StringBuilder builder = new StringBuilder();
			NetworkUtil.appendHeader(builder, "DST", post
					.getDestination().toString());
			NetworkUtil.appendHeader(builder, "DstAPPID",
					post.getDstAppId());
			if (null != post.getSpId()) {
				NetworkUtil.appendHeader(builder, "DstSP", "SPID="
						+ post.getSpId());
			}
			if (null != post.getContent()) {
				post.setContentLength(post.getContent().length);
				NetworkUtil.appendHeader(builder, "Content-Length",
						post.getContentLength());
			} else {
				post.setContentLength(0);
			}
			NetworkUtil
					.appendHeader(
							builder,
							"Content-Encoding",
							post.getContentEncoding() == ContentEncoding.gzip ? "gzip" : "identity");
			text = builder.append("\r\n").toString()
					.getBytes();
			if (0 < post.getContentLength()) {
				byte[] merged = new byte[text.length
						+ post.getContentLength()];
				System.arraycopy(text, 0, merged, 0,
						text.length);
				System.arraycopy(post.getContent(), 0, merged,
						text.length, post.getContentLength());
				text = merged;
			}

		} else if ((message instanceof PSTA)) {
			text = NetworkUtil.encodeStatus((PSTA) message);
		} else if ((message instanceof LOG)) {
			LOG log = (LOG) message;
			StringBuilder builder = new StringBuilder();
			if (null != log.getContent()) {
				log.setContentLength(log.getContent().length);
				NetworkUtil.appendHeader(builder, "Content-Length",
						log.getContentLength());
			} else {
				log.setContentLength(0);
			}
			text = builder.append("\r\n").toString()
					.getBytes();
			if (0 < log.getContentLength()) {
				// Two extra bytes put CRLF after the body. For 20 header bytes and a 5-byte body,
				// merged is 27 bytes: the body fills 20..24, CR is at 25 and LF at 26. The body
				// copy does not overlap those last two bytes, so the order of these writes does
				// not matter.
				byte[] merged = new byte[text.length
						+ log.getContentLength() + 2];
				System.arraycopy(text, 0, merged, 0,
						text.length);
				merged[(merged.length - 2)] = ByteBufferedMessageParser.CR;
				merged[(merged.length - 1)] = ByteBufferedMessageParser.LF;
				System.arraycopy(log.getContent(), 0, merged,
						text.length, log.getContentLength());
				text = merged;
			}

		} else if ((message instanceof RSP)) {
			RSP rsp = (RSP) message;
			// Headers are only built when NetworkUtil's table yields 1 for the request type. Any
			// other request type leaves text null, so the frame carries no payload.
			switch (NetworkUtil.getProtocolCodes()[rsp.getRequestType()
					.ordinal()]) {
			case 1:
				StringBuilder builder = new StringBuilder();
				if (null != rsp.getToken()) {
					NetworkUtil.appendHeader(builder, "TOKEN",
							rsp.getToken());
				}
				if (null != rsp.getVerUrl()) {
					NetworkUtil.appendHeader(builder, "VERURL",
							rsp.getVerUrl());
				}
				if (null != rsp.getAoi()) {
					NetworkUtil.appendHeader(builder, "AOI",
							rsp.getAoi());
				}
				if (null != rsp.getMsgId()) {
					NetworkUtil.appendHeader(builder, "MSGID",
							rsp.getMsgId());
				}
				if (-1 != rsp.getStatusCode()) {
					NetworkUtil.appendHeader(builder, "Status",
							rsp.getStatusCode());
				}
				if (null != rsp.getNumber()) {
					NetworkUtil.appendHeader(builder, "NUMBER",
							rsp.getNumber());
				}
				if (null != rsp.getPass()) {
					NetworkUtil.appendHeader(builder, "PASS",
							rsp.getPass());
				}
				if (0 < rsp.getHeartbeat()) {
					NetworkUtil.appendHeader(builder, "HB",
							rsp.getHeartbeat());
				}
				text = builder.append("\r\n").toString()
						.getBytes();
			}
		}
		// StateHolder is only refreshed for non-empty text. Encryption applies only when a key is
		// given; otherwise the plain text is the payload.
		if (null != text) {
			if (0 < text.length) {
				StateHolder.refresh();
			}
			if (null != encryptionKey) {
				payload = PushHelper.encrypt(text, encryptionKey);
			} else {
				payload = text;
			}
		}

		// Keeps only what follows the first '=', so "ID=abc" becomes "abc". A string starting with
		// '=' is left unchanged, because the index must be greater than 0.
		if (0 < idString.indexOf("=")) {
			idString = idString.substring(idString.indexOf("=") + 1);
		}
		// The id bytes are only written into REG frames (code 1).
		byte[] idBytes = idString.getBytes();
		ByteArrayOutputStream stream = new ByteArrayOutputStream(
				128);
		writeVersion(stream, message);
		MessageType type = message.getType();
		// Maps the message type (and for responses the request type) to its binary command code
		int code = 0;
		// The keys come from getTypeCodes. For example, REG maps to key 1 and code 1, NOTI to key
		// 4 and code 5, and POST to key 5 and code 7. Types whose key has no case here, such as
		// STAT or QNUM, fall to 99.
		switch (getTypeCodes()[type.ordinal()]) {
		case 1:
			code = 1;
			break;
		case 2:
			code = 3;
			break;
		case 4:
			code = 5;
			break;
		case 5:
			code = 7;
			break;
		case 7:
			code = 17;
			break;
		case 8:
			code = 9;
			break;
		case 9:
			code = 11;
			break;
		case 10:
			RSP rsp = (RSP) message;
			// Responses use the same key table, applied to the request type. For example, an RSP
			// to a REG gets code 2 and an RSP to a LOG gets code 14; unmatched request types get
			// 99.
			switch (getTypeCodes()[rsp.getRequestType().ordinal()]) {
			case 1:
				code = 2;
				break;
			case 2:
				code = 4;
				break;
			case 4:
				code = 6;
				break;
			case 5:
				code = 8;
				break;
			case 7:
				code = 18;
				break;
			case 8:
				code = 10;
				break;
			case 9:
				code = 12;
				break;
			case 11:
				code = 16;
				break;
			case 13:
				code = 14;
				break;
			case 14:
				code = 20;
				break;
			case 19:
				code = 100;
				break;
			default:
				code = 99;
				break;
			}
			break;
		case 11:
			code = 15;
			break;
		case 13:
			code = 13;
			break;
		case 14:
			code = 19;
			break;
		case 19:
			code = 99;
			break;
		default:
			code = 99;
			break;
		}
		stream.write((byte) code);
		// REG frame layout: tag 1, then 0 for mobile or 1 otherwise, then the two-byte id length
		// and the id, then the sequence and the payload.
		if (1 == code) {
			REG reg = (REG) message;
			PhoneNumberType numberType = reg.getNumberType();
			stream.write(1);
			if (numberType == PhoneNumberType.Mobile) {
				stream.write(0);
			} else {
				stream.write(1);
			}
			writeRaw(stream, toBytes(idBytes.length, 2));
			writeRaw(stream, idBytes);

			writeSequence(stream, message);
			writeBinaryField(stream, payload);

		} else if (2 == code) {
			writeStatusText(stream, message);
			writeSequence(stream, message);
			// Only a 200 response carries the payload. Other statuses still write tag 4, but with
			// a zero length.
			if (((RSP) message).getStatus() == ResultCode._200) {
				writeBinaryField(stream, payload);
			} else {
				writeBinaryField(stream, new byte[0]);
			}
		} else {
			// Field layout for the remaining codes. 3 and 9 carry only the sequence; 4, 6, 8, 10,
			// 12, 14, 99 and 100 carry status text and the sequence. 5, 7, 11 and 13 carry the
			// sequence and the payload. Codes 15 to 20 end the frame after the code byte.
			if ((3 == code) || (9 == code)) {
				writeSequence(stream, message);
			} else {
				if ((4 == code) || (10 == code) ||
						(12 == code) || (14 == code)) {
					writeStatusText(stream, message);
					writeSequence(stream, message);
				} else {
					if ((6 == code) || (8 == code)) {
						writeStatusText(stream, message);
						writeSequence(stream, message);
					} else {
						if ((5 == code) || (7 == code) ||
							(11 == code) || (13 == code)) {
							writeSequence(stream, message);
							writeBinaryField(stream, payload);
						} else {
							// writeStatusText casts to RSP, so the status fields here assume a
							// response message.
							if ((99 == code) || (100 == code)) {
								writeStatusText(stream, message);
								writeSequence(stream, message);
							}
						}
					}
				}
			}
		}

		return stream.toByteArray();

	}

	/**
	 * Builds the table on first use and caches it. Ordinals with no entry stay 0 and reach the
	 * default branches in encodeMessage. Each entry is wrapped so that a constant missing from
	 * MessageType at run time only leaves its slot at 0, and the rest of the table is still built.
	 * Concurrent first calls may each build an array, but the contents are identical.
	 */
	private static int[] getTypeCodes() {
		int[] codes = cachedTypeCodes;
		if (codes == null)
		{
			codes = new int[MessageType.values().length];
			try
			{
				codes[MessageType.ACK.ordinal()] = 11;
			}
			catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.ACT.ordinal()] = 2;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.BYE.ordinal()] = 8;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.INFO.ordinal()] = 7;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.IRSP.ordinal()] = 16;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.LOG.ordinal()] = 13;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.NOTI.ordinal()] = 4;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.NRSP.ordinal()] = 18;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.PASS.ordinal()] = 12;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.POST.ordinal()] = 5;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.PRSP.ordinal()] = 17;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.PSTA.ordinal()] = 9;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.QAOG.ordinal()] = 15;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.QNUM.ordinal()] = 3;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.QSP.ordinal()] = 14;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.REG.ordinal()] = 1;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.RSP.ordinal()] = 10;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.STAT.ordinal()] = 6;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				codes[MessageType.UNKNOWN.ordinal()] = 19;
			} catch (NoSuchFieldError ignored) {
			}
			cachedTypeCodes = codes;
		}

		return codes;

	}

	/**
	 * Tag 3 followed by the status code and its text joined by a space, with a two-byte length. A
	 * status with code 200 and message "OK" would give "200 OK", which is 6 bytes and prefix 0x00
	 * 0x06. The message must be an RSP.
	 */
	private static void writeStatusText(ByteArrayOutputStream stream,
										AoiMessage message) {
		stream.write(3);
		byte[] statusText = new StringBuilder(String
				.valueOf(((RSP) message).getStatus().getCode())).append(" ")
				.append(((RSP) message).getStatus().getMessage()).toString()
				.getBytes();
		writeRaw(stream, toBytes(statusText.length, 2));
		writeRaw(stream, statusText);
	}

	/**
	 * The three-argument write of ByteArrayOutputStream declares no IOException, unlike the
	 * inherited write(byte[]), so callers need no try block.
	 */
	private static void writeRaw(ByteArrayOutputStream stream, byte[] data) {
		stream.write(data, 0, data.length);
	}

	private static void writeSequence(ByteArrayOutputStream stream, AoiMessage message) {
		// Tag 2 is followed by the sequence as 4 big-endian bytes, with no length prefix.
		stream.write(2);
		writeRaw(stream, toBytes(message.getSeq(), 4));
	}

}
