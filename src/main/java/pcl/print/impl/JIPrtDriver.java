/*
 * Renders print pages into an in-memory raster, one byte array per row, and sends the painted
 * regions of each finished page to a JIPrt printer object as bitmaps. renderText fills a 16-slot
 * option array with fillOptions, may ask the user for a printer, opens the job and runs
 * printPages. printPages starts a page, lets the EasyPrinter context run through resume2 and
 * flushes the page when the returned flags ask for it. The drawing methods allocate rows on
 * demand, write pixels in the format held in colorMode2 and record touched areas with markDirty.
 * setTransparent picks or widens that format, and flushPage merges the areas, packs and sends
 * them, then clears the page.
 */
package pcl.print.impl;

import hob.comm.Hobjni;
import app.io.c_winjni;
import app.tools.HOBException;
import hob.ui.TreeContainer;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Vector;

/*
 * print driver that renders pages into a bitmap and sends them through the JIPrt interface
 */

class JIPrtDriver extends PclFontRenderer {
  /* JiPrt Printer object interface control */
  private final JIPrt printer;

  /* JiPrt Print Options */
  private String[] printOptions = null;

  /*
   * variables for printPages
   */

  private int pageFlags;

  /*
   * print driver variables
   */
  static final byte[] bitPalette = { (byte) 0x00, (byte) 0xFF };

  /* bitmap format of the page buffer, -1 until one is selected */
  private int colorMode2 = -1;

  /**
   * Page buffer indexed by row number y; a null entry is a row nothing has painted yet. The row
   * layout follows colorMode2: mode 0 packs 8 pixels per byte, leftmost pixel in the top bit; mode
   * 1 holds three such planes one after another; mode 2 uses one byte per pixel, mode 3 two bytes
   * (high byte first) and mode 4 three bytes per pixel.
   */
  private byte[][] pixelRows = null;

  /**
   * Set by fillOptions from the page width and height in pixels; its height gives the number of
   * rows in pixelRows and both values bound every clip test below.
   */
  protected Dimension pageSize = null;

  /**
   * Painted areas of the current page as Rectangle objects, in the order markDirty added them;
   * null while nothing is painted. mergeRects removes entries as it folds them into others.
   */
  private Vector dirtyRects = null;

  /**
   * Running union of all painted areas; flushPage treats null as a blank page and sends only a
   * form feed.
   */
  protected Rectangle dirtyBounds;

  /**
   * Bytes per row for the current colorMode2, set by setTransparent. For a page 100 pixels wide:
   * mode 0 gives 13, mode 1 gives 39 (three planes of 13), mode 2 gives 100, mode 3 gives 200 and
   * mode 4 gives 300.
   */
  private int rowBytes;

  /* page depth when the raster format gives none: one bit per pixel */
  private static final int defaultBitDepth = 1;

  public JIPrtDriver(EasyPrinter ref, Object job, JIPrt jiprt) {
    super(ref);
    // Every page, option, text and fill call in this class goes through this JIPrt object.
    printer = jiprt;
  }

  /* select a printer from current system selections */
  private boolean selectPrinter(Object jobObject, String[] prtnames) {
    // A null root from finish() returns true without a choice, so the job goes on with whatever
    // slot 0 of the caller's array already holds. The method returns false only when the dialog
    // reports a negative choice, which renderText turns into a cancelled job.
    TreeContainer root = ((EasyPrinter) context).finish();
    if (root == null)
      return true;
    String[] combos = null;
    String[] prtdef = null;
    try {
      // Both job object types offer getPrtList and getDefaultPrt; any other type, a null printer
      // list or an exception while asking returns true without changing the printer name.
      if (jobObject instanceof Hobjni) {
        combos = ((Hobjni) jobObject).getPrtList();
        if (combos == null)
          return true;
        prtdef = ((Hobjni) jobObject).getDefaultPrt();
      } else if (jobObject instanceof c_winjni) {
        combos = ((c_winjni) jobObject).getPrtList();
        if (combos == null)
          return true;
        prtdef = ((c_winjni) jobObject).getDefaultPrt();
      } else
        return true; // no mechanism, no help
    } catch (Exception ex) {
      System.err.println("Could not get system printers - " + ex.getLocalizedMessage());
      return true; // no mechanism, no help
    }
    String prtname = null;
    String prtdesc = null;
    int defaultIndex = 0;
    // The default entry needs at least two strings, a name and a description; with fewer, both
    // stay empty and only an empty choice string could match.
    if (prtdef != null && prtdef.length > 1) {
      prtname = prtdef[0];
      prtdesc = prtdef[1];
    }
    if (prtname == null)
      prtname = "";
    if (prtdesc == null)
      prtdesc = "";
    // The list holds three strings per printer and only the first of each triple is offered; for a
    // list of 9 strings the loop takes indices 0, 3 and 6 as the three choices.
    String[] choices = new String[combos.length / 3];
    for (int i = 0, j = 0; i < combos.length; i += 3, j++) {
      choices[j] = combos[i];
      // A choice matching either the default name or description, ignoring case, becomes the
      // preselected entry; later matches replace earlier ones, and with no match the first printer
      // is preselected.
      if (prtname.equalsIgnoreCase(choices[j]) || prtdesc.equalsIgnoreCase(choices[j])) {
        defaultIndex = j;
      }
    }
    int choice = EasyPrinter.showDialog(root, choices, defaultIndex);
    if (choice < 0)
      return false;
    // The chosen name goes into slot 0 of the caller's array, which renderText hands to Open as
    // the printer to use.
    prtnames[0] = choices[choice];
    return true;
  }

  public int renderText(int printRange, final String printerName, final String rasterFile,
    final PrintSettings psettings, int pageWidth, int pageHeight, boolean transparent, String rootName) {
    // The option array is created on the first call only and kept across jobs, so a printer name
    // left in slot 0 by one job is reused by the next unless printRange 2 clears it after Open.
    if (printOptions == null)
      printOptions = new String[16];

    // printRange 0 names the printer directly, using "default" when no name is given, which also
    // keeps the selection dialog below from running.
    if (printRange == 0) {
      printOptions[0] = printerName != null ? printerName : "default";
    }
    /*
     * select a printer from a list
     */
    if (((EasyPrinter) context).getCopies() == 0) {
      // The dialog runs only when getCopies is 0, no printer name is in slot 0 yet and the context
      // has a result object to query for printers.
      if (printOptions[0] == null) {
        Object ps = ((EasyPrinter) context).getResultObject();
        if (ps != null) {
          // A cancelled dialog ends the job with 1 before Open is called.
          if (!selectPrinter(ps, printOptions))
            return 1;
        }
      }
    }
    /*
     * configure options and start job
     */
    fillOptions(printOptions, psettings, pageWidth, pageHeight, transparent);
    if (rasterFile != null) {
      // Output to a file takes slot 2 in place of the duplex setting that fillOptions wrote there.
      printOptions[2] = "file";
      // Slot 4 carries the output file path; fillOptions never writes slot 4, so the value stays
      // in the kept array for later jobs.
      printOptions[4] = rasterFile;
    }
    // Open receives the whole option array; on failure the printer's error code is printed and 1
    // is returned with no page started.
    if (!printer.Open(rootName, printOptions)) {
      System.out.println("JIPrt.getPrintJob returned error " + printer.GetError());
      return 1;
    }
    /*
     * forget the printer chosen for this job
     */
    if (printRange == 2)
      printOptions[0] = null;
    // Flag value 2 makes printPages set up and start the first page before it asks the context for
    // anything.
    pageFlags = 2;
    int pagesPrinted = printPages();
    // Close runs whether or not pages were printed; 0 needs both a successful close and at least
    // one page, anything else gives 2.
    if (printer.Close() && pagesPrinted > 0)
      return 0;
    return 2;
  }

  public boolean drawRaster(final PrintSettings psettings, int pageWidth, int pageHeight, boolean transparent) {
    /*
     * if page has been marked off, we can't restart it
     */
    if (pixelRows != null)
      return false;
    // A fresh array leaves every slot fillOptions does not write as null, and null slots are
    // skipped below. fillOptions also resets pageSize and both resolutions as a side effect.
    // printOptions must already exist, so renderText has to run first.
    String[] opts = new String[16];
    fillOptions(opts, psettings, pageWidth, pageHeight, transparent);
    // a job going to a file keeps its output mode in slot 2
    if ("file".equals(printOptions[2]))
      opts[2] = null;
    // Only slots whose value is new or differs from printOptions are sent by index; printOptions
    // itself is not updated here, so later calls still compare against the values given at Open.
    for (int i = 0; i < opts.length; i++) {
      /*
       * if property hasn't been set, or if it has changed
       */
      if (opts[i] != null && (printOptions[i] == null || !opts[i].equals(printOptions[i]))) {
        printer.setstringproperty(i, opts[i]);
      }
    }
    // Returns false, sending nothing, while a page buffer exists, that is between setTransparent
    // at page start and the reset in flushPage.
    return true;
  }

  /* fill an array of JIPrt option strings with settings */
  public void fillOptions(String[] opts, final PrintSettings psettings, int pageWidth, int pageHeight,
    boolean transparent) {
    /*
     * copy some important variables
     */
    this.spacing = psettings.topMargin;
    // One resolution value serves both axes; it must be non-zero, since the custom paper size
    // below divides by it.
    this.pclResolutionX = psettings.resolution;
    this.pclResolutionY = psettings.resolution;
    // The pixel size stored here bounds the page buffer and every clip test in the drawing
    // methods.
    this.pageSize = new Dimension(pageWidth, pageHeight);
    /*
     * send page settings
     */
    String pageType = null;
    // Known paper codes map to a named size in slot 1; any other code leaves slot 1 unchanged and
    // writes a custom size instead.
    switch (psettings.linesPerPage) {
    case 1:
      pageType = "executive";
      break;
    case 2:
      pageType = "letter";
      break;
    case 3:
      pageType = "legal";
      break;
    case 6:
      pageType = "ledger";
      break;
    case 26:
      pageType = "a4";
      break;
    case 27:
      pageType = "a3";
      break;
    case 80:
      pageType = "env_monarch";
      break;
    case 81:
      pageType = "env_10";
      break;
    case 90:
      pageType = "env_dl";
      break;
    case 91:
      pageType = "env_c5";
      break;
    case 100:
      pageType = "b5";
      break;
    default:
      /*
       * custom paper size
       */
      opts[7] = Integer.toString(pageWidth * 2540 / this.pclResolutionX);
      // Custom size in hundredths of a millimetre, pixels times 2540 over dots per inch: 2400
      // pixels wide at 300 dpi gives 2400 * 2540 / 300 = 20320 in slot 7, with the height in slot
      // 6.
      opts[6] = Integer.toString(pageHeight * 2540 / this.pclResolutionY);
      break;
    }
    if (pageType != null)
      opts[1] = pageType;
    if (this.spacing == 1)
      opts[3] = "landscape";
    else
      opts[3] = "portrait";
    /*
     * send render settings
     */
    opts[5] = Integer.toString(psettings.copies);
    // Slot 12 holds the inverse of the transparent flag, "false" when transparent is true.
    opts[12] = transparent ? "false" : "true";
    opts[9] = Integer.toString(psettings.rotation);
    opts[14] = Integer.toString(psettings.colorMode);
    opts[10] = Integer.toString(this.pclResolutionX);
    opts[11] = Integer.toString(this.pclResolutionY);
    opts[15] = Integer.toString(psettings.leftMargin);
    // Duplex is written to slot 2 last; for a file job renderText overwrites it afterwards with
    // "file". Slots 0, 4, 8 and 13 are never set by this method.
    opts[2] = Integer.toString(psettings.duplex);
  }

