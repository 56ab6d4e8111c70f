package unnamed;

public final class RingBuffer
{
	// Fields

	private byte[] buffer;

	private int capacity = 0;
	private int size = 0;
	private int readPos = 0;
	private int writePos = 0;

	private Object dataLock = null;
	private Object spaceLock = null;

	// Constructors

	public RingBuffer(int size)
	{
		this.buffer = new byte[size];
		this.capacity = size;
		this.dataLock = new Object();
		this.spaceLock = new Object();
	}

	// Properties

	public final int getCapacity()
	{
		synchronized (this)
		{
			return this.capacity;
		}
	}

	public final int getSize()
	{
		synchronized (this)
		{
			return this.size;
		}
	}

	// Methods

	public final void reset()
	{
		synchronized (this)
		{
			this.size = 0;
			this.readPos = 0;
			this.writePos = 0;

			// Clearing frees all space, so a writer waiting for room is woken.
			synchronized (this.spaceLock)
			{
				this.spaceLock.notify();
			}
		}
	}

	public final int write(byte[] src, int srcOffset, int srcSize)
	{
		synchronized (this)
		{
			// - Validate requested write size.
			// - Write as much as fits into the free space.
			// Data is always taken from the start of src.

			if ((src == null) || (src.length == 0) || srcSize > src.length)
			{
				return 0;
			}

			// Writes only as much as fits, never blocking; 0 means the buffer is full.
			int ws = Math.min(srcSize, this.capacity - this.size);

			if (ws == 0)
			{
				return 0;
			}

			// - Does the data fit before the end of the buffer?
			//   If so we can directly copy the data across.
			// - Otherwise we can't, so we must copy the data as two segments.

			if (ws <= this.capacity - this.writePos)
			{
				System.arraycopy(src, 0, this.buffer, this.writePos, ws);
				this.writePos += ws;

				// Wrap write position at the end of the buffer.
				if (this.writePos == this.capacity)
				{
					this.writePos = 0;
				}
			}
			else
			{
				// Copy up to the end of the buffer.
				int c1 = this.capacity - this.writePos;
				System.arraycopy(src, 0, this.buffer, this.writePos, c1);

				// Copy remaining data to start of buffer.
				int c2 = ws - c1;
				// Source data continues at offset c1 of src, not at srcOffset.
				System.arraycopy(src, c1, this.buffer, 0, c2);

				// After the split copy writePos is c2, which is always less than capacity.
				this.writePos = c2;
			}

			// Bump size counter.
			this.size += ws;

			// Inform potential waiting reader there is data to read!
			synchronized (this.dataLock)
			{
				this.dataLock.notify();
			}

			return ws;
		}
	}

	public final int read(byte[] dst, int dstOffset, int dstSize)
	{
		synchronized (this)
		{
			// - Validate requested read size.
			// - Figure out if buffer has as much data as requested.
			// Data is always written to the start of dst.

			if ((dst == null) || (dst.length == 0) || dstSize > dst.length)
			{
				return 0;
			}

			// Returns at most what is stored; an empty buffer gives 0 and moves nothing.
			int rs = Math.min(dstSize, this.size);

			// - Does the requested data lie before the end of the buffer?
			//   If so we can directly copy the data.
			// - Otherwise we can't, so we must copy the data as two segments.

			if (rs <= this.capacity - this.readPos)
			{
				System.arraycopy(this.buffer, this.readPos, dst, 0, rs);
				this.readPos += rs;

				// Wrap read position at the end of the buffer.
				if (this.readPos == this.capacity)
				{
					this.readPos = 0;
				}
			}
			else
			{
				// Copy up to end of the buffer.
				int c1 = this.capacity - this.readPos;
				System.arraycopy(this.buffer, this.readPos, dst, 0, c1);

				// Copy remaining data from start of buffer.
				int c2 = rs - c1;
				System.arraycopy(this.buffer, 0, dst, c1, c2);

				// Both branches keep readPos within 0 to capacity - 1.
				this.readPos = c2;
			}

			// Decrement size counter.
			this.size -= rs;

			// Inform potential waiting writer there is now space to write our
			// data into.
			synchronized (this.spaceLock)
			{
				this.spaceLock.notify();
			}

			return rs;
		}
	}
}
