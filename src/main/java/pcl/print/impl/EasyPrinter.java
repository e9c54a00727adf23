/*
 * Parses a printer-command byte stream on its own thread and turns it into calls on a
 * PclFontRenderer driver. write() hands each buffer over and wakes run(), which creates the
 * driver, calls processStream under the object's lock, and starts a page through renderText when
 * the parser asks for one; resume2() carries on parsing for an open page. processStream sends
 * escape sequences to handleCommand and executeCommand, which update the shared PrintSettings and
 * cursor fields. It sends binary payloads through emitBlock to the decoders and emitRaster.
 * configureColor derives the raster plane layout from the records kept by setCrdData and
 * setCsaData.
 */
package pcl.print.impl;

import app.io.CoreUtils;
import hob.print.PrintOutput;
import hob.print.PrintStateListener;
import app.tools.ConfigItem;
import hob.ui.ComboComponent;
import hob.ui.IndexedTree;
import hob.ui.TreeContainer;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;

import java.util.Vector;
import hob.hltc.RdpConstants;

/**
 * Implements Runnable so start() can run the parser on a thread of its own, and PrintOutput so
 * print data arrives through write(). The parser keeps its state in instance fields, so it
 * survives from one buffer to the next. An escape sequence or payload split across two write()
 * calls continues where the first call stopped.
 */
public class EasyPrinter implements PrintOutput, Runnable {

    /**
     * Printer handle from setProperty(65536); createDriver mode 1 needs it and returns null while
     * it is unset.
     */
    private JIPrt printer;
    /**
     * Target for glyphs, underlines, raster rows and font requests. run() creates it only while it
     * is null, so it keeps its value across later runs.
     */
    private PclFontRenderer driver;

    /**
     * Receives state codes: 0 after each buffer consumed without a page event, 2 from finish(),
     * and 1 or 3 when run() ends. start() does nothing while it is null.
     */
    private PrintStateListener listener;
    /**
     * Driver choice from setProperty(65539); 0 skips straight to the fallback order in run().
     */
    private int startMode;
    /**
     * Passed to renderText when a page starts; set through setProperty 48 (from a ConfigItem index
     * 0 to 2) or 65540.
     */
    private int orientation;
    private int copies;
    /**
     * Job title handed to renderText; setProperty(49) replaces the default.
     */
    private String jobName = "Terminal Print";

    /**
     * Object handed to each driver constructor; it is not read here.
     */
    private Object context;
    /**
     * Buffer most recently passed to write(), or null when there is nothing to parse. The parsing
     * side waits while it is null and clears it once a buffer is handled. A second write() before
     * that replaces the first buffer.
     */
    private byte[] pendingData;

    /**
     * First index of the written bytes, as given to write(). processStream reports its own
     * stopping point through savedOffset and does not move this.
     */
    private int dataOffset;

    /**
     * Exclusive end of the written data, off + len. A buffer whose offset already reaches this end
     * is the signal that ends a failed run().
     */
    private int dataEnd;

    /**
     * Buffer processStream stopped inside. It is kept only at the top macro level, when the result
     * was nonzero without the end-of-data bit. The next call with the same array or null continues
     * from savedOffset to savedEnd. The failure paths null it so nothing resumes.
     */
    private byte[] savedData;

    /**
     * Index of the first unparsed byte in savedData.
     */
    private int savedOffset;

    /**
     * End bound saved together with savedData.
     */
    private int savedEnd;

    /**
     * Set by resume2 after its first configureColor and applyState. Until then setCrdData,
     * setCsaData and the ESC*t#R and ESC*v#S handlers only store their values and do not push them
     * to the driver.
     */
    private boolean started = false;

    /**
     * Set when driver creation, page start or parsing throws. From then on buffers are discarded
     * unparsed, and run() ends on the next empty buffer, reporting state 3.
     */
    private boolean failed;
    /**
     * True while a page is open: processStream sets it after returning bit 2 and clears it after
     * bit 1. While it is false, printable input and drawing commands request a page (result 2).
     * While it is true, page-layout commands end the page (result 1).
     */
    private boolean inBand;
    /**
     * Header passed to renderText; set by setProperty(22).
     */
    private String headerText = null;
    private String footerText = null;
    /**
     * Default color record, loaded into crdData by run(), by the ESC E and ESC%#X resets, and by
     * ESC*r1U.
     */
    static byte[] initSequence = {2, 1, 0, 0, 0, 0, 0, 1};

    /**
     * Record loaded into crdData by ESC*r3U.
     */
    static byte[] modeBSequence = {
        2, 0, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 0, 1
    };

    /**
     * Record loaded into crdData by ESC*r-3U.
     */
    static byte[] modeCSequence = {
        2, 3, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 0, 1
    };

    /**
     * Record loaded into crdData by ESC*r-4U.
     */
    static byte[] modeDSequence = {
        2, 4, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 0, 1
    };
    /**
     * True when configureColor picks raster format 1 or 4. In emitRaster's format 6 it decides
     * whether colour bytes are kept as read or complemented, and which value a pixel without
     * colour data gets.
     */
    private boolean invertPixels = false;
    /**
     * Passed to renderText and drawRaster. setCrdData sets it from whether the record's second
     * byte is 1, and setCsaData always clears it.
     */
    private boolean enabled = true;
    /**
     * Foreground value from ESC*v#S. It is sent with setForegroundColor immediately once started,
     * and again by every configureColor.
     */
    private int printDensity = 1;
    /**
     * Current color record; configureColor reads its first byte as the format and the rest as
     * per-channel layout. While its first byte is 6, ESC*b#M leaves the compression mode alone,
     * because configureColor takes the mode from the record.
     */
    private byte[] crdData;
    /**
     * Record from ESC*v#W. While it is non-null, configureColor reads it instead of crdData, and
     * setCrdData drops it.
     */
    private byte[] csaData;
    private int[] palette = null;
    private int paletteRed = 0;
    private int paletteGreen = 0;
    private int paletteBlue = 0;
    /**
     * Number of planes one raster row is made of; planeBuffers is sized from it when the first
     * plane of a row arrives.
     */
    private int planeCount;

    /**
     * Layout code chosen by configureColor; it selects how emitRaster combines planes into pixels
     * (0, 1, 2, 3 or 6). A format-6 record is rewritten to 2 or 3 for its single-part layouts.
     */
    private int crdFormat;
    /**
     * Slot in planeBuffers that the next decoded plane goes to. emitBlock increments it for each
     * plane and returns it to 0 when a row ends.
     */
    private int planeIndex;

    /**
     * Set by ESC%-12345X; processStream then drops every byte up to the next ESC, which starts a
     * new escape sequence.
     */
    private boolean skipUntilEsc = false;
    /**
     * Current settings object. Resets and overlay macros replace it wholesale, so code reads it
     * through this field and does not hold a reference across commands.
     */
    private PrintSettings settings;
    /**
     * Page setup changed since the driver was last told. Layout and job-setting commands set it,
     * renderText success clears it, and resume2 keeps it set when drawRaster returns false.
     */
    private boolean dirty;
    /**
     * Largest per-channel row ratio. emitRaster draws this many output rows for each set of
     * planes, and ESC*b#Y skips count * maxPlane rows.
     */
    private int maxPlane;
    /**
     * Rows each channel contributes per plane group, which is its vertical ratio; 0 marks an
     * absent channel.
     */
    private int channel0Planes;
    private int channel1Planes;
    private int channel2Planes;
    private int channel3Planes;
    /**
     * Bits per pixel of each channel, which is also how many consecutive planes the channel takes
     * per row in the planar layouts.
     */
    private int channel0Bits;
    private int channel1Bits;
    private int channel2Bits;
    private int channel3Bits;
    /**
     * Horizontal repeat factor, maxXRes / channel x resolution. With 600 and 300 the factor is 2,
     * so output pixel i reads source pixel i / 2 and each source pixel covers two outputs.
     */
    private int channel0Scale;
    private int channel1Scale;
    private int channel2Scale;
    private int channel3Scale;
    /**
     * Bits per pixel for the packed formats and index width for the palette formats; in the planar
     * layouts, the sum of the channel bits.
     */
    private int totalBits;
    /**
     * Page size in 1/7200 inch from computeLayout; width and height are swapped when
     * settings.dither is odd.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Current position in 1/7200 inch. Driver calls convert with value * resolution / 7200, so
     * 7200 at resolution 300 becomes pixel 300.
     */
    private int cursorX;
    private int cursorY;

    /**
     * Advance of the last drawn glyph in 1/7200 inch; backspace moves back by this much.
     */
    private int lastAdvance;
    /**
     * Left limit from computeLayout. Absolute column and decipoint moves measure from here, and
     * left margins are set relative to it.
     */
    private int leftLimit;
    /**
     * Right limit, pageWidth - leftLimit; rightward cursor moves are clamped here.
     */
    private int rightLimit;
    /**
     * Number of ints used in cursorStack. Each push stores x then y, so the count stays even and
     * the 40 slots hold 20 positions.
     */
    private int stackDepth = 0;
    private int[] cursorStack = new int[40];
    /**
     * Baseline of the first line: the top margin plus three quarters of the line advance. A wrap
     * or form feed returns cursorY here.
     */
    private int homeY;
    /**
     * Lowest allowed baseline; a line feed past it wraps to homeY and ends the page. It is the
     * text bottom when settings.collate is set and the page height otherwise.
     */
    private int bottomLimit;

    /**
     * True after a rightward move drew an underline segment while settings.symbolSet was 3. Line
     * feeds, row moves, page ends and similar steps first call endUnderline at the current y and
     * clear it.
     */
    private boolean pendingRaster;

    /**
     * True between raster start (ESC*r#A) and raster end (ESC*rB or ESC*rC). Plain text bytes are
     * then neither drawn nor advanced, and plane payloads are accepted only in this state.
     */
    private boolean inGraphics = false;
    /**
     * Set at raster start when presentation is 3 and dither is odd. Rows then move cursorX
     * leftwards from settings.tint, and cursorY no longer moves down.
     */
    private boolean reversed;

    /**
     * Decoded planes of the row being assembled, indexed by planeIndex. It is null between rows
     * and is reallocated with planeCount slots by the next plane command.
     */
    private byte[][] planeBuffers = null;

    /**
     * Planes of the last completed row. Delta modes 3, 9 and 10 build on them, and their lengths
     * seed the other decoders. Row moves, row skips and configureColor null it, so deltas never
     * refer to a row from elsewhere.
     */
    private byte[][] prevPlanes = null;

    /**
     * Rows emitted since the raster origin was last set; the cursor position is recomputed from
     * rowBase or settings.tint plus this count.
     */
    private int rowCounter;

    /**
     * Device-pixel y of the raster origin, rounded as (cursorY * resolution + 3600) / 7200. For
     * example, cursorY 100 at resolution 300 gives 33600 / 7200 = 4.
     */
    private int rowBase;
    /**
     * Font attributes changed since the driver last selected a font. applyState runs lazily before
     * the next glyph, or before any command whose result depends on the character advance.
     */
    private boolean fontDirty;

    /**
     * Chooses which of the two font attribute sets applyState uses. True (after SI, byte 15, and
     * after every reset) selects the set kept by the '(' group. False (after SO, byte 14) selects
     * the set kept by the ')' group.
     */
    private boolean secondaryFont;

    /**
     * True while a macro definition is being recorded; processStream then copies every byte
     * verbatim into currentMacro.
     */
    private boolean inSoftFont = false;

    /**
     * Position in currentMacro.data of the last recorded ESC, used to spot the closing sequence.
     */
    private int escStart;

    /**
     * Defined macros, searched by id starting from the newest end; null until the first
     * definition. Entries whose bold flag is false count as temporary and are removed by resets
     * and by ESC&f7X.
     */
    private Vector macros;
    /**
     * Macro that receives bytes while inSoftFont is true.
     */
    private GlyphBitmap currentMacro;

    /**
     * Overlay-macro nesting depth. While it is above 0, processStream neither saves a resume point
     * nor opens or closes pages.
     */
    private int macroDepth = 0;
    /**
     * Settings saved before a macro runs, indexed by macroDepth. ESC&f1X at a depth above 0
     * restores the slot's settings and clears the slot.
     */
    private PrintSettings[] savedSettings = new PrintSettings[2];

    /**
     * Overlay macro replayed whenever a page ends. ESC&f4X sets it; ESC&f5X, ESC&l#A and ESC&l#O
     * clear it.
     */
    private GlyphBitmap pendingMacro = null;

    /**
     * Bytes recorded so far in currentMacro.data.
     */
    private int macroLength;

    /**
     * Numeric parameter built digit by digit, including the digits after a decimal point.
     */
    private int repeatCount = 0;

    /**
     * Divisor that turns repeatCount into the parameter: multiplied by 10 per fractional digit and
     * negated by '-'. For -1.25 it ends at -100 with repeatCount 125, giving real -1.25 and count
     * -1.
     */
    private int numberScale = 1;

    /**
     * A '.' has been seen, so each further digit also scales numberScale.
     */
    private boolean decimalSeen = false;

    /**
     * An explicit '+' or '-' has been seen; executeCommand then treats the value as relative to
     * the current position.
     */
    private boolean signSeen = false;

    /**
     * Group character '!' to '/' that follows ESC, or 0 before one is seen.
     */
    private char escGroup = 0;

    /**
     * Character after the group in the range 0x60 to 0x7E, or ' ' when the group is followed
     * directly by a parameter; 0 until decided.
     */
    private char escCommand = 0;

    /**
     * What the next pendingCount bytes are: 0 none, 1 skipped, 2 printed as glyphs, 3 and 4
     * soft-font data, 5 a raster plane, 6 the row's last plane, 7 and 8 color records. Any other
     * kind reaches emitBlock and is dropped there.
     */
    private int pendingKind = 0;
    /**
     * Payload bytes still expected for pendingKind.
     */
    private int pendingCount = 0;
    /**
     * Part of a payload that arrived split across buffers; null otherwise.
     */
    private byte[] pendingBytes;
    /**
     * Inside an escape sequence, so bytes go to the parameter parser and are not printed.
     */
    private boolean inEscSequence = false;

    /**
     * Set between ESC%#B and ESC%#A; printable bytes then go to processHpgl.
     */
    private boolean inHpgl;

    /**
     * Cursor stored when HP-GL/2 is entered with an odd parameter and restored when it is left
     * with an odd parameter.
     */
    private int savedX;
    private int savedY;

    /**
     * Two-letter mnemonic being read by processHpgl, zeros between commands. It is kept here so
     * that a mnemonic split across buffers survives.
     */
    private char[] hpglPair = {0, 0};

    private char[] hpglSaved = null;

    /**
     * Label terminator, 0x03 until a DT command names another byte.
     */
    private byte hpglTerm = 0x03;

    /**
     * Set by a DT command whose second parameter byte is '1'.
     */
    private boolean hpglFlag = false;

    /**
     * Parameter number within the current HP-GL/2 command, kept across buffers.
     */
    private int hpglCount = 0;

    /**
     * Margin-table selector for computeLayout and ESC&l#L. ESC*r#U raises it to at least 1,
     * ESC&i#W sets it to 2 and ESC*v#W sets it to 3.
     */
    private int paperMode = 0;

    /**
     * Value from setProperty(35), either 0 or 277. createPrintState copies it into both font ids
     * of every fresh settings object.
     */
    private int pageOffset = 0;

    /**
     * Returned by finish(); set by setProperty(47).
     */
    private TreeContainer rootContainer;

    /**
     * Stored by setProperty 65537 or 65538 and returned by getResultObject().
     */
    private Object resultObject;

    /**
     * Leaves listener null, so start() does nothing until setProperty(25) supplies one.
     */
    public EasyPrinter() {
    }

    /**
     * Keeps the listener and the context later passed to drivers; no buffer is pending yet.
     */
    public EasyPrinter(PrintStateListener listener, Object context) {
        this.listener = listener;
        this.context = context;
        pendingData = null;
    }

    /**
     * Publishes a buffer to the parsing thread and wakes it. The array is kept by reference and
     * read later on that thread. Holding the lock here makes the array, offset and end visible
     * together.
     */
    @Override
    public synchronized void write(byte[] data, int off, int len) {
        pendingData = data;
        dataOffset = off;
        dataEnd = off + len;
        notifyAll();
    }

    /**
     * Builds the driver for a start mode. Mode 1 wraps the configured printer and yields null
     * without one. Modes 2 and 3 print through a PageImagePrinter on the default service from
     * PrintServiceLookup. Any other value yields null so run() can fall back.
     */
    private PclFontRenderer createDriver(int startMode) {
        switch (startMode) {
            case 1:
                if (printer != null) {
                    return new JIPrtDriver(this, context, printer);
                }
                break;

            case 2:
            case 3:
                return new JIPrtDriver(this, context, new PageImagePrinter(javax.print.PrintServiceLookup.lookupDefaultPrintService()));

            default:
                break;
        }
        return null;
    }

    /**
     * Copies requested through setProperty(65541); the parser keeps its own count in
     * settings.copies.
     */
    public int getCopies() {
        return copies;
    }

