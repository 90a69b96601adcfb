/*
 * A growable byte buffer where bytes are appended at the end and consumed from the front. Its
 * fields are package-private, so the parser reads `buffer`, `size` and `scanStart` directly.
 * `ByteCache` never updates `scanStart` itself.
 */
package com.synolor.gegw.aoi.parser;

import java.util.Arrays;

/** 一个字节缓存区，右边离字节数组右边边界留有一些空闲空间 */
public class ByteCache
{
	byte[] buffer;
	int size = 0;
	int scanStart = 0;// 下次从哪上开始扫描

	public ByteCache()
	{
		this(1024);
	}

	public ByteCache(int size)
	{
		this.buffer = new byte[size];
	}

	public final byte byteAt(int index)
	{
		// Bounds are checked against `size`, not capacity.
		if (index < 0 || index >= size)
		{
			throw new ArrayIndexOutOfBoundsException();
		}
		return this.buffer[index];
	}

	public final int size()
	{
		return this.size;
	}

	public final void append(byte[] data)
	{
		// 如果当前内存不够，申请双倍内存
		if (this.size + data.length > this.buffer.length)
		{
			// Capacity doubles until the data fits. For example, 1024 holding 1000 bytes, plus
			// 3000 more, becomes 2048, then 4096.
			int newlen = this.buffer.length;
			while (newlen < (this.size + data.length))
			{
				newlen <<= 1;
			}
			byte[] biggerbuffer = new byte[newlen];
			System.arraycopy(this.buffer, 0, biggerbuffer, 0, this.size);
			this.buffer = biggerbuffer;
		}
		System.arraycopy(data, 0, this.buffer, this.size, data.length);
		this.size += data.length;
	}

	public final byte[] toByteArray()
	{
		byte[] result = new byte[this.size];
		System.arraycopy(this.buffer, 0, result, 0, this.size);
		return result;
	}

	/** 从头部消耗掉一些字节 */
	public final byte[] consume(int siz)
	{
		// `siz` may range from 0 to `size`. The remaining bytes shift to the front and the vacated
		// tail is zeroed, so each call copies the whole remainder.
		if (siz < 0 || siz > size)
		{
			throw new ArrayIndexOutOfBoundsException();
		}
		byte[] result = new byte[siz];
		System.arraycopy(this.buffer, 0, result, 0, siz);
		System.arraycopy(this.buffer, siz, this.buffer, 0, this.size - siz);
		this.size -= siz;
		Arrays.fill(this.buffer, this.size, this.size + siz, (byte) 0);
		return result;
	}
}
