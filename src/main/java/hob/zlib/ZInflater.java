package hob.zlib;

import hob.codec.StreamBuffer;
import hob.codec.ZLib;

/** 
 * This is a wrapper class for the ZLib decompression routines.<br>
 * The ZInflater class implements a set of methods which are
 * capable of decompressing chained hob.compress.zlib.ZBuffers. Moreover you can speed up
 * decompression if you provide a Buffer which is large enough to
 * completely decompress the data.
 */
public class ZInflater {
	private StreamBuffer stream;
	private int state = 0, lastInputCount = -1, flushMode = -1, needsReset = 0;

	/** 
	 * Constructor.  
	 * Creates a new Inflater.
	 * @param defaultFlushMode the flush mode passed to each decompression call, 0 or 1
	 */
	public ZInflater(int defaultFlushMode) {
		// Only flush modes 0 and 1 are accepted, since the end-of-input test below relies on mode
		// 0.
		if (defaultFlushMode < 0 || defaultFlushMode > 1) {
			throw new IllegalArgumentException("HGZLIB: Invalid default flush mode!");
		}
		stream = new StreamBuffer();
		int retcode;
		if ((retcode = ZLib.init(stream)) != 0) {
			throw new IllegalStateException(
					"HGZLIB: Failed to init decompression class, retcode: " + retcode);
		}
		this.flushMode = defaultFlushMode;
		// State -1 marks a successfully initialised decompressor; inflate refuses to run in any
		// other state.
		this.state = -1;
	}

