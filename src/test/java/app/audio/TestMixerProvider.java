/*
 * Java Sound's provider lookup gets one shared TestMixer from getMixer, and its getLine builds a
 * new TestSourceLine or TestTargetLine for each request. A line is added to the static lines list
 * each time it goes from closed to open, so tests can fetch it later with find. A line's frame
 * position moves only while it is started, by elapsed nanoseconds times the frame rate, and is
 * capped by limit(). A source line cannot play past what was written, and a target line never
 * stalls. write and read block in short waits until the position has moved far enough.
 */
package app.audio;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A javax.sound.sampled mixer standing in for the sound card this machine lacks: its lines take
 * and give linear PCM of any rate at the pace a device would play and capture it. What a source
 * line is given is kept; a target line captures the bytes 0, 1, 2, ... (modulo 256).
 */
public class TestMixerProvider extends MixerProvider {

    /** Every line opened, in order. */
    public static final List<TestLine> lines = new CopyOnWriteArrayList<TestLine>();

    /**
     * Mixer.Info's constructor is protected, so the empty braces make an anonymous subclass to
     * reach it; getMixer compares against this one instance by reference.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Test mixer", "test", "stands in for a sound card", "1") {
    };
    private static final TestMixer MIXER = new TestMixer();
    /**
     * Sample rate, channels, frame size and frame rate are AudioSystem.NOT_SPECIFIED, so these
     * three encodings (16-bit signed little- and big-endian, 8-bit unsigned) stand for any rate
     * and channel count when line infos are matched.
     */
    private static final AudioFormat[] FORMATS = {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED, 8, AudioSystem.NOT_SPECIFIED,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false) };
    private static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED);
    private static final DataLine.Info TARGET = new DataLine.Info(TargetDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    /**
     * A null info and INFO both give the single shared mixer; any other info is refused, since the
     * test is by identity.
     */
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO)
            throw new IllegalArgumentException("no such mixer: " + info);
        return MIXER;
    }

    /** The last line opened with the given format and direction, or null. */
    public static TestLine find(Class<? extends DataLine> type, AudioFormat format) {
        // Scans from the newest entry back, so of two lines with matching formats the one opened
        // later wins. The query may leave fields as NOT_SPECIFIED to match any value, since
        // AudioFormat.matches treats unspecified fields of its argument as wildcards.
        for (int i = lines.size() - 1; i >= 0; i--) {
            TestLine line = lines.get(i);
            if (type.isInstance(line) && line.getFormat().matches(format))
                return line;
        }
        return null;
    }

    /** A line without controls or listeners. */
    abstract static class PlainLine implements Line {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            // No control type is supported, so every lookup fails, as Line.getControl does for
            // unsupported types.
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static class TestMixer extends PlainLine implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { SOURCE };
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] { TARGET };
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            // Only requests that match SOURCE get the source info back; anything else, such as a
            // target request, gets an empty array.
            return info.matches(SOURCE) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.matches(TARGET) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(SOURCE) || info.matches(TARGET);
        }

        public Line getLine(Line.Info info) {
            // The new line's format is the first format named in a DataLine.Info request, else
            // FORMATS[0], 16-bit signed little-endian; open(format) may replace it later.
            AudioFormat format = info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0
                    ? ((DataLine.Info) info).getFormats()[0] : FORMATS[0];
            // Source is tried first, so a general request such as a Line.Info for DataLine, which
            // matches both, gets a source line.
            if (info.matches(SOURCE))
                return new TestSourceLine(format);
            if (info.matches(TARGET))
                return new TestTargetLine(format);
            throw new IllegalArgumentException("not supported: " + info);
        }

        public int getMaxLines(Line.Info info) {
            // NOT_SPECIFIED is Java Sound's value for no limit on the number of lines.
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Open lines are tracked in the static lines list, not by the mixer, so these report none.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException();
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException();
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        /**
         * The mixer counts as open at all times; open and close do nothing.
         */
        public boolean isOpen() {
            return true;
        }
    }

    /**
     * A line whose frame position moves on in real time at its format's rate while it runs, as far
     * as {@link #limit} allows.
     */
    public abstract static class TestLine extends PlainLine implements DataLine {
        /**
         * open, running, frames and since change only under the line's monitor, from synchronized
         * methods or from pause, which runs inside them.
         */
        AudioFormat format;
        int bufferSize;
        boolean open, running;
        /** Frames played or captured, and the time in ns up to which they are counted. */
        long frames, since;

        TestLine(AudioFormat format) {
            this.format = format;
        }

        /** Frames the line can move on to. */
        abstract long limit();

        /**
         * Adds the whole frames elapsed since `since`, which moves on by exactly the time of those
         * frames rather than to now, so fractions carry over. At 8000 Hz, 1.3 ms gives 10 frames
         * (10.4 rounded down) and since moves 1.25 ms, leaving 0.05 ms for the next call. While
         * the line is stopped, since just follows the clock, so stopped time never counts.
         */
        synchronized void update() {
            long now = System.nanoTime();
            if (running) {
                long step = (long) ((now - since) * (double) format.getFrameRate() / 1e9);
                // At the limit frames is clamped and since jumps to now, so time spent stalled, as
                // with a source line that has nothing left to play, is not made up later; Math.max
                // keeps frames from going back if the limit is below it.
                if (frames + step >= limit()) {
                    frames = Math.max(frames, limit());
                    since = now;
                } else {
                    frames += step;
                    since += (long) (step * 1e9 / format.getFrameRate());
                }
            } else
                since = now;
        }

        public synchronized void open(AudioFormat format, int bufferSize) {
            // A second open while already open is ignored; after close, a new open adds the line
            // to lines again, so it can appear there twice.
            if (!open) {
                this.format = format;
                // Without a given size the buffer holds one second: 44100 Hz stereo 16-bit has
                // frame size 4, giving 176400 bytes.
                this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize();
                open = true;
                lines.add(this);
            }
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void open() {
            open(format);
        }

        public synchronized void close() {
            open = running = false;
            // Wakes a write or read waiting in pause so its loop sees the line closed.
            notifyAll();
        }

        public synchronized boolean isOpen() {
            return open;
        }

        public synchronized void start() {
            // update() runs while still stopped and moves since to now, so time before start is
            // not counted.
            update();
            running = true;
            notifyAll();
        }

        public synchronized void stop() {
            // update() runs while still running, so frames up to now are counted before the
            // position freezes.
            update();
            running = false;
            notifyAll();
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return isRunning();
        }

        public void drain() {
        }

        public void flush() {
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public synchronized long getLongFramePosition() {
            update();
            return frames;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public long getMicrosecondPosition() {
            // 12000 frames at 8000 Hz give 1,500,000 µs.
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }


        /** Waits a little for the line to move on. */
        void pause() {
            try {
                // wait needs the monitor, which the synchronized write and read hold; waiting
                // releases it so start, stop, close and position queries can run meanwhile.
                // Nothing notifies as time passes, so the 5 ms timeout is what lets the caller
                // check again.
                wait(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and marks the line closed, which ends write's loop.
                Thread.currentThread().interrupt();
                open = false;
            }
        }
    }

    /** Keeps all it is given and plays it at its rate. */
    public static class TestSourceLine extends TestLine implements SourceDataLine {
        /**
         * Holds every byte ever written; playing removes nothing, so getWritten returns the whole
         * stream.
         */
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();

        TestSourceLine(AudioFormat format) {
            super(format);
        }

        public Line.Info getLineInfo() {
            return SOURCE;
        }

        long limit() {
            // Playback reaches only whole written frames: 10 bytes at frame size 4 allow 2 frames.
            return written.size() / format.getFrameSize();
        }

        /** The bytes written so far. */
        public synchronized byte[] getWritten() {
            return written.toByteArray();
        }

        public synchronized int available() {
            update();
            // Free space is the buffer less written-but-unplayed bytes. With a 176400-byte buffer,
            // 200000 bytes written and 10000 four-byte frames played, 160000 bytes are pending and
            // 16400 are free. A closed line reports 0.
            return open ? bufferSize - (int) (written.size() - frames * format.getFrameSize()) : 0;
        }

        public synchronized int write(byte[] b, int off, int len) {
            int done = 0;
            // Blocks until all of len is taken or the line closes; room appears only as a started
            // line plays, so writing more than a buffer's worth before start waits for start.
            while (open && done < len) {
                int n = Math.min(available(), len - done);
                // Only whole frames are taken, so len is expected to be a multiple of the frame
                // size.
                n -= n % format.getFrameSize();
                if (n > 0) {
                    written.write(b, off + done, n);
                    done += n;
                } else
                    pause();
            }
            // Less than len only if the line was closed before or during the call.
            return done;
        }
    }

    /** Captures the bytes 0, 1, 2, ... at its rate. */
    public static class TestTargetLine extends TestLine implements TargetDataLine {
        /**
         * Counts the bytes handed out; its low 8 bits are also the next byte value, so the stream
         * stays 0, 1, 2, ... across calls.
         */
        private long read;

        TestTargetLine(AudioFormat format) {
            super(format);
        }

        public Line.Info getLineInfo() {
            return TARGET;
        }

        long limit() {
            // Capture never stalls; the position grows as long as the line runs.
            return Long.MAX_VALUE;
        }

        public synchronized int available() {
            update();
            // Captured but unread bytes, capped at one buffer: 100 two-byte frames with 150 bytes
            // read leave 50. Bytes beyond the cap are not dropped, because read goes on counting
            // from `read`, so the sequence has no gap.
            return open ? (int) Math.min(bufferSize, frames * format.getFrameSize() - read) : 0;
        }

        /** Blocks until len bytes are captured, or fewer once the line is stopped or closed. */
        public synchronized int read(byte[] b, int off, int len) {
            // Rounds len down to whole frames: with 4-byte frames, a request for 10 bytes delivers
            // at most 8.
            len -= len % format.getFrameSize();
            int done = 0;
            while (done < len) {
                int n = Math.min(available(), len - done);
                for (int i = 0; i < n; i++)
                    b[off + done + i] = (byte) read++;
                done += n;
                if (done < len) {
                    // A stopped line captures nothing more, so the call returns what it has
                    // instead of waiting; close also clears running, so a closed line ends here
                    // too.
                    if (!running)
                        break;
                    pause();
                }
            }
            return done;
        }
    }
}
