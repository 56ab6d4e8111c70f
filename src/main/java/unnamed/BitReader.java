package unnamed;

public final class BitReader
{
	public byte[] data;
	public int bitOffset;

	public BitReader(byte[] src)
	{
		this.data = src;
		this.bitOffset = 0;
	}

	/**
	 * Reads 2 bytes from the stream.
	 */
	public final int readShort()
	{
		return (int) this.readBits(16);
	}

	/**
	 * Reads a variable width value of at most 32 bits from the stream.
	 */
	public final int readInt(int width)
	{
		return (int) this.readBits(width);
	}

	/**
	 * Reads a variable width value of at most 64 bits from the stream.
	 */
	public final long readLong(int width)
	{
		return this.readBits(width);
	}

	/**
	 * Reads {@code width} bits, most significant bit first.
	 */
	public final long readBits(int width)
	{
		long value = 0;

		// bitOffset counts all bits read so far; each pass takes the next bit of its byte.
		while (width-- > 0)
		{
			int bit = (this.data[this.bitOffset / 8] >>> (7 - (this.bitOffset % 8))) & 1;
			value = (value << 1) | bit;
			this.bitOffset++;
		}

		return value;
	}
}
