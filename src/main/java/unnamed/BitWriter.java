package unnamed;

public final class BitWriter
{
	public byte[] data;
	public int  bitCount;

	/**
	 * Allocates a buffer of capacity bytes.
	 */
	public BitWriter(int capacity)
	{
		this(new byte[capacity], 0);
	}

	public BitWriter(byte[] src)
	{
		this(src, 0);
	}

	private BitWriter(byte[] src, int startBitCount)
	{
		this.data = src;
		this.bitCount = startBitCount;
	}

	/**
	 * Writes one byte to the stream.
	 */
	public final void writeByte(long value)
	{
		this.writeBits(value & 0xFF, 8);
	}

	/**
	 * Writes 2 bytes to the stream.
	 */
	public final void writeShort(int value)
	{
		this.writeBits(value & 0xFFFF, 16);
	}

	/**
	 * Writes variable width unsigned int value to the stream.
	 */
	public final void writeUnsigned(int value, int width)
	{
		this.writeBits(value & 0xFFFFFFFFL, width);
	}

	/**
	 * Writes the lowest {@code width} bits of {@code value}, most significant bit first.
	 */
	public final void writeBits(long value, int width)
	{
		// bitCount counts all bits written so far; pos is the byte holding the next bit.
		int pos = this.bitCount / 8;
		int avail = 0;

		// Fill the remaining bits of a partially written byte first.
		if ((avail = 8 - (this.bitCount % 8)) != 8)
		{
			int l = Math.min(width, avail);
			// Takes the top l of the remaining width bits, so a value split across bytes stays
			// most significant bit first.
			long v = (value >>> (width - l)) & ((1 << l) - 1);

			// When the value ends inside this byte, its bits sit just below the ones already
			// written.
			v = (l < avail) ? v << (avail - l) : v;
			// OR keeps the bits already written in this byte.
			this.data[pos++] |= v;

			width -= l;
			this.bitCount += l;
		}

		while (width >= 8)
		{
			this.data[pos++] = (byte) ((value >>> (width -= 8)) & 0xFF);
			this.bitCount += 8;
		}

		if (width > 0)
		{
			// The trailing bits start a new byte and overwrite whatever it held, leaving its low
			// bits zero for the next OR.
			this.data[pos] = (byte) (((value & ((1 << width) - 1)) << (8 - width)) & 0xFF);
			this.bitCount += width;
		}
	}
}