  /**
   * Loops until the context returns flag value 4. Flag 2 starts a page: setTransparent(true)
   * prepares the buffer and StartPage opens it on the printer. Flag 1 flushes the page and counts
   * it. For returned flags 3 then 5 the trace is: start page, flags 3 flush page 1 and start the
   * next, flags 5 flush page 2 and leave with 2 pages.
   */
  private int printPages() {
    int pages = 0;
    while ((pageFlags & 4) == 0) {
      if ((pageFlags & 2) != 0) {
        /*
         * set up the page buffer for a new page
         */
        setTransparent(true);
        printer.StartPage();
      }
      // resume2 lets the context run until it has a page event and returns the new flag set, which
      // both decides the flush below and the next loop test.
      pageFlags = ((EasyPrinter) context).resume2();
      if ((pageFlags & 1) != 0) {
        flushPage();
        pages++;
      }
    }
    return pages;
  }

  private void flushPage() {
    byte[] rgbBits = null;
    int[] argbBits = null;
    int[] p32Bits = null;
    byte[] rgbPalette = null;
    final int height = pageSize.height;
    final int width = pageSize.width;
    // A blank page sends only a form feed; this early return skips the reset at the end, so
    // pixelRows and colorMode2 carry over into the next page.
    if (dirtyBounds == null) {
      printer.FormFeed();
      dirtyRects = null;
      return;
    }
    int argbIndex = 0;
    // Palettes and masks below come from the inherited channel bit counts, which setTransparent
    // keeps matched to colorMode2.
    int rChoices = redBits;
    int gChoices = greenBits;
    int bChoices = blueBits;
    switch (colorMode2) {
    case 0:
      /* palette for 1 bit per pixel */
      rgbPalette = new byte[bitPalette.length * 3];
      for (int i = 0; i < bitPalette.length; i++) {
        rgbPalette[argbIndex++] = bitPalette[i];
        rgbPalette[argbIndex++] = bitPalette[i];
        rgbPalette[argbIndex++] = bitPalette[i];
      }
      break;
    case 1:
    case 2: {
      /* palette covering every pixel value */
      int imax = fillFlag;
      // One palette entry per pixel value from 0 to fillFlag, each value split into its red, green
      // and blue fields and scaled to 0..255. With one bit per channel and fillFlag 7, value 5
      // (binary 101) gives 255, 0, 255. Shifts bind more loosely than addition, so rMax <<
      // gChoices + bChoices shifts by the sum.
      rgbPalette = new byte[(imax + 1) * 3];
      int rMax = (1 << rChoices) - 1;
      int gMax = (1 << gChoices) - 1;
      int rMask = rMax << gChoices + bChoices;
      int gMask = gMax << bChoices;
      int bMask = (1 << bChoices) - 1;
      for (; imax >= 0; imax--) {
        rgbPalette[imax * 3] = (byte) (((imax & rMask) >> gChoices + bChoices) * 255 / rMax);
        rgbPalette[imax * 3 + 1] = (byte) (((imax & gMask) >> bChoices) * 255 / gMax);
        rgbPalette[imax * 3 + 2] = (byte) ((imax & bMask) * 255 / bMask);
      }
      break;
    }
    case 3:
    case 4:
      /*
       * red, green and blue masks of the pixel values
       */
      p32Bits = new int[3];
      // Channel masks passed with drawBitMap32; for 5, 6 and 5 bits they are 0xF800, 0x07E0 and
      // 0x001F.
      p32Bits[0] = (1 << rChoices) - 1 << gChoices + bChoices;
      p32Bits[1] = (1 << gChoices) - 1 << bChoices;
      p32Bits[2] = (1 << bChoices) - 1;
      break;
    default:
      break;
    }
    /*
     * find biggest rectangle and merge remaining rects into a buffer that big
     */
    int pixelCount = mergeRects();
    if (pixelCount != 0) {
      switch (colorMode2) {
      case 0:
      case 1:
      case 2:
        rgbBits = new byte[pixelCount];
        break;
      case 3:
      case 4:
        argbBits = new int[pixelCount];
        break;
      default:
        throw new IllegalArgumentException("unknown color mode");
      }
    }
    int i = dirtyRects.size();
    // Rows that were never painted are sent as the low byte of fillFlag, the page's background
    // value.
    byte fillByte = (byte) fillFlag;
    byte[][] scans = pixelRows;
    while (--i >= 0) {
      final Rectangle r = (Rectangle) dirtyRects.elementAt(i);
      final int rX = r.x;
      final int rY = r.y;
      final int rWidth = r.width;
      final int rHeight = r.height;
      int cWidth = rWidth;
      int cHeight = rHeight;
      /*
       * clip dimensions to the page
       */
      if (rY + cHeight > height) {
        // Clipping only shortens what is copied; the stride stays the unclipped rWidth, matching
        // the width handed to drawBitMap below.
        cHeight = height - rY;
      }
      if (rX + cWidth > width) {
        cWidth = width - rX;
      }
      // A rectangle starting at or beyond the page edge has nothing to copy and is skipped without
      // a bitmap call.
      if (cWidth <= 0 || cHeight <= 0)
        continue;
      /*
       * promote bits to bytes
       */
      int s;
      int x;
      int bi;
      byte[] rb;
      switch (colorMode2) {
      case 0:
        s = cHeight;
        while (--s >= 0) {
          rb = scans[s + rY];
          // bi starts at the end of row s in the buffer and the row is filled right to left.
          bi = s * rWidth + cWidth;
          if (rb != null) {
            x = rX + cWidth;
            while (--x >= rX) {
              // Pixel x lives in byte x >> 3 at bit 7 - (x & 7), since ~x & 7 equals 7 - (x & 7);
              // x = 10 reads byte 1, shift 5. Each output byte is 0 or 1, an index into the
              // two-entry palette.
              rgbBits[--bi] = (byte) ((rb[x >> 3] >> (~x & 0x7)) & 1);
            }
          } else {
            x = cWidth;
            while (--x >= 0) {
              rgbBits[--bi] = fillByte;
            }
          }
        }
        break;
      case 1: {
        // A mode 1 row holds three planes of b bytes each: red from 0, green from b, blue from 2b.
        int b = rowBytes / 3;
        int b2 = b << 1;
        s = cHeight;
        while (--s >= 0) {
          bi = s * rWidth + cWidth;
          rb = scans[s + rY];
          if (rb != null) {
            x = rX + cWidth;
            while (--x >= rX) {
              int shift = ~x & 0x7;
              int xs = x >>> 3;
              // The three plane bits of a pixel form one value red << 2 | green << 1 | blue; bits
              // 1, 0, 1 give 5, an index into the palette built above.
              rgbBits[--bi] = (byte) ((rb[xs] >> shift & 1) << 2 | (rb[b + xs] >> shift & 1) << 1
                | rb[b2 + xs] >> shift & 1);
            }
          } else {
            x = cWidth;
            while (--x >= 0) {
              rgbBits[--bi] = fillByte;
            }
          }
        }
        break;
      }
      case 2:
        s = cHeight;
        while (--s >= 0) {
          rb = scans[s + rY];
          if (rb != null) {
            // Mode 2 rows already hold one byte per pixel, so the clipped span is copied as it is.
            System.arraycopy(rb, rX, rgbBits, s * rWidth, cWidth);
          } else {
            bi = s * rWidth + cWidth;
            x = cWidth;
            while (--x >= 0) {
              rgbBits[--bi] = fillByte;
            }
          }
        }
        break;
      case 3:
        s = 0;
        while (s < cHeight) {
          bi = s * rWidth;
          rb = scans[rY + s++];
          if (rb != null) {
            x = rX << 1;
            while (x < (rX + cWidth) << 1) {
              /*
               * two bytes per pixel
               */
              argbBits[bi++] = (rb[x++] & 0xFF) << 8 | (rb[x++] & 0xFF);
            }
          } else {
            x = 0;
            while (x < cWidth) {
              // The fill byte is widened with its sign, so a fillFlag whose low byte is 0xFF
              // becomes -1, all bits set.
              argbBits[bi++] = fillByte;
              x++;
            }
          }
        }
        break;
      case 4:
        s = 0;
        while (s < cHeight) {
          bi = s * rWidth;
          rb = scans[rY + s++];
          if (rb != null) {
            x = rX * 3;
            while (x < (rX + cWidth) * 3) {
              // Three bytes per pixel starting at byte rX * 3 form 0xRRGGBB.
              argbBits[bi++] = ((rb[x++] & 0xFF) << 16) | ((rb[x++] & 0xFF) << 8) | (rb[x++] & 0xFF);
            }
          } else {
            x = 0;
            while (x < cWidth) {
              argbBits[bi++] = fillByte;
              x++;
            }
          }
        }
        break;
      default:
        break;
      }
      switch (colorMode2) {
      case 0:
      case 1:
      case 2:
        // Byte buffers go out with the palette, int buffers with the three channel masks; both use
        // the unclipped rectangle size.
        printer.drawBitMap(rX, rY, rWidth, rHeight, rgbBits, rgbPalette);
        break;
      case 3:
      case 4:
        printer.drawBitMap32(rX, rY, rWidth, rHeight, argbBits, p32Bits);
        break;
      default:
        break;
      }
    }
    /*
     * dispose of everything for the next page
     */
    printer.FormFeed();
    /*
     * destroy saved image data
     */
    pixelRows = null;
    dirtyBounds = null;
    dirtyRects = null;
    /*
     * force selection of bitmap format
     */
    colorMode2 = -1;
  }

  /**
   * Does nothing; each page reaches the printer from flushPage.
   */
  public void flushOutput() {
  }

