/*
 * Splits a byte stream into binary protocol frames and turns a single complete frame into a text
 * message or a protocol object. Callers append incoming bytes to the ByteCache and then call
 * readMessage. readMessage reads the type byte at index 3 and walks that type's tagged fields
 * through findStatusEnd, findSequenceEnd and findPayloadEnd, consuming one whole frame or
 * returning null while bytes are missing. The static decodeMessage walks the same layout over a
 * complete array: types 1, 2, 5, 7, 11 and 13 become text through buildTextMessage, and the other
 * known types become ACT, BYE or RSP objects serialized with toBytes. The instance buffer is the
 * only state; the static helpers read only the array passed in.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.ClientNumber;
import com.synolor.gegw.aoi.protocol.IdentifierType;
import com.synolor.gegw.aoi.protocol.MessageType;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.ResultCode;

import unnamed.AoiException;
import unnamed.AoiMessageException;
import unnamed.AoiStatusException;
import unnamed.NetworkUtil;
import unnamed.PushHelper;
import unnamed.StateHolder;

/**
 * 解码的消息缓冲
 */
public class DecodingBufferedMessageParser {
	/**
	 * Holds appended bytes; readMessage inspects them in place and removes bytes only once a full
	 * frame is present, so a partial frame waits for the next call.
	 */
	ByteCache buffer = new ByteCache();
	/**
	 * The first headerLength + versionLength = 4 bytes end with the message type byte at index 3.
	 */
	private static int headerLength = 3;        // 头长度
	private static int versionLength = 1;        // 版本长度
	/**
	 * For REG this is the size of the ID field head: tag 1 at index 4, number type 0 or 1 at index
	 * 5, and a two-byte big-endian ID length at 6 and 7.
	 */
	private static int sequenceLength = 4;        // 序列号长度
	/**
	 * Head of a status field: one byte that is not checked, then a two-byte big-endian length of
	 * the status text that follows.
	 */
	private static int idLength = 3;                // ID长度标示符
	/**
	 * Sequence field: tag byte 2 followed by the four-byte big-endian sequence number.
	 */
	private static int lengthFieldLength = 5;    // 长度字段长度
	/**
	 * Payload field head: tag byte 4, then a two-byte big-endian payload length.
	 */
	private static int checksumLength = 3;        // 校验位长度

	/**
	 * Returns the index just past a status field starting at offset, or -1 if the buffer does not
	 * yet hold the head or the whole text; offset 4 with length bytes 0x00 0x06 gives 4 + 3 + 6 =
	 * 13.
	 */
	private int findStatusEnd(int offset) {
		int idField = offset + idLength;        // ID长度起始位置
		if (buffer.size() < idField) return -1;
		int fieldLength = (buffer.byteAt(idField - 2) & 0xff) << 8 | (buffer.byteAt(idField - 1) & 0xff) << 0;
		if (buffer.size() < idField + fieldLength)
			return -1;
		return offset + idLength + fieldLength;
	}


	/**
	 * Only for REG: copies the ID bytes starting at index 8, whose length is at 6 and 7, and
	 * decodes them with the default charset; any other type yields null.
	 */
	private static String readIdField(byte[] bts, int msgType) {
		if (msgType == 1) {
			int idLengthFieldOffset = headerLength + versionLength + sequenceLength;
			int lidLength = (bts[idLengthFieldOffset - 2] & 0x0ff) << 8 | (bts[idLengthFieldOffset - 1] & 0x0ff) << 0;
			int idFiledOffset = idLengthFieldOffset;
			byte[] temp = new byte[lidLength];
			for (int i = 0; i < lidLength; i++) temp[i] = bts[idFiledOffset + i];
			return new String(temp);
		}
		return null;
	}

	/**
	 * Rejects a negative end, or one past the array, with _402, so later indexing below end stays
	 * in bounds.
	 */
	private static void requireLength(byte[] msg, int end) throws AoiMessageException {
		if (end < 0 || msg.length < end) throw new AoiMessageException(ResultCode._402);
	}