    /**
     * Job body on the parsing thread. It resets parser state and creates the driver, then loops
     * over buffers until a page start succeeds, the data ends, or a failed job sees an empty
     * buffer. The listener then gets 1 or 3.
     */
    public void run() {

        // Clear flags left over from an earlier job, then start from fresh settings and the
        // default color record so configureColor always has a record to read.
        resetState();
        settings = createPrintState();
        setCrdData(initSequence, 0, initSequence.length);
        failed = false;
        started = false;

        // The driver survives across runs. Attempts run in this order: the requested mode, then
        // mode 1 if a printer is set, then mode 2. An exception leaves no driver and marks the job
        // failed.
        if (driver == null) {
            int mode = startMode;

            try {

                if (mode != 0) {
                    driver = createDriver(mode);
                }

                if (driver == null) {
                    if (printer != null) {
                        driver = createDriver(1);
                    }

                    if (driver == null) {
                        driver = createDriver(2);
                    }
                }
            } catch (Exception ex) {
                System.out.println("Error initializing c_easyprint:" + ex);
                ex.printStackTrace();
                driver = null;
                savedData = null;
                failed = true;
            }
        }

        // The loop holds the lock because wait() requires it and write() takes the same lock to
        // hand over data. computeLayout runs first so that cursor and margins exist before any
        // byte is parsed.
        synchronized (this) {
            computeLayout();

            for (;;) {
                // No data yet: wait for write(). An interrupt is only logged, and the check
                // repeats.
                if (pendingData == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        System.out.println(e);
                    }
                    continue;
                }

                // A failed job parses nothing more. It ends when a buffer arrives whose offset has
                // reached its end, such as a zero-length write; any other buffer is dropped.
                if (failed) {
                    if (pendingData != null && dataOffset >= dataEnd) {
                        break;
                    }
                } else {
                    try {
                        int br = processStream(pendingData, dataOffset, dataEnd);

                        // Bit 1 here means a page ended while none had been started through this
                        // loop; it is only logged.
                        if ((br & 1) != 0) {
                            System.out.println("EasyPrint: formfeed ocurred before initialize page");
                        }

                        // Bit 2 asks for a page, and the driver gets the page size in device
                        // pixels: pageWidth 72000 at resolution 300 gives 72000 * 300 / 7200 =
                        // 3000. A nonzero status or an exception fails the job, and the loop keeps
                        // draining. Success ends the loop with the resume point left in savedData.
                        if ((br & 2) != 0) {
                            int status;

                            try {
                                status = driver.renderText(orientation, headerText, footerText, settings, pageWidth * settings.resolution / 7200, pageHeight * settings.resolution / 7200, enabled, jobName);
                                dirty = false;
                            } catch (Exception ex) {
                                System.out.println("c_easyprint:startprint " + ex);
                                ex.printStackTrace();
                                savedData = null;
                                failed = true;
                                continue;
                            }

                            if (status != 0) {
                                savedData = null;
                                failed = true;
                                continue;
                            }
                            break;
                        }

                        // Bit 4: the data has ended.
                        if ((br & 4) != 0) {
                            break;
                        }
                    } catch (Exception ex) {
                        // Any parsing exception, including the unchecked ones that emitBlock
                        // rethrows, fails the job and drops the resume point.
                        savedData = null;
                        failed = true;
                        System.out.println("process_pcl " + ex);
                        ex.printStackTrace();
                    }
                }

                // The buffer was handled without ending the loop: release it and report state 0.
                pendingData = null;
                listener.notifyState(0);
            }

            // Leaves no buffer behind for whoever parses next.
            pendingData = null;
        }
        // 3 tells the listener that the job failed, 1 that it ended well
        listener.notifyState(failed ? 3 : 1);
    }

    /**
     * Continues parsing for an open page and returns the first nonzero processStream result, or 0
     * once a zero-length buffer arrives. It calls wait() directly, so the caller must hold this
     * object's monitor. The first call pushes the color layout and current font to the driver and
     * sets started.
     */
    public int resume2() {

        int br = 0;

        if (!started) {
            configureColor();
            applyState();

            started = true;
        }

        for (;;) {
            // Same hand-off as in run(): wait for write(), then parse. A failed job skips parsing
            // but still returns on an empty buffer.
            if (pendingData == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    System.out.println(e + "while waiting in resume()");
                }
                continue;
            }

            if (!failed) {
                try {
                    br = processStream(pendingData, dataOffset, dataEnd);

                    if (br != 0) {
                        break;
                    }
                } catch (Exception ex) {
                    savedData = null;
                    failed = true;
                    System.out.println("process_pcl " + ex);
                    ex.printStackTrace();
                }
            }

            // Parsing never advances dataOffset, so this holds only when write() was given a
            // length of 0 or less.
            if (dataOffset >= dataEnd) {
                pendingData = null;
                break;
            }

            // The buffer was parsed without a page event: release it, report 0 and wait for the
            // next one.
            pendingData = null;
            listener.notifyState(0);
        }

        // Settings changed during this stretch are pushed with drawRaster. dirty stays set if the
        // driver returns false, so the next call tries again.
        if (dirty) {
            dirty = !driver.drawRaster(settings, pageWidth * settings.resolution / 7200, pageHeight * settings.resolution / 7200, enabled);
        }

        return br;
    }

    /**
     * Clears the modal flags so a new job does not start inside an escape sequence, a payload, a
     * skip, an HP-GL/2 block, a macro definition, an open page or a raster block.
     */
    private void resetState() {

        inHpgl = false;
        inEscSequence = false;
        pendingKind = 0;
        skipUntilEsc = false;
        inSoftFont = false;
        inBand = false;
        inGraphics = false;
    }

    /**
     * Creates default settings and resets the state tied to them. The page setup is marked dirty,
     * the '(' font set becomes active and due for reselection, the cursor stack is emptied, and
     * both font ids are set to pageOffset.
     */
    private PrintSettings createPrintState() {
        PrintSettings state = new PrintSettings();
        dirty = true;
        secondaryFont = true;
        state.outputBin = state.clipping = pageOffset;

        fontDirty = true;
        stackDepth = 0;

        return state;
    }

    /**
     * Parses PCL data. The result is a bit set: 1 = the page ended,
     * 2 = a page has to be started first, 4 = end of data.
     */
    private int processStream(byte[] src, int offset, int maxOffset) {
        // srcLen serves only as the end bound saved for resumption; the loop itself runs to
        // maxOffset.
        int srcI = offset;
        int srcLen = maxOffset;
        int result = 0;

        // continue a buffer that an earlier call left unfinished
        if (macroDepth == 0 && savedData != null && (src == null || src == savedData)) {
            // This happens only at the top macro level, and only for null or for the very array
            // that was saved; a new buffer is parsed from its own start.
            src = savedData;
            srcI = savedOffset;
            srcLen = savedEnd;
            savedData = null;
        }

        // One byte per pass, in priority order: macro recording first, then escape parsing,
        // skipping to ESC and plain bytes while no payload is pending, and otherwise payload
        // consumption.
        while (srcI < maxOffset) {

            byte current = src[srcI];

            // While a macro is being recorded, the byte is stored verbatim and the array grows by
            // 64 bytes whenever it is full. Nothing is interpreted except the check for the
            // closing sequence.
            if (inSoftFont) {
                if (macroLength >= currentMacro.data.length) {
                    byte[] tmp = new byte[macroLength + 64];
                    System.arraycopy(currentMacro.data, 0, tmp, 0, currentMacro.data.length);
                    currentMacro.data = tmp;
                }

                // Remember where the latest ESC sits, so the closing check looks at the four bytes
                // after it.
                if (current == ((byte) '\033')) {
                    escStart = macroLength;
                }

                currentMacro.data[macroLength++] = current;
                ++srcI;

                // the macro ends with ESC&f1X (or ESC&f1x, which starts a combined sequence)
                if (macroLength > escStart + 4) {
                    if (currentMacro.data[escStart + 1] == ((byte) '&')
                        && currentMacro.data[escStart + 2] == ((byte) 'f')
                        && currentMacro.data[escStart + 3] == ((byte) '1')
                        && (currentMacro.data[escStart + 4] == ((byte) 'x') || currentMacro.data[escStart + 4] == ((byte) 'X'))) {
                        // executeCommand with count 1 ends the recording. The closing bytes stay
                        // in the macro, so replaying it runs the same command. A lowercase x means
                        // more parameters for the '&f' group follow, so the parser resumes inside
                        // that group.
                        boolean lowerX = (currentMacro.data[escStart + 4] == ((byte) 'x'));

                        executeCommand('&', 'f', (byte) 'x', 1, 0f, false);

                        if (lowerX) {
                            inEscSequence = true;
                            escGroup = '&';
                            escCommand = 'f';
                            repeatCount = 0;
                            numberScale = 1;
                            decimalSeen = false;
                            signSeen = false;
                        }
                    }
                }

                continue;
            }

            // No payload is pending, so bytes are interpreted.
            if (pendingKind <= 0) {
                if (inEscSequence) {
                    // This is the first character after ESC, or after the group.
                    if (escCommand == 0) {
                        if (escGroup != 0) {
                            // Inside a group, 0x60 to 0x7E names the command; anything else sets '
                            // ' and falls through to be parsed as a parameter. So ESC(10U ends as
                            // group '(', command ' ', count 10, terminator 'u'.
                            if (current >= 0x60 && current <= 0x7E) {
                                escCommand = (char) current;
                                ++srcI;
                                continue;
                            } else {
                                escCommand = ' ';
                            }
                        } else if (current >= '!' && current <= '/') {
                            escGroup = (char) current;
                            ++srcI;
                            continue;
                        } else if (current >= '0' && current <= '~') {
                            result = handleCommand(current & 0xFF);
                            inEscSequence = false;

                            if (result != 0) {
                                ++srcI;
                                break;
                            }

                            ++srcI;
                            continue;
                        }
                    }

                    // Parameter characters: '.' starts the fraction, '-' negates numberScale, and
                    // '+' only marks the value as relative.
                    switch (current) {
                        case ((byte) '.'):
                            decimalSeen = true;
                            ++srcI;
                            continue;

                        case ((byte) '-'):
                            signSeen = true;
                            numberScale *= -1;
                            ++srcI;
                            continue;

                        case ((byte) '+'):
                            signSeen = true;
                            ++srcI;
                            continue;

                        default:
                            if (current >= ((byte) '0') && current <= ((byte) '9')) {
                                // Digits accumulate. After a '.', each digit also multiplies
                                // numberScale by 10, so 12.5 gives repeatCount 125 and numberScale
                                // 10.
                                repeatCount = 10 * repeatCount + (current - ((byte) '0'));

                                if (decimalSeen) {
                                    numberScale *= 10;
                                }

                                ++srcI;
                                continue;
                            }

                            break;
                    }

                    // A byte from '@' to '^' is a final terminator. It ends the sequence and is
                    // shifted to lowercase by adding 32, so both cases reach the same handler. A
                    // lowercase terminator leaves the sequence, group and command open for the
                    // next parameter.
                    byte code = current;

                    if (code > ((byte) '?') && code < ((byte) '_')) {
                        inEscSequence = false;
                        code += 32;
                    }

                    // Terminator reached. real keeps the fraction and count is truncated toward
                    // zero, so 12.5 gives real 12.5 and count 12.
                    if (code > ((byte) '_') && code < ((byte) '\u007f')) {

                        float size = ((float) repeatCount / numberScale);
                        repeatCount /= numberScale;

                        result = executeCommand(escGroup, escCommand, code, repeatCount, size, signSeen);

                        // Parameter state is cleared so that a combined sequence starts its next
                        // value from zero.
                        repeatCount = 0;
                        numberScale = 1;
                        decimalSeen = false;
                        signSeen = false;

                        // The terminator is consumed before stopping, so the command does not run
                        // again when parsing resumes.
                        if (result != 0) {
                            ++srcI;
                            break;
                        }
                    }

                    // Bytes outside these classes are skipped without ending the sequence.
                    ++srcI;
                    continue;
                }

                // In ESC%-12345X mode, bytes are dropped until an ESC. That ESC opens a fresh
                // sequence and is itself consumed.
                if (skipUntilEsc) {
                    if (current == ((byte) 27)) {
                        inEscSequence = true;
                        escGroup = 0;
                        escCommand = 0;
                        repeatCount = 0;
                        numberScale = 1;
                        decimalSeen = false;
                        signSeen = false;

                        skipUntilEsc = false;
                    }

                    ++srcI;
                    continue;
                }

                // Plain bytes: 0, 9 and 11 are ignored, 7 goes to the driver, 8, 10, 12 and 13
                // move the cursor, 14 and 15 switch font sets, 27 opens an escape, and every other
                // byte is printed.
                switch (current & 0xff) {
                    case 0:
                    case 9:
                    case 11:
                        break;

                    case 7:
                        driver.endRaster();
                        break;

                    case 8:
                        // Backspace moves left by the last glyph's advance, stopping at 0 rather
                        // than at the left margin.
                        if (cursorX > lastAdvance) {
                            cursorX -= lastAdvance;
                        } else {
                            cursorX = 0;
                        }
                        break;

                    case 10:
                        // Line feed. A settings.paperSource (from ESC&k#G) above 1 also returns to
                        // the left margin held in settings.pageCount. settings.paperWidth is the
                        // line advance; a baseline past bottomLimit wraps to homeY and ends the
                        // page with bit 1.
                        if (settings.paperSource > 1) {
                            cursorX = settings.pageCount;
                        }

                        if (pendingRaster) {
                            driver.endUnderline(cursorY * settings.resolution / 7200);
                            pendingRaster = false;
                        }

                        cursorY += settings.paperWidth;

                        if (cursorY > bottomLimit) {
                            cursorY = homeY;
                            result = 1;
                        }
                        break;

                    case 12:
                        // Form feed: back to homeY, with bit 1 only while a page is open, so a
                        // form feed never opens a page by itself.
                        if (settings.paperSource > 1) {
                            cursorX = settings.pageCount;
                        }

                        if (pendingRaster) {
                            driver.endUnderline(cursorY * settings.resolution / 7200);
                            pendingRaster = false;
                        }

                        cursorY = homeY;

                        if (inBand) {
                            result = 1;
                        }
                        break;

                    case 13:
                        // Carriage return to the left margin. An odd settings.paperSource adds a
                        // line feed with the same page-end check.
                        cursorX = settings.pageCount;

                        if ((settings.paperSource & 1) == 1) {
                            if (pendingRaster) {
                                driver.endUnderline(cursorY * settings.resolution / 7200);
                                pendingRaster = false;
                            }

                            cursorY += settings.paperWidth;

                            if (cursorY > bottomLimit) {
                                cursorY = homeY;
                                result = 1;
                            }
                        }
                        break;

                    case 14:
                        // SO and SI switch font sets; the actual font selection waits for the next
                        // glyph.
                        secondaryFont = false;
                        fontDirty = true;
                        break;

                    case 15:
                        secondaryFont = true;
                        fontDirty = true;
                        break;

                    case 27:
                        // The ESC byte is not consumed here. The next pass sees it inside the
                        // sequence, where it matches no class and is skipped.
                        inEscSequence = true;
                        escGroup = 0;
                        escCommand = 0;
                        repeatCount = 0;
                        numberScale = 1;
                        decimalSeen = false;
                        signSeen = false;
                        continue;

                    default:
                        // A printable byte with no page open returns 2 without being consumed, so
                        // once the caller opens a page the same byte is printed.
                        if (!inBand) {
                            result = 2;
                            break;
                        }

                        // In HP-GL/2 mode the data up to the next ESC goes to processHpgl, which
                        // returns where it stopped.
                        if (inHpgl) {
                            srcI = processHpgl(src, srcI);
                            continue;
                        }

                        // Select the font first, because applyState also sets the character
                        // advance that the wrap test uses.
                        if (fontDirty) {
                            applyState();
                        }

                        // Automatic wrap is active while settings.monochrome is set (ESC&s0C).
                        // When the glyph would pass the right margin held in
                        // settings.bitsPerPixel, a carriage return and line feed come first.
                        // Passing bottomLimit returns 3, which closes this page and requests the
                        // next, with the byte left for the new page.
                        if (cursorX + settings.paperHeight > settings.bitsPerPixel && settings.monochrome) {
                            if (pendingRaster) {
                                driver.endUnderline(cursorY * settings.resolution / 7200);
                                pendingRaster = false;
                            }

                            cursorY += settings.paperWidth;
                            cursorX = settings.pageCount;

                            if (cursorY > bottomLimit) {
                                cursorY = homeY;

                                if (inBand) {
                                    result = 3;
                                    break;
                                }
                            }
                        }

                        if (!inBand) {
                            result = 2;
                            break;
                        }

                        // During raster graphics, text is swallowed without moving the cursor.
                        if (!inGraphics) {
                            // Coordinates go to the driver in device pixels, and the returned
                            // advance comes back in 1/7200 inch. At resolution 300, an advance of
                            // 30 pixels becomes 30 * 7200 / 300 = 720.
                            lastAdvance = driver.drawGlyph(cursorX * settings.resolution / 7200, cursorY * settings.resolution / 7200, current & 0xff, settings.paperHeight * settings.resolution / 7200, settings.symbolSet) * 7200 / settings.resolution;
                            cursorX += lastAdvance;
                        }
                        break;
                }

                if (result != 0) {
                    break;
                }

                ++srcI;
                continue;
            }

            // A payload is pending; a negative count is treated as empty.
            if (pendingCount < 0) {
                pendingCount = 0;
            }

            // Only what this buffer holds can be taken now; the rest arrives with later buffers.
            int chunk = Math.min(maxOffset - srcI, pendingCount);

            switch (pendingKind) {
                case 1:
                    // Kind 1 payloads are skipped wholesale.
                    srcI += chunk;
                    pendingCount -= chunk;
                    break;

                case 2:
                    // Kind 2 prints each payload byte as a glyph, control codes included, one byte
                    // per pass. It follows the same page-request and wrap rules as plain text.
                    if (!inBand) {
                        result = 2;
                        break;
                    }

                    if (fontDirty) {
                        applyState();
                    }

                    if (cursorX + settings.paperHeight > settings.bitsPerPixel && settings.monochrome) {
                        if (pendingRaster) {
                            driver.endUnderline(cursorY * settings.resolution / 7200);
                            pendingRaster = false;
                        }

                        cursorY += settings.paperWidth;
                        cursorX = settings.pageCount;

                        if (cursorY > bottomLimit) {
                            cursorY = homeY;
                            result = 3;
                            break;
                        }
                    }

                    lastAdvance = driver.drawGlyph(cursorX * settings.resolution / 7200, cursorY * settings.resolution / 7200, current & 0xff, settings.paperHeight * settings.resolution / 7200, settings.symbolSet) * 7200 / settings.resolution;

                    cursorX += lastAdvance;
                    ++srcI;
                    --pendingCount;
                    break;

                default:
                    // Other kinds are gathered whole before emitBlock sees them. If the payload
                    // fits in this buffer it is passed in place. Otherwise the part present is
                    // copied to pendingBytes, and later buffers append to it until the count is
                    // met.
                    if (pendingBytes == null) {
                        if (chunk != pendingCount) {
                            pendingBytes = new byte[chunk];
                            System.arraycopy(src, srcI, pendingBytes, 0, chunk);
                            pendingCount -= chunk;
                        } else {
                            emitBlock(pendingKind, src, srcI, chunk);

                            pendingCount = 0;
                            pendingKind = 0;
                        }
                    } else {
                        byte[] grown = new byte[pendingBytes.length + chunk];
                        System.arraycopy(pendingBytes, 0, grown, 0, pendingBytes.length);
                        System.arraycopy(src, srcI, grown, pendingBytes.length, chunk);
                        pendingBytes = grown;
                        pendingCount -= chunk;

                        if (pendingCount <= 0) {
                            emitBlock(pendingKind, pendingBytes, 0, pendingBytes.length);

                            pendingBytes = null;
                            pendingKind = 0;
                        }
                    }

                    srcI += chunk;
                    continue;
            }

            // Kind 1 and kind 2 payloads end here once their count runs out.
            if (pendingCount <= 0) {
                pendingKind = 0;
            }

            if (result != 0) {
                break;
            }
        }

        // A zero-length array marks the end of data. It returns bit 4, plus bit 1 when a page is
        // open so that the page gets closed.
        if (src.length == 0) {
            result = 4;

            if (inBand) {
                result = 1 | result;
            }
        }

        // A page is ending while an overlay macro is set, so the macro is replayed at depth 1. Its
        // fresh settings keep only the linesPerPage, resolution, dither and copies fields. The
        // macro's recorded closing ESC&f1X then drops the depth back and restores
        // savedSettings[0].
        if ((result & 1) != 0 && inBand && pendingMacro != null) {
            if (macroDepth == 0) {
                savedSettings[0] = settings;
                settings = createPrintState();
                settings.linesPerPage = savedSettings[0].linesPerPage;
                settings.resolution = savedSettings[0].resolution;
                settings.dither = savedSettings[0].dither;
                settings.copies = savedSettings[0].copies;

                macroDepth = 1;
                processStream(pendingMacro.data, 0, pendingMacro.data.length);
            }
        }

        // Top level only. Remember where to resume unless the data ended, then track the page. Bit
        // 1 closes any pending underline and marks no page open. Bit 2 marks a page open, which
        // the caller must then start on the driver; result 3 does both in that order.
        if (macroDepth == 0) {
            savedData = null;
            if (result != 0) {
                if ((result & 4) == 0) {
                    savedData = src;
                    savedOffset = srcI;
                    savedEnd = srcLen;
                }

                if ((result & 1) != 0) {
                    if (pendingRaster) {
                        driver.endUnderline(cursorY * settings.resolution / 7200);
                        pendingRaster = false;
                    }

                    inBand = false;
                }

                if ((result & 2) != 0) {
                    inBand = true;
                }
            }
        }

        return result;
    }

    /** Derives the page geometry (in 1/7200 inch) from paper size, orientation and margins. */
    private void computeLayout() {

        // jin is the dither bit that swaps width and height; several margins below depend on it.
        boolean jin = ((settings.dither & 1) == 1);

        // Codes of 1000 and above come from ESC&l#P as lines + 1000. The length is the lines times
        // the line advance, mapped through a threshold table to a size code. With advance 1200 and
        // 66 lines the length is 79200, which is not above 79200 but is above 75600, giving code
        // 2. Odd dither uses a second table, because the page is swapped.
        if (settings.linesPerPage >= 1000) {
            settings.linesPerPage = ((settings.linesPerPage - 1000) * settings.paperWidth * 7200) / 7200;

            if ((settings.dither & 1) == 0) {
                if (settings.linesPerPage > 119054) {
                    settings.linesPerPage = 6;
                } else if (settings.linesPerPage > 100800) {
                    settings.linesPerPage = 27;
                } else if (settings.linesPerPage > 84188) {
                    settings.linesPerPage = 3;
                } else if (settings.linesPerPage > 79200) {
                    settings.linesPerPage = 26;
                } else if (settings.linesPerPage > 75600) {
                    settings.linesPerPage = 2;
                } else if (settings.linesPerPage > 68400) {
                    settings.linesPerPage = 1;
                } else if (settings.linesPerPage > 64913) {
                    settings.linesPerPage = 81;
                } else if (settings.linesPerPage > 62362) {
                    settings.linesPerPage = 91;
                } else if (settings.linesPerPage > 54000) {
                    settings.linesPerPage = 90;
                } else {
                    settings.linesPerPage = 80;
                }
            } else {
                if (settings.linesPerPage > 79200) {
                    settings.linesPerPage = 27;
                } else if (settings.linesPerPage > 61200) {
                    settings.linesPerPage = 6;
                } else if (settings.linesPerPage > 59527) {
                    settings.linesPerPage = 2;
                } else if (settings.linesPerPage > 52200) {
                    settings.linesPerPage = 26;
                } else if (settings.linesPerPage > 45921) {
                    settings.linesPerPage = 1;
                } else if (settings.linesPerPage > 31181) {
                    settings.linesPerPage = 91;
                } else if (settings.linesPerPage > 29700) {
                    settings.linesPerPage = 90;
                } else if (settings.linesPerPage > 27900) {
                    settings.linesPerPage = 81;
                } else {
                    settings.linesPerPage = 80;
                }
            }
        }

        // bm is the margin in 1/300 inch. It is chosen by paperMode and dither, then adjusted per
        // size code.
        int bm;

        switch (paperMode) {
            case 0:
                bm = jin ? 65 : 55;
                break;

            case 1:
                bm = 38;
                break;

            case 2:
                bm = jin ? 35 : 60;
                break;

            default:
                bm = 71;
                break;
        }

        // Portrait dimensions per size code. An unlisted code keeps the previous page size, and
        // 101 sets it to zero.
        switch (settings.linesPerPage) {
            case 1:
                pageWidth = 52200;
                pageHeight = 75600;

                if (paperMode == 2) {
                    bm = jin ? 35 : 75;
                }

                if (paperMode == 0) {
                    bm = 60;
                }
                break;

            case 2:
                pageWidth = 61200;
                pageHeight = 79200;

                if (paperMode == 2) {
                    bm = jin ? 35 : 75;
                }

                if (paperMode == 0) {
                    bm = 60;
                }
                break;

            case 3:
                pageWidth = 61200;
                pageHeight = 100800;

                if (paperMode == 2) {
                    bm = jin ? 35 : 75;
                }

                if (paperMode == 0) {
                    bm = 60;
                }
                break;

            case 6:
                pageWidth = 79200;
                pageHeight = 122400;

                if (paperMode == 2) {
                    bm = jin ? 35 : 75;
                }

                if (paperMode == 0) {
                    bm = 60;
                }
                break;

            case 26:
                pageWidth = 59527;
                pageHeight = 84188;

                if (paperMode == 2) {
                    bm = jin ? 35 : 40;
                }
                break;

            case 27:
                pageWidth = 84188;
                pageHeight = 119054;

                if (paperMode == 2) {
                    bm = jin ? 35 : 60;
                }
                break;

            case 80:
                pageWidth = 27900;
                pageHeight = 54000;

                if (paperMode == 2) {
                    bm = jin ? 139 : 37;
                }

                if (paperMode == 0) {
                    bm = 60;
                }
                break;

            case 81:
                pageWidth = 29700;
                pageHeight = 68400;

                if (paperMode == 2) {
                    bm = jin ? 139 : 37;
                }

                if (paperMode == 0) {
                    bm = 60;
                }
                break;

            case 90:
                pageWidth = 31181;
                pageHeight = 62362;

                if (paperMode == 2) {
                    bm = jin ? 139 : 37;
                }
                break;

            case 91:
                pageWidth = 45912;
                pageHeight = 64896;

                if (paperMode == 2) {
                    bm = jin ? 139 : 37;
                }
                break;

            case 100:
                pageWidth = 51590;
                pageHeight = 72850;

                if (paperMode == 2) {
                    bm = jin ? 35 : 37;
                }
                break;

            case 101:
                pageWidth = 0;
                pageHeight = 0;
                break;

            default:
                break;
        }

        pageWidth = pageWidth * 7200 / 7200;
        pageHeight = pageHeight * 7200 / 7200;

        // Odd dither swaps the dimensions, so the margins below are computed on the rotated page.
        if ((settings.dither & 1) == 1) {
            int tmp = pageWidth;
            pageWidth = pageHeight;
            pageHeight = tmp;
        }

        // bm 60 gives leftLimit 60 * 7200 / 300 = 1440, and the text area is symmetric on the page
        // width.
        leftLimit = (bm * 7200) / 300;
        rightLimit = pageWidth - leftLimit;

        // The top margin goes in settings.printableX: 3600 unless paperMode is 1 or 2. A margin
        // taller than the page becomes 0.
        switch (paperMode) {
            case 1:
                settings.printableX = 888;
                break;

            case 2:
                settings.printableX = 840;
                break;

            default:
                settings.printableX = 3600;
                break;
        }

        if (settings.printableX > pageHeight) {
            settings.printableX = 0;
        }

        // Text margins reset to the limits: settings.pageCount holds the left margin,
        // settings.bitsPerPixel the right margin and settings.printableY the text bottom.
        settings.pageCount = leftLimit;
        settings.bitsPerPixel = rightLimit;
        settings.printableY = pageHeight - settings.printableX;

        // Default line advance is 1200 and default character advance 720, that is 6 lines and 10
        // characters per inch.
        settings.paperWidth = 1200;
        settings.paperHeight = 720;

        // With the 3600 top margin and the 1200 advance, the first baseline sits at 3600 + 900 =
        // 4500.
        homeY = settings.printableX + (3 * settings.paperWidth) / 4;

        // The anchor starts at the left limit and 3600 down. mediaType and inputTray start as the
        // text width and the page height minus 7200.
        settings.anchorX = leftLimit;
        settings.mediaType = rightLimit - leftLimit;

        settings.anchorY = 3600;
        settings.inputTray = pageHeight - (2 * settings.anchorY);

        cursorY = homeY;
        cursorX = settings.pageCount;

        // hue and sharpness hold the raster origin passed to setRasterArea; ESC*p#R moves them to
        // the cursor.
        settings.hue = leftLimit;
        settings.sharpness = settings.printableX;

        // With collate set, line feeds wrap at the text bottom; otherwise they wrap at the page
        // bottom.
        if (settings.collate) {
            bottomLimit = settings.printableY;
        } else {
            bottomLimit = pageHeight;
        }

        dirty = true;
    }

    /**
     * Two-character escapes. '9' resets the horizontal margins and moves the cursor by the same
     * amount as the left margin. '=' advances half a line with the usual page-end check. 'E'
     * resets settings, color record, layout, temporary soft fonts and temporary macros. Returns 1
     * when a page must end, otherwise 0.
     */
    private int handleCommand(int code) {
        int br = 0;

        switch (code) {
            case '9':
                cursorX += leftLimit - settings.pageCount;
                settings.pageCount = leftLimit;
                settings.bitsPerPixel = rightLimit;
                break;

            case '=':
                if (pendingRaster) {
                    driver.endUnderline(cursorY * settings.resolution / 7200);
                    pendingRaster = false;
                }

                cursorY += (settings.paperWidth / 2);

                if (cursorY > bottomLimit) {
                    cursorY = homeY;

                    if (inBand) {
                        br = 1;
                    }
                }
                break;

            case 'E':
                settings = createPrintState();
                setCrdData(initSequence, 0, initSequence.length);
                computeLayout();

                if (driver != null) {
                    driver.removeTemporarySoftFonts();
                }

                if (macros != null) {
                    int lim = macros.size();

                    // Walking down from the end keeps each removal from shifting the indices not
                    // yet visited.
                    while (--lim >= 0) {
                        if (!((GlyphBitmap) macros.elementAt(lim)).bold) {
                            macros.removeElementAt(lim);
                        }
                    }
                }

                // A reset while a page is open ends that page.
                if (inBand) {
                    br = 1;
                }
                break;

            default:
                break;
        }

        return br;
    }

    /**
     * Runs one parameterized escape, keyed by group, command and lowercased terminator. count is
     * the truncated value, real keeps the fraction, and relative is true after an explicit sign.
     * Returns 1 when the current page must end (page-layout commands return it before changing
     * anything), 2 when the command needs an open page first, and 0 otherwise.
     */
    private int executeCommand(char escGroup, char escCommand, byte command, int count, float real, boolean relative) {
        int i1;

        switch (escGroup) {
            case '%':
                switch (escCommand) {
                    case ' ':
                        switch (command) {
                            case 'a':
                                // Leaving HP-GL/2: an odd parameter returns the cursor to where
                                // the mode was entered.
                                if ((count & 0x01) == 1 && inHpgl) {
                                    cursorX = savedX;
                                    cursorY = savedY;
                                }

                                inHpgl = false;
                                skipUntilEsc = false;
                                break;

                            case 'b':
                                // Entering HP-GL/2 ends any pending underline. An odd parameter
                                // saves the cursor, but only on the first entry, so a repeated
                                // entry keeps the original position.
                                if (pendingRaster) {
                                    driver.endUnderline(cursorY * settings.resolution / 7200);
                                    pendingRaster = false;
                                }

                                if ((count & 0x01) == 1 && !inHpgl) {
                                    savedX = cursorX;
                                    savedY = cursorY;
                                }

                                skipUntilEsc = false;
                                inHpgl = true;
                                break;

                            case 'x':
                                // A reset that does the same work as ESC E; the value -12345
                                // additionally skips everything up to the next ESC.
                                if (count == -12345) {
                                    skipUntilEsc = true;
                                }

                                inHpgl = false;

                                settings = createPrintState();
                                setCrdData(initSequence, 0, initSequence.length);

                                computeLayout();

                                if (driver != null) {
                                    driver.removeTemporarySoftFonts();
                                }

                                if (macros != null) {
                                    i1 = macros.size();

                                    while (--i1 >= 0) {
                                        if (!((GlyphBitmap) macros.elementAt(i1)).bold) {
                                            macros.removeElementAt(i1);
                                        }
                                    }
                                }

                                if (inBand) {
                                    return 1;
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case '&':
                switch (escCommand) {
                    case 'a':
                        switch (command) {
                            case 'c': {
                                // Column move: count is clamped to ±9999 and multiplied by the
                                // character advance in settings.paperHeight, measured from
                                // leftLimit when absolute. The font is selected first because it
                                // sets that advance. At advance 720, absolute column 10 lands at
                                // leftLimit + 7200.
                                if (count > 9999) {
                                    count = 9999;
                                }

                                if (count < -9999) {
                                    count = -9999;
                                }

                                if (fontDirty) {
                                    applyState();
                                }

                                int oldX = cursorX;

                                if (relative) {
                                    cursorX += count * settings.paperHeight;
                                } else {
                                    cursorX = leftLimit + count * settings.paperHeight;
                                }

                                // A rightward move draws an underline segment in the mode held by
                                // settings.symbolSet, before clamping. Mode 3 also leaves
                                // pendingRaster set, so the segment is ended at the next vertical
                                // step.
                                if (cursorX > oldX) {
                                    driver.drawUnderline(oldX * settings.resolution / 7200, cursorY * settings.resolution / 7200, cursorX * settings.resolution / 7200, settings.symbolSet);

                                    pendingRaster = settings.symbolSet == 3;
                                }

                                if (cursorX > rightLimit) {
                                    cursorX = rightLimit;
                                }

                                if (cursorX < 0) {
                                    cursorX = 0;
                                }

                                // In rotated raster mode the x position is where rows restart, so
                                // the row count starts over from the new x.
                                if (inGraphics && reversed) {
                                    rowCounter = 0;
                                    settings.tint = (cursorX * settings.resolution + 3600) / 7200;
                                }
                                break;
                            }

                            case 'h': {
                                if (count > 9999) {
                                    count = 9999;
                                }

                                if (count < -9999) {
                                    count = -9999;
                                }

                                int tmp = cursorX;

                                if (relative) {
                                    // Decipoint move: count * 7200 / 720 equals count * 10, so 720
                                    // decipoints move one inch (7200).
                                    cursorX += count * 7200 / 720;
                                } else {
                                    cursorX = leftLimit + count * 7200 / 720;
                                }

                                if (cursorX > tmp) {
                                    driver.drawUnderline(tmp * settings.resolution / 7200, cursorY * settings.resolution / 7200, cursorX * settings.resolution / 7200, settings.symbolSet);

                                    pendingRaster = settings.symbolSet == 3;
                                }

                                if (cursorX > rightLimit) {
                                    cursorX = rightLimit;
                                }

                                if (cursorX < 0) {
                                    cursorX = 0;
                                }

                                if (inGraphics && reversed) {
                                    rowCounter = 0;
                                    settings.tint = (cursorX * settings.resolution + 3600) / 7200;
                                }
                                break;
                            }

                            // Left margin in columns from leftLimit, accepted only if it lies left
                            // of the right margin. The cursor shifts by the same delta and never
                            // stays left of the new margin.
                            case 'l':
                                if (fontDirty) {
                                    applyState();
                                }

                                i1 = leftLimit + count * settings.paperHeight;

                                if (i1 < settings.bitsPerPixel) {
                                    cursorX += i1 - settings.pageCount;
                                    settings.pageCount = i1;

                                    if (cursorX < settings.pageCount) {
                                        cursorX = settings.pageCount;
                                    }
                                }
                                break;

                            // Right margin in columns, counted back from rightLimit and accepted
                            // only if it lies right of the left margin. A cursor beyond it is
                            // pulled in.
                            case 'm':
                                if (fontDirty) {
                                    applyState();
                                }

                                i1 = rightLimit - count * settings.paperHeight;

                                if (i1 > settings.pageCount) {
                                    settings.bitsPerPixel = i1;

                                    if (cursorX > settings.bitsPerPixel) {
                                        cursorX = settings.bitsPerPixel;
                                    }
                                }
                                break;

                            // Row move: count lines of settings.paperWidth, with absolute rows
                            // measured from the top margin, clamped to the page. The previous
                            // raster row is forgotten so delta-compressed data does not build on a
                            // row from another place.
                            case 'r':
                                if (count > 9999) {
                                    count = 9999;
                                }

                                if (count < -9999) {
                                    count = -9999;
                                }

                                if (pendingRaster) {
                                    driver.endUnderline(cursorY * settings.resolution / 7200);
                                    pendingRaster = false;
                                }

                                if (relative) {
                                    cursorY += count * settings.paperWidth;
                                } else {
                                    cursorY = settings.printableX + count * settings.paperWidth;
                                }

                                if (cursorY > pageHeight) {
                                    cursorY = pageHeight;
                                }

                                if (cursorY < 0) {
                                    cursorY = 0;
                                }

                                // In unrotated raster mode y is where rows restart, so the row
                                // count starts over.
                                if (inGraphics && !reversed) {
                                    rowCounter = 0;
                                    rowBase = (cursorY * settings.resolution + 3600) / 7200;
                                }

                                prevPlanes = null;
                                break;

                            case 'v':
                                if (count > 9999) {
                                    count = 9999;
                                }

                                if (count < -9999) {
                                    count = -9999;
                                }

                                if (pendingRaster) {
                                    driver.endUnderline(cursorY * settings.resolution / 7200);
                                    pendingRaster = false;
                                }

                                // Vertical decipoints, 10 units each, measured from the top margin
                                // when absolute.
                                if (relative) {
                                    cursorY += count * 7200 / 720;
                                } else {
                                    cursorY = settings.printableX + count * 7200 / 720;
                                }

                                if (cursorY > pageHeight) {
                                    cursorY = pageHeight;
                                }

                                if (cursorY < 0) {
                                    cursorY = 0;
                                }

                                if (inGraphics && !reversed) {
                                    rowCounter = 0;
                                    rowBase = (cursorY * settings.resolution + 3600) / 7200;
                                }

                                prevPlanes = null;
                                break;

                            case 'w':
                                // Payload skipped unread.
                                pendingKind = 1;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'b':
                        switch (command) {
                            case 'm':
                                break;

                            case 'w':
                                // Kind 10 reaches emitBlock, which ignores it.
                                pendingKind = 10;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'c':
                        break;

                    case 'd':
                        switch (command) {
                            case '`':
                                // '`' is the lowercased '@' and turns underlining off (symbolSet
                                // -1); 'd' turns it on with the given mode. Either one ends a
                                // pending segment first.
                                if (pendingRaster) {
                                    driver.endUnderline(cursorY * settings.resolution / 7200);
                                    pendingRaster = false;
                                }

                                settings.symbolSet = -1;
                                break;

                            case 'd':
                                if (pendingRaster) {
                                    driver.endUnderline(cursorY * settings.resolution / 7200);
                                    pendingRaster = false;
                                }

                                settings.symbolSet = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'f':
                        switch (command) {
                            case 's':
                                switch (count) {
                                    case 0:
                                        // 0 pushes x then y when at least two slots are free; 1
                                        // pops y then x when an entry exists, ending any underline
                                        // first. A push onto a full stack or a pop from an empty
                                        // one does nothing.
                                        if (stackDepth < cursorStack.length) {
                                            cursorStack[stackDepth++] = cursorX;
                                            cursorStack[stackDepth++] = cursorY;
                                        }
                                        break;

                                    case 1:
                                        if (pendingRaster) {
                                            driver.endUnderline(cursorY * settings.resolution / 7200);
                                            pendingRaster = false;
                                        }

                                        if (stackDepth > 1) {
                                            cursorY = cursorStack[--stackDepth];
                                            cursorX = cursorStack[--stackDepth];
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case 'x': {
                                // Macro control, keyed by the id from ESC&f#Y
                                // (settings.printQuality). Lookups walk from the newest entry, so
                                // when an id was defined twice the later definition is found.
                                int lim = 0;

                                if (macros != null) {
                                    lim = macros.size();
                                }

                                switch (count) {
                                    case 0:
                                        if (macros == null) {
                                            macros = new Vector();
                                        }

                                        // 0 starts recording a new macro under the current id; the
                                        // bytes after this terminator go straight into it.
                                        currentMacro = new GlyphBitmap();
                                        currentMacro.id = settings.printQuality;
                                        currentMacro.data = new byte[64];

                                        macros.addElement(currentMacro);

                                        inSoftFont = true;
                                        macroLength = 0;
                                        inEscSequence = false;
                                        break;

                                    case 1:
                                        // 1 ends recording. While a macro is being replayed, it
                                        // instead drops a depth level and restores the settings
                                        // saved for that level.
                                        if (inSoftFont) {
                                            inSoftFont = false;
                                            currentMacro = null;
                                        } else if (macroDepth > 0) {
                                            --macroDepth;

                                            if (savedSettings[macroDepth] != null) {
                                                settings = savedSettings[macroDepth];
                                                savedSettings[macroDepth] = null;
                                            }
                                        }
                                        break;

                                    // 2 runs the macro inline with the current settings. Without
                                    // an open page it first returns 2, so the page opens before
                                    // any output.
                                    case 2:
                                        if (macros == null) {
                                            break;
                                        }

                                        if (!inBand) {
                                            return 2;
                                        }

                                        while (--lim >= 0) {
                                            if (((GlyphBitmap) macros.elementAt(lim)).id == settings.printQuality) {
                                                GlyphBitmap bitmap = (GlyphBitmap) macros.elementAt(lim);

                                                processStream(bitmap.data, 0, bitmap.data.length);
                                                break;
                                            }
                                        }
                                        break;

                                    case 3:
                                        // 3 keeps a copy of the settings in the slot for the
                                        // current depth, then runs the macro.
                                        if (macros == null) {
                                            break;
                                        }

                                        while (--lim >= 0) {
                                            if (((GlyphBitmap) macros.elementAt(lim)).id == settings.printQuality) {
                                                GlyphBitmap bitmap = (GlyphBitmap) macros.elementAt(lim);

                                                savedSettings[macroDepth] = new PrintSettings(settings);
                                                processStream(bitmap.data, 0, bitmap.data.length);
                                                break;
                                            }
                                        }
                                        break;

                                    case 4:
                                        // 4 makes the macro the overlay replayed at each page end.
                                        // 5 clears the overlay, 6 drops every macro, 7 drops the
                                        // temporary ones, 8 drops the one with the current id, and
                                        // 9 and 10 mark it temporary or permanent through its bold
                                        // flag.
                                        if (macros == null) {
                                            break;
                                        }

                                        while (--lim >= 0) {
                                            if (((GlyphBitmap) macros.elementAt(lim)).id == settings.printQuality) {
                                                pendingMacro = (GlyphBitmap) macros.elementAt(lim);
                                                break;
                                            }
                                        }
                                        break;

                                    case 5:
                                        pendingMacro = null;
                                        break;

                                    case 6:
                                        macros = null;
                                        break;

                                    case 7:
                                        if (macros == null) {
                                            break;
                                        }

                                        while (--lim >= 0) {
                                            if (!((GlyphBitmap) macros.elementAt(lim)).bold) {
                                                macros.removeElementAt(lim);
                                            }
                                        }
                                        break;

                                    case 8:
                                        if (macros == null) {
                                            break;
                                        }

                                        while (--lim >= 0) {
                                            if (((GlyphBitmap) macros.elementAt(lim)).id == settings.printQuality) {
                                                macros.removeElementAt(lim);
                                                break;
                                            }
                                        }
                                        break;

                                    case 9:
                                        if (macros == null) {
                                            break;
                                        }

                                        while (--lim >= 0) {
                                            if (((GlyphBitmap) macros.elementAt(lim)).id == settings.printQuality) {
                                                ((GlyphBitmap) macros.elementAt(lim)).bold = false;
                                                break;
                                            }
                                        }
                                        break;

                                    case 10:
                                        if (macros == null) {
                                            break;
                                        }

                                        while (--lim >= 0) {
                                            if (((GlyphBitmap) macros.elementAt(lim)).id == settings.printQuality) {
                                                ((GlyphBitmap) macros.elementAt(lim)).bold = true;
                                                break;
                                            }
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                break;
                            }

                            case 'y':
                                // Macro id, accepted only below 32768.
                                if (count < 32768) {
                                    settings.printQuality = count;
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'i':
                        switch (command) {
                            case 'w':
                                // Payload skipped; this also selects the paperMode 2 margin table
                                // for later layouts.
                                paperMode = 2;
                                pendingKind = 1;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'k':
                        switch (command) {
                            case 'g':
                                // Line-termination mode, read by the LF, FF and CR handlers.
                                settings.paperSource = count;
                                break;

                            case 'h':
                                // Character advance in 1/120 inch: count * 60, so 12 gives 720.
                                // Selecting the font first keeps a pending font change from later
                                // overwriting this value.
                                if (count > 9999) {
                                    count = 9999;
                                }

                                if (fontDirty) {
                                    applyState();
                                }

                                settings.paperHeight = count * 7200 / 120;
                                break;

                            case 's':
                                // Sets the point size of the active font set: 0 gives 10, 2 gives
                                // 12 and 4 gives 16.6. Any count still forces reselection.
                                switch (count) {
                                    case 0:
                                        if (secondaryFont) {
                                            settings.fontPointSize = 10.0F;
                                        } else {
                                            settings.symbolPointSize = 10.0F;
                                        }
                                        break;

                                    case 2:
                                        if (secondaryFont) {
                                            settings.fontPointSize = 12.0F;
                                        } else {
                                            settings.symbolPointSize = 12.0F;
                                        }
                                        break;

                                    case 4:
                                        if (secondaryFont) {
                                            settings.fontPointSize = 16.6F;
                                        } else {
                                            settings.symbolPointSize = 16.6F;
                                        }
                                        break;

                                    default:
                                        break;
                                }

                                fontDirty = true;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'l':
                        switch (command) {
                            case 'a':
                                // Page size code. While a page is open it returns 1 before
                                // changing anything; otherwise the layout is recomputed and the
                                // overlay dropped.
                                if (inBand) {
                                    return 1;
                                }

                                settings.linesPerPage = count;

                                computeLayout();
                                pendingMacro = null;
                                break;

                            case 'c':
                                // Line advance in 1/48 inch, taken from the fractional value: 8
                                // gives 8 * 7200 / 48 = 1200. A result that reaches the page
                                // height is ignored.
                                if (count <= 32767) {
                                    i1 = (int) (real * 7200.0F / 48.0F);

                                    if (i1 < pageHeight) {
                                        settings.paperWidth = i1;
                                    }
                                }
                                break;

                            case 'd':
                                // Lines per inch, accepted only from the listed divisors of 48: 6
                                // gives 7200 / 6 = 1200.
                                if (count > 0 && count <= 4 || count == 6 || count == 8 || count == 12 || count == 16 || count == 24 || count == 48) {
                                    i1 = 7200 / count;

                                    if (i1 < pageHeight) {
                                        settings.paperWidth = i1;
                                    }
                                }
                                break;

                            case 'e':
                                // Top margin in lines. The cursor keeps its distance from the
                                // margin, and homeY and the text bottom follow it. Nothing changes
                                // while the line advance is 0 or when the margin would reach the
                                // page height.
                                i1 = count * settings.paperWidth;

                                if (pendingRaster) {
                                    driver.endUnderline(cursorY * settings.resolution / 7200);
                                    pendingRaster = false;
                                }

                                if (settings.paperWidth > 0 && i1 < pageHeight) {
                                    cursorY -= settings.printableX;

                                    settings.printableX = i1;
                                    settings.printableY = pageHeight - settings.printableX;
                                    homeY = settings.printableX + (3 * settings.paperWidth) / 4;

                                    cursorY += settings.printableX;

                                    if (settings.collate) {
                                        bottomLimit = settings.printableY;
                                    }
                                }
                                break;

                            case 'f':
                                // Text length in lines below the top margin; it must be positive
                                // and fit on the page.
                                i1 = count * settings.paperWidth;

                                if (i1 > 0 && i1 < pageHeight - settings.printableX) {
                                    settings.printableY = i1 + settings.printableX;

                                    if (settings.collate) {
                                        bottomLimit = settings.printableY;
                                    }
                                }
                                break;

                            case 'g':
                                // Stored for the driver and flagged dirty.
                                settings.duplex = count;
                                dirty = true;
                                break;

                            case 'h':
                                // Returns 1 while a page is open. Otherwise the cursor goes home
                                // and a positive value is stored.
                                if (inBand) {
                                    return 1;
                                }

                                cursorY = homeY;

                                if (count > 0) {
                                    settings.rotation = count;
                                    dirty = true;
                                }
                                break;

                            case 'l':
                                // Only 0 and 1 are accepted. The top margin is reset from the
                                // paperMode table, and the wrap bottom follows the new flag.
                                if (count == 0) {
                                    settings.collate = false;
                                } else if (count == 1) {
                                    settings.collate = true;
                                } else {
                                    break;
                                }

                                switch (paperMode) {
                                    case 1:
                                        settings.printableX = 888;
                                        break;

                                    case 2:
                                        settings.printableX = 840;
                                        break;

                                    default:
                                        settings.printableX = 3600;
                                        break;
                                }

                                if (settings.printableX > pageHeight) {
                                    settings.printableX = 0;
                                }

                                settings.printableY = pageHeight - settings.printableX;

                                if (settings.collate) {
                                    bottomLimit = settings.printableY;
                                } else {
                                    bottomLimit = pageHeight;
                                }
                                break;

                            case 'm':
                                // Stored and flagged dirty.
                                settings.topMargin = count;
                                dirty = true;
                                break;

                            case 'o':
                                // A new settings.dither value up to 3 returns 1 while a page is
                                // open. Otherwise it is stored, the layout recomputed and the
                                // overlay dropped.
                                if (count != settings.dither && count <= 3) {
                                    if (inBand) {
                                        return 1;
                                    }

                                    dirty = true;
                                    settings.dither = count;

                                    computeLayout();
                                    pendingMacro = null;
                                }
                                break;

                            case 'p':
                                if (inBand) {
                                    return 1;
                                }

                                // Page length in lines, decoded by computeLayout as described
                                // there.
                                settings.linesPerPage = count + 1000;
                                computeLayout();
                                break;

                            case 's':
                                // A new value up to 2 returns 1 while a page is open; otherwise it
                                // is stored.
                                if (count != settings.shading && count <= 2) {
                                    if (inBand) {
                                        return 1;
                                    }

                                    settings.shading = count;
                                    dirty = true;
                                }
                                break;

                            case 't':
                            case 'u':
                                break;

                            case 'x':
                                // Copies are clamped to 99; zero and negative counts are ignored.
                                if (count > 0) {
                                    if (count > 99) {
                                        count = 99;
                                    }

                                    settings.copies = count;
                                    dirty = true;
                                }
                                break;

                            case 'z':
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'n':
                        switch (command) {
                            case 'w':
                                pendingKind = 1;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'p':
                        switch (command) {
                            case 'x':
                                // Kind 2: the next count bytes print as glyphs without
                                // control-code handling.
                                pendingKind = 2;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 's':
                        switch (command) {
                            case 'c':
                                // 0 turns automatic line wrap at the right margin on; any other
                                // value turns it off.
                                if (count == 0) {
                                    settings.monochrome = true;
                                } else {
                                    settings.monochrome = false;
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 't':
                        break;

                    case 'u':
                        switch (command) {
                            case 'd': {
                                // Closeness is the relative difference |count - r| / r. For 310,
                                // 300 is 3% away and 360 is 14% away, so 300 wins. Ties keep the
                                // higher entry, an exact match stops the scan, and a request of
                                // three times 7200 or more leaves the resolution unchanged.
                                int[] resolutions = {96, 100, 120, 144, 150, 160, 180, 200, 225, 240, 288, 300, 360, 400,
                                        450, 480, 600, 720, 800, 900, 1200, 1440, 1800, 2400, 3600, 7200};
                                int index = resolutions.length;
                                float best = 2.0F;

                                // pick the supported resolution closest to the requested one
                                while (--index >= 0) {
                                    float diff = (float) (count - resolutions[index]) / resolutions[index];

                                    if (diff < 0.0F) {
                                        diff *= -1.0F;
                                    }

                                    if (!(diff < best)) {
                                        continue;
                                    }

                                    best = diff;
                                    settings.resolution = resolutions[index];

                                    if (best == 0.0F) {
                                        break;
                                    }
                                }

                                dirty = true;
                                break;
                            }

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case '\'':
                break;

            case '(':
                switch (escCommand) {
                    case ' ':
                        // Font id for the '(' set: count shifted left by 5 plus the terminator's
                        // low 5 bits, so ESC(10U gives 320 + 21 = 341. Reselection is forced only
                        // while that set is active.
                        settings.outputBin = ((count) << 5) + (command & 0x1F);

                        if (secondaryFont) {
                            fontDirty = true;
                        }
                        break;

                    case '0':
                    case '1':
                    case '2':
                    case '3':
                        switch (command) {
                            case '`':
                                fontDirty = true;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'f':
                        switch (command) {
                            case 'w':
                                pendingKind = 1;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 's':
                        switch (command) {
                            case 'b':
                                // Attributes of the '(' set used by applyState; each change forces
                                // reselection only while that set is active. 'p' accepts only 0
                                // and 1.
                                settings.fontWeight = (byte) count;

                                if (secondaryFont) {
                                    fontDirty = true;
                                }
                                break;

                            case 'h':
                                settings.fontPointSize = real;

                                if (secondaryFont) {
                                    fontDirty = true;
                                }
                                break;

                            case 'p':
                                if (count == 0 || count == 1) {
                                    settings.landscape = (count != 0);

                                    if (secondaryFont) {
                                        fontDirty = true;
                                    }
                                }
                                break;

                            case 's':
                                settings.style = (byte) count;

                                if (secondaryFont) {
                                    fontDirty = true;
                                }
                                break;

                            case 't':
                                settings.fontIndex = count;

                                if (secondaryFont) {
                                    fontDirty = true;
                                }
                                break;

                            case 'v':
                                settings.lineSpacing = real;

                                if (secondaryFont) {
                                    fontDirty = true;
                                }
                                break;

                            case 'w':
                                // Kind 4: character data passed to addCharacter with the ids from
                                // ESC*c#D and ESC*c#E.
                                pendingKind = 4;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case ')':
                switch (escCommand) {
                    case ' ':
                        if (escGroup == ')' && escCommand == ' ') {
                            // Font id for the ')' set, built the same way; reselection is forced
                            // only while secondaryFont is false.
                            settings.clipping = ((count) << 5) + (command & 0x1F);

                            if (!secondaryFont) {
                                fontDirty = true;
                            }
                        }
                        break;

                    case '0':
                    case '1':
                    case '2':
                    case '3':
                        switch (command) {
                            case '`':
                                fontDirty = true;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 's':
                        switch (command) {
                            case 'b':
                                // Attributes of the ')' set, each forcing reselection only while
                                // that set is active.
                                settings.symbolWeight = (byte) count;

                                if (!secondaryFont) {
                                    fontDirty = true;
                                }
                                break;

                            case 'h':
                                settings.symbolPointSize = real;

                                if (!secondaryFont) {
                                    fontDirty = true;
                                }
                                break;

                            case 'p':
                                if (count == 0 || count == 1) {
                                    settings.underline = (count != 0);

                                    if (!secondaryFont) {
                                        fontDirty = true;
                                    }
                                }
                                break;

                            case 's':
                                settings.symbolStyle = (byte) count;

                                if (!secondaryFont) {
                                    fontDirty = true;
                                }
                                break;

                            case 't':
                                settings.symbolSpacing = count;

                                if (!secondaryFont) {
                                    fontDirty = true;
                                }
                                break;

                            case 'v':
                                settings.symbolLineSpacing = real;

                                if (!secondaryFont) {
                                    fontDirty = true;
                                }
                                break;

                            case 'w':
                                // Kind 3: font header passed to addSoftFont under the id from
                                // ESC*c#D.
                                pendingKind = 3;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case '*':
                switch (escCommand) {
                    case 'b':
                        switch (command) {
                            case 'm':
                                // Compression mode for the planes that follow, kept in
                                // settings.gamma. A record whose first byte is 6 supplies the mode
                                // itself, so the command is ignored then.
                                if (crdData != null && crdData[0] == 6) {
                                    break;
                                }

                                settings.gamma = count;
                                break;

                            case 'v':
                                // Plane data. Outside raster mode the payload is skipped.
                                // planeBuffers is created with planeCount slots on demand, and a
                                // negative length or a plane index past the end also means
                                // skipping. Kind 5 stores a plane without ending the row.
                                pendingCount = count;

                                if (!inGraphics) {
                                    pendingKind = 1;
                                    break;
                                }

                                if (planeBuffers == null) {
                                    planeBuffers = new byte[planeCount][];
                                }

                                if (count < 0 || planeIndex < 0 || planeIndex >= planeBuffers.length) {
                                    pendingKind = 1;
                                    break;
                                }

                                pendingKind = 5;
                                break;

                            case 'w':
                                // Same checks as above; kind 6 stores the last plane of the row
                                // and then emits the row.
                                pendingCount = count;

                                if (!inGraphics) {
                                    pendingKind = 1;
                                    break;
                                }

                                if (planeBuffers == null) {
                                    planeBuffers = new byte[planeCount][];
                                }

                                if (count < 0 || planeIndex < 0 || planeIndex >= planeBuffers.length) {
                                    pendingKind = 1;
                                    break;
                                }

                                pendingKind = 6;
                                break;

                            case 'y':
                                // Skips count rows of output: rowCounter grows by count *
                                // maxPlane, and the previous row is forgotten so delta rows start
                                // from blank.
                                if (inGraphics) {
                                    rowCounter += count * maxPlane;
                                }

                                prevPlanes = null;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'c':
                        switch (command) {
                            case 'a':
                                // 'a' stores the width in settings.pointA and 'b' below stores the
                                // height in pointB. Both return 2 after storing when no page is
                                // open.
                                settings.pointA = count;

                                if (!inBand) {
                                    return 2;
                                }
                                break;

                            case 'b':
                                settings.pointB = count;

                                if (!inBand) {
                                    return 2;
                                }
                                break;

                            case 'd':
                                // Font id and character code for the soft-font commands, each
                                // accepted only below 32768.
                                if (count < 32768) {
                                    settings.areaA = count;
                                }
                                break;

                            case 'e':
                                if (count < 32768) {
                                    settings.areaB = count;
                                }
                                break;

                            case 'f':
                                // Soft-font control on the id in settings.areaA: 0 calls
                                // clearSoftFonts, 1 removeTemporarySoftFonts, 2 removeSoftFont, 3
                                // setSoftFontChar with the code from areaB, 4 and 5
                                // setSoftFontPersistent with false or true, and 6 pushSoftFont.
                                switch (count) {
                                    case 0:
                                        driver.clearSoftFonts();
                                        break;

                                    case 1:
                                        driver.removeTemporarySoftFonts();
                                        break;

                                    case 2:
                                        driver.removeSoftFont(settings.areaA);
                                        break;

                                    case 3:
                                        driver.setSoftFontChar(settings.areaA, settings.areaB);
                                        break;

                                    case 4:
                                        driver.setSoftFontPersistent(settings.areaA, false);
                                        break;

                                    case 5:
                                        driver.setSoftFontPersistent(settings.areaA, true);
                                        break;

                                    case 6:
                                        driver.pushSoftFont(settings.areaA);
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case 'g':
                                settings.fontSpacing = count;
                                break;

                            case 'h':
                                // Decipoint sizes are converted to device pixels as count *
                                // resolution / 720, so 720 at resolution 300 gives 300.
                                settings.pointA = count * settings.resolution / 720;
                                break;

                            case 'p':
                                // Passes count, the value from ESC*c#G, the cursor, the stored
                                // sizes and the origin from ESC*p#R, all in device pixels, to
                                // setRasterArea.
                                if (!inBand) {
                                    return 2;
                                }

                                driver.setRasterArea(count, settings.fontSpacing, cursorY * settings.resolution / 7200, cursorX * settings.resolution / 7200, settings.pointB, settings.pointA, settings.hue * settings.resolution / 7200, settings.sharpness * settings.resolution / 7200);
                                break;

                            case 't':
                                // 0 anchors the current cursor position.
                                if (count == 0) {
                                    settings.anchorX = cursorX;
                                    settings.anchorY = cursorY;
                                }
                                break;

                            case 'v':
                                settings.pointB = count * settings.resolution / 720;
                                break;

                            case 'w':
                                pendingKind = 1;
                                pendingCount = count;
                                break;

                            case 'x':
                                // Decipoints converted to 1/7200 inch.
                                settings.mediaType = count * 7200 / 720;
                                break;

                            case 'y':
                                settings.inputTray = count * 7200 / 720;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'd':
                        switch (command) {
                            case 'w':
                                pendingKind = 1;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'g':
                        switch (command) {
                            case 'w':
                                // Color record payload (kind 7, stored by setCrdData); a count of
                                // 2 is not taken as a payload.
                                if (count == 2) {
                                    break;
                                }

                                pendingKind = 7;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'i':
                        switch (command) {
                            case 'w':
                                pendingKind = 1;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'l':
                        switch (command) {
                            case 'o':
                                break;

                            case 'w':
                                pendingKind = 1;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'o':
                        switch (command) {
                            case 'm':
                                switch (count) {
                                    // Raster density as a fraction of the resolution: -1 gives a
                                    // quarter, 0 a half and 1 the full value, so 0 at 600 gives
                                    // 300.
                                    case -1:
                                        settings.density = settings.resolution >> 2;
                                        dirty = true;
                                        break;

                                    case 0:
                                        settings.density = settings.resolution >> 1;
                                        dirty = true;
                                        break;

                                    case 1:
                                        settings.density = settings.resolution;
                                        dirty = true;
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case 'w':
                                // Kind 9 reaches emitBlock, which ignores it.
                                pendingKind = 9;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'p':
                        switch (command) {
                            case 'p':
                                break;

                            case 'r':
                                // Makes the cursor the raster origin used by setRasterArea; 0 or 1
                                // also sets settings.clipping2.
                                settings.hue = cursorX;
                                settings.sharpness = cursorY;

                                if (count == 0) {
                                    settings.clipping2 = true;
                                } else if (count == 1) {
                                    settings.clipping2 = false;
                                }
                                break;

                            case 'x': {
                                if (count > 9999) {
                                    count = 9999;
                                }

                                if (count < -9999) {
                                    count = -9999;
                                }

                                int tmp = cursorX;

                                if (relative) {
                                    // Move in device pixels: count * 7200 / resolution, so 150 at
                                    // resolution 300 is 3600.
                                    cursorX += count * 7200 / settings.resolution;
                                } else {
                                    cursorX = leftLimit + count * 7200 / settings.resolution;
                                }

                                if (cursorX > tmp) {
                                    driver.drawUnderline(tmp * settings.resolution / 7200, cursorY * settings.resolution / 7200, cursorX * settings.resolution / 7200, settings.symbolSet);

                                    pendingRaster = settings.symbolSet == 3;
                                }

                                if (cursorX > rightLimit) {
                                    cursorX = rightLimit;
                                }

                                if (cursorX < 0) {
                                    cursorX = 0;
                                }

                                if (inGraphics && reversed) {
                                    rowCounter = 0;
                                    settings.tint = (cursorX * settings.resolution + 3600) / 7200;
                                }
                                break;
                            }

                            case 'y':
                                if (count > 9999) {
                                    count = 9999;
                                }

                                if (count < -9999) {
                                    count = -9999;
                                }

                                if (pendingRaster) {
                                    driver.endUnderline(cursorY * settings.resolution / 7200);
                                    pendingRaster = false;
                                }

                                if (relative) {
                                    cursorY += count * 7200 / settings.resolution;
                                } else {
                                    cursorY = settings.printableX + count * 7200 / settings.resolution;
                                }

                                if (cursorY > pageHeight) {
                                    cursorY = pageHeight;
                                }

                                if (cursorY < 0) {
                                    cursorY = 0;
                                }

                                if (inGraphics && !reversed) {
                                    rowCounter = 0;
                                    rowBase = (cursorY * settings.resolution + 3600) / 7200;
                                }

                                prevPlanes = null;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'r':
                        switch (command) {
                            case 'a':
                                // Raster start, ignored while raster mode is already on. Rows run
                                // leftwards when presentation is 3 and dither is odd. Count 1
                                // starts rows at the cursor (at the right limit for rotated
                                // paperMode 2); any other count starts at pixel 0. A page is then
                                // requested if none is open.
                                if (inGraphics) {
                                    break;
                                }

                                if (pendingRaster) {
                                    driver.endUnderline(cursorY * settings.resolution / 7200);
                                    pendingRaster = false;
                                }

                                inGraphics = true;

                                if (settings.presentation == 3 && (settings.dither & 1) == 1) {
                                    reversed = true;
                                } else {
                                    reversed = false;
                                }

                                if (count == 1) {
                                    if (this.paperMode == 2 && reversed) {
                                        settings.tint = ((this.pageWidth - this.leftLimit) * settings.resolution) / 7200;
                                    } else {
                                        settings.tint = (cursorX * settings.resolution + 3600) / 7200;
                                    }
                                } else {
                                    settings.tint = 0;
                                }

                                rowBase = (cursorY * settings.resolution + 3600) / 7200;
                                rowCounter = 0;

                                if (!inBand) {
                                    return 2;
                                }
                                break;

                            case 'b':
                                // Raster end. B keeps the compression mode and x origin; C also
                                // clears them.
                                inGraphics = false;
                                settings.rasterWidth = 0;
                                settings.rasterHeight = 0;
                                break;

                            case 'c':
                                inGraphics = false;
                                settings.rasterWidth = 0;
                                settings.rasterHeight = 0;
                                settings.gamma = 0;
                                settings.tint = 0;
                                break;

                            case 'f':
                                // Only presentation values 0 and 3 are stored.
                                if (count != 0 && count != 3) {
                                    break;
                                }

                                settings.presentation = count;
                                break;

                            case 'p':
                                break;

                            case 's':
                                // Source width and height, ignored during raster mode; 0 means no
                                // limit.
                                if (!inGraphics) {
                                    settings.rasterWidth = count;
                                }
                                break;

                            case 't':
                                if (!inGraphics) {
                                    settings.rasterHeight = count;
                                }
                                break;

                            case 'u':
                                // Selects one of the predefined color records for -4, -3, 1 and 3.
                                // Any count lifts paperMode to at least 1.
                                if (this.paperMode < 1) {
                                    this.paperMode = 1;
                                }

                                switch (count) {
                                    case -4:
                                        setCrdData(EasyPrinter.modeDSequence, 0, EasyPrinter.modeDSequence.length);
                                        break;

                                    case -3:
                                        setCrdData(EasyPrinter.modeCSequence, 0, EasyPrinter.modeCSequence.length);
                                        break;

                                    case 1:
                                        setCrdData(EasyPrinter.initSequence, 0, EasyPrinter.initSequence.length);
                                        break;

                                    case 3:
                                        setCrdData(EasyPrinter.modeBSequence, 0, EasyPrinter.modeBSequence.length);
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 't':
                        switch (command) {
                            case 'r':
                                // Raster density in rows per inch. It is reconfigured at once when
                                // started, and configureColor then replaces density with the
                                // record's vertical resolution.
                                settings.density = count;

                                dirty = true;
                                if (started) {
                                    configureColor();
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 'v':
                        switch (command) {
                            case 'a':
                                paletteRed = count;
                                break;

                            case 'b':
                                paletteGreen = count;
                                break;

                            case 'c':
                                paletteBlue = count;
                                break;

                            case 'i':
                                // Stores the staged components in palette slot count when that
                                // slot exists, then clears them either way. Red 255 with the
                                // others at 0 stores 0xFF0000.
                                if (palette != null && palette.length > count) {
                                    palette[count] = (paletteRed << 16) | (paletteGreen << 8) | paletteBlue;
                                }

                                paletteRed = 0;
                                paletteGreen = 0;
                                paletteBlue = 0;
                                break;

                            case 'n':
                            case 'o':
                                break;

                            case 's':
                                // Foreground value, sent immediately once started.
                                printDensity = count;

                                if (started) {
                                    driver.setForegroundColor(count);
                                }
                                break;

                            case 't':
                                // Output tray, accepted only from 0 to 4.
                                if (count >= 0 && count <= 4) {
                                    settings.outputTray = count;
                                }
                                break;

                            case 'w':
                                // Kind 8: a palette record for setCsaData; this also selects
                                // paperMode 3.
                                paperMode = 3;
                                pendingKind = 8;
                                pendingCount = count;
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        return 0;
    }

    /**
     * Consumes a complete payload. Kinds 3 and 4 go to the driver's soft-font calls, 5 and 6
     * decode one raster plane, and 7 and 8 replace the color records; other kinds are dropped. Any
     * throwable, including the checked exception for an unknown compression mode, leaves through
     * rethrow.
     */
    private void emitBlock(int kind, byte[] src, int srcI, int chunk) {
        try {
            switch (kind) {
                case 3:
                    driver.addSoftFont(settings.areaA, src, srcI, chunk);
                    break;

                case 4:
                    driver.addCharacter(settings.areaA, settings.areaB, src, srcI, chunk);
                    break;

                case 5:
                case 6: {
                    byte[] prev = null;
                    int len;

                    // Decoders start from the previous row's length when there is one, and from
                    // 1000 bytes otherwise, growing as needed.
                    if (prevPlanes != null) {
                        prev = prevPlanes[planeIndex];
                        len = prev.length;
                    } else {
                        len = 1000;
                    }

                    int compressionMode = settings.gamma;

                    // For a format-6 record, plane 1 holds packed colour and uses the second
                    // compression mode from that record.
                    if (planeIndex == 1 && crdFormat == 6) {
                        compressionMode = settings.contrast;
                    }

                    switch (compressionMode) {
                        case 0:
                            // Mode 0 is raw. emitRaster derives pixel counts from the array
                            // length, so a slice is copied into an array of exactly chunk bytes;
                            // only an array that is exactly the payload is used as it is.
                            if (srcI == 0 && chunk == src.length) {
                                planeBuffers[planeIndex] = src;
                                break;
                            }

                            planeBuffers[planeIndex] = new byte[chunk];
                            System.arraycopy(src, srcI, planeBuffers[planeIndex], 0, chunk);
                            break;

                        case 1:
                            planeBuffers[planeIndex] = decodeRunLength(src, srcI, chunk, len);
                            break;

                        case 2:
                            planeBuffers[planeIndex] = decodePackBits(src, srcI, chunk, len);
                            break;

                        case 3:
                            planeBuffers[planeIndex] = decodeWithReference(src, srcI, chunk, prev);
                            break;

                        case 5:
                            // Mode 5 carries whole rows with their own headers and emits them
                            // itself, so the plane index is not advanced.
                            decodeChunks(src, srcI, chunk);
                            return;

                        case 9:
                            planeBuffers[planeIndex] = decodeBitRuns(src, srcI, chunk, prev);
                            break;

                        case 10:
                            planeBuffers[planeIndex] = decodeColorRuns(src, srcI, chunk, prev);
                            break;

                        default:
                            throw new Exception("Unsupported Compression Mode:" + settings.gamma);
                    }

                    // The next plane of this row goes to the following slot.
                    ++planeIndex;

                    if (kind == 6) {
                        // On the last plane the row is drawn unless the raster height is reached
                        // (0 means unlimited), and the cursor then follows the row count. With
                        // rowBase 300, resolution 300, density 150 and two rows, that is (300 + 2
                        // * 300 / 150) * 7200 / 300 = 7296.
                        if (settings.rasterHeight == 0 || rowCounter < settings.rasterHeight) {

                            emitRaster();

                            if (reversed) {
                                cursorX = (settings.tint - rowCounter * settings.resolution / settings.density) * 7200 / settings.resolution;
                            } else {
                                cursorY = (rowBase + rowCounter * settings.resolution / settings.density) * 7200 / settings.resolution;
                            }
                        }

                        // This row becomes the reference for the next one, and the next plane
                        // command allocates a fresh plane array.
                        prevPlanes = planeBuffers;
                        planeBuffers = null;
                        planeIndex = 0;
                    }
                    break;
                }

                case 7:
                    setCrdData(src, srcI, chunk);
                    break;

                case 8:
                    setCsaData(src, srcI, chunk);
                    break;

                default:
                    break;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Skips HP-GL/2 data; only the label terminator and the end of the mode are tracked. */
    private int processHpgl(byte[] src, int offset) {

        // Parser state is copied from fields to locals here and written back at the end, so a
        // command split across buffers continues. The loop runs to the end of the array or until
        // HP-GL/2 mode is left.
        boolean ltr = false;
        char[] pair = hpglPair;
        char[] saved = hpglSaved;
        byte term = hpglTerm;

        boolean flag = hpglFlag;
        int srcI = offset;

        int count = hpglCount;
        int state = 0;

        while (srcI < src.length && inHpgl) {
            if (pair[1] == 0) {
                if (pair[0] == 0) {
                    // ESC ends HP-GL/2 parsing: the escape flag is set and the ESC's index is
                    // returned, so processStream continues from there.
                    if (src[srcI] == ((byte) 27)) {
                        inEscSequence = true;
                        return srcI;
                    }

                    // Separators between commands are skipped. The next two bytes form the
                    // mnemonic, after which parameter counting starts at 1.
                    if (src[srcI] == ((byte) ';')) {
                        ++srcI;
                        continue;
                    }

                    pair[0] = (char) src[srcI++];
                    continue;
                }

                pair[1] = (char) src[srcI++];
                count = 1;
                continue;
            }

            // '+', ',' and '-' advance the parameter count; ';' or an uppercase letter below 'Z'
            // ends the command.
            switch (src[srcI]) {
                case ((byte) '+'):
                case ((byte) ','):
                case ((byte) '-'):
                    ++count;
                    ++srcI;
                    continue;

                case ((byte) ';'):
                    state = 1;
                    break;

                default:
                    if (src[srcI] >= 'A' && src[srcI] < 'Z') {
                        state = 1;
                    }
                    break;
            }

            switch ((pair[0] << 8) | pair[1]) {
                // DT: a first parameter byte becomes the label terminator, or 0x03 again when none
                // is given; a second parameter of '1' sets the flag.
                case ('D' << 8) + 'T':
                    switch (count) {
                        case 1:
                            term = (state != 0) ? (byte) 3 : src[srcI++];
                            break;

                        case 2:
                            flag = src[srcI++] == ((byte) 49);
                            break;

                        default:
                            break;
                    }
                    break;

                case ('L' << 8) + 'B':
                    // Inside LB only the terminator ends the command, so uppercase letters in the
                    // label text are not taken for the next mnemonic.
                    if (src[srcI] != term) {
                        state = 0;
                    } else {
                        state = 1;
                    }
                    break;

                case ('B' << 8) + 'R':
                case ('B' << 8) + 'Z':
                case ('C' << 8) + 'I':
                case ('E' << 8) + 'A':
                case ('E' << 8) + 'P':
                case ('E' << 8) + 'R':
                case ('F' << 8) + 'I':
                case ('F' << 8) + 'N':
                case ('F' << 8) + 'P':
                case ('F' << 8) + 'T':
                case ('I' << 8) + 'N':
                case ('I' << 8) + 'R':
                case ('I' << 8) + 'W':
                case ('L' << 8) + 'A':
                case ('L' << 8) + 'T':
                case ('P' << 8) + 'A':
                case ('P' << 8) + 'C':
                case ('P' << 8) + 'D':
                case ('P' << 8) + 'E':
                case ('P' << 8) + 'M':
                case ('P' << 8) + 'R':
                case ('P' << 8) + 'U':
                case ('P' << 8) + 'W':
                case ('R' << 8) + 'A':
                case ('R' << 8) + 'F':
                case ('R' << 8) + 'R':
                case ('S' << 8) + 'A':
                case ('S' << 8) + 'C':
                case ('S' << 8) + 'D':
                case ('S' << 8) + 'P':
                case ('S' << 8) + 'S':
                case ('T' << 8) + 'R':
                case ('U' << 8) + 'L':
                // Every other mnemonic is logged as ignored while its parameters are skipped.
                default:
                    ltr = true;
                    break;
            }

            if (ltr) {
                System.out.println("HP GL/2 Command " + pair[0] + "" + pair[1] + " ignored");
                ltr = false;
            }

            // The command is finished, so the mnemonic is cleared. A ';' is consumed; any other
            // ending byte, such as the first letter of the next mnemonic, is read again on the
            // next pass.
            if (state != 0) {
                pair[1] = '\0';
                pair[0] = '\0';
                count = 0;
                state = 0;

                if (src[srcI] != ((byte) 59)) {
                    continue;
                }
            }

            ++srcI;
        }

        hpglPair = pair;
        hpglSaved = saved;
        hpglTerm = term;
        hpglFlag = flag;
        hpglCount = count;

        return srcI;
    }

    private void applyState() {
        byte style;
        byte weight;
        int spacing;
        boolean italic;
        float pointSize;
        float verticalSize;
        int fontId;

        // Picks the attribute set: true uses the '(' set, false the ')' set.
        if (secondaryFont) {
            fontId = settings.outputBin;
            italic = settings.landscape;
            pointSize = settings.fontPointSize;
            verticalSize = settings.lineSpacing;
            style = settings.style;
            weight = settings.fontWeight;
            spacing = settings.fontIndex;
        } else {
            fontId = settings.clipping;
            italic = settings.underline;
            pointSize = settings.symbolPointSize;
            verticalSize = settings.symbolLineSpacing;
            style = settings.symbolStyle;
            weight = settings.symbolWeight;
            spacing = settings.symbolSpacing;
        }

        FontData[] res = new FontData[1];

        // The driver selects a font. A positive return becomes the character advance in
        // settings.paperHeight. When the chosen font's attributes come back in res[0], they
        // overwrite the requested ones in the active set.
        int height = driver.selectFont(fontId, italic, pointSize, verticalSize, style, weight, spacing, res);

        if (height > 0) {
            settings.paperHeight = height;

            if (res[0] != null) {
                FontData data = res[0];

                if (secondaryFont) {
                    settings.outputBin = data.fontId;
                    settings.landscape = data.italic;
                    settings.fontPointSize = data.pointSize;
                    settings.lineSpacing = data.verticalSize;
                    settings.style = data.style;
                    settings.fontWeight = data.spacing;
                    settings.fontIndex = data.mode;
                } else {
                    settings.clipping = data.fontId;
                    settings.underline = data.italic;
                    settings.symbolPointSize = data.pointSize;
                    settings.symbolLineSpacing = data.verticalSize;
                    settings.symbolStyle = data.style;
                    settings.symbolWeight = data.spacing;
                    settings.symbolSpacing = data.mode;
                }
            }
        }

        // Cleared even when no font was selected, so no retry happens until another attribute
        // changes.
        fontDirty = false;
    }

    /**
     * Configures the object by numeric id. Unknown ids are ignored, and a value of the wrong type
     * fails with ClassCastException. Id 35 accepts only 0 and 1, and id 48 only ConfigItem indexes
     * 0 to 2.
     */
    public void setProperty(int propertyId, Object value) {
        switch (propertyId) {
            case 15:
                context = value;
                break;

            case 22:
                headerText = (String) value;
                break;

            case 25:
                listener = (PrintStateListener) value;
                break;

            case 35:
                switch (((Integer) value).intValue()) {
                    case 0:
                        pageOffset = 0;
                        break;

                    case 1:
                        pageOffset = 277;
                        break;

                    default:
                        break;
                }
                break;

            case 47:
                rootContainer = (TreeContainer) value;
                break;

            case 48:
                switch (((ConfigItem) value).index) {
                    case 0:
                        orientation = 0;
                        break;

                    case 1:
                        orientation = 1;
                        break;

                    case 2:
                        orientation = 2;
                        break;

                    default:
                        break;
                }
                break;

            case 49:
                jobName = (String) value;
                break;

            case 65536:
                printer = (JIPrt) value;
                break;

            case 65537:
                resultObject = value;
                break;

            case 65538:
                resultObject = value;
                break;

            case 65539:
                startMode = ((Integer) value).intValue();
                break;

            case 65540:
                orientation = ((Integer) value).intValue();
                break;

            case 65541:
                copies = ((Integer) value).intValue();
                break;

            default:
                break;
        }
    }

    /**
     * Reports state 2 to the listener and hands back the container from setProperty(47).
     */
    TreeContainer finish() {
        listener.notifyState(2);
        return rootContainer;
    }

    Object getResultObject() {
        return resultObject;
    }

    /**
     * Starts a parsing thread only when a listener is set, first dropping any buffer written
     * earlier. The thread runs one step below normal priority.
     */
    public void start() {
        if (listener != null) {
            pendingData = null;

            Thread thread = new Thread(this, "Easy printer");
            thread.setPriority(Thread.NORM_PRIORITY - 1);

            thread.start();
        }
    }

    /**
     * Compression mode 5: a run of records, each a type byte and a 16-bit big-endian value. Types
     * 0 to 3 carry that many payload bytes, decoded like modes 0 to 3. Type 4 advances over value
     * blank rows, and type 5 repeats the previous row value times, so 0x05 0x00 0x03 repeats it
     * three times. Only plane 0 is used, and the last row becomes prevPlanes.
     */
    private void decodeChunks(byte[] src, int offset, int len) {
        try {
            byte[] prev = null;
            int maxLen;

            int count;
            int max = offset + len;

            // The earlier row seeds both the delta type and the initial buffer size.
            if (prevPlanes != null && prevPlanes[0] != null) {
                prev = prevPlanes[0];
                maxLen = prev.length;
            } else {
                maxLen = 1000;
            }

            while (offset < max) {
                int v = ((src[offset + 1] & 0xFF) << 8) | (src[offset + 2] & 0xFF);
                count = 1;

                switch (src[offset]) {
                    case 0:
                        planeBuffers[0] = new byte[v];
                        System.arraycopy(src, offset + 3, planeBuffers[0], 0, v);

                        offset += 3 + v;
                        break;

                    case 1:
                        planeBuffers[0] = decodeRunLength(src, offset + 3, v, maxLen);
                        offset += v + 3;
                        break;

                    case 2:
                        planeBuffers[0] = decodePackBits(src, offset + 3, v, maxLen);
                        offset += v + 3;
                        break;

                    case 3:
                        planeBuffers[0] = decodeWithReference(src, offset + 3, v, prev);
                        offset += v + 3;
                        break;

                    case 4:
                        planeBuffers[0] = new byte[0];
                        count = v;
                        offset += 3;
                        break;

                    case 5:
                        if (prev == null) {
                            planeBuffers[0] = new byte[0];
                        } else {
                            planeBuffers[0] = prev;
                        }

                        count = v;
                        offset += 3;
                        break;

                    default:
                        throw new Exception("decompression Error");
                }

                // Each record yields count rows. Empty rows are not drawn but still move the
                // cursor like drawn ones.
                while (--count >= 0) {
                    if (settings.rasterHeight == 0 || rowCounter < settings.rasterHeight) {
                        if (planeBuffers[0].length > 0) {
                            emitRaster();
                        }

                        if (reversed) {
                            cursorX = (settings.tint - rowCounter * settings.resolution / settings.density) * 7200 / settings.resolution;
                        } else {
                            cursorY = (rowBase + rowCounter * settings.resolution / settings.density) * 7200 / settings.resolution;
                        }
                    }
                }

                // The row just produced becomes the reference for the next record.
                prev = (planeBuffers != null) ? planeBuffers[0] : null;
                planeBuffers[0] = null;
            }

            prevPlanes = new byte[1][];
            prevPlanes[0] = prev;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Pairs of (repeat - 1, value): 0x02 0xFF yields three 0xFF bytes. A pair needs both bytes, so
     * a lone trailing byte is ignored. The buffer starts at prevLen, grows with 512 spare bytes
     * and is trimmed to the exact length; empty input gives an empty array.
     */
    private static byte[] decodeRunLength(byte[] src, int offset, int len, int prevLen) {
        int thisI = 0;
        int thisOff = offset;

        int thisMax = thisOff + len - 1;
        byte[] thisBuff = new byte[prevLen];

        while (thisOff < thisMax) {
            int count = (src[thisOff++] & 0xff) + 1;

            if (count + thisI >= thisBuff.length) {
                byte[] newBuff = new byte[count + thisI + 512];
                System.arraycopy(thisBuff, 0, newBuff, 0, thisI);
                thisBuff = newBuff;
            }

            for (byte k = src[thisOff++]; (--count >= 0);) {
                thisBuff[thisI++] = k;
            }
        }

        if (thisBuff.length != thisI) {
            src = new byte[thisI];
            System.arraycopy(thisBuff, 0, src, 0, thisI);
        } else {
            src = thisBuff;
        }

        return src;
    }

    /**
     * Signed control bytes: 0 to 127 copy the next n + 1 bytes, -1 to -127 repeat the next byte 1
     * - n times, and -128 does nothing. 0xFE 0x41 gives three 0x41 bytes, and 0x01 0x41 0x42
     * copies both bytes. A control byte in the last position is ignored. Buffer handling matches
     * decodeRunLength.
     */
    private static byte[] decodePackBits(byte[] src, int offset, int len, int initLen) {
        int thisI = 0;

        int packetLen;
        int thisInit = offset;
        int thisInitMax = (thisInit + len) - 1;
        byte[] thisMemory = new byte[initLen];

        while (thisInit < thisInitMax) {
            packetLen = src[thisInit++];

            if (packetLen != -128) {
                if (packetLen < 0) {
                    packetLen = 1 - packetLen;

                    if (packetLen + thisI >= thisMemory.length) {
                        byte[] newMemory = new byte[packetLen + thisI + 512];
                        System.arraycopy(thisMemory, 0, newMemory, 0, thisMemory.length);
                        thisMemory = newMemory;
                    }

                    for (byte fillByte = src[thisInit++]; (--packetLen >= 0);) {
                        thisMemory[thisI++] = fillByte;
                    }
                } else {
                    packetLen++;

                    if (packetLen + thisI > thisMemory.length) {
                        byte[] newMemory = new byte[packetLen + thisI + 512];

                        System.arraycopy(thisMemory, 0, newMemory, 0, thisMemory.length);
                        thisMemory = newMemory;
                    }

                    System.arraycopy(src, thisInit, thisMemory, thisI, packetLen);

                    thisI += packetLen;
                    thisInit += packetLen;
                }
            }
        }

        if (thisMemory.length == thisI) {
            src = thisMemory;
        } else {
            src = new byte[thisI];
            System.arraycopy(thisMemory, 0, src, 0, thisI);
        }

        return src;
    }

    /**
     * Delta row. Each command byte holds count - 1 in its top 3 bits and an offset in its low 5.
     * The offset skips bytes kept from the previous row, then count replacement bytes follow, so
     * 0x43 skips 3 and replaces 3. Offset 31 continues into the following bytes, each 255 adding
     * 255 until a smaller byte ends it. Replacements are written straight into prevBuff when one
     * is given.
     */
    private static byte[] decodeWithReference(byte[] src, int offset, int len, byte[] prevBuff) {

        byte[] thisBuff;
        int offsetLimit = offset + (len - 1);
        int nbytes = 0;
        int thisOff = offset;

        // Without a previous row the untouched bytes are zero.
        if (prevBuff == null) {
            thisBuff = new byte[1000];
        } else {
            thisBuff = prevBuff;
        }

        while (thisOff < offsetLimit) {
            int offValue = src[thisOff] & 31;
            int count = (((src[thisOff++] & 0xff) >>> 5) + 1);

            if (thisOff > offsetLimit) {
                break;
            }

            if (offValue == 31) {
                while (src[thisOff] == -1) {
                    offValue += 255;
                    ++thisOff;
                }

                offValue += src[thisOff] & 0xff;

                ++thisOff;
            }

            nbytes += offValue;

            if (nbytes + count >= thisBuff.length) {
                byte[] newMemory = new byte[nbytes + count + 512];

                System.arraycopy(thisBuff, 0, newMemory, 0, thisBuff.length);
                thisBuff = newMemory;
            }

            System.arraycopy(src, thisOff, thisBuff, nbytes, count);
            nbytes += count;
            thisOff += count;
        }

        // Bytes beyond the last replacement keep the previous row's values, so the result is never
        // shorter than that row.
        if (prevBuff != null && nbytes < prevBuff.length) {
            nbytes = prevBuff.length;
        }

        if (thisBuff.length == nbytes) {
            src = thisBuff;
        } else {
            src = new byte[nbytes];
            System.arraycopy(thisBuff, 0, src, 0, nbytes);
        }

        return src;
    }

    /**
     * Mode 9 delta row over a copy of the previous row, or over 1050 zero bytes. Top bit clear
     * means a literal: bits 6-3 are the offset (15 extends) and bits 2-0 are count - 1 (8
     * extends), so 0x0A skips 1 and copies 3. Top bit set means a repeat: bits 6-5 are the offset
     * (3 extends) and bits 4-0 are count - 2 (33 extends), so 0x83 writes the next byte 5 times.
     * Extensions add 255 per 0xFF byte plus the final byte.
     */
    private static byte[] decodeBitRuns(byte[] src, int offset, int len, byte[] prev) {

        int thisOffset = offset;
        int thisMax = (thisOffset + len) - 1;
        int thisI = 0;

        byte[] thisBuff;

        if (prev == null) {
            thisBuff = new byte[1050];
        } else {
            thisBuff = new byte[prev.length];

            System.arraycopy(prev, 0, thisBuff, 0, prev.length);
        }

        while (thisOffset < thisMax) {
            int skipLen;
            int dataLen;
            byte viValue;
            int packetFlags = src[thisOffset++] & 0xff;

            if ((packetFlags & 0x80) == 0) {
                skipLen = (packetFlags & 0x78) >> 3;
                dataLen = (packetFlags & 7) + 1;

                if (skipLen == 15) {
                    if (thisOffset > thisMax) {
                        break;
                    }

                    while (src[thisOffset] == -1) {
                        skipLen += 255;
                        ++thisOffset;

                        if (thisOffset > thisMax) {
                            break;
                        }
                    }

                    skipLen += src[thisOffset++] & 0xff;
                }

                if (dataLen == 8) {
                    if (thisOffset > thisMax) {
                        break;
                    }

                    while (src[thisOffset] == -1) {
                        dataLen += 255;
                        ++thisOffset;

                        if (thisOffset > thisMax) {
                            break;
                        }
                    }

                    dataLen += src[thisOffset++] & 0xff;
                }

                thisI += skipLen;

                if (thisI + dataLen >= thisBuff.length) {
                    byte[] newBuff = new byte[thisI + dataLen + 1050];

                    System.arraycopy(thisBuff, 0, newBuff, 0, thisBuff.length);
                    thisBuff = newBuff;
                }

                if (dataLen > 0) {
                    int appendLen = dataLen;

                    if (thisOffset + appendLen - 1 > thisMax) {
                        appendLen = thisMax - thisOffset + 1;
                    }

                    System.arraycopy(src, thisOffset, thisBuff, thisI, appendLen);
                    thisI += appendLen;
                    thisOffset += appendLen;
                    dataLen -= appendLen;
                }

                // bytes missing at the end of the data are filled with zeros
                viValue = 0;
            } else {
                skipLen = (packetFlags & 0x60) >> 5;
                dataLen = (packetFlags & 0x1f) + 2;

                if (skipLen == 3) {
                    if (thisOffset > thisMax) {
                        break;
                    }

                    while (src[thisOffset] == -1) {
                        skipLen += 255;
                        ++thisOffset;

                        if (thisOffset > thisMax) {
                            break;
                        }
                    }

                    skipLen += src[thisOffset++] & 0xff;
                }

                if (dataLen == 33) {
                    if (thisOffset > thisMax) {
                        break;
                    }

                    while (src[thisOffset] == -1) {
                        dataLen += 255;
                        ++thisOffset;

                        if (thisOffset > thisMax) {
                            break;
                        }
                    }

                    dataLen += src[thisOffset++] & 0xff;
                }

                thisI += skipLen;

                if (thisI + dataLen >= thisBuff.length) {
                    byte[] newMemory = new byte[thisI + dataLen + 1050];
                    System.arraycopy(thisBuff, 0, newMemory, 0, thisBuff.length);
                    thisBuff = newMemory;
                }

                viValue = src[thisOffset++];
            }

            if (dataLen > 0) {
                for (; (--dataLen >= 0);) {
                    thisBuff[thisI++] = viValue;
                }
            }
        }

        if (prev != null && thisI < prev.length) {
            thisI = prev.length;
        }

        if (thisBuff.length != thisI) {
            src = new byte[thisI];
            System.arraycopy(thisBuff, 0, src, 0, thisI);
        } else {
            src = thisBuff;
        }

        return src;
    }

    /**
     * Mode 10 delta row of 3-byte RGB pixels over a copy of the previous row, or over 25200 bytes
     * of 0xFF. Each command byte holds bit 7, run (1) or literal (0); bits 6-5, the first pixel's
     * colour source (0 encoded, 1 left pixel, 2 previous row's pixel one to the right, 3 last
     * encoded colour); bits 4-3, pixels to skip (3 extends); bits 2-0, the count. 0x83 is a run of
     * 5 pixels in a colour that follows.
     */
    private static byte[] decodeColorRuns(byte[] src, int offset, int len, byte[] prev) {

        if (len != 0) {
            CoreUtils.printHexDumpRange(src, offset, len);
        }

        int thisOffset = offset;
        int thisMax = thisOffset + len - 1;
        int thisI = 0;
        int lastColor = 0xFFFFFF;

        byte[] thisBuff;
        int i;

        if (prev == null) {
            thisBuff = new byte[25200];

            for (i = 25200; --i >= 0;) {
                thisBuff[i] = -1;
            }

        } else {
            thisBuff = new byte[prev.length];
            System.arraycopy(prev, 0, thisBuff, 0, prev.length);
        }

        while (thisOffset <= thisMax) {
            int packetFlags = src[thisOffset++] & 0xff;

            int command = (packetFlags & 0x60) >> 5;
            int skip = (packetFlags & 0x18) >> 3;
            int noVICount = packetFlags & 7;

            if (skip == 3) {
                if (thisOffset > thisMax) {
                    break;
                }

                while (src[thisOffset] == -1) {
                    skip += 255;
                    ++thisOffset;

                    if (thisOffset > thisMax) {
                        break;
                    }
                }

                skip += src[thisOffset++] & 0xff;
            }

            thisI += skip * 3;
            int rgbTrip = -1;

            switch (command) {
                case 0: {
                    int first = src[thisOffset++] & 0xff;

                    // An encoded colour with bit 7 clear is three bytes holding 23 bits, widened
                    // by repeating the lowest bit, so 0x7F 0xFF 0xFF gives 0xFFFFFF.
                    if ((first & 0x80) == 0) {
                        int rgbTmp = (first << 8 | src[thisOffset++] & 0xff) << 8 | src[thisOffset++] & 0xff;

                        rgbTrip = rgbTmp << 1 | rgbTmp & 1;
                    } else {
                        // 15 bit delta against the previous row
                        int rgbTmp = (first & 0x7f) << 8 | src[thisOffset++] & 0xff;
                        // Bits 14-10, 9-5 and 4-0 are signed 5-bit deltas for red, green and blue.
                        // They are added to the previous row's pixel, or to 255 when there is
                        // none, so 0x0421 adds 1 to each component.
                        int red = 255;
                        int green = 255;
                        int blue = 255;

                        if (prev != null && thisI + 2 < prev.length) {
                            red = prev[thisI] & 0xff;
                            green = prev[thisI + 1] & 0xff;
                            blue = prev[thisI + 2] & 0xff;
                        }

                        rgbTrip = red + (rgbTmp << 17 >> 27) << 16 | green + (rgbTmp << 22 >> 27) << 8 | blue + (rgbTmp << 27 >> 27);
                    }

                    lastColor = rgbTrip;
                    break;
                }

                case 1:
                    // Without a pixel to the left, or without a previous row for source 2, the
                    // colour stays -1 and writes 0xFF bytes.
                    if (thisI >= 3) {
                        rgbTrip = (thisBuff[thisI - 3] & 0xff) << 16 | (thisBuff[thisI - 2] & 0xff) << 8 | thisBuff[thisI - 1] & 0xff;
                    }
                    break;

                case 2:
                    if (prev != null && thisI + 5 < prev.length) {
                        rgbTrip = (prev[thisI + 3] & 0xff) << 16 | (prev[thisI + 4] & 0xff) << 8 | prev[thisI + 5] & 0xff;
                    }
                    break;

                case 3:
                    rgbTrip = lastColor;
                    break;

                default:
                    break;
            }

            // Literal: the first pixel takes the chosen colour, then count more pixels each carry
            // an encoded colour. Count 7 continues with a following count byte, and again while
            // that byte is 255. Pixels the data no longer covers get 0xFF bytes from the loop
            // below.
            if ((packetFlags & 0x80) == 0) {
                if (thisI + 3 + noVICount * 3 >= thisBuff.length) {
                    byte[] newMemory = new byte[thisI + noVICount * 3 + 25200];

                    for (i = newMemory.length; --i >= thisBuff.length;) {
                        newMemory[i] = -1;
                    }

                    System.arraycopy(thisBuff, 0, newMemory, 0, thisBuff.length);
                    thisBuff = newMemory;
                }

                thisBuff[thisI++] = (byte) (rgbTrip >>> 16);
                thisBuff[thisI++] = (byte) (rgbTrip >>> 8);
                thisBuff[thisI++] = (byte) rgbTrip;

                boolean extended = noVICount == 7;

                while (noVICount > 0 && thisOffset + 1 <= thisMax) {
                    int first = src[thisOffset++] & 0xff;
                    int color;

                    if ((first & 0x80) == 0) {
                        if (thisOffset + 1 > thisMax) {
                            break;
                        }

                        int rgbTmp = (first << 8 | src[thisOffset++] & 0xff) << 8 | src[thisOffset++] & 0xff;
                        color = rgbTmp << 1 | rgbTmp & 1;
                    } else {
                        int rgbTmp = (first & 0x7f) << 8 | src[thisOffset++] & 0xff;
                        int red = 255;
                        int green = 255;
                        int blue = 255;

                        if (prev != null && thisI + 2 < prev.length) {
                            red = prev[thisI] & 0xff;
                            green = prev[thisI + 1] & 0xff;
                            blue = prev[thisI + 2] & 0xff;
                        }

                        color = red + (rgbTmp << 17 >> 27) << 16 | green + (rgbTmp << 22 >> 27) << 8 | blue + (rgbTmp << 27 >> 27);
                    }

                    thisBuff[thisI++] = (byte) (color >>> 16);
                    thisBuff[thisI++] = (byte) (color >>> 8);
                    thisBuff[thisI++] = (byte) color;

                    if (--noVICount == 0 && extended) {
                        noVICount = src[thisOffset++] & 0xff;
                        extended = noVICount == 255;
                    }
                }

                rgbTrip = -1;
            } else {
                // Run: count 7 extends by the following bytes, and the run length is the count
                // plus 2.
                if (noVICount == 7) {
                    if (thisOffset > thisMax) {
                        break;
                    }

                    while (src[thisOffset] == -1) {
                        noVICount += 255;
                        ++thisOffset;

                        if (thisOffset > thisMax) {
                            break;
                        }
                    }

                    noVICount += src[thisOffset++] & 0xff;
                }

                noVICount += 2;

                if (thisI + noVICount * 3 >= thisBuff.length) {
                    byte[] newMemory = new byte[thisI + noVICount * 3 + 3150];

                    for (i = newMemory.length; --i >= thisBuff.length;) {
                        newMemory[i] = -1;
                    }

                    System.arraycopy(thisBuff, 0, newMemory, 0, thisBuff.length);
                    thisBuff = newMemory;
                }
            }

            for (; --noVICount >= 0;) {
                thisBuff[thisI++] = (byte) (rgbTrip >>> 16);
                thisBuff[thisI++] = (byte) (rgbTrip >>> 8);
                thisBuff[thisI++] = (byte) rgbTrip;
            }
        }

        // The row is never shorter than the previous one, and any growth beyond the buffer is
        // padded with 0xFF.
        if (prev != null && thisI < prev.length) {
            thisI = prev.length;
        }

        if (thisBuff.length != thisI) {
            src = new byte[thisI];

            for (i = thisI; --i >= thisBuff.length;) {
                src[i] = -1;
            }

            System.arraycopy(thisBuff, 0, src, 0, Math.min(thisI, thisBuff.length));
            return src;
        }

        src = thisBuff;
        return src;
    }

    private void setCrdData(byte[] data, int start, int len) {
        csaData = null;
        palette = null;

        if (start == 0 && len == data.length) {
            crdData = data;
        } else {
            crdData = new byte[len];
            System.arraycopy(data, start, crdData, 0, len);
        }

        enabled = (crdData[1] == 1);

        if (started) {
            configureColor();
        }
    }

    private void setCsaData(byte[] data, int start, int len) {

        palette = null;

        if (start == 0 && len == data.length) {
            csaData = data;
        } else {
            csaData = new byte[len];
            System.arraycopy(data, start, csaData, 0, len);
        }

        enabled = false;

        if (csaData[1] < 2) {
            palette = new int[1 << csaData[2]];
        }

        if (started) {
            configureColor();
        }
    }

    /** Sets up the raster plane layout from the current color configuration. */
    private void configureColor() {
        int xRes0 = 0;
        int xRes1 = 0;
        int xRes2 = 0;
        int xRes3 = 0;
        int ratio0 = 0;
        int ratio1 = 0;
        int ratio2 = 0;
        int ratio3 = 0;
        int bits0 = 0;
        int bits1 = 0;
        int bits2 = 0;
        int bits3 = 0;
        int maxXRes = 0;
        int maxYRes = 0;
        int rasterFormat = 2;
        byte indexBits = 0;

        planeIndex = 0;
        planeBuffers = null;
        prevPlanes = null;

        if (csaData != null) {
            switch (csaData[0]) {
                case 0:
                    rasterFormat = 1;
                    break;

                case 1:
                    rasterFormat = 2;
                    break;

                case 2:
                    rasterFormat = 1;
                    break;

                case 3:
                case 4:
                    System.out.println("CID: unsupported color space " + csaData[0]);
                    return;

                default:
                    break;
            }

            crdFormat = csaData[1];
            maxXRes = settings.density;
            maxYRes = settings.density;
            int yRes = settings.density;

            switch (crdFormat) {
                case 0:
                case 1:
                    bits0 = 0;
                    bits1 = 8;
                    bits2 = 8;
                    bits3 = 8;
                    ratio0 = 1;
                    indexBits = csaData[2];
                    break;

                case 2: {
                    xRes0 = 0;
                    bits0 = 0;
                    xRes1 = settings.density;
                    int yRes1 = settings.density;
                    bits1 = csaData[3];
                    xRes2 = settings.density;
                    int yRes2 = settings.density;
                    bits2 = csaData[4];
                    xRes3 = settings.density;
                    int yRes3 = settings.density;
                    bits3 = csaData[5];
                    ratio0 = 0;
                    ratio1 = yRes1 / yRes;
                    ratio2 = yRes2 / yRes;
                    ratio3 = yRes3 / yRes;
                    break;
                }

                case 3:
                    bits0 = 0;
                    bits1 = csaData[3];
                    bits2 = csaData[4];
                    bits3 = csaData[5];
                    break;

                default:
                    break;
            }
        } else {
            if (crdData == null) {
                return;
            }

            crdFormat = crdData[0];

            switch (crdFormat) {
                case 2: {
                    byte dti = crdData[1];

                    switch (dti) {
                        case 0:
                            rasterFormat = 1;
                            dti = 3;
                            break;

                        case 1:
                            rasterFormat = 0;
                            break;

                        case 3:
                            rasterFormat = 2;
                            break;

                        case 4:
                            rasterFormat = 3;
                            break;

                        default:
                            return;
                    }

                    switch (dti) {
                        case 1: {
                            xRes0 = uint16BE(crdData, 2);

                            if (xRes0 == 0) {
                                xRes0 = settings.density;
                            }

                            int yRes0 = uint16BE(crdData, 4);

                            if (yRes0 == 0) {
                                yRes0 = settings.density;
                            }

                            bits0 = bitsFor(uint16BE(crdData, 6));
                            bits3 = 0;
                            bits2 = 0;
                            bits1 = 0;
                            maxXRes = xRes0;
                            maxYRes = yRes0;
                            ratio0 = 1;
                            ratio3 = 0;
                            ratio2 = 0;
                            ratio1 = 0;
                            break;
                        }

                        case 3: {
                            bits0 = 0;
                            xRes1 = uint16BE(crdData, 2);

                            if (xRes1 == 0) {
                                xRes1 = settings.density;
                            }

                            int yRes1 = uint16BE(crdData, 4);

                            if (yRes1 == 0) {
                                yRes1 = settings.density;
                            }

                            bits1 = bitsFor(uint16BE(crdData, 6));
                            xRes2 = uint16BE(crdData, 8);

                            if (xRes2 == 0) {
                                xRes2 = settings.density;
                            }

                            int yRes2 = uint16BE(crdData, 10);

                            if (yRes2 == 0) {
                                yRes2 = settings.density;
                            }

                            bits2 = bitsFor(uint16BE(crdData, 12));
                            xRes3 = uint16BE(crdData, 14);

                            if (xRes3 == 0) {
                                xRes3 = settings.density;
                            }

                            int yRes3 = uint16BE(crdData, 16);

                            if (yRes3 == 0) {
                                yRes3 = settings.density;
                            }

                            bits3 = bitsFor(uint16BE(crdData, 18));

                            maxXRes = xRes1;

                            if (maxXRes < xRes2) {
                                maxXRes = xRes2;
                            }

                            if (maxXRes < xRes3) {
                                maxXRes = xRes3;
                            }

                            maxYRes = yRes1;

                            if (maxYRes < yRes2) {
                                maxYRes = yRes2;
                            }

                            if (maxYRes < yRes3) {
                                maxYRes = yRes3;
                            }

                            int minYRes = yRes1;

                            if (minYRes > yRes2) {
                                minYRes = yRes2;
                            }

                            if (minYRes > yRes3) {
                                minYRes = yRes3;
                            }

                            ratio0 = 0;
                            ratio1 = yRes1 / minYRes;
                            ratio2 = yRes2 / minYRes;
                            ratio3 = yRes3 / minYRes;
                            break;
                        }

                        case 4: {
                            xRes0 = uint16BE(crdData, 2);

                            if (xRes0 == 0) {
                                xRes0 = settings.density;
                            }

                            int yRes0 = uint16BE(crdData, 4);

                            if (yRes0 == 0) {
                                yRes0 = settings.density;
                            }

                            bits0 = bitsFor(uint16BE(crdData, 6));
                            xRes1 = uint16BE(crdData, 8);

                            if (xRes1 == 0) {
                                xRes1 = settings.density;
                            }

                            int yRes1 = uint16BE(crdData, 10);

                            if (yRes1 == 0) {
                                yRes1 = settings.density;
                            }

                            bits1 = bitsFor(uint16BE(crdData, 12));
                            xRes2 = uint16BE(crdData, 14);

                            if (xRes2 == 0) {
                                xRes2 = settings.density;
                            }

                            int yRes2 = uint16BE(crdData, 16);

                            if (yRes2 == 0) {
                                yRes2 = settings.density;
                            }

                            bits2 = bitsFor(uint16BE(crdData, 18));
                            xRes3 = uint16BE(crdData, 20);

                            if (xRes3 == 0) {
                                xRes3 = settings.density;
                            }

                            int yRes3 = uint16BE(crdData, 22);

                            if (yRes3 == 0) {
                                yRes3 = settings.density;
                            }

                            bits3 = bitsFor(uint16BE(crdData, 24));

                            maxXRes = xRes0;

                            if (maxXRes < xRes1) {
                                maxXRes = xRes1;
                            }

                            if (maxXRes < xRes2) {
                                maxXRes = xRes2;
                            }

                            if (maxXRes < xRes3) {
                                maxXRes = xRes3;
                            }

                            maxYRes = yRes0;

                            if (maxYRes < yRes1) {
                                maxYRes = yRes1;
                            }

                            if (maxYRes < yRes2) {
                                maxYRes = yRes2;
                            }

                            if (maxYRes < yRes3) {
                                maxYRes = yRes3;
                            }

                            int minYRes = yRes0;

                            if (minYRes > yRes1) {
                                minYRes = yRes1;
                            }

                            if (minYRes > yRes2) {
                                minYRes = yRes2;
                            }

                            if (minYRes > yRes3) {
                                minYRes = yRes3;
                            }

                            ratio0 = yRes0 / minYRes;
                            ratio1 = yRes1 / minYRes;
                            ratio2 = yRes2 / minYRes;
                            ratio3 = yRes3 / minYRes;
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }

                case 6: {
                    byte dti = crdData[3];
                    xRes0 = (crdData[4] << 8) | crdData[5];

                    if (xRes0 == 0) {
                        xRes0 = settings.density;
                    }

                    int yRes0 = (crdData[6] << 8) | crdData[7];

                    if (yRes0 == 0) {
                        yRes0 = settings.density;
                    }

                    settings.gamma = crdData[8];

                    switch (dti) {
                        case 1:
                            switch (crdData[9]) {
                                case 0:
                                    rasterFormat = 0;
                                    crdFormat = 2;
                                    bits0 = crdData[10];
                                    bits3 = 0;
                                    bits2 = 0;
                                    bits1 = 0;
                                    maxXRes = xRes0;
                                    maxYRes = yRes0;
                                    ratio0 = 1;
                                    ratio3 = 0;
                                    ratio2 = 0;
                                    ratio1 = 0;
                                    break;

                                case 1: {
                                    rasterFormat = 1;
                                    crdFormat = 3;
                                    bits0 = 0;

                                    switch (crdData[10]) {
                                        case 15:
                                        case 16:
                                        case 24:
                                        case 32:
                                            bits1 = 8;
                                            bits2 = 8;
                                            bits3 = 8;
                                            break;

                                        default:
                                            break;
                                    }

                                    int imageXRes = xRes0;
                                    xRes0 = 0;
                                    maxXRes = imageXRes;
                                    maxYRes = yRes0;
                                    xRes1 = xRes0;
                                    ratio0 = 0;
                                    ratio1 = 1;
                                    ratio3 = 0;
                                    ratio2 = 0;
                                    break;
                                }

                                default:
                                    break;
                            }
                            break;

                        case 2: {
                            bits0 = crdData[10];
                            xRes1 = (crdData[12] << 8) | crdData[13];

                            if (xRes1 == 0) {
                                xRes1 = settings.density;
                            }

                            int yRes1 = (crdData[14] << 8) | crdData[15];

                            if (yRes1 == 0) {
                                yRes1 = settings.density;
                            }

                            rasterFormat = 4;
                            settings.contrast = crdData[16];

                            switch (crdData[18]) {
                                case 15:
                                case 16:
                                case 24:
                                case 32:
                                    bits1 = 8;
                                    bits2 = 8;
                                    bits3 = 8;
                                    break;

                                default:
                                    break;
                            }

                            maxXRes = xRes0 > xRes1 ? xRes0 : xRes1;
                            maxYRes = yRes0 > yRes1 ? yRes0 : yRes1;
                            int minYRes = yRes0 < yRes1 ? yRes0 : yRes1;
                            ratio0 = yRes0 / minYRes;
                            ratio1 = yRes1 / minYRes;
                            ratio3 = 0;
                            ratio2 = 0;
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }

                default:
                    System.out.println("Unknown CRD Format: " + crdFormat);
                    CoreUtils.printHexDumpRange(crdData, 0, crdData.length);
                    return;
            }
        }

        channel0Bits = bits0;
        channel1Bits = bits1;
        channel2Bits = bits2;
        channel3Bits = bits3;

        switch (crdFormat) {
            case 0:
                planeCount = indexBits;
                totalBits = indexBits;
                break;

            case 1:
                planeCount = 1;
                totalBits = indexBits;
                break;

            case 2: {
                planeCount = ratio0 * bits0 + ratio1 * bits1 + ratio2 * bits2 + ratio3 * bits3;

                int nPlane = ratio0;

                if (nPlane < ratio1) {
                    nPlane = ratio1;
                }

                if (nPlane < ratio2) {
                    nPlane = ratio2;
                }

                if (nPlane < ratio3) {
                    nPlane = ratio3;
                }

                maxPlane = nPlane;

                channel0Planes = ratio0;
                channel1Planes = ratio1;
                channel2Planes = ratio2;
                channel3Planes = ratio3;

                channel0Scale = (xRes0 != 0) ? (maxXRes / xRes0) : 1;
                channel1Scale = (xRes1 != 0) ? (maxXRes / xRes1) : 1;
                channel2Scale = (xRes2 != 0) ? (maxXRes / xRes2) : 1;
                channel3Scale = (xRes3 != 0) ? (maxXRes / xRes3) : 1;

                totalBits = bits0 + bits1 + bits2 + bits3;
                break;
            }

            case 3:
                planeCount = 1;
                totalBits = bits0 + bits1 + bits2 + bits3;
                break;

            case 6:
                planeCount = 2;
                maxPlane = (ratio0 > ratio1) ? ratio0 : ratio1;

                channel0Planes = ratio0;
                channel1Planes = ratio1;

                channel0Scale = (xRes0 != 0) ? (maxXRes / xRes0) : 1;
                channel1Scale = (xRes1 != 0) ? (maxXRes / xRes1) : 1;

                totalBits = bits0 + bits1 + bits2 + bits3;
                break;

            default:
                break;
        }

        invertPixels = ((rasterFormat == 1) || (rasterFormat == 4));

        driver.setRasterFormat(rasterFormat, maxXRes, maxYRes, bits0, bits1, bits2, bits3);

        driver.setForegroundColor(printDensity);
        settings.density = maxYRes;
    }

    /** The unsigned 16-bit big-endian value at b[i], b[i + 1]. */
    private static int uint16BE(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    private static int bitsFor(int val) {
        if (val == 0) {
            return 0;
        } else if (val < 3) {
            return 1;
        } else if (val < 5) {
            return 2;
        } else if (val < 9) {
            return 3;
        } else if (val < 17) {
            return 4;
        } else if (val < 33) {
            return 5;
        } else if (val < 65) {
            return 6;
        } else if (val < 129) {
            return 7;
        } else if (val < 257) {
            return 8;
        } else if (val < 513) {
            return 9;
        } else if (val < 1025) {
            return 10;
        } else if (val < 2049) {
            return 11;
        } else if (val < 4097) {
            return 12;
        } else if (val < 8193) {
            return 13;
        } else if (val < 16385) {
            return 14;
        } else if (val < 32769) {
            return 15;
        } else {
            return 16;
        }
    }

    public static int showDialog(TreeContainer root, String[] list, int initialSel) {
        WidgetFactory wf = root.getFactory();
        RdpConstants.initialize();
        ValueComponent[] containers = new ValueComponent[1];
        IndexedTree iDialog = wf.createFrame(root, 4, RdpConstants.selectTitle, new String[]{RdpConstants.okLabel, RdpConstants.cancelLabel}, 0, containers);
        ValueComponent dialogPanel = wf.createContainer(containers[0], "Center", wf.createEmpty());

        wf.createLabel(dialogPanel, wf.createLayoutCell(0, 0, 1, 0, 17), RdpConstants.selectLabel);

        ComboComponent iList = wf.createStringSink(dialogPanel, wf.createLayoutCell(1, 0, 0, 0, 1.0, 1.0, 17, 2));
        WidgetFactory.appendStrings(iList, list);

        if (initialSel >= 0 && initialSel < list.length) {
            iList.setSelectedIndex(initialSel);
        }

        int index = -1;

        if (iDialog.getCount() == 0) {
            index = iList.getSelectedIndex();
        }

        return index;
    }

    /** Converts the collected planes of one raster row into pixels and hands them to the driver. */
    private void emitRaster() {
        int byteIndex = 0;
        int outIndex = 0;
        int bitCount = 0;
        int bitBuffer = 0;
        int width = settings.rasterWidth;
        int maxPixels = 0;
        byte[] plane;
        int[] cbuff;

        switch (crdFormat) {
            case 0:
                if (palette == null) {
                    break;
                }

                for (int indexI = totalBits; --indexI >= 0;) {
                    plane = planeBuffers[indexI];

                    if (plane != null) {
                        maxPixels = Math.max(maxPixels, plane.length << 3);
                    }
                }

                cbuff = new int[maxPixels];

                for (int row = maxPlane; --row >= 0;) {
                    for (int i = 0; i < maxPixels; i++) {
                        int c = 0;

                        for (int colI = totalBits; --colI >= 0;) {
                            c <<= 1;

                            plane = planeBuffers[colI];

                            if (plane != null && (i >> 3) < plane.length) {
                                c |= (plane[i >> 3] << 24 + (i & 7)) >>> 31;
                            }
                        }

                        cbuff[i] = palette[c];
                    }

                    if (width == 0 || cbuff.length < width) {
                        width = cbuff.length;
                    }

                    driver.drawIntPattern(cbuff, settings.tint, rowBase, width, rowCounter, reversed);

                    ++rowCounter;
                }
                break;

            case 1: {
                if (palette == null) {
                    break;
                }

                plane = planeBuffers[0];

                cbuff = new int[((plane.length << 3) + totalBits - 1) / totalBits];

                int mask = (1 << totalBits) - 1;

                while (byteIndex < plane.length) {
                    bitBuffer = bitBuffer << 8 | plane[byteIndex++] & 0xff;
                    bitCount += 8;

                    while (bitCount >= totalBits) {
                        bitCount -= totalBits;
                        cbuff[outIndex++] = palette[bitBuffer >>> bitCount & mask];
                    }
                }

                if (width == 0 || cbuff.length < width) {
                    width = cbuff.length;
                }

                driver.drawIntPattern(cbuff, settings.tint, rowBase, width, rowCounter, reversed);

                ++rowCounter;
                break;
            }

            case 2: {
                int plane0 = 0;

                int plane1 = plane0 + (channel0Planes * channel0Bits);
                int plane2 = plane1 + (channel1Planes * channel1Bits);
                int plane3 = plane2 + (channel2Planes * channel2Bits);

                if (plane3 == 1) {
                    if (width == 0 || (planeBuffers[0].length << 3) < width) {
                        width = planeBuffers[0].length << 3;
                    }

                    driver.drawPattern(planeBuffers[0], settings.tint, rowBase, width, rowCounter, reversed);

                    ++rowCounter;
                    break;
                }

                int tmask0 = (channel0Planes != 0) ? maxPlane / channel0Planes : -1;

                if (tmask0 >= 0) {
                    for (int indexI = channel0Bits; --indexI >= 0;) {
                        plane = planeBuffers[plane0 + indexI];

                        if (plane != null) {
                            maxPixels = Math.max(maxPixels, (plane.length << 3) * channel0Scale);
                        }
                    }
                }

                int tmask1 = (channel1Planes != 0) ? maxPlane / channel1Planes : -1;

                if (tmask1 >= 0) {
                    for (int indexI = channel1Bits; --indexI >= 0;) {
                        plane = planeBuffers[plane1 + indexI];

                        if (plane != null) {
                            maxPixels = Math.max(maxPixels, (plane.length << 3) * channel1Scale);
                        }
                    }
                }

                int tmask2 = (channel2Planes != 0) ? maxPlane / channel2Planes : -1;

                if (tmask2 >= 0) {
                    for (int indexI = channel2Bits; --indexI >= 0;) {
                        plane = planeBuffers[plane2 + indexI];

                        if (plane != null) {
                            maxPixels = Math.max(maxPixels, (plane.length << 3) * channel2Scale);
                        }
                    }
                }

                int tmask3 = (channel3Planes != 0) ? maxPlane / channel3Planes : -1;

                if (tmask3 >= 0) {
                    for (int indexI = channel3Bits; --indexI >= 0;) {
                        plane = planeBuffers[plane3 + indexI];

                        if (plane != null) {
                            maxPixels = Math.max(maxPixels, (plane.length << 3) * channel3Scale);
                        }
                    }
                }

                cbuff = new int[maxPixels];

                if (width == 0 || maxPixels < width) {
                    width = maxPixels;
                }

                for (int row = maxPlane; --row >= 0;) {
                    for (int i = 0; i < maxPixels; i++) {
                        int c = 0;

                        if (tmask0 >= 0) {
                            int alpha = i / channel0Scale;

                            for (int bit = channel0Bits; --bit >= 0;) {
                                c <<= 1;

                                plane = planeBuffers[plane0 + bit];

                                if (plane != null && (alpha >> 3) < plane.length) {
                                    c |= (plane[alpha >> 3] << 24 + (alpha & 7)) >>> 31;
                                }
                            }
                        }

                        if (tmask1 >= 0) {
                            int alpha = i / channel1Scale;

                            for (int bit = channel1Bits; --bit >= 0;) {
                                c <<= 1;

                                plane = planeBuffers[plane1 + bit];

                                if (plane != null && (alpha >> 3) < plane.length) {
                                    c |= (plane[alpha >> 3] << 24 + (alpha & 7)) >>> 31;
                                }
                            }
                        }

                        if (tmask2 >= 0) {
                            int alpha = i / channel2Scale;

                            for (int bit = channel2Bits; --bit >= 0;) {
                                c <<= 1;

                                plane = planeBuffers[plane2 + bit];

                                if (plane != null && (alpha >> 3) < plane.length) {
                                    c |= (plane[alpha >> 3] << 24 + (alpha & 7)) >>> 31;
                                }
                            }
                        }

                        if (tmask3 >= 0) {
                            int alpha = i / channel3Scale;

                            for (int bit = channel3Bits; --bit >= 0;) {
                                c <<= 1;

                                plane = planeBuffers[plane3 + bit];

                                if (plane != null && (alpha >> 3) < plane.length) {
                                    c |= (plane[alpha >> 3] << 24 + (alpha & 7)) >>> 31;
                                }
                            }
                        }

                        cbuff[i] = c;
                    }

                    driver.drawIntPattern(cbuff, settings.tint, rowBase, width, rowCounter, reversed);

                    ++rowCounter;

                    if (--tmask0 == 0) {
                        tmask0 = (channel0Planes != 0) ? maxPlane / channel0Planes : -1;
                        plane0 += channel0Bits;
                    }

                    if (--tmask1 == 0) {
                        tmask1 = (channel1Planes != 0) ? maxPlane / channel1Planes : -1;
                        plane1 += channel1Bits;
                    }

                    if (--tmask2 == 0) {
                        tmask2 = (channel2Planes != 0) ? maxPlane / channel2Planes : -1;
                        plane2 += channel2Bits;
                    }

                    if (--tmask3 == 0) {
                        tmask3 = (channel3Planes != 0) ? maxPlane / channel3Planes : -1;
                        plane3 += channel3Bits;
                    }
                }
                break;
            }

            case 3: {
                plane = planeBuffers[0];

                int mask = (1 << totalBits) - 1;
                cbuff = new int[((plane.length << 3) + totalBits - 1) / totalBits];

                while (byteIndex < plane.length) {
                    bitBuffer = bitBuffer << 8 | plane[byteIndex++] & 0xff;
                    bitCount += 8;

                    while (bitCount >= totalBits) {
                        bitCount -= totalBits;
                        cbuff[outIndex++] = bitBuffer >>> bitCount & mask;
                    }
                }

                if (width == 0 || cbuff.length < width) {
                    width = cbuff.length;
                }

                driver.drawIntPattern(cbuff, settings.tint, rowBase, width, rowCounter, reversed);

                ++rowCounter;
                break;
            }

            case 6: {
                int plane0 = 0;
                int plane1 = channel0Planes;

                int tmask0 = (channel0Planes != 0) ? maxPlane / channel0Planes : -1;
                int tmask1 = (channel1Planes != 0) ? maxPlane / channel1Planes : -1;

                int planeI = 0;
                int colorBits = channel1Bits + channel2Bits + channel3Bits;

                int bytesPerPixel = colorBits + 7 >> 3;

                int colorMask = (invertPixels) ? (1 << colorBits) - 1 : 0;

                for (; planeI < plane1; ++planeI) {
                    plane = planeBuffers[planeI];

                    if (plane != null) {
                        maxPixels = Math.max(maxPixels, (plane.length << 3) * channel0Scale);
                    }
                }

                for (; planeI < planeCount; ++planeI) {
                    plane = planeBuffers[planeI];

                    if (plane != null) {
                        maxPixels = Math.max(maxPixels, (plane.length / bytesPerPixel) * channel1Scale);
                    }
                }

                cbuff = new int[maxPixels];

                if (width == 0 || maxPixels < width) {
                    width = maxPixels;
                }

                for (int row = maxPlane; --row >= 0;) {
                    int i;

                    for (i = 0; i < maxPixels; ++i) {
                        int v = colorMask;

                        if (tmask1 >= 0) {
                            int alpha = (i * bytesPerPixel) / channel1Scale;

                            plane = planeBuffers[plane1];

                            if (plane != null && alpha + bytesPerPixel <= plane.length) {
                                int c = 0;

                                switch (bytesPerPixel) {
                                    case 4:
                                        c = plane[alpha++] & 0xff;
                                    case 3:
                                        c = (c << 8) | (plane[alpha++] & 0xff);
                                    case 2:
                                        c = (c << 8) | (plane[alpha++] & 0xff);
                                    case 1:
                                        c = (c << 8) | (plane[alpha] & 0xff);
                                        break;
                                    default:
                                        break;
                                }

                                v = (invertPixels) ? (c & colorMask) : (~c & colorMask);
                            }
                        }

                        if (tmask0 >= 0) {
                            int alpha = i / channel0Scale;
                            plane = planeBuffers[plane0];

                            if (plane != null && (alpha >> 3) < plane.length && (plane[alpha >> 3] & (128 >> (alpha & 7))) != 0) {
                                v |= (1 << colorBits);
                            }
                        }

                        cbuff[i] = v;
                    }

                    if (cbuff.length > 2000 && cbuff[2000] == 0) {
                        ++i;
                    }

                    driver.drawIntPattern(cbuff, settings.tint, rowBase, width, rowCounter, reversed);

                    ++rowCounter;

                    if (--tmask0 == 0) {
                        tmask0 = (channel0Planes != 0) ? maxPlane / channel0Planes : -1;
                        plane0 += channel0Bits;
                    }

                    if (--tmask1 == 0) {
                        tmask1 = (channel1Planes != 0) ? maxPlane / channel1Planes : -1;
                        plane1 += channel1Bits;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