  /*
   * allocate the page buffer, or convert it when the requested color depth grew
   */
  public void setTransparent(boolean transparent) {
    // The pixel depth comes from the inherited channel bit counts, 1 when all are 0. With no
    // buffer yet, a false argument returns at once and true allocates an empty row table in the
    // format the depth needs. With a buffer, each painted row is converted to the wider format the
    // new depth needs, and unpainted rows stay null.
    boolean recompute = false;
    if (!transparent && colorMode2 < 0)
      return;
    int row = pageSize.height;
    int rbits = redBits;
    int gbits = greenBits;
    int bbits = blueBits;
    int bpp = rbits + gbits + bbits;
    if (bpp == 0)
      bpp = defaultBitDepth;
    switch (colorMode2) {
    case -1:
      pixelRows = new byte[row][];
      // Depth thresholds: over 16 bits gives mode 4, over 8 mode 3, over 3 mode 2, over 1 mode 1
      // (three 1-bit planes), else mode 0. Red, green and blue of 5 bits each give depth 15, mode
      // 3 and rowBytes width * 2.
      if (bpp > 16) {
        rowBytes = pageSize.width * 3;
        colorMode2 = 4;
      } else if (bpp > 8) {
        rowBytes = pageSize.width * 2;
        colorMode2 = 3;
      } else if (bpp > 3) {
        rowBytes = pageSize.width;
        colorMode2 = 2;
      } else if (bpp > 1) {
        rowBytes = ((pageSize.width + 7) >>> 3) * 3;
        colorMode2 = 1;
      } else {
        rowBytes = (pageSize.width + 7) >>> 3;
        colorMode2 = 0;
      }
      // Any format change ends in the block at the bottom, which resets fillFlag and markerValue
      // to all ones for the new depth.
      recompute = true;
      break;
    case 0: {
      // All ones at the new depth; a set bit in the mode 0 row becomes this value and a clear bit
      // leaves the zeros of the new array.
      final int whiteMax = (1 << bpp) - 1;
      if (bpp > 16) {
        rowBytes = pageSize.width * 3;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            byte[] n = new byte[rowBytes];
            pixelRows[row] = n;
            int j = 0;
            int x1 = 0;
            while (j < o.length) {
              byte rb = o[j++];
              // rb < 0 tests the top bit and rb <<= 1 brings up the next one. The x1 < rowBytes
              // limit drops the padding bits of the last byte: at width 10 the old row has 16 bits
              // but only 10 pixels are written.
              for (int xi = 0; xi < 8 && x1 < rowBytes; xi++) {
                if (rb < 0) {
                  n[x1++] = (byte) (whiteMax >> 16);
                  n[x1++] = (byte) (whiteMax >> 8);
                  n[x1++] = (byte) whiteMax;
                } else
                  x1 += 3;
                rb <<= 1;
              }
            }
          }
        }
        colorMode2 = 4;
        recompute = true;
      } else if (bpp > 8) {
        rowBytes = pageSize.width * 2;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            byte[] n = new byte[rowBytes];
            pixelRows[row] = n;
            int j = 0;
            int x1 = 0;
            while (j < o.length) {
              byte rb = o[j++];
              for (int xi = 0; xi < 8 && x1 < rowBytes; xi++) {
                if (rb < 0) {
                  n[x1++] = (byte) (whiteMax >> 8);
                  n[x1++] = (byte) whiteMax;
                } else
                  x1 += 2;
                rb <<= 1;
              }
            }
          }
        }
        colorMode2 = 3;
        recompute = true;
      } else if (bpp > 3) {
        rowBytes = pageSize.width;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            byte[] n = new byte[rowBytes];
            pixelRows[row] = n;
            int j = 0;
            int x1 = 0;
            while (j < o.length) {
              byte rb = o[j++];
              for (int xi = 0; xi < 8 && x1 < rowBytes; xi++) {
                if (rb < 0) {
                  n[x1++] = (byte) whiteMax;
                } else
                  x1++;
                rb <<= 1;
              }
            }
          }
        }
        colorMode2 = 2;
        recompute = true;
      } else if (bpp > 1) {
        /*
         * rgb bitmap
         */
        int byteLen = (pageSize.width + 7) >>> 3;
        rowBytes = byteLen * 3;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            byte[] n = new byte[rowBytes];
            pixelRows[row] = n;
            int x1 = byteLen;
            /* triplicate into upper 3rd */
            System.arraycopy(o, 0, n, 0, x1);
            /* triplicate into middle 3rd */
            System.arraycopy(o, 0, n, byteLen, x1);
            /* triplicate into lower 3rd */
            System.arraycopy(o, 0, n, byteLen << 1, x1);
          }
        }
        colorMode2 = 1;
        recompute = true;
      }
      break;
    }
    case 1: {
      // Full channel masks at the requested depth; b is the byte length of one plane in the old
      // mode 1 row.
      int rMask = (1 << rbits) - 1 << gbits + bbits;
      int gMask = (1 << gbits) - 1 << bbits;
      int bMask = (1 << bbits) - 1;
      int b = (pageSize.width + 7) >>> 3;
      if (bpp > 16) {
        rowBytes = pageSize.width * 3;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            byte[] n = new byte[rowBytes];
            pixelRows[row] = n;
            int j = 0;
            int x1 = 0;
            while (j < b) {
              byte rb = o[j];
              byte gb = o[j + b];
              byte bb = o[j + (b << 1)];
              j++;
              for (int xi = 0; xi < 8 && x1 < rowBytes; xi++) {
                // A byte widened to int and shifted right by 31 unsigned yields 1 when its top bit
                // is set and 0 otherwise, so each mask is either kept or dropped. With 8 bits per
                // channel and only the red bit set, px is 0xFF0000 and the bytes written are 0xFF,
                // 0x00, 0x00.
                int px = rMask * (rb >>> 31) | gMask * (gb >>> 31) | bMask * (bb >>> 31);
                n[x1++] = (byte) (px >> 16);
                n[x1++] = (byte) (px >> 8);
                n[x1++] = (byte) px;
                rb <<= 1;
                gb <<= 1;
                bb <<= 1;
              }
            }
          }
        }
        colorMode2 = 4;
        recompute = true;
      } else if (bpp > 8) {
        rowBytes = pageSize.width * 2;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            byte[] n = new byte[rowBytes];
            pixelRows[row] = n;
            int j = 0;
            int x1 = 0;
            while (j < b) {
              byte rb = o[j];
              byte gb = o[j + b];
              byte bb = o[j + (b << 1)];
              j++;
              for (int xi = 0; xi < 8 && x1 < rowBytes; xi++) {
                int px = rMask * (rb >>> 31) | gMask * (gb >>> 31) | bMask * (bb >>> 31);
                n[x1++] = (byte) (px >> 8);
                n[x1++] = (byte) px;
                rb <<= 1;
                gb <<= 1;
                bb <<= 1;
              }
            }
          }
        }
        colorMode2 = 3;
        recompute = true;
      } else if (bpp > 3) {
        rowBytes = pageSize.width;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            byte[] n = new byte[rowBytes];
            pixelRows[row] = n;
            int j = 0;
            int x1 = 0;
            while (j < b) {
              byte rb = o[j];
              byte gb = o[j + b];
              byte bb = o[j + (b << 1)];
              j++;
              for (int xi = 0; xi < 8 && x1 < rowBytes; xi++) {
                n[x1++] = (byte) (rMask * (rb >>> 31) | gMask * (gb >>> 31) | bMask * (bb >>> 31));
                rb <<= 1;
                gb <<= 1;
                bb <<= 1;
              }
            }
          }
        }
        colorMode2 = 2;
        recompute = true;
      }
      break;
    }
    case 2: {
      /*
       * rescale each channel from the current to the requested depth
       */
      int sri = gbits + bbits;
      int sgi = bbits;
      int gs = (1 << rbits) - 1;
      int fm = (1 << gbits) - 1;
      int lm = (1 << bbits) - 1;
      int sr = greenBits + blueBits;
      int sg = blueBits;
      final int pr = (1 << redBits) - 1;
      final int pg = (1 << greenBits) - 1;
      final int pb = (1 << blueBits) - 1;
      if (bpp > 16) {
        rowBytes = pageSize.width * 3;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            byte[] n = new byte[rowBytes];
            pixelRows[row] = n;
            int j = 0;
            int x1 = 0;
            while (j < o.length) {
              byte lim = o[j++];
              // One source byte per pixel becomes three bytes, high to low.
              int px = (lim >> sr & pr) * gs / pr << sri | (lim >> sg & pg) * fm / pg << sgi | (lim & pb) * lm / pb;
              n[x1++] = (byte) (px >> 16);
              n[x1++] = (byte) (px >> 8);
              n[x1++] = (byte) px;
            }
          }
        }
        colorMode2 = 4;
        recompute = true;
      } else if (bpp > 8) {
        rowBytes = pageSize.width * 2;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            byte[] n = new byte[rowBytes];
            pixelRows[row] = n;
            int j = 0;
            int x1 = 0;
            while (j < o.length) {
              byte lim = o[j++];
              int px = (lim >> sr & pr) * gs / pr << sri | (lim >> sg & pg) * fm / pg << sgi | (lim & pb) * lm / pb;
              n[x1++] = (byte) (px >> 8);
              n[x1++] = (byte) px;
            }
          }
        }
        colorMode2 = 3;
        recompute = true;
      } else if (redBits < rbits || greenBits < gbits || blueBits < bbits) {
        rowBytes = pageSize.width * 2;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            int j = 0;
            while (j < o.length) {
              byte xs = o[j];
              // Values are rewritten in place in the same row array, one byte per pixel.
              int lim = (xs >> sr & pr) * gs / pr << sri | (xs >> sg & pg) * fm / pg << sgi | (xs & pb) * lm / pb;
              o[j++] = (byte) lim;
            }
          }
        }
        recompute = true;
      }
      break;
    }
    case 3: {
      int sri = gbits + bbits;
      int sgi = bbits;
      int gs = (1 << rbits) - 1;
      int fm = (1 << gbits) - 1;
      int lm = (1 << bbits) - 1;
      int sr = greenBits + blueBits;
      int sg = blueBits;
      final int pr = (1 << redBits) - 1;
      final int pg = (1 << greenBits) - 1;
      final int pb = (1 << blueBits) - 1;
      if (bpp > 16) {
        rowBytes = pageSize.width * 3;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            byte[] n = new byte[rowBytes];
            pixelRows[row] = n;
            int j = 0;
            int x1 = 0;
            while (j < o.length) {
              // Two source bytes, high first and masked to 0..255, rebuild one pixel before it is
              // repacked into three bytes.
              int lim = (o[j++] & 0xFF) << 8 | (o[j++] & 0xFF);
              int px = (lim >> sr & pr) * gs / pr << sri | (lim >> sg & pg) * fm / pg << sgi | (lim & pb) * lm / pb;
              n[x1++] = (byte) (px >> 16);
              n[x1++] = (byte) (px >> 8);
              n[x1++] = (byte) px;
            }
          }
        }
        colorMode2 = 4;
        recompute = true;
      } else if (redBits < rbits || greenBits < gbits || blueBits < bbits) {
        rowBytes = pageSize.width * 3;
        while (--row >= 0) {
          if (pixelRows[row] != null) {
            byte[] o = pixelRows[row];
            int j = 0;
            int x1 = 0;
            while (j < o.length) {
              int lim = o[j++] << 8 | o[j++];
              int px = (lim >> sr & pr) * gs / pr << sri | (lim >> sg & pg) * fm / pg << sgi | (lim & pb) * lm / pb;
              o[x1++] = (byte) (px >> 8);
              o[x1++] = (byte) px;
            }
          }
        }
        recompute = true;
      }
      break;
    }
    case 4: {
      // Mode 4 is the widest format, so a buffer stays as it is unless a channel field read here
      // is narrower than before.
      if (redBits >= rbits && greenBits >= gbits && blueBits >= bbits)
        break;
      int sri = gbits + bbits;
      int sgi = bbits;
      int gs = (1 << rbits) - 1;
      int fm = (1 << gbits) - 1;
      int lm = (1 << bbits) - 1;
      int sr = greenBits + blueBits;
      int sg = blueBits;
      int pr = (1 << redBits) - 1;
      int pg = (1 << greenBits) - 1;
      int pb = (1 << blueBits) - 1;
      rowBytes = pageSize.width * 3;
      while (--row >= 0) {
        if (pixelRows[row] != null) {
          byte[] o = pixelRows[row];
          int j = 0;
          int x1 = 0;
          while (j < o.length) {
            int lim = o[j++] << 16 | o[j++] << 8 | o[j++];
            int px = (lim >> sr & pr) * gs / pr << sri | (lim >> sg & pg) * fm / pg << sgi | (lim & pb) * lm / pb;
            o[x1++] = (byte) (px >> 16);
            o[x1++] = (byte) (px >> 8);
            o[x1++] = (byte) px;
          }
        }
      }
      recompute = true;
      break;
    }
    default:
      break;
    }
    // fillFlag and markerValue become all ones at the new depth: depth 15 gives 0x7FFF.
    if (recompute) {
      this.fillFlag = (1 << bpp) - 1;
      this.markerValue = this.fillFlag;
      this.redBits = rbits;
      this.greenBits = gbits;
      this.blueBits = bbits;
    }
  }

  /*
   * mark part of page painted
   */
  private void markDirty(int x, int y, int width, int height) {
    // Grows dirtyBounds with unionRect, then checks only the most recently added rectangle; a new
    // one that shares its columns and touches it above or below, or shares its rows and touches it
    // left or right, is merged into it instead of appended. Drawing row (10,20,30,1) after
    // (10,19,30,1) merges, since 19 + 1 = 20.
    Rectangle r = new Rectangle(x, y, width, height);
    if (dirtyBounds != null) {
      unionRect(dirtyBounds, r);
      /*
       * if rectangles stack or queue, merge them
       */
      Rectangle l = (Rectangle) dirtyRects.lastElement();
      if ((l.x == r.x && l.width == r.width) && ((l.y + l.height == r.y) || (l.y == r.y + r.height))) {
        unionRect(l, r);
        return;
      } else if ((l.y == r.y && l.height == r.height) && ((l.x + l.width == r.x) || (l.x == r.x + r.width))) {
        unionRect(l, r);
        return;
      }
    } else {
      /*
       * first time, create list of dirty rectangles
       */
      dirtyBounds = new Rectangle(r);
      // The first painted area starts both the bounds and the list, so dirtyRects is non-null
      // whenever dirtyBounds is.
      dirtyRects = new Vector();
    }
    dirtyRects.addElement(r);
  }

  /*
   * adjust dirty rectangles to best fit dirty areas
   */
  private int mergeRects() {
    // Three passes shrink the list: same-row merges, same-column merges, then merges of any two
    // rectangles whose common bounds waste under 10 percent. No merge may exceed maxBandSize
    // pixels. The result is the largest remaining area, used by flushPage to size its buffer.
    int maxArea = 0;
    int i;
    int j;
    int xi;
    int yi;
    int xj;
    int yj;
    int x0;
    int y0;
    int x1;
    int y1;
    final int maxBandSize = 1000000;
    final int _size = 2;
    Rectangle s;
    Rectangle t;
    i = dirtyRects.size();
    Rectangle[] rects = new Rectangle[i];
    // The array is a snapshot of the list. Walking i downward and removing entry i only shifts
    // entries above i, which have been handled, so list index i and rects[i] stay aligned.
    dirtyRects.copyInto(rects);
    while (--i >= 0) {
      /*
       * conform horizontally
       */
      s = rects[i];
      // With _size 2 each rectangle is widened outward to multiples of 4: x 5, width 6 becomes x0
      // 4 and x1 (11 + 3) >> 2 << 2 = 12, width 8.
      x0 = s.x >> _size << _size;
      y0 = s.y >> _size << _size;
      x1 = s.x + s.width + (1 << _size) - 1 >> _size << _size;
      y1 = s.y + s.height + (1 << _size) - 1 >> _size << _size;
      s.setBounds(x0, y0, x1 - x0, y1 - y0);
      j = i;
      while (--j >= 0) {
        /*
         * must be on the same rows, and overlap
         */
        t = rects[j];
        xi = t.x;
        xj = t.x + t.width;
        yi = t.y;
        yj = t.y + t.height;
        // Only rectangles covering exactly the same rows merge here; spans that overlap or touch
        // at an end count, and the lower-index rectangle absorbs the higher one.
        if (y0 == yi && y1 == yj) {
          /*
           * if rectangle ranges overlap horizontally
           */
          if ((x0 >= xi && x0 <= xj) || (xi >= x0 && xi <= x1) || (x1 >= xi && x1 <= xj) || (xj >= x0 && xj <= x1)) {
            /*
             * merge the two
             */
            xi = x0 < xi ? x0 : xi;
            xj = x1 > xj ? x1 : xj;
            /*
             * just make sure merge doesn't exceed max size allowed
             */
            if ((xj - xi) * t.height <= maxBandSize) {
              /*
               * merge dirty rect s into absorber t
               */
              t.x = xi;
              t.width = xj - xi;
              /*
               * rectangle is gone, next outer please
               */
              dirtyRects.removeElementAt(i);
              break;
            }
          }
        }
      }
    }
    // copyInto refills the front of the snapshot; slots past the new size keep stale entries that
    // the loop bound never reaches.
    i = dirtyRects.size();
    dirtyRects.copyInto(rects);
    while (--i >= 0) {
      /*
       * conform vertically
       */
      s = rects[i];
      x0 = s.x;
      y0 = s.y;
      x1 = s.x + s.width;
      y1 = s.y + s.height;
      j = i;
      while (--j >= 0) {
        /*
         * must be in the same columns, and overlap
         */
        t = rects[j];
        xi = t.x;
        xj = t.x + t.width;
        yi = t.y;
        yj = t.y + t.height;
        /*
         * if rectangle ranges overlap vertically
         */
        if (x0 == xi && x1 == xj) {
          // Same column span required; vertical ranges that overlap or touch are joined into the
          // lower-index rectangle if the result stays within maxBandSize.
          if ((y0 >= yi && y0 <= yj) || (yi >= y0 && yi <= y1) || (y1 >= yi && y1 <= yj) || (yj >= y0 && yj <= y1)) {
            /*
             * expand range
             */
            yi = y0 < yi ? y0 : yi;
            yj = y1 > yj ? y1 : yj;
            /*
             * just make sure merge doesn't exceed max size allowed
             */
            if ((yj - yi) * t.width <= maxBandSize) {
              /*
               * merge dirty rect s into absorber t
               */
              t.y = yi;
              t.height = yj - yi;
              /*
               * rectangle is gone, next outer please
               */
              dirtyRects.removeElementAt(i);
              break;
            }
          }
        }
      }
    }
    /*
     * count rectangles again in case any has joined another
     */
    i = dirtyRects.size();
    dirtyRects.copyInto(rects);
    while (--i >= 0) {
      /*
       * merge rectangles whose common bounds waste little space
       */
      s = rects[i];
      x0 = s.x;
      y0 = s.y;
      x1 = s.x + s.width;
      y1 = s.y + s.height;
      j = i;
      while (--j >= 0) {
        t = rects[j];
        xi = t.x;
        yi = t.y;
        xj = t.x + t.width;
        yj = t.y + t.height;
        /*
         * expand dimension
         */
        int py = y0 < yi ? y0 : yi;
        // Common bounds of s and t; merging goes ahead only when their area is at most maxBandSize
        // and under 110 percent of the two areas added. Two 100x10 strips stacked at y 0 and y 10
        // give 2000 against 2200 and merge; two small squares far apart do not.
        int qy = y1 < yj ? yj : y1;
        int px = x0 < xi ? x0 : xi;
        int qx = x1 < xj ? xj : x1;
        /*
         * get size of potential merge
         */
        int si = (qx - px) * (qy - py);
        /*
         * make sure less than maximum area, up to 10% waste
         */
        if (si > maxBandSize || si >= (((x1 - x0) * (y1 - y0) + (xj - xi) * (yj - yi)) * 11 / 10))
          continue;
        /*
         * merge dirty rect s into absorber t
         */
        t.setBounds(px, py, qx - px, qy - py);
        dirtyRects.removeElementAt(i);
        s = null;
        break;
      }
      /*
       * if rectangle is still in dirty list
       */
      if (s != null) {
        // A rectangle absorbed into t is not counted; t has a lower index, so its grown area is
        // counted when the loop reaches it.
        int area = s.width * s.height;
        if (area > maxArea)
          maxArea = area;
      }
    }
    return maxArea;
  }

  /**
   * p is a 1-bit mask with rows of (width + 7) / 8 bytes; set bits paint the inherited
   * foregroundColor at (x, y) in the current format. Unpainted rows are created first with the
   * page background, and the whole box is marked dirty when it has a size.
   */
  public void drawBitmap(byte[] p, int x, int y, int width, int height, int left, int max) {
    int col = foregroundColor;
    int mcol = markerValue;
    int rows = height;
    switch (colorMode2) {
    case 0: {
      int off = 0;
      int scan = 0;
      while (scan < height) {
        int line = y + scan;
        if (line >= 0) {
          byte[] rb = pixelRows[line];
          if (rb == null) {
            rb = new byte[rowBytes];
            pixelRows[line] = rb;
            int xi = rb.length;
            /*
             * fill 1s, the initial page color
             */
            while (--xi >= 0)
              rb[xi] = (byte) 0xFF;
          }
          // Mode 0 walks rows top down and skips rows above the page, continuing with the next.
          copyMonoBits(p, off, 0, rb, 0, x, width, false);
        }
        off += width + 7 >> 3;
        scan++;
      }
      break;
    }
    case 1: {
      // Moves one bit of the color to bit 7: col 5 (binary 101) gives r = 0x80, g = 0, b = 0x80.
      int r = col >>> 2 << 31 >>> 24;
      int g = col >>> 1 << 31 >>> 24;
      int b = col << 31 >>> 24;
      int byteLen = rowBytes / 3;
      // Modes 1 to 4 walk rows bottom up, so the first row above the page ends the loop; every
      // remaining row is above it too.
      while (--height >= 0) {
        int off = height * (width + 7 >>> 3);
        int line = y + height;
        if (line < 0)
          break;
        byte[] rb = pixelRows[line];
        if (rb == null) {
          rb = new byte[rowBytes];
          pixelRows[line] = rb;
          /*
           * 1 bits means background, so fill it all
           */
          int xi = rb.length;
          while (--xi >= 0)
            rb[xi] = (byte) 0xFF;
        }
        int xi = width;
        while (--xi >= 0) {
          /*
           * for each set bit apply foreground color to the three bit planes
           */
          if ((p[off + (xi >> 3)] & (0x80 >> (xi & 7))) != 0) {
            int bi = x + xi >>> 3;
            int shift = x + xi & 7;
            // The mask clears the target bit and the OR sets it from the color: shift 3 gives
            // 0xFF7F >>> 3 = 0x1FEF, whose low byte 0xEF clears bit 4, then 0x80 >>> 3 = 0x10 may
            // set it. The same bit is written in all three planes.
            rb[bi] &= 0xFF7F >>> shift;
            rb[bi] |= r >>> shift;
            int ri = bi + byteLen;
            rb[ri] &= 0xFF7F >>> shift;
            rb[ri] |= g >>> shift;
            int yi = ri + byteLen;
            rb[yi] &= 0xFF7F >>> shift;
            rb[yi] |= b >>> shift;
          }
        }
      }
      break;
    }
    case 2:
      while (--height >= 0) {
        int off = height * (width + 7 >>> 3);
        int line = y + height;
        if (line < 0)
          break;
        byte[] rb = pixelRows[line];
        if (rb == null) {
          rb = new byte[rowBytes];
          pixelRows[line] = rb;
          /*
           * fill with the background value
           */
          int xi = rb.length;
          while (--xi >= 0)
            rb[xi] = (byte) mcol;
        }
        int xi = width;
        while (--xi >= 0) {
          if ((p[off + (xi >>> 3)] & (0x80 >>> (xi & 7))) != 0) {
            rb[x + xi] = (byte) col;
          }
        }
      }
      break;
    case 3:
      while (--height >= 0) {
        int off = height * (width + 7 >>> 3);
        int line = y + height;
        if (line < 0)
          break;
        byte[] rb = pixelRows[line];
        if (rb == null) {
          rb = new byte[rowBytes];
          pixelRows[line] = rb;
          /*
           * fill with the background value
           */
          int xi = rb.length;
          // The background is written two bytes at a time from the end of the row, low byte at the
          // odd index and high byte before it.
          while (--xi > 0) {
            rb[xi--] = (byte) mcol;
            rb[xi] = (byte) (mcol >> 8);
          }
        }
        int xi = width;
        while (--xi >= 0) {
          if ((p[off + (xi >>> 3)] & (0x80 >>> (xi & 7))) != 0) {
            int scanIndex = (x + xi) << 1;
            rb[scanIndex] = (byte) ((col >> 8) & 0xFF);
            rb[scanIndex + 1] = (byte) (col & 0xFF);
          }
        }
      }
      break;
    case 4:
      while (--height >= 0) {
        int off = height * (width + 7 >>> 3);
        int line = y + height;
        if (line < 0)
          break;
        byte[] rb = pixelRows[line];
        if (rb == null) {
          rb = new byte[rowBytes];
          pixelRows[line] = rb;
          /*
           * fill with the background value
           */
          int xi = rb.length;
          while (--xi > 0) {
            rb[xi--] = (byte) mcol;
            rb[xi--] = (byte) (mcol >> 8);
            rb[xi] = (byte) (mcol >> 16);
          }
        }
        int xi = width;
        while (--xi >= 0) {
          if ((p[off + (xi >> 3)] & (0x80 >> (xi & 7))) != 0) {
            int scanIndex = (x + xi) * 3;
            rb[scanIndex] = (byte) ((col >> 16) & 0xFF);
            rb[scanIndex + 1] = (byte) ((col >> 8) & 0xFF);
            rb[scanIndex + 2] = (byte) (col & 0xFF);
          }
        }
      }
      break;
    default:
      break;
    }
    // height has been counted down by the loops, so the saved rows value gives the dirty height.
    if (width > 0 && rows > 0)
      markDirty(x, y, width, rows);
  }

  public int measureString(String s, int x, int y) {
    // Text starting off the page returns 0 without a call. Otherwise the printer draws the
    // characters itself, so nothing goes into the page buffer and no area is marked dirty; its
    // result is returned.
    if (x >= pageSize.width || y >= pageSize.height)
      return 0;
    return printer.m_drawresidentchars(s, x, y, foregroundColor);
  }

  /**
   * p holds one line of pattern bits. With swap false they run along row y + pat * jsy from x;
   * with swap true they run down column x - pat * jsx from y. Each bit covers a jsx by jsy cell,
   * the PCL resolution over the raster resolution: 300 over 100 gives 3.
   */
  public void drawPattern(byte[] p, int x, int y, int width, int pat, boolean swap) {
    final byte[] patarray = { (byte) 0x00 };
    int jsx = pclResolutionX / rasterResolutionX;
    int jsy = pclResolutionY / rasterResolutionY;
    int trans = markerValue;
    int col = foregroundColor;
    /*
     * pattern bits, the next one in the sign bit
     */
    int bt = 0;
    /*
     * amount of bits available in bt
     */
    int bl = 0;
    /*
     * amount of bits remaining to be processed
     */
    int iw = 1;
    int minx = 0;
    int maxx = 0;
    int miny;
    int maxy;
    int plen = p.length;
    /*
     * find beginning of solid bits (if any)
     */
    int ib = 0;
    // Zero bytes at both ends are trimmed and the span turned into bit indices: p = {0, 0, 0xF0,
    // 0} gives ib 16 and ie 24, so at most 8 bits are drawn.
    while (ib < p.length && p[ib] == 0)
      ib++;
    /*
     * no bits, no pattern
     */
    if (ib == p.length)
      return;
    /*
     * find end of bits
     */
    int ie = p.length;
    while (--ie > 0 && p[ie] == 0) {
    }
    if (ie < ib)
      return;
    /*
     * byte indices to bit indices
     */
    ib <<= 3;
    ie++;
    ie <<= 3;
    int ix;
    int iy;
    if (swap) {
      // A start above the page advances ib and shortens iw by whole cells: iy -6 with jsy 3 adds 2
      // to ib and removes 2 from iw.
      ix = x - pat * jsx;
      iy = y + ib * jsy;
      iw = width - ib;
      if (iw + ib > ie)
        iw = ie - ib;
      /*
       * if bits upward of page
       */
      if (iy < 0) {
        ib -= iy / jsy;
        iw += iy / jsy;
        iy = 0;
      }
      if (iy >= pageSize.height || ix < 0 || ix >= pageSize.width)
        return;
      /*
       * if bits off end of page
       */
      if (iy + iw * jsy >= pageSize.height)
        iw = (pageSize.height - iy) / jsy;
    } else {
      iy = y + pat * jsy;
      ix = x + ib * jsx;
      iw = width - ib;
      if (iw + ib > ie)
        iw = ie - ib;
      if (ix < 0) {
        ib -= ix / jsx;
        iw += ix / jsx;
        ix = 0;
      }
      if (ix >= pageSize.width || iy < 0 || iy >= pageSize.height)
        return;
      /*
       * if bits off end of page
       */
      if (ix + iw * jsx >= pageSize.width)
        iw = (pageSize.width - ix) / jsx;
    }
    /*
     * all rasters have same size
     */
    final int rowLen = rowBytes;
    final byte[][] scans = pixelRows;
    if (swap) {
      if (plen > 0) {
        if (ib != 0) {
          /*
           * partial first byte
           */
          int skip = ib & 7;
          ib >>= 3;
          if (ib >= plen)
            return;
          // The current byte sits in the top 8 bits of bt so bt < 0 tests the next bit; shifts
          // bind below addition, so this shifts by 24 + skip. ib 19 reads byte 2 with skip 3,
          // leaving its last 5 bits and bl 5.
          bt = p[ib++] << 24 + skip;
          bl = 8 - skip;
        } else {
          bt = p[ib++] << 24;
          bl = 8;
        }
      }
      int ixt = iw;
      // ii is the number of bits taken from the current byte, never more than the cells left in
      // ixt.
      int ii = Math.min(bl, ixt);
      int ity = iy;
      minx = ix;
      // The dirty box is set before drawing: one cell wide plus one, and the full run tall plus
      // one.
      maxx = ix + jsx + 1;
      miny = ity;
      maxy = ity + ixt * jsy + 1;
      switch (colorMode2) {
      case 0:
        if (jsx == 1 && jsy == 1) {
          /*
           * special case for 1:1 rendering
           */
          int xbt = ix >>> 3;
          // At 1:1 each set bit clears one pixel bit in a fixed byte of successive rows: ix 10
          // uses byte 1 and 0xFF7F >>> 2 = 0x3FDF, whose low byte 0xDF clears bit 5.
          int xf = 0xFF7F >>> (ix & 0x07);
          while (ixt > 0) {
            ixt -= ii;
            while (--ii >= 0) {
              if (bt < 0) {
                byte[] scan = scans[ity];
                if (scan == null) {
                  scan = new byte[rowLen];
                  scans[ity] = scan;
                  int xi = rowLen;
                  while (--xi >= 0)
                    scan[xi] = -1;
                }
                scan[xbt] &= (byte) xf;
              }
              ity++;
              bt <<= 1;
            }
            // The run stops at the end of p even if cells remain in ixt.
            if (ib >= plen)
              break;
            /*
             * read next byte
             */
            bt = p[ib++] << 24;
            ii = ixt < 8 ? ixt : 8;
          }
          break;
        }
        while (ixt > 0) {
          ixt -= ii;
          while (--ii >= 0) {
            if (bt < 0) {
              for (int j = ity; j < ity + jsy; j++) {
                byte[] scan = scans[j];
                if (scan == null) {
                  scan = new byte[rowLen];
                  scans[j] = scan;
                  int xi = rowLen;
                  while (--xi >= 0)
                    scan[xi] = -1;
                }
                // Rows are created white (all bits set) first; then copyPatternBits is called with
                // the one-byte zero array at the cell's column for each of the jsy rows.
                copyPatternBits(patarray, 0, 0, scan, 0, ix / jsx, 1, jsx, false);
              }
            }
            ity += jsy;
            bt <<= 1;
          }
          if (ib >= plen)
            break;
          /*
           * read next byte
           */
          bt = p[ib++] << 24;
          ii = ixt < 8 ? ixt : 8;
        }
        break;
      case 1: {
        int xbt = rowLen / 3;
        while (ixt > 0) {
          ixt -= ii;
          while (--ii >= 0) {
            if (bt < 0) {
              for (int j = ity; j < ity + jsy; j++) {
                byte[] scan = scans[j];
                if (scan == null) {
                  scan = new byte[rowLen];
                  scans[j] = scan;
                  int xi = rowLen;
                  while (--xi >= 0)
                    scan[xi] = -1;
                }
                copyPatternBits(patarray, 0, 0, scan, 0, ix / jsx, 1, jsx, true);
                copyPatternBits(patarray, 0, 0, scan, xbt, ix / jsx, 1, jsx, true);
                copyPatternBits(patarray, 0, 0, scan, xbt << 1, ix / jsx, 1, jsx, true);
              }
            }
            ity += jsy;
            bt <<= 1;
          }
          if (ib >= plen)
            break;
          /*
           * read next byte
           */
          bt = p[ib++] << 24;
          ii = ixt < 8 ? ixt : 8;
        }
        break;
      }
      case 2:
        while (ixt > 0) {
          ixt -= ii;
          while (--ii >= 0) {
            if (bt < 0) {
              for (int j = ity; j < ity + jsy; j++) {
                byte[] scan = scans[j];
                if (scan == null) {
                  scan = new byte[rowLen];
                  scans[j] = scan;
                  int xi = rowLen;
                  while (--xi >= 0)
                    scan[xi] = (byte) trans;
                }
                // Mode 2 writes the low byte of the color into the jsx bytes of the cell on each
                // of its rows.
                for (int k = ix; k < ix + jsx; k++) {
                  scan[k] = (byte) col;
                }
              }
            }
            ity += jsy;
            bt <<= 1;
          }
          if (ib >= plen)
            break;
          /*
           * read next byte
           */
          bt = p[ib++] << 24;
          ii = ixt < 8 ? ixt : 8;
        }
        break;
      case 3:
        while (ixt > 0) {
          ixt -= ii;
          while (--ii >= 0) {
            if (bt < 0) {
              for (int j = ity; j < ity + jsy; j++) {
                byte[] scan = scans[j];
                if (scan == null) {
                  scan = new byte[rowLen];
                  scans[j] = scan;
                  int xi = rowLen;
                  while (--xi > 0) {
                    scan[xi--] = (byte) trans;
                    scan[xi] = (byte) (trans >> 8);
                  }
                }
                // Mode 3 writes each pixel as two bytes, high first, starting at byte ix * 2.
                int scanIndex = ix << 1;
                for (int k = 0; k < jsx; k++) {
                  scan[scanIndex++] = (byte) (col >> 8);
                  scan[scanIndex++] = (byte) col;
                }
              }
            }
            // The row step is jsy per pattern bit, as in modes 0 to 2.
            ity += jsy;
            bt <<= 1;
          }
          if (ib >= plen)
            break;
          /*
           * read next byte
           */
          bt = p[ib++] << 24;
          ii = ixt < 8 ? ixt : 8;
        }
        break;
      case 4:
        while (ixt > 0) {
          ixt -= ii;
          while (--ii >= 0) {
            if (bt < 0) {
              for (int j = ity; j < ity + jsy; j++) {
                byte[] scan = scans[j];
                if (scan == null) {
                  scan = new byte[rowLen];
                  scans[j] = scan;
                  int xi = rowLen;
                  while (--xi > 0) {
                    scan[xi--] = (byte) trans;
                    scan[xi--] = (byte) (trans >> 8);
                    scan[xi] = (byte) (trans >> 16);
                  }
                }
                int scanIndex = ix * 3;
                for (int k = 0; k < jsx; k++) {
                  scan[scanIndex++] = (byte) (col >> 16);
                  scan[scanIndex++] = (byte) (col >> 8);
                  scan[scanIndex++] = (byte) col;
                }
              }
            }
            // The row step is jsy per pattern bit, as in modes 0 to 2.
            ity += jsy;
            bt <<= 1;
          }
          if (ib >= plen)
            break;
          /*
           * read next byte
           */
          bt = p[ib++] << 24;
          ii = ixt < 8 ? ixt : 8;
        }
        break;
      default:
        break;
      }
    } else {
      // Horizontal runs cover rows iy to iy + jsy; minx and maxx are found while drawing, except
      // in modes 0 and 1, which cover the whole run.
      int ixt = iw;
      int ii = Math.min(bl, ixt);
      int itx = ix;
      miny = iy;
      maxy = iy + jsy + 1;
      switch (colorMode2) {
      case 0:
        if (jsx != 1 || jsy != 1) {
          for (int j = iy; j < iy + jsy; j++) {
            byte[] scan = scans[j];
            if (scan == null) {
              scan = new byte[rowLen];
              scans[j] = scan;
              int xi = rowLen;
              while (--xi >= 0)
                scan[xi] = (byte) 0xFF;
            }
            copyPatternBits(p, 0, ib, scan, 0, itx / jsx, ixt, jsx, false);
          }
        } else {
          byte[] scan = scans[iy];
          if (scan == null) {
            scan = new byte[rowLen];
            scans[iy] = scan;
            int xi = rowLen;
            while (--xi >= 0)
              scan[xi] = (byte) 0xFF;
          }
          // At 1:1 the bit span from ib is copied straight into the row; scaled output uses
          // copyPatternBits per row instead.
          copyMonoBits(p, 0, ib, scan, 0, ix, ixt, false);
        }
        minx = itx;
        maxx = itx + ixt * jsx + 1;
        break;
      case 1: {
        int xbt = rowLen / 3;
        for (int j = iy; j < iy + jsy; j++) {
          byte[] scan = scans[j];
          if (scan == null) {
            scan = new byte[rowLen];
            scans[j] = scan;
            int xi = rowLen;
            while (--xi >= 0)
              scan[xi] = (byte) 0xFF;
          }
          // The same bits are copied into the red, green and blue planes at offsets 0, xbt and 2 *
          // xbt.
          copyPatternBits(p, 0, ib, scan, 0, itx / jsx, ixt, jsx, false);
          copyPatternBits(p, 0, ib, scan, xbt, itx / jsx, ixt, jsx, false);
          copyPatternBits(p, 0, ib, scan, xbt << 1, itx / jsx, ixt, jsx, false);
        }
        minx = itx;
        maxx = itx + ixt * jsx + 1;
        break;
      }
      case 2:
        if (plen > 0) {
          if (ib != 0) {
            /*
             * partial first byte
             */
            int skip = ib & 7;
            ib >>= 3;
            if (ib >= plen)
              return;
            bt = p[ib++] << 24 + skip;
            ii = 8 - skip;
          } else {
            bt = p[ib++] << 24;
            ii = 8;
          }
        }
        // All jsy rows of the cell height are created before drawing, filled with the background
        // value.
        for (int j = 0; j < jsy; j++) {
          /*
           * allocate output rows if necessary
           */
          if (scans[iy + j] == null) {
            byte[] scan = new byte[rowLen];
            scans[iy + j] = scan;
            int xi = rowLen;
            while (--xi >= 0)
              scan[xi] = (byte) trans;
          }
        }
        while (ixt > 0) {
          ixt -= ii;
          while (--ii >= 0) {
            if (bt < 0) {
              /*
               * fill in the bits
               */
              for (int k = 0; k < jsy; k++) {
                byte[] scan = scans[iy + k];
                for (int l = itx; l < itx + jsx; l++)
                  scan[l] = (byte) col;
              }
              // minx 0 doubles as unset, so the first painted cell's x is recorded; maxx ends one
              // past the last painted cell plus one.
              if (minx == 0)
                minx = itx;
              maxx = itx + jsx + 1;
            }
            /*
             * advance one cell in x direction
             */
            itx += jsx;
            bt <<= 1;
          }
          if (ib >= plen)
            break;
          bt = p[ib++] << 24;
          ii = ixt < 8 ? ixt : 8;
        }
        break;
      case 3:
        if (plen > 0) {
          if (ib != 0) {
            /*
             * partial first byte
             */
            int skip = ib & 7;
            ib >>= 3;
            if (ib >= plen)
              return;
            bt = p[ib++] << 24 + skip;
            ii = 8 - skip;
          } else {
            bt = p[ib++] << 24;
            ii = 8;
          }
        }
        for (int j = 0; j < jsy; j++) {
          /*
           * allocate output rows if necessary
           */
          if (scans[iy + j] == null) {
            byte[] scan = new byte[rowLen];
            scans[iy + j] = scan;
            int xi = rowLen;
            while (--xi > 0) {
              scan[xi--] = (byte) trans;
              scan[xi] = (byte) (trans >> 8);
            }
          }
        }
        while (ixt > 0) {
          ixt -= ii;
          while (--ii >= 0) {
            if (bt < 0) {
              if (minx == 0)
                minx = itx;
              /*
               * fill in the bits
               */
              for (int k = 0; k < jsy; k++) {
                // Mode 3 stores two bytes per pixel, so the cell starts at byte itx * 2.
                int scanIndex = itx << 1;
                byte[] scan = scans[iy + k];
                for (int l = 0; l < jsx; l++) {
                  scan[scanIndex++] = (byte) (col >> 8);
                  scan[scanIndex++] = (byte) col;
                }
              }
              // In modes 3 and 4 maxx ends just past the last painted cell.
              maxx = itx + jsx;
            }
            /*
             * advance one cell in x direction
             */
            itx += jsx;
            bt <<= 1;
          }
          if (ib >= plen)
            break;
          bt = p[ib++] << 24;
          ii = ixt < 8 ? ixt : 8;
        }
        break;
      case 4:
        if (plen > 0) {
          if (ib != 0) {
            /*
             * partial first byte
             */
            int skip = ib & 7;
            ib >>= 3;
            if (ib >= plen)
              return;
            bt = p[ib++] << 24 + skip;
            ii = 8 - skip;
          } else {
            bt = p[ib++] << 24;
            ii = 8;
          }
        }
        for (int j = 0; j < jsy; j++) {
          /*
           * allocate output rows if necessary
           */
          if (scans[iy + j] == null) {
            byte[] scan = new byte[rowLen];
            scans[iy + j] = scan;
            int xi = rowLen;
            while (--xi > 0) {
              scan[xi--] = (byte) trans;
              scan[xi--] = (byte) (trans >> 8);
              scan[xi] = (byte) (trans >> 16);
            }
          }
        }
        while (ixt > 0) {
          ixt -= ii;
          while (--ii >= 0) {
            if (bt < 0) {
              if (minx == 0)
                minx = itx;
              /*
               * fill in the bits
               */
              for (int k = 0; k < jsy; k++) {
                byte[] scan = scans[iy + k];
                int scanIndex = itx * 3;
                for (int l = 0; l < jsx; l++) {
                  scan[scanIndex++] = (byte) (col >> 16);
                  scan[scanIndex++] = (byte) (col >> 8);
                  scan[scanIndex++] = (byte) col;
                }
              }
              maxx = itx + jsx;
            }
            /*
             * advance one cell in x direction
             */
            itx += jsx;
            bt <<= 1;
          }
          if (ib >= plen)
            break;
          bt = p[ib++] << 24;
          ii = ixt < 8 ? ixt : 8;
        }
        break;
      default:
        break;
      }
    }
    // Nothing painted leaves minx and maxx at 0, so no area is marked.
    if (maxx <= minx || maxy <= miny)
      return;
    markDirty(minx, miny, maxx - minx, maxy - miny);
  }

  /**
   * Draws one line of pixel values with the same geometry and clipping as drawPattern. Values
   * equal to markerValue under pixelMask are trimmed from both ends; inside the run, values equal
   * to markerValue under fillFlag are skipped. convertPixels is called on the span first. A depth
   * larger than the buffer format throws an Exception, rethrown unchecked through sneakyThrow.
   */
  public void drawIntPattern(int[] external_pat_main, int x, int y, int external_wid_main, int pat,
    boolean external_fmt_main) {
    try {
      final int jsx = pclResolutionX / rasterResolutionX;
      final int jsy = pclResolutionY / rasterResolutionY;
      final int m_mask = pixelMask;
      final int m_trans = markerValue;
      int m_depth = redBits + greenBits + blueBits;
      if (m_depth == 0)
        m_depth = defaultBitDepth;
      int minX = 0;
      int minY = 0;
      int maxX = 0;
      int maxY = 0;
      /*
       * skip transparent pixels at both ends
       */
      int first = 0;
      // Trimming uses pixelMask, while the painting loops below test with fillFlag.
      while (first < external_pat_main.length && (external_pat_main[first] & m_mask) == m_trans)
        first++;
      if (first == external_pat_main.length)
        return;
      int last = external_pat_main.length;
      while (--last > 0 && (external_pat_main[last] & m_mask) == m_trans) {
      }
      if (last < first)
        return;
      final int m_max = fillFlag;
      final int m_value = markerValue;
      last++;
      int ix;
      int iy;
      int j = first;
      int wid;
      if (external_fmt_main) {
        // Vertical run in column x - pat * jsx, clipped the same way as drawPattern: a start above
        // the page moves j forward and shortens wid.
        ix = x - pat * jsx;
        iy = y + j * jsy;
        wid = external_wid_main - j;
        if (wid + j > last)
          wid = last - j;
        if (iy < 0) {
          j -= iy / jsy;
          wid += iy / jsy;
          iy = 0;
        }
        if (iy >= pageSize.height || ix < 0 || ix >= pageSize.width)
          return;
        /*
         * off end of page
         */
        if (iy + wid * jsy >= pageSize.height) {
          wid = (pageSize.height - iy) / jsy;
        }
      } else {
        iy = y + pat * jsy;
        ix = x + j * jsx;
        wid = external_wid_main - j;
        if (wid + j > last)
          wid = last - j;
        if (ix < 0) {
          j -= ix / jsx;
          wid += ix / jsx;
          ix = 0;
        }
        if (ix >= pageSize.width || iy < 0 || iy >= pageSize.height) {
          return; /* off top/bottom of page */
        }
        if (ix + wid * jsx >= pageSize.width) {
          /*
           * off end of page
           */
          wid = (pageSize.width - ix) / jsx;
        }
      }
      // convertPixels works on the entries from j for wid entries, the only ones read below.
      convertPixels(external_pat_main, j, wid);
      final int rowLen = rowBytes;
      final byte[][] scans = pixelRows;
      if (external_fmt_main) {
        int row = iy;
        minX = ix;
        // A vertical run is one cell wide, columns ix up to ix + jsx.
        maxX = ix + jsx;
        switch (colorMode2) {
        case 0:
          if (m_depth > 1) {
            throw new Exception("color depth mismatch aaby_pb=1, input=" + m_depth);
          }
          while (wid-- > 0) {
            if ((external_pat_main[j++] & m_max) != m_value) {
              if (minY == 0)
                minY = row;
              maxY = row + jsy;
              for (int r = row; r < maxY; r++) {
                byte[] imgSc = scans[r];
                if (imgSc == null) {
                  imgSc = new byte[rowLen];
                  scans[r] = imgSc;
                  int l = imgSc.length;
                  while (--l >= 0)
                    imgSc[l] = (byte) 0xFF;
                }
                for (int c = ix; c < maxX; c++)
                  imgSc[c >>> 3] &= ~(0x80 >>> (c & 7));
              }
            }
            row += jsy;
          }
          break;
        case 1: {
          if (m_depth > 3) {
            throw new Exception("color depth mismatch aaby_pb=3, input=" + m_depth);
          }
          int b = rowLen / 3;
          while (wid-- > 0) {
            int pixel = external_pat_main[j++];
            if ((pixel & m_max) != m_value) {
              if (minY == 0)
                minY = row;
              maxY = row + jsy;
              for (int r = row; r < maxY; r++) {
                byte[] imgSc = scans[r];
                if (imgSc == null) {
                  imgSc = new byte[rowLen];
                  scans[r] = imgSc;
                  int l = imgSc.length;
                  while (--l >= 0)
                    imgSc[l] = (byte) 0xFF;
                }
                for (int c = ix; c < maxX; c++) {
                  int yk = c >>> 3;
                  int xf = c & 7;
                  int mask = 0xFF7F >> xf;
                  imgSc[yk] &= mask;
                  // Each plane gets one bit of the 3-bit value moved to bit 7 and shifted to the
                  // pixel: value 6 at xf 2 sets 0x20 in the red and green planes and clears the
                  // blue one.
                  imgSc[yk] |= (pixel & 4) << 5 >> xf;
                  int gk = yk + b;
                  imgSc[gk] &= mask;
                  imgSc[gk] |= (pixel & 2) << 6 >> xf;
                  int bk = gk + b;
                  imgSc[bk] &= mask;
                  imgSc[bk] |= (pixel & 1) << 7 >> xf;
                }
              }
            }
            row += jsy;
          }
          break;
        }
        case 2:
          if (m_depth > 8) {
            throw new Exception("color depth mismatch aaby_pb=8, input=" + m_depth);
          }
          while (wid-- > 0) {
            int pixel = external_pat_main[j++];
            if ((pixel & m_max) != m_value) {
              if (minY == 0)
                minY = row;
              maxY = row + jsy;
              for (int r = row; r < maxY; r++) {
                byte[] imgSc = scans[r];
                if (imgSc == null) {
                  imgSc = new byte[rowLen];
                  scans[r] = imgSc;
                  int l = imgSc.length;
                  while (--l >= 0)
                    imgSc[l] = (byte) m_value;
                }
                // One byte per pixel, the low byte of the value.
                for (int c = ix; c < maxX; c++)
                  imgSc[c] = (byte) pixel;
              }
            }
            row += jsy;
          }
          break;
        case 3:
          if (m_depth > 16) {
            throw new Exception("color depth mismatch aaby_pb=16, input=" + m_depth);
          }
          while (wid-- > 0) {
            int pixel = external_pat_main[j++];
            if ((pixel & m_max) != m_value) {
              if (minY == 0)
                minY = row;
              maxY = row + jsy;
              for (int r = row; r < maxY; r++) {
                byte[] imgSc = scans[r];
                if (imgSc == null) {
                  imgSc = new byte[rowLen];
                  scans[r] = imgSc;
                  int l = imgSc.length;
                  while (--l > 0) {
                    imgSc[l--] = (byte) m_value;
                    imgSc[l] = (byte) (m_value >> 8);
                  }
                }
                for (int c = ix; c < maxX; c++) {
                  // Two bytes per pixel, high byte first.
                  imgSc[c << 1] = (byte) (pixel >> 8);
                  imgSc[(c << 1) + 1] = (byte) pixel;
                }
              }
            }
            row += jsy;
          }
          break;
        case 4:
          if (m_depth > 24) {
            throw new Exception("color depth mismatch aaby_pb=24, input=" + m_depth);
          }
          while (wid-- > 0) {
            int pixel = external_pat_main[j++];
            if ((pixel & m_max) != m_value) {
              if (minY == 0)
                minY = row;
              maxY = row + jsy;
              for (int r = row; r < maxY; r++) {
                byte[] imgSc = scans[r];
                if (imgSc == null) {
                  imgSc = new byte[rowLen];
                  scans[r] = imgSc;
                  int l = imgSc.length;
                  while (--l > 0) {
                    imgSc[l--] = (byte) m_value;
                    imgSc[l--] = (byte) (m_value >> 8);
                    imgSc[l] = (byte) (m_value >> 16);
                  }
                }
                for (int c = ix; c < maxX; c++) {
                  // Three bytes per pixel, high to low.
                  imgSc[c * 3] = (byte) (pixel >> 16);
                  imgSc[c * 3 + 1] = (byte) (pixel >> 8);
                  imgSc[c * 3 + 2] = (byte) pixel;
                }
              }
            }
            row += jsy;
          }
          break;
        default:
          break;
        }
      } else {
        int col = ix;
        minY = iy;
        maxY = iy + jsy;
        switch (colorMode2) {
        case 0:
          if (m_depth > 1) {
            throw new Exception("color depth mismatch aaby_pb=1, input=" + m_depth);
          }
          while (wid-- > 0) {
            if ((external_pat_main[j++] & m_max) != m_value) {
              if (minX == 0)
                minX = col;
              // Horizontal runs record the first painted column (0 doubles as unset) and extend
              // maxX to the end of each painted cell.
              maxX = col + jsx;
              for (int r = iy; r < maxY; r++) {
                byte[] imgSc = scans[r];
                if (imgSc == null) {
                  imgSc = new byte[rowLen];
                  scans[r] = imgSc;
                  int l = imgSc.length;
                  while (--l >= 0)
                    imgSc[l] = (byte) 0xFF;
                }
                for (int c = col; c < maxX; c++)
                  imgSc[c >>> 3] &= ~(0x80 >>> (c & 7));
              }
            }
            col += jsx;
          }
          break;
        case 1: {
          int b = rowLen / 3;
          while (wid-- > 0) {
            int pixel = external_pat_main[j++];
            if ((pixel & m_max) != m_value) {
              if (minX == 0)
                minX = col;
              maxX = col + jsx;
              for (int r = iy; r < maxY; r++) {
                byte[] imgSc = scans[r];
                if (imgSc == null) {
                  imgSc = new byte[rowLen];
                  scans[r] = imgSc;
                  int l = imgSc.length;
                  while (--l >= 0)
                    imgSc[l] = (byte) 0xFF;
                }
                for (int c = col; c < maxX; c++) {
                  int yk = c >>> 3;
                  int xf = c & 7;
                  int mask = 0xFF7F >> xf;
                  imgSc[yk] &= mask;
                  imgSc[yk] |= (pixel & 4) << 5 >> xf;
                  int gk = yk + b;
                  imgSc[gk] &= mask;
                  imgSc[gk] |= (pixel & 2) << 6 >> xf;
                  int bk = gk + b;
                  imgSc[bk] &= mask;
                  imgSc[bk] |= (pixel & 1) << 7 >> xf;
                }
              }
            }
            col += jsx;
          }
          break;
        }
        case 2:
          while (wid-- > 0) {
            int pixel = external_pat_main[j++];
            if ((pixel & m_max) != m_value) {
              if (minX == 0)
                minX = col;
              maxX = col + jsx;
              for (int r = iy; r < maxY; r++) {
                byte[] imgSc = scans[r];
                if (imgSc == null) {
                  imgSc = new byte[rowLen];
                  scans[r] = imgSc;
                  int l = imgSc.length;
                  while (--l > 0)
                    imgSc[l] = (byte) m_value;
                }
                for (int c = col; c < maxX; c++)
                  imgSc[c] = (byte) pixel;
              }
            }
            col += jsx;
          }
          break;
        case 3:
          while (wid-- > 0) {
            int pixel = external_pat_main[j++];
            if ((pixel & m_max) != m_value) {
              if (minX == 0)
                minX = col;
              maxX = col + jsx;
              for (int r = iy; r < maxY; r++) {
                byte[] imgSc = scans[r];
                if (imgSc == null) {
                  imgSc = new byte[rowLen];
                  scans[r] = imgSc;
                  int l = imgSc.length;
                  while (--l > 0) {
                    imgSc[l--] = (byte) m_value;
                    imgSc[l] = (byte) (m_value >> 8);
                  }
                }
                for (int c = col; c < maxX; c++) {
                  imgSc[c << 1] = (byte) (pixel >> 8);
                  imgSc[(c << 1) + 1] = (byte) pixel;
                }
              }
            }
            col += jsx;
          }
          break;
        case 4:
          while (wid-- > 0) {
            int pixel = external_pat_main[j++];
            if ((pixel & m_max) != m_value) {
              if (minX == 0)
                minX = col;
              maxX = col + jsx;
              for (int r = iy; r < maxY; r++) {
                byte[] imgSc = scans[r];
                if (imgSc == null) {
                  imgSc = new byte[rowLen];
                  scans[r] = imgSc;
                  int l = imgSc.length;
                  while (--l > 0) {
                    imgSc[l--] = (byte) m_value;
                    imgSc[l--] = (byte) (m_value >> 8);
                    imgSc[l] = (byte) (m_value >> 16);
                  }
                }
                for (int c = col; c < maxX; c++) {
                  imgSc[c * 3] = (byte) (pixel >> 16);
                  imgSc[c * 3 + 1] = (byte) (pixel >> 8);
                  imgSc[c * 3 + 2] = (byte) pixel;
                }
              }
            }
            col += jsx;
          }
          break;
        default:
          break;
        }
      }
      if (maxX < minX || maxY < minY)
        return;
      // The box is marked one pixel wider and taller than the painted span.
      markDirty(minX, minY, maxX - minX + 1, maxY - minY + 1);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Builds a fill pattern from array and justification, paints the area into the page buffer with
   * fillMasked, then sends the same fill to the printer with m_fillrect. A zero height or width
   * does neither.
   */
  public void setRasterArea(int array, int justification, int sizeY, int sizeX, int height, int width, int orgX,
    int orgY) {
    int xSize = 0;
    int ySize = 0;
    byte[] pat = null;
    if (height == 0 || width == 0) {
      return;
    }
    boolean transp = false;
    switch (array) {
    case 0:
      /* black */
      xSize = 8;
      ySize = 1;
      pat = new byte[1];
      pat[0] = -1;
      break;
    case 1:
      /* white, transparent */
      xSize = 1;
      ySize = 1;
      pat = new byte[1];
      pat[0] = 0;
      transp = true;
      break;
    case 2:
      if (justification == 0) {
        /* white */
        xSize = 1;
        ySize = 1;
        pat = new byte[1];
        pat[0] = 0;
        transp = true;
      } else if (justification == 100) {
        /* black */
        xSize = 8;
        ySize = 1;
        pat = new byte[1];
        pat[0] = -1;
      } else {
        /* gray */
        xSize = 16;
        ySize = 16;
        pat = new byte[32];
      }
      break;
    case 3: {
      xSize = 16;
      ySize = 16;
      int scanLen = 2;
      pat = new byte[32];
      // 16x16 patterns use 2 bytes per row; i is 16 >>> 3 = 2.
      int i = xSize >>> 3 > 0 ? xSize >>> 3 : 1;
      int j;
      switch (justification) {
      case 1:
        // The first 4 bytes, the top two pattern rows, are set solid.
        j = scanLen * i;
        while (--j >= 0) {
          pat[j] = -1;
        }
        break;
      case 2:
        // j steps back by 16 from 30, touching bytes 30 and 14; each gets 0xFF << (~2 & 7) = 0xFF
        // << 5, low byte 0xE0.
        for (j = (ySize - 1) * scanLen; j >= 0; j -= xSize) {
          pat[j] = (byte) (0xFF << ((~i) & 7));
          if (i > 8) {
            pat[j + 1] = (byte) (0xFF << ((~i) & 7));
          }
        }
        break;
      case 3: /* diagonal */
        for (j = ySize; --j >= 0;) {
          // Row j sets bit j & 7 of byte 1 - (j >> 3) in that row: row 0 marks pixel 15 and row 15
          // pixel 0.
          pat[j * scanLen + scanLen - 1 - (j >> 3)] |= 0x1 << (j & 7);
        }
        break;
      case 4: /* diagonal */
        for (j = ySize; --j >= 0;) {
          // Row j sets pixel j: row 0 marks pixel 0 and row 15 pixel 15.
          pat[j * scanLen + (j >> 3)] |= 0x80 >>> (j & 7);
        }
        break;
      case 5:
        j = scanLen * i;
        while (--j >= 0) {
          pat[j] = -1;
        }
        for (j = (ySize - 1) * scanLen; j >= 0; j -= xSize) {
          pat[j] = (byte) (0xFF << ((~i) & 7));
          if (i > 8) {
            pat[j + 1] = (byte) (0xFF << ((~i) & 7));
          }
        }
        break;
      case 6: /* crosshatch */
        for (j = ySize; --j >= 0;) {
          pat[j * scanLen + scanLen - 1 - (j >> 3)] |= 0x1 << (j & 7);
          // Both diagonals in one pattern.
          pat[j * scanLen + (j >> 3)] |= 0x80 >>> (j & 7);
        }
        break;
      default:
        break;
      }
      break;
    }
    default:
      break;
    }
    // A pattern kind outside 0 to 3 leaves pat null and xSize 0 when it reaches fillMasked.
    fillMasked(pat, xSize, ySize, sizeY, sizeX, height, width, orgX, orgY, transp);
    printer.m_fillrect(array, justification, sizeX, sizeY, width, height, orgX, orgY, foregroundColor);
  }

  public void fillMasked(byte[] pat, int xSize, int ySize, int sizeY, int sizeX, int height, int width, int orgX,
    int orgY, boolean transparent) {
    // Tiles pat, anchored at orgX and orgY, over the area at (sizeX, sizeY), clipped to the page.
    // Set bits paint foregroundColor; clear bits write markerValue when the flag is true and leave
    // the pixel unchanged otherwise.
    int patRowBytes = (xSize + 7) / 8;
    int m_value = markerValue;
    int col = foregroundColor;
    int h1 = Math.min(height, pageSize.height - sizeY);
    int w1 = Math.min(width, pageSize.width - sizeX);
    if (h1 == 0 || w1 == 0)
      return;
    int max = sizeY + h1;
    /*
     * byte offset of the pattern row to start with
     */
    int k = (sizeY + h1 - orgY) % ySize;
    // Java's % keeps the sign of the left operand, so a negative result is moved into 0..ySize-1.
    if (k < 0)
      k += ySize;
    k *= patRowBytes;
    switch (colorMode2) {
    case 0:
      /*
       * 1bpp monochrome
       */
      while (--max >= sizeY) {
        byte[] rb = pixelRows[max];
        if (rb == null) {
          rb = new byte[rowBytes];
          pixelRows[max] = rb;
          int xi = rb.length;
          while (--xi >= 0)
            rb[xi] = (byte) 0xFF;
        }
        int xi2 = sizeX;
        // Pixels are copied in chunks that end at the pattern width; the first chunk starts at
        // column px, later ones at 0. xSize 16, sizeX 5, orgX 0 and w1 40 give chunks of 11, 16
        // and 13.
        int px = (sizeX - orgX) % xSize;
        if (px < 0)
          px += xSize;
        while (xi2 < sizeX + w1) {
          int j = Math.min(xSize - px, sizeX + w1 - xi2);
          copyMonoBits(pat, k, px, rb, 0, xi2, j, transparent);
          xi2 += j;
          px = 0;
        }
        k -= patRowBytes;
        if (k < 0)
          k = (ySize - 1) * patRowBytes;
      }
      break;
    case 1: {
      /*
       * top bit of each color plane, for foreground and background
       */
      int fgRed = col >>> 2 << 31 >>> 24;
      int fgGreen = col >>> 1 << 31 >>> 24;
      int fgBlue = col << 31 >>> 24;
      int bgRed = m_value >>> 2 << 31 >>> 24;
      int bgGreen = m_value >>> 1 << 31 >>> 24;
      int bgBlue = m_value << 31 >>> 24;
      int plane = rowBytes / 3;
      while (--max >= sizeY) {
        byte[] rb = pixelRows[max];
        if (rb == null) {
          rb = new byte[rowBytes];
          pixelRows[max] = rb;
          int xi = rb.length;
          while (--xi >= 0)
            rb[xi] = (byte) 0xFF;
        }
        int xi2 = sizeX + w1;
        // Pixels are walked right to left, px following the pattern column and wrapping from 0 to
        // xSize - 1.
        int px = (sizeX + w1 - orgX) % xSize;
        if (px < 0)
          px += xSize;
        while (--xi2 >= sizeX) {
          // Pattern bits are read leftmost first: column px is bit 7 - (px & 7) of byte px >> 3 in
          // the current pattern row.
          if ((pat[k + (px >>> 3)] >>> (~px & 7) & 1) != 0) {
            int qt = xi2 >>> 3;
            int shift = xi2 & 7;
            rb[qt] &= 0xFF7F >>> shift;
            rb[qt] |= fgRed >>> shift;
            int qp = qt + plane;
            rb[qp] &= 0xFF7F >>> shift;
            rb[qp] |= fgGreen >>> shift;
            int pb = qp + plane;
            rb[pb] &= 0xFF7F >>> shift;
            rb[pb] |= fgBlue >>> shift;
          } else if (transparent) {
            int qt = xi2 >>> 3;
            int shift = xi2 & 7;
            rb[qt] &= 0xFF7F >>> shift;
            rb[qt] |= bgRed >>> shift;
            int qp = qt + plane;
            rb[qp] &= 0xFF7F >>> shift;
            rb[qp] |= bgGreen >>> shift;
            int pb = qp + plane;
            rb[pb] &= 0xFF7F >>> shift;
            rb[pb] |= bgBlue >>> shift;
          }
          if (--px < 0)
            px = xSize - 1;
        }
        k -= patRowBytes;
        if (k < 0)
          k = (ySize - 1) * patRowBytes;
      }
      break;
    }
    case 2:
      while (--max >= sizeY) {
        byte[] rb = pixelRows[max];
        if (rb == null) {
          rb = new byte[rowBytes];
          pixelRows[max] = rb;
          /*
           * fill with the background value
           */
          int xi = rb.length;
          while (--xi >= 0)
            rb[xi] = (byte) m_value;
        }
        int xi2 = sizeX + w1;
        int px = (sizeX + w1 - orgX) % xSize;
        if (px < 0)
          px += xSize;
        while (--xi2 >= sizeX) {
          if ((pat[k + (px >>> 3)] >>> (~px & 7) & 1) != 0) {
            // Mode 2 stores the low byte of the color or background per pixel.
            rb[xi2] = (byte) col;
          } else if (transparent) {
            rb[xi2] = (byte) m_value;
          }
          if (--px < 0)
            px = xSize - 1;
        }
        k -= patRowBytes;
        if (k < 0)
          k = (ySize - 1) * patRowBytes;
      }
      break;
    case 3:
      while (--max >= sizeY) {
        byte[] rb = pixelRows[max];
        if (rb == null) {
          rb = new byte[rowBytes];
          pixelRows[max] = rb;
          /*
           * fill with the background value
           */
          int xi = rb.length;
          while (--xi > 0) {
            rb[xi--] = (byte) m_value;
            rb[xi] = (byte) (m_value >> 8);
          }
        }
        int xi2 = sizeX + w1;
        int px = (sizeX + w1 - orgX) % xSize;
        if (px < 0)
          px += xSize;
        while (--xi2 >= sizeX) {
          if ((pat[k + (px >>> 3)] >>> (~px & 7) & 1) != 0) {
            // Mode 3 stores two bytes per pixel, high first.
            rb[xi2 << 1] = (byte) (col >> 8);
            rb[(xi2 << 1) + 1] = (byte) col;
          } else if (transparent) {
            rb[xi2 << 1] = (byte) (m_value >> 8);
            rb[(xi2 << 1) + 1] = (byte) m_value;
          }
          if (--px < 0)
            px = xSize - 1;
        }
        k -= patRowBytes;
        if (k < 0)
          k = (ySize - 1) * patRowBytes;
      }
      break;
    case 4:
      while (--max >= sizeY) {
        byte[] rb = pixelRows[max];
        if (rb == null) {
          rb = new byte[rowBytes];
          pixelRows[max] = rb;
          /*
           * fill with the background value
           */
          int xi = rb.length;
          while (--xi > 0) {
            rb[xi--] = (byte) m_value;
            rb[xi--] = (byte) (m_value >> 8);
            rb[xi] = (byte) (m_value >> 16);
          }
        }
        int xi2 = sizeX + w1;
        int px = (sizeX + w1 - orgX) % xSize;
        if (px < 0)
          px += xSize;
        while (--xi2 >= sizeX) {
          if ((pat[k + (px >>> 3)] >>> (~px & 7) & 1) != 0) {
            // Mode 4 stores three bytes per pixel, high to low.
            rb[xi2 * 3] = (byte) (col >> 16);
            rb[xi2 * 3 + 1] = (byte) (col >> 8);
            rb[xi2 * 3 + 2] = (byte) col;
          } else if (transparent) {
            rb[xi2 * 3] = (byte) (m_value >> 16);
            rb[xi2 * 3 + 1] = (byte) (m_value >> 8);
            rb[xi2 * 3 + 2] = (byte) m_value;
          }
          if (--px < 0)
            px = xSize - 1;
        }
        k -= patRowBytes;
        if (k < 0)
          k = (ySize - 1) * patRowBytes;
      }
      break;
    default:
      break;
    }
  }

  /*
   * update the printer's resident font, result scaled by 100
   */
  public int chooseFontSize(int size, int angle, byte bold, byte italic, boolean horizontal, int bullet) {
    // The printer's result is multiplied by 100 before it is returned.
    return printer.m_updateresidentfont(size, angle, bold, italic, horizontal) * 100;
  }

  /**
   * Does nothing; pages are sent in flushPage.
   */
  public void endRaster() {
  }

  /* rethrows a checked exception without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so any Throwable, checked or not, leaves without being
    // declared. The method never returns; its return type lets callers write throw
    // sneakyThrow(...) so the compiler sees the path end.
    throw (T) thrown;
  }
}