	public static byte[] decodeMessage(byte[] msg, byte[] key) throws AoiMessageException, AoiStatusException {
		// Index 3 must exist before the type byte is read.
		requireLength(msg, headerLength + versionLength);
		byte msgType = msg[3];
		int sequenceEnd = 0;
		// Each branch finds sequenceEnd, the index just past the sequence field; a type matching
		// no branch leaves it 0, so sequence stays -1 and the frame is rejected with _401.
		if (msgType == 1) {
			int idLengthFieldOffset = headerLength + versionLength + sequenceLength;
			requireLength(msg, idLengthFieldOffset);
			int lidLength = (msg[idLengthFieldOffset - 2] & 0x0ff) << 8 | (msg[idLengthFieldOffset - 1] & 0x0ff) << 0;
			// Example with a 5-byte ID: ID at 8 to 12, sequence tag at 13, sequence bytes 14 to
			// 17, so sequenceEnd is 8 + 5 + 5 = 18.
			int idFiledOffset = idLengthFieldOffset + lidLength;
			sequenceEnd = idFiledOffset + lengthFieldLength;
		} else if (msgType == 3 || msgType == 5 || msgType == 7 || msgType == 9 || msgType == 11 || msgType == 13) {
			// Types without an ID or status field: sequence tag at 4 and sequence at 5 to 8, so
			// sequenceEnd is 9.
			sequenceEnd = headerLength + versionLength + lengthFieldLength;
		} else if (msgType == 2 || msgType == 4 || msgType == 6 || msgType == 8 || msgType == 10 || msgType == 12 || msgType == 14) {
			// Response types: status length at 5 and 6 and status text from 7, so a 6-byte status
			// gives sequenceEnd 7 + 6 + 5 = 18.
			int idLengthFieldOffset = headerLength + versionLength + idLength;
			requireLength(msg, idLengthFieldOffset);
			int lidLength = (msg[idLengthFieldOffset - 2] & 0x0ff) << 8 | (msg[idLengthFieldOffset - 1] & 0x0ff) << 0;
			int idFiledOffset = idLengthFieldOffset + lidLength;
			sequenceEnd = idFiledOffset + lengthFieldLength;
		}
		// 4字节序列号，位于长度字段的末尾
		int sequence = -1;
		if (sequenceEnd != 0) requireLength(msg, sequenceEnd);
		if (sequenceEnd != 0) sequence = (msg[sequenceEnd - 4] & 0xff) << 24 | (msg[sequenceEnd - 3] & 0xff) << 16 | (msg[sequenceEnd - 2] & 0xff) << 8 | (msg[sequenceEnd - 1] & 0xff) << 0;
		// A sequence whose four bytes are all 0xFF also reads as -1 and is rejected here, like a
		// missing one.
		if (sequence == -1) throw new AoiMessageException(ResultCode._401);
		AoiMessage aoiMessage = null;
		byte[] newMsg = null;
		// These types may carry a body and are rebuilt as text; the rest become protocol objects
		// with no body.
		if (msgType == 1 ||// REG
						msgType == 2 ||// REG RSP
						msgType == 5 ||// NOTI
						msgType == 7 ||// POST
						msgType == 11||// PSTA
						msgType == 13)// LOG
		{
			int bodyLength = 0;
			int bodyStartIndex = 0;
			if (msgType == 1) {
				int idLengthFieldOffset = headerLength + versionLength + sequenceLength;
				int lidLength = (msg[idLengthFieldOffset - 2] & 0x0ff) << 8 | (msg[idLengthFieldOffset - 1] & 0x0ff) << 0;
				// The body starts after the payload head, whose length bytes are the two just
				// before bodyStartIndex; with a 5-byte ID that is 8 + 5 + 5 + 3 = 21, with the
				// length at 19 and 20.
				bodyStartIndex = idLengthFieldOffset + lidLength + lengthFieldLength + checksumLength;
				requireLength(msg, bodyStartIndex);
				bodyLength = (msg[bodyStartIndex - 2] & 0x0ff) << 8 | (msg[bodyStartIndex - 1] & 0x0ff) << 0;
			} else if (msgType == 2 || msgType == 6 || msgType == 8) {
				int idLengthFieldOffset = headerLength + versionLength + idLength;
				int lidLength = (msg[idLengthFieldOffset - 2] & 0x0ff) << 8 | (msg[idLengthFieldOffset - 1] & 0x0ff) << 0;
				bodyStartIndex = idLengthFieldOffset + lidLength + lengthFieldLength + checksumLength;
				requireLength(msg, bodyStartIndex);
				bodyLength = (msg[bodyStartIndex - 2] & 0x0ff) << 8 | (msg[bodyStartIndex - 1] & 0x0ff) << 0;
			} else if (msgType == 5 || msgType == 7 || msgType == 11 || msgType == 13) {
				// The payload head follows the sequence field directly, so the length is at 10 and
				// 11 and the body starts at 12.
				int idLengthFieldOffset = headerLength + versionLength + lengthFieldLength;
				bodyStartIndex = idLengthFieldOffset + checksumLength;
				requireLength(msg, bodyStartIndex);
				bodyLength = (msg[bodyStartIndex - 2] & 0x0ff) << 8 | (msg[bodyStartIndex - 1] & 0x0ff) << 0;
			}

			byte[] body;
			// A zero length gives an empty body, which buildTextMessage replaces with a line
			// break.
			if (bodyLength > 0) {
				requireLength(msg, bodyStartIndex + bodyLength);
				body = new byte[bodyLength];
				System.arraycopy(msg, bodyStartIndex, body, 0, bodyLength);
			} else {
				body = new byte[0];
			}
			newMsg = buildTextMessage(msg, body, key, msgType, sequence);
		} else {
			// Response types take their result code from the status field through readResultCode;
			// ACT and BYE keep only the sequence.
			if (msgType == 3) { // ACT
				aoiMessage = new ACT();
			} else if (msgType == 4) { // ACT RSP
				aoiMessage = new RSP();
				((RSP) aoiMessage).setType(MessageType.ACT);
				((RSP) aoiMessage).setStatus(readResultCode(msg, msgType));
			} else if (msgType == 6) { // NOTI RSP
				aoiMessage = new RSP();
				((RSP) aoiMessage).setType(MessageType.NOTI);
				((RSP) aoiMessage).setStatus(readResultCode(msg, msgType));
			} else if (msgType == 8) { // POST RSP
				aoiMessage = new RSP();
				((RSP) aoiMessage).setType(MessageType.POST);
				((RSP) aoiMessage).setStatus(readResultCode(msg, msgType));
			} else if (msgType == 9) { // BYE
				aoiMessage = new BYE();
			} else if (msgType == 10) { // BYE RSP
				aoiMessage = new RSP();
				((RSP) aoiMessage).setType(MessageType.BYE);
				((RSP) aoiMessage).setStatus(readResultCode(msg, msgType));
			} else if (msgType == 12) { // PSTA RSP
				aoiMessage = new RSP();
				((RSP) aoiMessage).setType(MessageType.PSTA);
				((RSP) aoiMessage).setStatus(readResultCode(msg, msgType));
			} else if (msgType == 14) { // LOG RSP
				aoiMessage = new RSP();
				((RSP) aoiMessage).setType(MessageType.LOG);
				((RSP) aoiMessage).setStatus(readResultCode(msg, msgType));
			}
			// The frame sequence number is set on the object before it is serialized.
			aoiMessage.setSeq(sequence);
			newMsg = aoiMessage.toBytes();
		}
		return newMsg;
	}

