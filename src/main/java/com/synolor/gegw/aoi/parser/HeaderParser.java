/*
 * Parses a text protocol message into an AoiMessage subclass. parse decodes the bytes with the
 * default charset and passes the text to parseMessage, which takes the first non-blank line as the
 * start line and the later non-blank lines as "name: value" headers given to parseParams.
 * parseStartLine chooses the class from the first word through parseMessageType and the cached
 * table from buildOrdinalMap, checks the AOP/ version word, and for responses and status messages
 * also reads the result code. Malformed input raises AoiMessageException or, once the message
 * object exists, AoiStatusException carrying it.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.protocol.ACK;
import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.AoigwInfoRSP;
import com.synolor.gegw.aoi.protocol.AoigwNotiRSP;
import com.synolor.gegw.aoi.protocol.AoigwPostRSP;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.INFO;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.MessageType;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.PASS;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.PSTA;
import com.synolor.gegw.aoi.protocol.QAOG;
import com.synolor.gegw.aoi.protocol.QNUM;
import com.synolor.gegw.aoi.protocol.QSP;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.ResultCode;
import com.synolor.gegw.aoi.protocol.STAT;
import com.synolor.gegw.aoi.protocol.StatusMessage;

import java.util.HashMap;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class HeaderParser {
	private static AoiMessage parseMessage(String data) throws AoiStatusException, AoiMessageException {
		if (data == null) throw new AoiMessageException(ResultCode._402);
		// Splitting on LF alone leaves CR on CRLF lines; trim removes it before a line is used.
		String[] lines = data.split("\n");
		if (lines.length <= 1) throw new AoiMessageException(ResultCode._402);
		int n = lines.length;
		// n becomes one past the first non-blank line; if every line is blank, it stays at
		// lines.length and the last line is parsed as the start line.
		for (int i = 0; i < lines.length; i++) // 忽略空行
		{
			if (lines[i].trim().length() == 0) continue;
			n = i + 1;
			break;
		}
		AoiMessage aoiMessage = parseStartLine(lines[n - 1]);
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = n; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() <= 0) continue;
			// Each line must split into exactly two parts on ": ", so a value containing ": "
			// fails with _401; a repeated name keeps its last value.
			String[] kv = line.split(": ");
			if (kv == null || kv.length != 2) throw new AoiStatusException(aoiMessage, ResultCode._401);
			map.put(kv[0], kv[1].trim());
		}
		aoiMessage.parseParams(map);
		return aoiMessage;
	}

	public static AoiMessage parse(byte[] message) throws AoiStatusException, AoiMessageException {
		return parseMessage(new String(message));
	}

	/**
	 * Maps a MessageType ordinal to the case number that parseStartLine switches on; built once,
	 * on first use.
	 */
	private static int[] switchTable;

	/**
	 * Each listed constant gets a fixed case number; a constant that is not listed, or that is
	 * missing at run time so NoSuchFieldError is caught, keeps 0 and falls to the default case.
	 */
	private static int[] buildOrdinalMap() {
		if (switchTable != null)
			return switchTable;
		int[] table = new int[MessageType.values().length];
		try {
			table[MessageType.ACK.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.ACT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.BYE.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.INFO.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.IRSP.ordinal()] = 16;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.LOG.ordinal()] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.NOTI.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.NRSP.ordinal()] = 18;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.PASS.ordinal()] = 12;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.POST.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.PRSP.ordinal()] = 17;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.PSTA.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.QAOG.ordinal()] = 15;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.QNUM.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.QSP.ordinal()] = 14;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.REG.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.RSP.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			table[MessageType.STAT.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			// Case 19 has no branch, so UNKNOWN is rejected with _405.
			table[MessageType.UNKNOWN.ordinal()] = 19;
		} catch (NoSuchFieldError e) {}
		switchTable = table;
		return table;
	}

	/**
	 * Words are split on single spaces: word 0 is the type, word 1 the AOP/ version, word 2 a
	 * result code for responses and status messages, and word 3 an optional session key on
	 * responses.
	 */
	private static AoiMessage parseStartLine(String startLine) throws AoiStatusException, AoiMessageException {
		String[] words = startLine.split(" ");
		if (words.length <= 1) throw new AoiMessageException(ResultCode._401);
		words[0] = words[0].toUpperCase();
		final MessageType messageType = parseMessageType(words[0]);
		AoiMessage aoiMessage;
		// Example: IRSP has four characters, so it resolves straight to MessageType.IRSP, case 16,
		// and builds an AoigwInfoRSP rather than an RSP.
		switch (buildOrdinalMap()[messageType.ordinal()]) {
			case 1:
				aoiMessage = new REG();
				break;
			case 2:
				aoiMessage = new ACT();
				break;
			case 11:
				aoiMessage = new ACK();
				break;
			case 6:
				aoiMessage = new STAT();
				break;
			case 7:
				aoiMessage = new INFO();
				break;
			case 5:
				aoiMessage = new POST();
				break;
			case 15:
				aoiMessage = new QAOG();
				break;
			case 8:
				aoiMessage = new BYE();
				break;
			case 9:
				aoiMessage = new PSTA();
				break;
			case 13:
				aoiMessage = new LOG();
				break;
			case 16:
				aoiMessage = new AoigwInfoRSP();
				break;
			case 17:
				aoiMessage = new AoigwPostRSP();
				break;
			case 18:
				aoiMessage = new AoigwNotiRSP();
				break;
			case 12:
				aoiMessage = new PASS();
				break;
			case 14:
				aoiMessage = new QSP();
				break;
			case 3:
				aoiMessage = new QNUM();
				break;
			case 10:
				aoiMessage = new RSP();
				break;
			case 4:
				aoiMessage = new NOTI();
				break;
			default:
				throw new AoiMessageException(ResultCode._405);
		}
		if (words[1] == null || !words[1].startsWith("AOP/")) {
			throw new AoiStatusException(aoiMessage, ResultCode._405);
		}
		// AOP/1.0 has exactly 7 characters and passes, while AOP/1 fails with _403.
		if (words[1].length() < 7) {
			throw new AoiStatusException(aoiMessage, ResultCode._403);
		}
		String version = words[1].substring(4);
		// Every dot-separated part must be all digits, so AOP/1.x fails with _403.
		String[] versions = version.split("\\.");
		boolean versionIsValid = true;
		for (String ver : versions) {
			if (!ver.matches("\\d+")) {
				versionIsValid = false;
				break;
			}
		}
		if (!versionIsValid) throw new AoiStatusException(aoiMessage, ResultCode._403);
		if (aoiMessage.getType() == MessageType.RSP) {
			// For NOTIRSP AOP/1.0 200, the type becomes NOTI (the word minus its last three
			// letters), the request id AOP/1.0, and the status _200; an unknown code fails with
			// _401.
			if (words.length < 3) throw new AoiStatusException(aoiMessage, ResultCode._401);
			((RSP) aoiMessage).setType(parseMessageType(words[0].substring(0, words[0].length() - 3)));
			((RSP) aoiMessage).setRequestId(words[1]);
			try {
				((RSP) aoiMessage).setStatus(ResultCode.valueOf("_" + words[2]));
			} catch (IllegalArgumentException e) {
				throw new AoiStatusException(aoiMessage, ResultCode._401);
			}
			if (words.length > 3) ((RSP) aoiMessage).setSessionKey(words[3]);
		} else if (aoiMessage instanceof StatusMessage) {
			// Status messages also need the code word; only messages of neither kind keep word 1
			// as their version.
			if (words.length < 3) throw new AoiStatusException(aoiMessage, ResultCode._401);
			try {
				((StatusMessage) aoiMessage).setStatus(ResultCode.valueOf("_" + words[2]));
			} catch (IllegalArgumentException e) {
				throw new AoiStatusException(aoiMessage, ResultCode._401);
			}
		} else aoiMessage.setVersion(words[1]);
		return aoiMessage;
	}

	/**
	 * Names of up to four characters must equal a MessageType constant; longer names ending in RSP
	 * become RSP, listed long names such as REGISTER map to their short constant, and anything
	 * else fails with _405.
	 */
	private static MessageType parseMessageType(String typeString) throws AoiMessageException {
		MessageType type;
		if (typeString.length() <= 4) {
			try {
				type = MessageType.valueOf(typeString);
			} catch (Exception ex) {
				throw new AoiMessageException(ResultCode._405);
			}
		} else {
			if (typeString.endsWith("RSP")) type = MessageType.RSP;
			else if ("REGISTER".equals(typeString)) type = MessageType.REG;
			else if ("ACTIVATE".equals(typeString)) type = MessageType.ACT;
			else if ("QUERYNUM".equals(typeString)) type = MessageType.QNUM;
			else if ("NOTIFY".equals(typeString)) type = MessageType.NOTI;
			else if ("STATE".equals(typeString)) type = MessageType.STAT;
			else if ("INFORM".equals(typeString)) type = MessageType.INFO;
			else if ("BYE".equals(typeString)) type = MessageType.BYE;
			else if ("PUSHSTATE".equals(typeString)) type = MessageType.PSTA;
			else if ("POST".equals(typeString)) type = MessageType.POST;
			else if ("ACKNOWLEDGEMENT".equals(typeString)) type = MessageType.ACK;
			else if ("UNKNOWN".equals(typeString)) type = MessageType.UNKNOWN;
			else throw new AoiMessageException(ResultCode._405);
		}
		return type;
	}
}