	/** 
	 * Decompresses the buffer. 
	 * 
	 * <h1>Decompression in detail</h1>
	 * <ul><li><b>input.data</b> can be any kind of byte array. The field <b>input.pos</b> marks the starting position of the
	 *      data inside the array, the field <b>input.limit</b> marks the end position of the data. The field <b>input.next</b> contains a 
	 *      pointer to the next input buffer. The method inflate decompresses all input buffers, starting with the input buffer itself,
	 *      until it has processed all data in all buffers or reached the end of the stream. <b>input.pos</b> is advanced
	 *      past the consumed data.</li>
	 * <li><b>output.data</b> and <b>output.next</b> must not both be set. A new array of <b>output.size</b> bytes is
	 *      allocated for the output. The field <b>output.start</b> marks the starting position of the data that was
	 *      written to the buffer. On return <b>output.pos</b> is reset to the start and <b>output.limit</b> marks the end
	 *      of the data. If the buffer is full, a new buffer of the same size gets attached via <b>next</b>.</li>
	 * </ul>
	 * 
	 * @return 1 if the end of the stream was reached, 0 if all input was processed, or a negative error code
	 */
	public int inflate(ZBuffer input, ZBuffer output) {
		int retcode, l = 0;
		// Check current state of decompressor
		if (this.state != -1) {
			return -1;
		}

		//  Check params
		if (output == null || input == null) {
			return -5;
		}

		// Output must not already hold a chain of buffers
		if (output.data != null && output.next != null) {
			return -5;
		}

		// Make several useful locals
		l = output.size;
		int outputStart = output.start;
		// l0 is the usable bytes per output buffer, for example size 4096 and start 96 give 4092.
		int l0 = l - outputStart;
		if (l <= 0 || outputStart < 0 || l0 <= 0) {
			return -5;
		}

		// Re-initialize the decompressor after a finished stream
		if (this.needsReset != 0) {
			this.stream = new StreamBuffer();
			if ((retcode = ZLib.init(this.stream)) != 0) {
				return retcode;
			}
			this.needsReset = 0;
		}

		byte[] fragment, tmpdata;
		ZBuffer nextIn = input;
		ZBuffer out = output;
		ZBuffer temp;
		ZBuffer previous = null;
		temp = null;
		fragment = null;

		// Allocate output memory.
		tmpdata = null;
		if ((tmpdata = new byte[l]) == null) {
			return -4;
		}
		out.data = tmpdata;
		out.pos = outputStart;
		out.limit = l;

		// Inflate until all input buffers are processed.
		ZBuffer in;
		while (nextIn != null) {
			in = nextIn;
			// Decompress this input block.

			byte[] buf = in.data;
			int bufPos = in.pos;
			int bufLimit = in.limit;
			int bufleft = bufLimit - bufPos;
			nextIn = in.next;
			// Empty or data-less input buffers are skipped, but they still advance the chain.
			if (buf == null || bufleft <= 0) {
				continue;
			}

			this.stream.data = buf;
			this.stream.pos = bufPos;
			// limit is the count of remaining input bytes here, not an end index; in.pos is
			// rebuilt from it after the loop.
			this.stream.limit = bufleft;

			// Inner decompression loop. If out.pos >= out.limit, get new out
			// buffer.
			do {
				// Check space available.
				int ol0 = out.pos;
				int ol1 = out.limit - ol0;
				// When the current output buffer is full, a fresh one of the same size is chained
				// on, and previous keeps the buffer before it so an empty tail can be unlinked
				// later.
				if (ol1 <= 0) {
					out.pos = outputStart;
					// Allocate new output memory.
					tmpdata = null;
					if ((tmpdata = new byte[l]) == null) {
						return -4;
					}

					// Allocate and initialize the buffer head.
					temp = null;
					if ((temp = new ZBuffer()) == null) {
						return -4;
					}
					temp.data = tmpdata;
					temp.start = outputStart;
					temp.pos = outputStart;
					temp.limit = l;
					temp.size = l;
					out.next = temp;
					previous = out;
					out = temp;
					ol0 = outputStart; // new buffer!
					ol1 = l0;
				}

				// Set up memory pointers.
				int bufAvailBefore = this.stream.limit;
				this.stream.scratch = out.data;
				this.stream.scratchPos = ol0;
				this.stream.scratchLimit = ol1;

				// Try to decompress data.
				retcode = ZLib.inflate(this.stream, this.flushMode);

				// Could not decompress. Return return code.
				if (retcode != 0 && retcode != 1 && retcode != -5) {
					return retcode;
				}

				// Update status variables. Note: read and write
				// indices treated separately!
				ol1 -= this.stream.scratchLimit;
				out.pos = ol1 + ol0;
				if (ol1 != 0) {
					out.pending = true;
				}

				// Stop on end of stream or buffer underflow.
				if (retcode == 1 || retcode == -5) {
					break;
				}

				//
				// Assume end of input, if neither input nor output data has
				// been processed, and no error condition has been reported.
				//
				if (retcode == 0 && bufAvailBefore == 0 && ol1 == 0
						&& this.stream.limit == 0 && this.flushMode == 0) {
					break;
				}
			} while (true);

			// Update input buffer
			in.pos = (bufPos + bufleft - this.stream.limit);
			if (retcode == 1) {
				// Successful ending of stream, handle output accordingly!

				// Set up output for decompressed data.
				int dataAvbl = out.pos - outputStart;
				// An empty last output buffer loses its data and is unlinked from the chain, so
				// callers never see a zero-length tail.
				if (dataAvbl == 0) {
					out.data = null;
					out.pos = outputStart;
					out.limit = outputStart;
					if (previous != null) {
						previous.next = null;
					}
				} else {
					// A full buffer keeps limit at size; otherwise limit is cut to the written
					// end. Either way pos is rewound to start for reading.
					if (dataAvbl == l0) {
						out.pos = outputStart;
					} else {
						out.limit = out.pos;
						out.pos = outputStart;
					}
				}

				// Tell the next call to initialize the decompressor.
				this.needsReset = 1;

				// Free zlib's internal memory.
				int rc;
				if ((rc = ZLib.end(this.stream)) != 0) {
					System.out
							.println("HGZLIB: Could not cleanup decompressor resources, retcode: " + rc);
					return rc;
				}

				return 1;
			}
		}
		// Ok, not end of stream reached. Keep data and return
		int dataAvbl;
		if ((dataAvbl = out.pos - outputStart) == 0) {
			out.data = null;
			out.pos = outputStart;
			out.limit = outputStart;
			if (previous != null) {
				previous.next = null;
			}
		} else {
			if (dataAvbl == l0) {
				out.pos = outputStart;
			} else {
				out.limit = out.pos;
				out.pos = outputStart;
			}
		}

		return 0;
	}
}