	/**
	 * Builds the text form: a start line and headers chosen by type through NetworkUtil, an MSEQ
	 * header, and then the body bytes appended after the header text.
	 */
	private static byte[] buildTextMessage(byte[] msg, byte[] body, byte[] key, int msgType, int sequence) throws AoiMessageException {
		if (body.length > 0) {
			// Only a non-empty body is decrypted, and only when a key is given; any exception from
			// decrypt or StateHolder.refresh is reported as _195; an empty body is replaced by
			// CRLF.
			if (key != null) // 加密
			{
				try {
					body = PushHelper.decrypt(body, key);
					StateHolder.refresh();
				} catch (Exception e) {
					throw new AoiMessageException(ResultCode._195);
				}
			}
		} else
			body = "\r\n".getBytes();
		StringBuilder sb = new StringBuilder();
		if (msgType == 1)
			{
				NetworkUtil.appendRequestLine(sb, MessageType.REG);
				// Byte 5 is the number type that readMessage checks; 0 becomes TYPE=1 and any
				// other value becomes TYPE=0.
				byte trsType = msg[5];
				NetworkUtil.appendHeader(sb, "ID", "LID=" + readIdField(msg, msgType));
				NetworkUtil.appendHeader(sb, "TYPE", trsType == 0 ? "TYPE=1" : "TYPE=0");
			} else if (msgType == 2)
			{
				NetworkUtil.appendResponseLine(sb, MessageType.REG, readResultCode(msg, msgType));
			} else if (msgType == 5)
			{
				NetworkUtil.appendRequestLine(sb, MessageType.NOTI);
				NetworkUtil.appendHeader(sb, "TRANSMOD", "0");
				// Content-Length counts only the body bytes after its first blank line; see
				// bodyLength.
				NetworkUtil.appendHeader(sb, "Content-Length", bodyLength(body));
				NetworkUtil.appendHeader(sb, "DST", new ClientNumber(IdentifierType.LID, "defaultDst").toString());
			} else if (msgType == 7)
			{
				NetworkUtil.appendRequestLine(sb, MessageType.POST);
				NetworkUtil.appendHeader(sb, "Content-Length", bodyLength(body));
			} else if (msgType == 11)
			{
				NetworkUtil.appendRequestLine(sb, MessageType.PSTA);
			} else if (msgType == 13)
			{
				NetworkUtil.appendRequestLine(sb, MessageType.LOG);
			} else if (msgType == 6)
			{
				NetworkUtil.appendResponseLine(sb, MessageType.NOTI, readResultCode(msg, msgType));
			} else if (msgType == 8)
			{
				NetworkUtil.appendResponseLine(sb, MessageType.POST, readResultCode(msg, msgType));
			}
		// Integer.toHexString gives the unsigned hex form, so sequence 255 becomes ff before
		// padding.
		NetworkUtil.appendHeader(sb, "MSEQ", NetworkUtil.padWithZeros(Integer.toHexString(sequence)));
		// getBytes uses the platform default charset, as does the String decoding in readIdField.
		byte[] startLineAndHeaders = sb.toString().getBytes();
		byte[] result = new byte[startLineAndHeaders.length + body.length];
		System.arraycopy(startLineAndHeaders, 0, result, 0, startLineAndHeaders.length);
		System.arraycopy(body, 0, result, startLineAndHeaders.length, body.length);
		return result;
	}

