/*
 * Incrementally parses a byte stream into `AoiMessage` objects. `append` adds raw bytes to a
 * `ByteCache`, and each `nextMessage` call returns one message, or null when more bytes are
 * needed. A header ends at LF LF or CR LF CR LF; it is consumed and parsed, with CRs stripped in
 * the second case. NOTI, POST and LOG headers then need a body of their content length. A header
 * whose body is incomplete is kept in `pending` and finished on a later call. `scanStart` records
 * where the last failed header scan stopped, so each call rescans only the tail.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.NotiPostBase;
import com.synolor.gegw.aoi.protocol.MessageType;
import com.synolor.gegw.aoi.protocol.AoiMessage;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

/** 结合了ByteCache，能够解析完整消息以及拼包 */
public class ByteBufferedMessageParser extends AbstractMessageParser
{
	ByteCache cache = new ByteCache();
	/**
	 * A header already consumed from the cache whose body has not fully arrived; when it is set,
	 * the next call skips the header scan.
	 */
	private AoiMessage pending;
	
	/** 能够将包头\r\n\r\n和LOG拼包分隔符\r\n\r\n区分出来，分割效果良好 */
	static byte LF = 0x0A;
	static byte CR = 0x0D;

	/** 删除\r\n\r\n里面的\r */
	public static byte[] removeCrBeforeLf(byte[] content)
	{
		// Compacts in place, overwriting the input array. Each CR directly followed by LF is
		// dropped, and a lone CR is kept. For example, a CR LF CR LF becomes a LF LF, so length 5
		// becomes 3.
		int l = content.length;
		int index = 0;
		for (int i = 0; i < l; i++)
		{
			if (content[i] == CR && (i + 1 <= l - 1) && content[i + 1] == LF)
			{
				content[index] = content[i + 1];
				i++;
			}
			else
			{
				content[index] = content[i];
			}
			index++;
		}
		byte[] newoutput = new byte[index];
		System.arraycopy(content, 0, newoutput, 0, index);
		return newoutput;
	}
	
	public final AoiMessage nextMessage() throws AoiMessageException, AoiStatusException
	{
		AoiMessage msg;
		if (this.pending == null)
		{
			// 假如上次扫描的位置很靠后的话，回退3个字节，这样能够扫描出\r\n\r\n，扫描出整个包头
			// 例如上次是扫描到\r\n到第二个\n的时候退出，之后append进来第二个\r，
			// 退回两个字节能让下次扫描到\r\n\r\n --> index(_lf)
			int start = 0;
			// Backing off 3 bytes lets a four-byte terminator split across appends still be found.
			if (cache.scanStart < 3)
			{
				start = 0;
			}
			else
			{
				start = cache.scanStart - 3;
			}
			// 从头扫描到尾，找到包头结束标记，直接返回
			int l = cache.size;
			int index = -1;
			boolean containschar13 = false;

			for (int i = start; i < l; i++)
			{
				// The first terminator found wins; `index` points just past it, 2 bytes for LF LF
				// and 4 for CR LF CR LF.
				if (cache.buffer[i] == LF && (i + 1 <= l - 1) && cache.buffer[i + 1] == LF)
				{
					index = i + 2;
					containschar13 = false;
					break;
				}
				if (cache.buffer[i] == CR && (i + 3 <= l - 1) && cache.buffer[i + 1] == LF
						&& cache.buffer[i + 2] == CR && cache.buffer[i + 3] == LF)
				{
					index = i + 4;
					containschar13 = true;
					break;
				}
			}
			// NOTE:假如扫描到\r%%\r\n123但是没有找到\n，因为没有\n，所以第一个\r也不会出现
			if (index > 0)
			{
				byte[] data = this.cache.consume(index);
				// Reset because the bytes left in the cache start a new unscanned region.
				this.cache.scanStart = 0;
				if (containschar13)
				{
					msg = HeaderParser.parse(removeCrBeforeLf(data));
				}
				else
				{
					msg = HeaderParser.parse(data);
				}
			}
			else
			{
				msg = null;
				if (cache.toByteArray().length > 0)
				{
					// With no terminator found, the next scan resumes near the end. For example,
					// size 10 sets this to 9, so the next scan starts at 6.
					cache.scanStart = cache.toByteArray().length - 1;
				}
			}
			if (msg == null)
			{
				return null;
			}
		}
		else
		{
			msg = this.pending;
			this.pending = null;
		}
		// LOG、NOTI消息是可以包含内容的
		if (msg.getType() == MessageType.NOTI || msg.getType() == MessageType.POST
				 || msg.getType() == MessageType.LOG)
		{
			int len = 0;
			if (msg.getType() == MessageType.NOTI || msg.getType() == MessageType.POST)
			{
				len = ((NotiPostBase) msg).getContentLength();
			}
			else
			{
				len = ((LOG) msg).getContentLength();
			}
			if (len > 0)
			{
				// The header is already consumed, so it must be stashed in `pending` rather than
				// rescanned.
				if (this.cache.size() < len)
				{// 只收到部分报文
					this.pending = msg;
					return null;
				}
				if (msg.getType() == MessageType.NOTI || msg.getType() == MessageType.POST)
				{
					((NotiPostBase) msg).setContent(this.cache.consume(len));
				}
				else
				{
					((LOG) msg).setContent(this.cache.consume(len));
				}
				// Both checks can run in turn, so a trailing LF CR LF drops 3 bytes.
				if (this.cache.size > 0 && this.cache.buffer[0] == LF)
				{
					// 预先消费掉可能的\n
					this.cache.consume(1);
				}
				if (cache.size >= 2 && cache.buffer[0] == CR && cache.buffer[1] == LF)
				{// LOG消息LF分隔符去除
					cache.consume(2);
				}
			}
		}
		try
		{
			// Validation runs for every message. A status failure is rethrown as
			// `AoiMessageException` carrying the message and its code.
			msg.validate();
		}
		catch (AoiStatusException e)
		{
			e.printStackTrace();
			throw new AoiMessageException(msg, e.getCode());
		}

		return msg;
	}

	public final void append(byte[] data)
	{
		this.cache.append(data);
	}
}
