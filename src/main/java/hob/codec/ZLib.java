package hob.codec;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decompression of zlib streams, with the JDK's inflater. Input is taken from
 * {@code data[pos .. pos + limit)} of the stream buffer and output written to
 * {@code scratch[scratchPos .. scratchPos + scratchLimit)}; both ranges shrink by what a call
 * consumed and produced. The results are those of zlib: 0 progress, 1 end of stream, 2 a
 * dictionary is needed, -2 no inflater, -3 corrupt data, -5 no progress possible.
 */
public final class ZLib {

	/**
	 * With weak keys an entry drops out once its StreamBuffer is unreachable. The map is
	 * synchronized so concurrent init and end calls keep it consistent.
	 */
	private static final Map<StreamBuffer, Inflater> inflaters =
			Collections.synchronizedMap(new WeakHashMap<StreamBuffer, Inflater>());

	private ZLib() {
	}

	public static int init(StreamBuffer stream) {
		// Initialising the same stream again ends its previous Inflater and frees its native
		// memory.
		Inflater old = inflaters.put(stream, new Inflater());
		if (old != null)
			old.end();
		return 0;
	}

	public static int inflate(StreamBuffer stream, int flush) {
		Inflater inf = inflaters.get(stream);
		if (inf == null)
			return -2;
		if (inf.finished())
			return 1;
		// Input is set anew on every call. Input left unconsumed stays in data from the advanced
		// pos.
		inf.setInput(stream.data != null ? stream.data : new byte[0], stream.pos, stream.limit);
		int produced;
		try {
			produced = inf.inflate(stream.scratch, stream.scratchPos, stream.scratchLimit);
		} catch (DataFormatException x) {
			return -3;
		}
		// getRemaining counts unused input: with limit 100 and remaining 30, pos moves on by 70.
		int consumed = stream.limit - inf.getRemaining();
		stream.pos += consumed;
		stream.limit -= consumed;
		stream.scratchPos += produced;
		stream.scratchLimit -= produced;
		if (inf.finished())
			return 1;
		if (inf.needsDictionary())
			return 2;
		// Nothing was consumed or produced, so more input or more output room is needed.
		return produced == 0 && consumed == 0 ? -5 : 0;
	}

	public static int end(StreamBuffer stream) {
		Inflater inf = inflaters.remove(stream);
		if (inf == null)
			return -2;
		inf.end();
		return 0;
	}
}