	/**
	 * Returns the index just past the five-byte sequence field at offset, or -1 while fewer bytes
	 * are buffered; a tag other than 2 fails with _405.
	 */
	private int findSequenceEnd(int offset) throws AoiMessageException {
		if (buffer.size() < offset + lengthFieldLength) return -1;
		if (buffer.byteAt(offset) != 2) throw new AoiMessageException(ResultCode._405);
		buffer.byteAt(offset - 4);
		buffer.byteAt(offset - 3);
		buffer.byteAt(offset - 2);
		buffer.byteAt(offset - 1);
		return offset + lengthFieldLength;
	}

	/**
	 * Counts the bytes after the first blank line (LF LF or CRLF CRLF), or the whole array if
	 * there is none; for "A: b" CRLF CRLF "hello" the blank line ends at index 8, giving 13 - 8 =
	 * 5.
	 */
	private static int bodyLength(byte[] info) {
		int bodyStartOffset = 0;
		int len = info.length;
		for (int i = 0; i < len; i++) {
			if (info[i] == '\n' && i + 1 <= len - 1 && info[i + 1] == '\n') {
				bodyStartOffset = i + 2;
				break;
			} else if (info[i] == '\r' && i + 3 <= len - 1 && info[i + 1] == '\n' && info[i + 2] == '\r' && info[i + 3] == '\n') {
				bodyStartOffset = i + 4;
				break;
			}
		}
		return len - bodyStartOffset;
	}

	/**
	 * For response types, reads the status text from index 7 (length at 5 and 6) and maps its
	 * first space-separated token, parsed as an integer, through ResultCode.fromCode, so "200 OK"
	 * gives fromCode(200); other types or a zero length give null.
	 */
	private static ResultCode readResultCode(byte[] bts, int msgType) {
		int resultCodeLength = 0;
		int resultCodeFieldOffset = 0;
		if (msgType == 2 ||
						msgType == 4 ||
						msgType == 6 ||
						msgType == 8 ||
						msgType == 10 ||
						msgType == 12 ||
						msgType == 14)
		{
			int resultCodeLengthFieldOffset = headerLength + versionLength + idLength;
			resultCodeLength = (bts[resultCodeLengthFieldOffset - 2] & 0x0ff) << 8 | (bts[resultCodeLengthFieldOffset - 1] & 0x0ff) << 0;
			resultCodeFieldOffset = resultCodeLengthFieldOffset;
		}
		if (resultCodeLength != 0) {
			byte[] temp = new byte[resultCodeLength];
			for (int i = 0; i < resultCodeLength; i++) temp[i] = bts[resultCodeFieldOffset + i];
			return ResultCode.fromCode(Integer.parseInt(new String(temp).split(" ")[0]));
		} else {
			return null;
		}
	}

	/**
	 * Returns the index just past the payload field at offset, or -1 until the whole payload is
	 * buffered; offset 9 with length 0x0010 gives 9 + 3 + 16 = 28.
	 */
	private int findPayloadEnd(int offset) throws AoiMessageException {
		int payloadLengthField = offset + checksumLength;    // 头+数据长度字段
		if (buffer.size() < payloadLengthField) return -1;
		int tag = buffer.byteAt(payloadLengthField - 3);
		if (tag != 4) throw new AoiMessageException(ResultCode._405);

		int payloadLength = (buffer.byteAt(payloadLengthField - 2) & 0xff) << 8 | (buffer.byteAt(payloadLengthField - 1) & 0xff) << 0;
		// Payloads longer than 4096 bytes are refused with _402 before waiting for them.
		if (payloadLength < 0 || payloadLength > 1024 * 4) throw new AoiMessageException(ResultCode._402);
		if (buffer.size() < (payloadLengthField + payloadLength)) return -1;
		return (offset + checksumLength + payloadLength);
	}

