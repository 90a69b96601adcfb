/*
 * Parses one complete byte array in a single pass. It finds the header end the same way the
 * buffered parser does, throws a 402 status if none exists, and parses the header. For NOTI and
 * POST the body is exactly the content length. For LOG the body is every remaining byte. No
 * `validate` call is made here.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.NotiPostBase;
import com.synolor.gegw.aoi.protocol.MessageType;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.ResultCode;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

/** 消息解析器，能够解析byte数组到AoiMessage */
public class ByteMessageParser 
{

	private static final int LF = 0x0A;
	private static final int CR = 0x0D;

	/** 剥离头部，解析到正确的各个消息类型，并且设置内容 */
	public static AoiMessage parse(byte[] data) throws AoiMessageException, AoiStatusException
	{
		int l = data.length;
		int index = 0;
		boolean containschar13 = false;
		for (int i = 0; i < l; i++)
		{
			if (data[i] == LF && (i + 1 <= l - 1) && data[i + 1] == LF)
			{
				index = i + 2;
				break;
			}
			// 评测：发现终端发来的消息包存在\r\n\r\n
			if (data[i] == CR && (i + 3 <= l - 1) && data[i + 1] == LF && data[i + 2] == CR
					&& data[i + 3] == LF)
			{
				index = i + 4;
				containschar13 = true;
				break;
			}
		}
		// A real match always gives `index` at least 2, so 0 means no terminator was found.
		if (index == 0)
		{
			throw new AoiStatusException(ResultCode._402);
		}
		AoiMessage msg;
		byte[] header = new byte[index];
		System.arraycopy(data, 0, header, 0, index);
		if (containschar13)
		{
			// Stripping works on the copied header, so the in-place compaction leaves `data`
			// intact.
			header = ByteBufferedMessageParser.removeCrBeforeLf(header);
		}
		msg = HeaderParser.parse(header);
		if (msg.getType() == MessageType.NOTI || msg.getType() == MessageType.POST)
		{
			int contentLength = ((NotiPostBase) msg).getContentLength();
			// For example, with length 20 and a header ending at 12, 8 bytes remain, so a content
			// length of 9 is rejected.
			if (contentLength < 0 || contentLength > l - index)
			{
				throw new AoiStatusException(ResultCode._402);
			}
			byte[] content = new byte[contentLength];
			System.arraycopy(data, index, content, 0, content.length);
			((NotiPostBase) msg).setContent(content);
		}
		else if (msg.getType() == MessageType.LOG)
		{
			// LOG ignores any content length and takes everything after the header.
			byte[] content = new byte[data.length - index];
			System.arraycopy(data, index, content, 0, data.length - index);
			((LOG) msg).setContent(content);
		}
		return msg;
	}
}