	/**
	 * Each later readMessage call takes at most one frame from the front.
	 */
	public final void append(byte[] newData) {
		buffer.append(newData);
	}

	/**
	 * Returns null while fewer than four bytes or an incomplete frame are buffered; it throws on a
	 * bad tag, number type, length or type, and consume runs only after every check passes.
	 */
	public final byte[] readMessage() throws AoiException {
		byte[] data = null;
		int firstLineOffset = headerLength + versionLength; // 头+版本
		if (buffer.size() >= firstLineOffset) {
			final int msgType = buffer.byteAt(firstLineOffset - 1);
			if (msgType == 1)
			{
				// REG: the ID head ends at index 8; the ID must be at most 100 bytes.
				int reqIdLengthFieldOffset = firstLineOffset + sequenceLength;
				int endOffset = -1;
				if (buffer.size() >= reqIdLengthFieldOffset) {
					int tag = buffer.byteAt(reqIdLengthFieldOffset - 4);
					if (tag != 1) throw new AoiMessageException(ResultCode._405);
					int numberType = buffer.byteAt(reqIdLengthFieldOffset - 3);
					if (numberType != 1 && numberType != 0) throw new AoiMessageException(ResultCode._405);
					int lidLength = (buffer.byteAt(reqIdLengthFieldOffset - 2) & 0xff) << 8 | (buffer.byteAt(reqIdLengthFieldOffset - 1) & 0xff) << 0;
					if (lidLength < 0 || lidLength > 100) throw new AoiMessageException(ResultCode._402);
					if (buffer.size() >= reqIdLengthFieldOffset + lidLength) endOffset = (reqIdLengthFieldOffset + lidLength);
				}
				if (endOffset != -1) {
					int fieldEnd = findSequenceEnd(endOffset);
					if (fieldEnd != -1) {
						fieldEnd = findPayloadEnd(fieldEnd);
						if (fieldEnd != -1) {
							data = buffer.consume(fieldEnd);
						}
					}
				}
			}
			else if (msgType == 2) {
				// REG response: status, sequence and payload fields in turn; any -1 means data is
				// missing and nothing is consumed.
				int endOffset = findStatusEnd(firstLineOffset);
				if (endOffset != -1) {
					int fieldEnd = findSequenceEnd(endOffset);
					if (fieldEnd != -1) {
						fieldEnd = findPayloadEnd(fieldEnd);
						if (fieldEnd != -1) {
							data = buffer.consume(fieldEnd);
						}
					}
				}
			}
			else if (msgType == 3 || msgType == 9) {
				// ACT and BYE are only the sequence field after the type byte, 9 bytes in all.
				int endOffset = findSequenceEnd(firstLineOffset);
				if (endOffset != -1) {
					data = buffer.consume(endOffset);
				}
			}
			else if (msgType == 4 || msgType == 6 || msgType == 8 || msgType == 10 || msgType == 12) {
				// These responses have status and sequence fields but no payload.
				int endOffset = findStatusEnd(firstLineOffset);
				if (endOffset != -1) {
					int fieldEnd = findSequenceEnd(endOffset);
					if (fieldEnd != -1) {
						data = buffer.consume(fieldEnd);
					}
				}
			}
			else if (msgType == 5 || msgType == 7 || msgType == 11 || msgType == 13) {
				// NOTI, POST, PSTA and LOG: sequence field, then payload, with no ID or status.
				int fieldEnd = findSequenceEnd(firstLineOffset);
				if (fieldEnd != -1) {
					fieldEnd = findPayloadEnd(fieldEnd);
					if (fieldEnd != -1) {
						data = buffer.consume(fieldEnd);
					}
				}
			} else if (msgType == 14) {
				int endOffset = findStatusEnd(firstLineOffset);
				if (endOffset != -1) {
					int fieldEnd = findSequenceEnd(endOffset);
					if (fieldEnd != -1) {
						data = buffer.consume(fieldEnd);
					}
				}
			} else if (msgType == 99 || msgType == 100) {
				// Types 99 and 100 raise a plain AoiException; any other unlisted type fails with
				// _405.
				throw new AoiException("message is UNKNOWN");
			} else throw new AoiMessageException(ResultCode._405);
		}
		return data;
	}
}
