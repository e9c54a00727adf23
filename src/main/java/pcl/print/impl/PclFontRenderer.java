/*
 * Keeps a list of downloaded soft fonts and, on each font selection, picks either one of them or a
 * built-in font described by a character table, then draws characters and underline bars through
 * abstract output primitives that subclasses supply. Download and edit calls share selectedFont as
 * a cached lookup target, while selectFont sets softFont and charTable, which drawGlyph reads, so
 * a selection is expected before drawing. Underline bars are either drawn per call or gathered
 * into one span per line, which endUnderline draws once the y changes. setRasterFormat fixes the
 * channel layout and the white and black values that toRgb and convertPixels then use to translate
 * pixel values. Two static helpers copy 1-bit runs and expand bits into multi-bit pixels.
 */
package pcl.print.impl;

import app.io.CoreUtils;
import hob.print.PrintOutput;

import java.awt.Rectangle;
import java.util.Vector;

abstract class PclFontRenderer {
   protected PrintOutput context;
   /**
    * Downloaded soft fonts, created lazily by addSoftFont or pushSoftFont and set back to null by
    * clearSoftFonts. Every lookup scans from the end, so the most recently added entry with a
    * given id wins.
    */
   protected Vector softFonts;
   /**
    * Font used for drawing: drawGlyph renders from its bitmaps when this is non-null and otherwise
    * measures characters from charTable. selectFont sets it, and pushSoftFont replaces it.
    */
   protected FontData softFont;
   /**
    * Device resolution that glyph offsets, advances and bar heights are scaled to; the constructor
    * does not set it.
    */
   protected int pclResolutionX;
   protected int pclResolutionY;
   protected int spacing;
   protected int colorMode;
   protected int foregroundColor = 1;
   protected int rasterResolutionX;
   protected int rasterResolutionY;
   protected int redBits;
   protected int greenBits;
   protected int blueBits;
   protected int alphaBits;
   /**
    * All-ones mask over the red, green, blue and alpha bits; toRgb compares whiteValue and
    * blackValue with pixel values under this mask.
    */
   protected int pixelMask;
   protected int whiteValue;
   protected int blackValue;
   protected int markerValue;
   protected int xPosition;
   protected int yPosition;
   protected int lineCount;
   protected int charCount;
   protected int fillFlag;
   /**
    * Vertical offset added to the pending span when endUnderline draws it; drawGlyph raises it to
    * the largest value seen on the span, and endUnderline resets it to 0.
    */
   private int pendingOffset;
   /**
    * Start x of the accumulated span, or -1 when none is open; lineEnd holds its right edge and
    * lineY the y it was opened on.
    */
   private int lineStart;
   private int lineEnd;
   private int lineY;
   /**
    * Font targeted by the download and edit calls; it also caches the last lookup, so repeated
    * calls with the same id skip the list scan.
    */
   protected FontData selectedFont;
   /**
    * Table built by buildSymbolSet and indexed by character code in drawGlyph when no soft font is
    * active.
    */
   protected char[] charTable;
   /**
    * fontId through fontFlags cache the arguments of the last completed selectFont, so an
    * identical call returns -1 without searching. After the soft-font-by-id branch they hold that
    * font's attributes instead.
    */
   private int fontId;
   private boolean fixedPitch;
   private float pitchValue;
   private float pointSize;
   private byte spacingStyle;
   private byte symbolSet;
   private int fontFlags;

   /**
    * The raster defaults equal what setRasterFormat gives for mode 0 with one red bit and no other
    * channels: pixelMask and whiteValue 1, blackValue 0. lineStart -1 marks that no underline span
    * is open.
    */
   public PclFontRenderer(PrintOutput context) {
      this.colorMode = 0;
      this.redBits = 1;
      this.greenBits = this.blueBits = this.alphaBits = 0;
      this.pixelMask = this.whiteValue = 1;
      this.blackValue = 0;
      this.markerValue = -1;
      this.xPosition = this.yPosition = this.lineCount = this.charCount = 0;
      this.fillFlag = 1;
      this.pendingOffset = 0;
      this.lineStart = -1;
      this.lineEnd = this.lineY = 0;
      this.context = context;
   }

   /**
    * Removes the entry with the same id (only the last one found), then parses the header into a
    * new FontData that becomes selectedFont, so following addCharacter calls with this id skip the
    * search. A negative parse result is only logged, and the font is added anyway.
    */
   public void addSoftFont(int id, byte[] data, int offset, int length) {
      if (this.softFonts != null) {
         for(int index = this.softFonts.size(); --index >= 0; ) {
            if (((FontData) this.softFonts.elementAt(index)).fontId == id) {
               this.softFonts.removeElementAt(index);
               break;
            }
         }
      } else {
         this.softFonts = new Vector();
      }

      this.selectedFont = new FontData(id);
      if (this.selectedFont.parseHeader(data, offset, length) < 0) {
         System.out.println("Error in SoftFont.SetFontCharacteristics");
      }

      this.softFonts.addElement(this.selectedFont);
   }

   /**
    * Removes only the last entry with the id and does nothing when the list is null or nothing
    * matches. selectedFont is cleared if it was that font, but softFont is left as it is.
    */
   public void removeSoftFont(int id) {
      if (this.softFonts != null) {
         int index = this.softFonts.size();
         // Scans downward; the loop ends with index at the match, or the method returns once index
         // drops below zero.
         do {
            if (--index < 0) {
               return;
            }
         } while (((FontData) this.softFonts.elementAt(index)).fontId != id);

         this.softFonts.removeElementAt(index);
         if (this.selectedFont != null && this.selectedFont.fontId == id) {
            this.selectedFont = null;
         }

      }
   }

   /**
    * Reuses selectedFont when its id matches and otherwise scans the list from the end, as
    * addCharacter and setSoftFontPersistent also do. An unknown id or a null list makes the call a
    * no-op; otherwise the found font's glyph for charCode is cleared.
    */
   public void setSoftFontChar(int id, int charCode) {
      if (this.softFonts != null) {
         if (this.selectedFont == null || this.selectedFont.fontId != id) {
            this.selectedFont = null;
            int index = this.softFonts.size();

            // On a match the loop falls through to the null check with selectedFont set. When the
            // index runs out, selectedFont stays null and the method returns.
            while(true) {
               if (--index >= 0) {
                  if (((FontData) this.softFonts.elementAt(index)).fontId != id) {
                     continue;
                  }

                  this.selectedFont = (FontData) this.softFonts.elementAt(index);
               }

               if (this.selectedFont == null) {
                  return;
               }
               break;
            }
         }

         this.selectedFont.clearGlyph(charCode);
      }
   }

   /**
    * Clears selectedFont and removes every entry whose italic flag is false. setSoftFontPersistent
    * writes that flag, so only fonts marked true stay.
    */
   public void removeTemporarySoftFonts() {
      this.selectedFont = null;
      if (this.softFonts != null) {
         for(int index = this.softFonts.size(); --index >= 0; ) {
            if (!((FontData) this.softFonts.elementAt(index)).italic) {
               this.softFonts.removeElementAt(index);
            }
         }

      }
   }

   /**
    * Discards the whole list, while selectedFont and softFont keep their references.
    */
   public void clearSoftFonts() {
      this.softFonts = null;
   }

   /**
    * Sets the found font's italic flag, which removeTemporarySoftFonts reads to decide whether to
    * keep the font. The lookup and the no-op cases are the same as in setSoftFontChar.
    */
   public void setSoftFontPersistent(int id, boolean persistent) {
      if (this.softFonts != null) {
         if (this.selectedFont == null || this.selectedFont.fontId != id) {
            this.selectedFont = null;
            int index = this.softFonts.size();

            while(true) {
               if (--index >= 0) {
                  if (((FontData) this.softFonts.elementAt(index)).fontId != id) {
                     continue;
                  }

                  this.selectedFont = (FontData) this.softFonts.elementAt(index);
               }

               if (this.selectedFont == null) {
                  return;
               }
               break;
            }
         }

         this.selectedFont.italic = persistent;
      }
   }

   /**
    * Acts only when a soft font is active: it builds a new FontData with the given id from the
    * active one, makes it the active font and appends it, creating the list if needed. No existing
    * entry with that id is removed first; the new one wins later lookups because they scan from
    * the end.
    */
   public void pushSoftFont(int id) {
      if (this.softFont != null) {
         this.softFont = new FontData(id, this.softFont);
         if (this.softFonts == null) {
            this.softFonts = new Vector();
         }
         this.softFonts.addElement(this.softFont);
      }
   }

   /**
    * Decodes glyph data for charCode into the font with the given id. A negative decode result is
    * logged with the font id and character code and otherwise ignored.
    */
   public void addCharacter(int id, int charCode, byte[] data, int offset, int length) {
      if (this.softFonts != null) {
         if (this.selectedFont == null || this.selectedFont.fontId != id) {
            this.selectedFont = null;
            int index = this.softFonts.size();

            while(true) {
               if (--index >= 0) {
                  if (((FontData) this.softFonts.elementAt(index)).fontId != id) {
                     continue;
                  }

                  this.selectedFont = (FontData) this.softFonts.elementAt(index);
               }

               if (this.selectedFont == null) {
                  return;
               }
               break;
            }
         }

         if (this.selectedFont.decodeGlyph(charCode, data, offset, length) < 0) {
            System.out.println(new StringBuffer().append("Error in SoftFont.AddCharacter, Font:").append(id).append(", Char: ").append(charCode).toString());
         }
      }
   }

   public abstract int renderText(int command, String text, String fontName, PrintSettings settings, int x, int y, boolean flag, String extra);

   /**
    * toRgb reads the current raster format fields, so the stored color depends on the last
    * setRasterFormat. flushOutput runs after the field is updated.
    */
   public void setForegroundColor(int color) {
      this.foregroundColor = this.toRgb(color);
      this.flushOutput();
   }

   /**
    * Called by setForegroundColor after the color field changes.
    */
   public abstract void flushOutput();

   public abstract boolean drawRaster(PrintSettings settings, int x, int y, boolean last);

   public abstract void endRaster();

   /**
    * Draws one character at (x, y) and returns its advance. With a soft font active, the glyph
    * bitmap, if there is one, is drawn at its offset scaled from font to device resolution.
    * Otherwise the character from charTable is measured. Mode 0 draws a bar at once, mode 3
    * extends the pending span for endUnderline, and any other mode draws nothing more.
    */
   public int drawGlyph(int x, int y, int charCode, int advance, int mode) {
      int glyphAdvance = advance;
      int glyphX = x;
      int glyphY = y;
      if (this.softFont != null) {
         if (this.softFont.glyphBitmaps[charCode] != null) {
            // unitsPerEm serves as the font's horizontal resolution and ascent as its vertical
            // one; a negative value falls back to the device resolution, which makes the scale 1.
            // E.g. an offset width of 10 at font resolution 300 and pclResolutionX 600 moves the
            // bitmap 20 units right.
            int fontResolutionX = this.softFont.unitsPerEm;
            if (fontResolutionX < 0) {
               fontResolutionX = this.pclResolutionX;
            }

            int fontResolutionY = this.softFont.ascent;
            if (fontResolutionY < 0) {
               fontResolutionY = this.pclResolutionY;
            }

            // The horizontal offset is added to x and the vertical one subtracted from y. The
            // bitmap size is passed unscaled together with the font resolution, and drawBitmap
            // receives both.
            this.drawBitmap(this.softFont.glyphBitmaps[charCode], glyphX + this.softFont.glyphOffsets[charCode].width * this.pclResolutionX / fontResolutionX, glyphY - this.softFont.glyphOffsets[charCode].height * this.pclResolutionY / fontResolutionY, this.softFont.glyphSizes[charCode].width, this.softFont.glyphSizes[charCode].height, fontResolutionX, fontResolutionY);
            // Only proportional soft fonts replace the caller's advance, e.g. a glyph advance of
            // 30 at font resolution 300 and device 600 gives 60. A missing glyph keeps the
            // caller's advance.
            if (this.softFont.proportional) {
               glyphAdvance = this.softFont.glyphAdvances[charCode] * this.pclResolutionX / fontResolutionX;
            }
         }

         // In mode 3 the span's offset grows to the largest underlineStyle of any soft font used
         // on it.
         if (mode == 3 && this.pendingOffset < this.softFont.underlineStyle) {
            this.pendingOffset = this.softFont.underlineStyle;
         }
      } else {
         // charCode indexes charTable and must lie within it. A character starting with a space is
         // not measured, so spaces keep the caller's advance.
         String text = new String(this.charTable, charCode, 1);
         if (!text.startsWith(" ")) {
            int measured = this.measureString(text, glyphX, glyphY);
            // measureString is called for every non-space character, but its width replaces the
            // advance only when fixedPitch is set.
            if (this.fixedPitch) {
               glyphAdvance = measured;
            }
         }

         // Built-in fonts use one hundredth of the vertical resolution, e.g. 6 at 600.
         if (mode == 3 && this.pendingOffset < this.pclResolutionY / 100) {
            this.pendingOffset = this.pclResolutionY / 100;
         }
      }

      switch(mode) {
      case 0:
         // Draws the bar immediately at glyphY + 5, pclResolutionY / 100 high and as wide as the
         // advance.
         this.setRasterArea(0, 100, glyphY + 5, glyphX, this.pclResolutionY / 100, glyphAdvance, 0, 0);
         break;
      case 3:
         // The first glyph opens the span and fixes its y; later glyphs only push the right edge
         // out.
         if (this.lineStart == -1) {
            this.lineStart = x;
            this.lineY = y;
         }

         if (this.lineEnd < x + glyphAdvance) {
            this.lineEnd = x + glyphAdvance;
         }
         break;
      default:
         break;
      }
      return glyphAdvance;
   }

   /**
    * Offers the same two modes as drawGlyph for an explicit range from startX to endX: mode 0
    * draws the bar at once, and mode 3 opens or extends the pending span. pendingOffset is not
    * raised here.
    */
   public void drawUnderline(int startX, int y, int endX, int mode) {
      switch(mode) {
      case 0:
         this.setRasterArea(0, 100, y + 5, startX, this.pclResolutionY / 100, endX - startX, 0, 0);
         break;
      case 3:
         if (this.lineStart == -1) {
            this.lineStart = startX;
            this.lineY = y;
         }

         if (this.lineEnd < endX) {
            this.lineEnd = endX;
         }
      }

   }

   /**
    * Draws the pending span only when one is open and y differs from the span's y, so calls on the
    * same line leave it open to keep growing. E.g. a span from 100 to 400 opened at y 50 with
    * offset 6 is drawn at 56, 300 wide, on the first call with another y; all span state is then
    * reset.
    */
   public void endUnderline(int y) {
      if (this.lineStart >= 0 && y != this.lineY) {
         this.setRasterArea(0, 100, this.lineY + this.pendingOffset, this.lineStart, this.pclResolutionY / 100, this.lineEnd - this.lineStart, 0, 0);
         this.pendingOffset = 0;
         this.lineEnd = 0;
         this.lineStart = -1;
      }

   }

   /**
    * Returns -1 when all seven arguments equal the cached ones, or when a soft font addressed by
    * id is not found. Otherwise it returns a character width and stores the active soft font, if
    * any, in result[0]. The width starts as 7200 / pitch rounded: pitch 10 gives 720, pitch 12
    * gives 600.
    */
   public int selectFont(int id, boolean proportional, float pitch, float height, byte style, byte spacing, int typeface, FontData[] result) {
      if (this.fontId == id && this.fixedPitch == proportional && this.pitchValue == pitch && this.pointSize == height && this.spacingStyle == style && this.symbolSet == spacing && this.fontFlags == typeface) {
         return -1;
      } else {
         int charWidth = (int)(7200.0F / pitch + 0.5);
         // Low five bits equal to 24 select this branch, e.g. id 248 has low bits 24 and refers to
         // soft font 7.
         if ((id & 31) == 24) {
            // the upper bits carry the id of a downloaded soft font
            int softFontId = id >>> 5;
            int index = this.softFonts == null ? -1 : this.softFonts.size();
            while (--index >= 0) {
               if (((FontData) this.softFonts.elementAt(index)).fontId == softFontId) {
                  this.softFont = (FontData) this.softFonts.elementAt(index);
                  break;
               }
            }

            // Not found: softFont and the cached arguments stay as they were.
            if (index < 0) {
               return -1;
            }

            // The cache is loaded from the soft font's own attributes rather than the arguments,
            // and the width is recomputed from its pointSize.
            this.fontId = this.softFont.weight;
            this.fixedPitch = this.softFont.proportional;
            this.pitchValue = this.softFont.pointSize;
            charWidth = (int)(7200.0F / this.pitchValue + 0.5);
            this.pointSize = this.softFont.verticalSize;
            this.spacingStyle = this.softFont.style;
            this.symbolSet = this.softFont.spacing;
            this.fontFlags = this.softFont.escapement;
         } else {
            int index = -1;
            if (this.softFonts != null) {
               index = this.softFonts.size();

               // Scans from the end for a soft font whose weight, proportional flag, size, style,
               // spacing and escapement all match. Proportional fonts compare verticalSize with
               // height, and fixed ones compare pointSize * unitsPerEm with pitch. softFont takes
               // each candidate in turn, which is why it is reset to null below when nothing
               // matches.
               do {
                  if (--index < 0) {
                     break;
                  }

                  this.softFont = (FontData) this.softFonts.elementAt(index);
               } while (this.softFont.weight != id || this.softFont.proportional != proportional
                     || !(proportional ? this.softFont.verticalSize == height : this.softFont.pointSize * this.softFont.unitsPerEm == pitch)
                     || this.softFont.style != style || this.softFont.spacing != spacing || this.softFont.escapement != typeface);
            }

            // No soft font matched, so a built-in font is used: proportional requests take the
            // height as the size, and fixed ones map the pitch through fontSizeFromPitch.
            if (index < 0) {
               this.softFont = null;
               int size;
               if (proportional) {
                  size = (int)height;
               } else {
                  size = this.fontSizeFromPitch(pitch);
               }

               // Only the low nine bits of typeface are passed. A nonzero result for a
               // proportional request replaces the width, e.g. 30 at resolution 600 gives 30 *
               // 7200 / 600 = 360.
               int chosenSize = this.chooseFontSize(typeface & 511, size, spacing, style, proportional, this.pclResolutionX);
               if (proportional && chosenSize != 0) {
                  charWidth = chosenSize * 7200 / this.pclResolutionX;
               }

               // fontId still holds the previous id at this point, so the table is rebuilt only on
               // first use or when the id changes; this check has to come before the cache update
               // below.
               if (this.charTable == null || this.fontId != id) {
                  this.charTable = buildSymbolSet(id);
               }
            }

            this.fontId = id;
            this.fixedPitch = proportional;
            this.pitchValue = pitch;
            this.pointSize = height;
            this.spacingStyle = style;
            this.symbolSet = spacing;
            this.fontFlags = typeface;
         }

         // With a built-in font, result[0] is left untouched, so the caller keeps whatever it
         // held.
         if (this.softFont != null) {
            result[0] = this.softFont;
         }

         return charWidth;
      }
   }

   /**
    * Maps a pitch to a size through thresholds checked from the largest down, so larger pitches
    * give smaller sizes: 10 gives 12, 12 gives 10, 20 gives 6. A zero or negative pitch gives 12,
    * and a pitch in (0, 2.9] gives 48.
    */
   private int fontSizeFromPitch(float pitch) {
      if (pitch > 17.8D) {
         return 6;
      } else if (pitch > 16.7D) {
         return 7;
      } else if (pitch > 14.3D) {
         return 8;
      } else if (pitch > 12.8D) {
         return 9;
      } else if (pitch > 11.6D) {
         return 10;
      } else if (pitch > 10.6D) {
         return 11;
      } else if (pitch > 9.7D) {
         return 12;
      } else if (pitch > 9.0D) {
         return 13;
      } else if (pitch > 8.1D) {
         return 14;
      } else if (pitch > 7.2D) {
         return 16;
      } else if (pitch > 6.4D) {
         return 18;
      } else if (pitch > 5.8D) {
         return 20;
      } else if (pitch > 5.3D) {
         return 22;
      } else if (pitch > 4.9D) {
         return 24;
      } else if (pitch > 4.5D) {
         return 26;
      } else if (pitch > 3.8D) {
         return 28;
      } else if (pitch > 2.9D) {
         return 36;
      } else {
         return pitch > 0.0D ? 48 : 12;
      }
   }

   // Returns the character table for the given symbol set code.
   static char[] buildSymbolSet(int symbolSetId) {
      // Most cases fill codes 1 to 127 with their own value and overwrite a few entries, leaving
      // code 0 and codes 128 to 255 at zero. Cases 14 and 302 and the default fill up to 255. The
      // other cases expand an encoded string to 256 entries with CoreUtils.expandRunLength, and
      // some then override entries.
      char[] table;
      char code;
      switch(symbolSetId) {
      case 4:
         table = new char[256];

         // The pre-decrement fills indexes 127 down to 1, so index 128 is never written and index
         // 0 keeps its default.
         for(code = 128; --code > 0; table[code] = code) {
         }

         table[91] = 198;
         table[92] = 216;
         table[93] = 197;
         table[123] = 230;
         table[124] = 248;
         table[125] = 229;
         table[126] = 195;
         return table;
      case 6:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[35] = 163;
         table[64] = 224;
         table[91] = 176;
         table[92] = 231;
         table[93] = 167;
         table[123] = 233;
         table[124] = 249;
         table[125] = 232;
         table[126] = 168;
         return table;
      case 7:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[35] = 163;
         table[64] = 167;
         table[91] = 196;
         table[92] = 214;
         table[93] = 220;
         table[123] = 228;
         table[124] = 246;
         table[125] = 252;
         table[126] = 223;
         return table;
      case 9:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[35] = 163;
         table[64] = 167;
         table[91] = 176;
         table[92] = 231;
         table[93] = 233;
         table[96] = 249;
         table[123] = 224;
         table[124] = 242;
         table[125] = 232;
         table[126] = 236;
         return table;
      case 11:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[92] = 165;
         table[126] = 175;
         return table;
      case 14:
         table = new char[256];

         // Starting at 256 covers the full range from 255 down to 1.
         for(code = 256; --code > 0; table[code] = code) {
         }

         table[128] = 8364;
         return table;
      case 19:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[36] = 164;
         table[64] = 201;
         table[91] = 196;
         table[92] = 214;
         table[93] = 197;
         table[94] = 220;
         table[96] = 233;
         table[123] = 228;
         table[124] = 246;
         table[125] = 229;
         table[126] = 252;
         return table;
      case 36:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[35] = 167;
         table[91] = 198;
         table[92] = 216;
         table[93] = 197;
         table[123] = 230;
         table[124] = 248;
         table[125] = 229;
         table[126] = 124;
         return table;
      case 37:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[35] = 163;
         table[126] = 195;
         return table;
      case 38:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[35] = 163;
         table[64] = 224;
         table[91] = 176;
         table[92] = 231;
         table[93] = 167;
         table[96] = 181;
         table[123] = 233;
         table[124] = 249;
         table[125] = 232;
         table[126] = 168;
         return table;
      case 39:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[64] = 167;
         table[91] = 196;
         table[92] = 214;
         table[93] = 220;
         table[123] = 228;
         table[124] = 246;
         table[125] = 252;
         table[126] = 223;
         return table;
      case 51:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[91] = 161;
         table[92] = 209;
         table[93] = 191;
         table[94] = 176;
         table[124] = 241;
         return table;
      case 75:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[36] = 165;
         table[126] = 175;
         return table;
      case 83:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[35] = 163;
         table[64] = 167;
         table[91] = 161;
         table[92] = 209;
         table[93] = 191;
         table[124] = 241;
         return table;
      case 85:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[36] = 164;
         table[126] = 175;
         return table;
      case 115:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[36] = 164;
         table[91] = 196;
         table[92] = 214;
         table[93] = 197;
         table[123] = 228;
         table[124] = 246;
         table[125] = 229;
         table[126] = 175;
         return table;
      case 147:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[64] = 167;
         table[91] = 195;
         table[92] = 199;
         table[93] = 213;
         table[123] = 227;
         table[124] = 231;
         table[125] = 245;
         table[126] = 176;
         return table;
      case 149:
         // Case 149 uses the same encoded string as case 277 and then replaces one entry.
         table = CoreUtils.expandRunLength(256, "\u707f\0\u5001\u2592\u3021\u00c0\u00c2\u00c8\u7002\u00ca\u7002\u00ce\u00b4`^\u00a8\u02dc\u00d9\u00db\u5001\u20a4\u00af\u00dd\u00fd\u00b0\u00c7\u00e7\u00d1\u00f1\u00a1\u00bf\u00a4\u00a3\u00a5\u00a7\u0192\u00a2\u00e3\u00ea\u00f4\u00fb\u00e1\u00e9\u00f3\u00fa\u00e0\u00e8\u00f2\u00f9\u00e4\u00eb\u00f6\u00fb\u00c5\u00ee\u00d8\u00c6\u00e5\u00ed\u00f8\u00e6\u00c4\u00ec\u00d6\u00dc\u00c9\u00ef\u00df\u00d4\u00c1\u00c3\u00e3\u00d0\u00f0\u00cd\u00cc\u00d3\u00d2\u00d5\u00f5\u7002\u0160\u00da\u0178\u00ff\u00de\u00fe\u5001\u2219\u7002\u00b5\u00be-\u7002\u00bc\u00aa\u00ba\u00ab\u5001\u220e\u00bb\u00b1 ");
         table[186] = 8364;
         return table;
      case 179:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[64] = 180;
         table[91] = 195;
         table[92] = 199;
         table[93] = 213;
         table[123] = 227;
         table[124] = 231;
         table[125] = 245;
         table[126] = 732;
         return table;
      case 211:
         table = new char[256];

         for(code = 128; --code > 0; table[code] = code) {
         }

         table[64] = 183;
         table[91] = 161;
         table[92] = 209;
         table[93] = 199;
         table[94] = 191;
         table[123] = 180;
         table[124] = 241;
         table[125] = 231;
         table[126] = 168;
         return table;
      case 277:
         table = CoreUtils.expandRunLength(256, "\u707f\0\u5001\u2592\u3021\u00c0\u00c2\u00c8\u7002\u00ca\u7002\u00ce\u00b4`^\u00a8\u02dc\u00d9\u00db\u5001\u20a4\u00af\u00dd\u00fd\u00b0\u00c7\u00e7\u00d1\u00f1\u00a1\u00bf\u00a4\u00a3\u00a5\u00a7\u0192\u00a2\u00e3\u00ea\u00f4\u00fb\u00e1\u00e9\u00f3\u00fa\u00e0\u00e8\u00f2\u00f9\u00e4\u00eb\u00f6\u00fb\u00c5\u00ee\u00d8\u00c6\u00e5\u00ed\u00f8\u00e6\u00c4\u00ec\u00d6\u00dc\u00c9\u00ef\u00df\u00d4\u00c1\u00c3\u00e3\u00d0\u00f0\u00cd\u00cc\u00d3\u00d2\u00d5\u00f5\u7002\u0160\u00da\u0178\u00ff\u00de\u00fe\u5001\u2219\u7002\u00b5\u00be-\u7002\u00bc\u00aa\u00ba\u00ab\u5001\u220e\u00bb\u00b1 ");
         return table;
      case 302:
         table = new char[256];

         for(code = 256; --code > 0; table[code] = code) {
         }

         table[164] = 8364;
         table[166] = 352;
         table[168] = 353;
         table[180] = 381;
         table[184] = 382;
         table[188] = 338;
         table[189] = 339;
         table[190] = 376;
         return table;
      case 341:
         table = CoreUtils.expandRunLength(256, "\0\u7002\u263a\u7002\u2665\u5008\u2663\u2660\u25cf\u25d8\u25cb\u25d9\u2642\u2640\u7002\u266a\u5011\u263c\u25b6\u25c0\u2195\u203c\u00b6\u00a7\u25ac\u21a8\u2191\u2193\u2192\u2190\u221f\u2194\u25b2\u25bc\u705f \u5001\u2302\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u7002\u00ea\u00e8\u00ef\u00ee\u00ec\u7002\u00c4\u00c9\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u7002\u00a2\u5013\u00a5\u20a7\u0192\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u2310\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb\u7003\u2591\u5002\u2502\u2524\u7002\u2561\u500f\u2556\u2555\u2563\u2551\u2557\u255d\u255c\u255b\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u7002\u255e\u5007\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u7002\u2567\u7002\u2564\u5002\u2559\u2558\u7002\u2552\u5009\u256b\u256a\u2518\u250c\u2588\u2584\u258c\u2590\u2580\u7002\u03b1\u5012\u0393\u03c0\u03a3\u03c3\u03bc\u03c4\u03a6\u0398\u03a9\u03b4\u221e\u00d8\u220a\u2229\u2261\u00b1\u2265\u2264\u7002\u2320\u500a\u00f7\u2248\u00b0\u00b7\u02d9\u221a\u207f\u00b2\u25aa ");
         return table;
      case 373:
         // Same encoded string as case 341, with a set of entries replaced afterwards.
         table = CoreUtils.expandRunLength(256, "\0\u7002\u263a\u7002\u2665\u5008\u2663\u2660\u25cf\u25d8\u25cb\u25d9\u2642\u2640\u7002\u266a\u5011\u263c\u25b6\u25c0\u2195\u203c\u00b6\u00a7\u25ac\u21a8\u2191\u2193\u2192\u2190\u221f\u2194\u25b2\u25bc\u705f \u5001\u2302\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u7002\u00ea\u00e8\u00ef\u00ee\u00ec\u7002\u00c4\u00c9\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u7002\u00a2\u5013\u00a5\u20a7\u0192\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u2310\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb\u7003\u2591\u5002\u2502\u2524\u7002\u2561\u500f\u2556\u2555\u2563\u2551\u2557\u255d\u255c\u255b\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u7002\u255e\u5007\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u7002\u2567\u7002\u2564\u5002\u2559\u2558\u7002\u2552\u5009\u256b\u256a\u2518\u250c\u2588\u2584\u258c\u2590\u2580\u7002\u03b1\u5012\u0393\u03c0\u03a3\u03c3\u03bc\u03c4\u03a6\u0398\u03a9\u03b4\u221e\u00d8\u220a\u2229\u2261\u00b1\u2265\u2264\u7002\u2320\u500a\u00f7\u2248\u00b0\u00b7\u02d9\u221a\u207f\u00b2\u25aa ");
         table[155] = 248;
         table[157] = 216;
         table[158] = 319;
         table[159] = 320;
         table[166] = 245;
         table[167] = 213;
         table[169] = 227;
         table[170] = 195;
         table[171] = 8467;
         table[172] = 329;
         table[174] = 179;
         table[175] = 164;
         return table;
      case 405:
         table = CoreUtils.expandRunLength(256, "\0\u7002\u263a\u7002\u2665\u5008\u2663\u2660\u25cf\u25d8\u25cb\u25d9\u2642\u2640\u7002\u266a\u5011\u263c\u25b6\u25c0\u2195\u203c\u00b6\u00a7\u25ac\u21a8\u2191\u2193\u2192\u2190\u221f\u2194\u25b2\u25bc\u705f \u5001\u2302\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u7002\u00ea\u00e8\u00ef\u00ee\u00ec\u7002\u00c4\u00c9\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u00f8\u00a3\u00d8\u00d7\u009f\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u00ae\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb\u7003\u2591\u5002\u2502\u2524\u7002\u00c1\u501b\u00c0\u00a9\u2563\u2551\u2557\u255d\u00a2\u00a5\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u00e3\u00c3\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u00a4\u00f0\u00d0\u7002\u00ca\u00c8\u0131\u7003\u00cd\u5010\u2518\u250c\u2588\u2584\u00a6\u00cc\u2580\u00d3\u00df\u00d4\u00d2\u00f5\u00d5\u00b5\u00fe\u00de\u7002\u00da\u00d9\u00fd\u00dd\u00af\u00b4\u00ad\u00b1\u008f\u00be\u8002\u0014\u00f7\u00b8\u00b0\u00a8\u00b7\u00b9\u00b3\u00b2\u008e\u00a0");
         return table;
      case 437:
         // Same encoded string as case 405, with one entry replaced afterwards.
         table = CoreUtils.expandRunLength(256, "\0\u7002\u263a\u7002\u2665\u5008\u2663\u2660\u25cf\u25d8\u25cb\u25d9\u2642\u2640\u7002\u266a\u5011\u263c\u25b6\u25c0\u2195\u203c\u00b6\u00a7\u25ac\u21a8\u2191\u2193\u2192\u2190\u221f\u2194\u25b2\u25bc\u705f \u5001\u2302\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u7002\u00ea\u00e8\u00ef\u00ee\u00ec\u7002\u00c4\u00c9\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u00f8\u00a3\u00d8\u00d7\u009f\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u00ae\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb\u7003\u2591\u5002\u2502\u2524\u7002\u00c1\u501b\u00c0\u00a9\u2563\u2551\u2557\u255d\u00a2\u00a5\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u00e3\u00c3\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u00a4\u00f0\u00d0\u7002\u00ca\u00c8\u0131\u7003\u00cd\u5010\u2518\u250c\u2588\u2584\u00a6\u00cc\u2580\u00d3\u00df\u00d4\u00d2\u00f5\u00d5\u00b5\u00fe\u00de\u7002\u00da\u00d9\u00fd\u00dd\u00af\u00b4\u00ad\u00b1\u008f\u00be\u8002\u0014\u00f7\u00b8\u00b0\u00a8\u00b7\u00b9\u00b3\u00b2\u008e\u00a0");
         table[213] = 8364;
         return table;
      default:
         table = new char[256];

         // Unknown ids get codes 1 to 255 mapped to themselves.
         for(code = 256; --code > 0; table[code] = code) {
         }

         return table;
      }
   }

   public abstract void drawBitmap(byte[] bitmap, int x, int y, int width, int height, int resolutionX, int resolutionY);

   public abstract int measureString(String text, int x, int y);

   public abstract void drawPattern(byte[] data, int x, int y, int width, int height, boolean transparent);

   public abstract void drawIntPattern(int[] data, int x, int y, int width, int height, boolean transparent);

   public abstract int chooseFontSize(int typeface, int size, byte spacing, byte style, boolean proportional, int resolution);

   public abstract void setRasterArea(int patternType, int patternId, int top, int left, int height, int width, int flags, int extra);

   /**
    * Records the mode, resolutions and channel widths, derives pixelMask and the white and black
    * values for the mode, and resets transparency through setTransparent. A raster resolution
    * above the device resolution is only reported on standard output; the call goes on.
    */
   public void setRasterFormat(int mode, int resolutionX, int resolutionY, int red, int green, int blue, int alpha) {
      this.colorMode = mode;
      this.rasterResolutionX = resolutionX;
      this.rasterResolutionY = resolutionY;
      if (resolutionX > this.pclResolutionX) {
         System.out.println(new StringBuffer().append("X Raster resolution=").append(resolutionX).append(" greater than PCL resolution=").append(this.pclResolutionX).toString());
      }

      if (resolutionY > this.pclResolutionY) {
         System.out.println(new StringBuffer().append("Y Raster resolution=").append(resolutionY).append(" greater than PCL resolution=").append(this.pclResolutionY).toString());
      }

      this.redBits = red;
      this.greenBits = green;
      this.blueBits = blue;
      this.alphaBits = alpha;
      int totalBits = red + green + blue + alpha;
      // E.g. one red bit gives a mask of 1, and 8 + 8 + 8 bits give 0xFFFFFF.
      this.pixelMask = (1 << totalBits) - 1;
      switch(mode) {
      case 0:
      case 2:
         this.whiteValue = this.pixelMask;
         this.blackValue = 0;
         break;
      case 1:
         this.whiteValue = 0;
         this.blackValue = this.pixelMask;
         break;
      case 3:
         // Shift binds looser than minus, so the red field filled with ones moves to the top of
         // the pixel, e.g. 2 red bits of 8 give 3 << 6 = 192.
         this.whiteValue = (1 << red) - 1 << totalBits - red;
         this.blackValue = 0;
         break;
      case 4:
         this.whiteValue = (1 << red) - 1 << totalBits - red;
         // Black is every bit below the red field, e.g. 255 >> 2 = 63 for 2 red bits in 8.
         this.blackValue = this.pixelMask >> red;
         break;
      default:
         break;
      }

      this.setTransparent(false);
   }

   /**
    * Called with false at the end of every setRasterFormat.
    */
   public abstract void setTransparent(boolean transparent);

   // Converts a raster color value to a 0xRRGGBB value.
   public int toRgb(int color) {
      // A value equal to whiteValue under the mask returns 0 and one equal to blackValue returns
      // 0xFFFFFF before any mode-specific decoding. Mode 0 maps every other value to 0.
      if ((color & this.pixelMask) == this.whiteValue) {
         return 0;
      } else if ((color & this.pixelMask) == this.blackValue) {
         return 16777215;
      } else {
         // Red sits in the high bits, followed by green, blue and alpha in the low bits; these
         // shifts and masks locate each field.
         int redMax = (1 << this.redBits) - 1;
         int greenMax = (1 << this.greenBits) - 1;
         int blueMax = (1 << this.blueBits) - 1;
         int alphaMax = (1 << this.alphaBits) - 1;
         int redShift = this.greenBits + this.blueBits + this.alphaBits;
         int greenShift = this.blueBits + this.alphaBits;
         int blueShift = this.alphaBits;
         int redMask = redMax << redShift;
         int greenMask = greenMax << greenShift;
         int blueMask = blueMax << blueShift;
         switch(this.colorMode) {
         case 0:
            return 0;
         case 1: {
            int value = color & this.pixelMask;
            // Green, blue and alpha are each scaled to 0..255 and packed into the high, middle and
            // low bytes, and the red field is not used. With 8-bit fields the scaling leaves
            // values unchanged.
            return ((value & greenMask) >> greenShift) * 255 / greenMax << 16 | ((value & blueMask) >> blueShift) * 255 / blueMax << 8 | (value & alphaMax) * 255 / alphaMax;
         }
         case 2: {
            // Same decoding as mode 1, applied to the inverted value.
            int value = ~color & this.pixelMask;
            return ((value & greenMask) >> greenShift) * 255 / greenMax << 16 | ((value & blueMask) >> blueShift) * 255 / blueMax << 8 | (value & alphaMax) * 255 / alphaMax;
         }
         case 3: {
            // The red field is a darkening level, and the other fields are read inverted. >> binds
            // tighter than &, so ~color is masked to the bits below the red field.
            int level = (color & this.pixelMask) >> redShift;
            int value = ~color & this.pixelMask >> this.redBits;
            int rgb = ((value & greenMask) >> greenShift) * 255 / greenMax << 16 | ((value & blueMask) >> blueShift) * 255 / blueMax << 8 | (value & alphaMax) * 255 / alphaMax;
            if (level != 0) {
               // Each byte is lowered by level * 255 / redMax and clamped at 0, e.g. 2 red bits at
               // level 1 subtract 85.
               int darken = level * 255 / ((1 << this.redBits) - 1);
               // rgb << 8 >>> 24 extracts bits 16 to 23, << 16 >>> 24 bits 8 to 15, and << 24 >>>
               // 24 the low byte.
               int red = (rgb << 8 >>> 24) - darken;
               if (red < 0) {
                  red = 0;
               }

               int green = (rgb << 16 >>> 24) - darken;
               if (green < 0) {
                  green = 0;
               }

               int blue = (rgb << 24 >>> 24) - darken;
               if (blue < 0) {
                  blue = 0;
               }

               rgb = red << 16 | green << 8 | blue;
            }

            return rgb;
         }
         case 4: {
            int level = (color & this.pixelMask) >> redShift;
            // Mode 4 reads the fields as stored instead of inverted; the darkening matches mode 3.
            int value = color & this.pixelMask >> this.redBits;
            int rgb = ((value & greenMask) >> greenShift) * 255 / greenMax << 16 | ((value & blueMask) >> blueShift) * 255 / blueMax << 8 | (value & alphaMax) * 255 / alphaMax;
            if (level != 0) {
               int darken = level * 255 / ((1 << this.redBits) - 1);
               int red = (rgb << 8 >>> 24) - darken;
               if (red < 0) {
                  red = 0;
               }

               int green = (rgb << 16 >>> 24) - darken;
               if (green < 0) {
                  green = 0;
               }

               int blue = (rgb << 24 >>> 24) - darken;
               if (blue < 0) {
                  blue = 0;
               }

               rgb = red << 16 | green << 8 | blue;
            }

            return rgb;
         }
         default:
            return 0;
         }
      }
   }

   // Copies a run of 1-bit pixels into the destination with inverted source bits; when opaque, bits are written, otherwise only cleared.
   protected static void copyMonoBits(byte[] src, int srcOffset, int srcBit, byte[] dst, int dstOffset, int dstBit, int bitCount, boolean opaque) {
      // srcBits counts the valid bits in the buffer. It starts at minus the bit offset inside the
      // first source byte, so an unaligned start is charged for the bits it skips.
      int srcIndex = srcOffset + (srcBit >>> 3);
      int srcBits = -(srcBit & 7);
      int dstIndex = dstOffset + (dstBit >>> 3);
      int dstShift = dstBit & 7;
      if (opaque) {
         int length = src.length;
         // Fast path when source and destination are both byte-aligned: whole bytes are copied
         // inverted, limited to what the source still holds, and only the leftover bits go through
         // the general code.
         if (srcBits == 0 && bitCount >= 8 && dstShift == 0) {
            int byteCount = bitCount >> 3;
            if (length < srcIndex + byteCount) {
               byteCount = length - srcIndex;
            }

            bitCount -= byteCount << 3;

            while(--byteCount >= 0) {
               dst[dstIndex++] = (byte)(~src[srcIndex++]);
            }

            if (bitCount == 0) {
               return;
            }
         }

         // overflow is the number of requested bits beyond the end of the source. E.g. starting 3
         // bits into a byte with 2 bytes left, 13 bits are available, so a request of 20 gives
         // overflow 7 and bitCount 13.
         int overflow = bitCount - ((length - srcIndex << 3) + srcBits);
         if (overflow > 0) {
            bitCount -= overflow;
         } else {
            overflow = 0;
         }

         int bits;
         // The buffer keeps its valid bits left-aligned at bit 31. With an offset of k bits, the
         // first byte is shifted by 24 + k so its k leading bits fall off, and a second byte is
         // appended below when one exists.
         if (srcBits == 0) {
            srcBits = 8;
            bits = (src[srcIndex++] & 255) << 24;
         } else {
            srcBits += 8;
            bits = (src[srcIndex++] & 255) << 32 - srcBits;
            if (srcIndex < length) {
               srcBits += 8;
               bits |= (src[srcIndex++] & 255) << 32 - srcBits;
            }
         }

         if (dstShift != 0) {
            // Partial first destination byte: the field is set to ones and then cleared where the
            // source bit is one, which writes the inverted source without touching neighbouring
            // bits. E.g. dstShift 2 with 3 bits uses the field mask 7 << 3 = 0x38.
            if (bitCount < 8 - dstShift) {
               dst[dstIndex] |= (byte)(255 >>> 8 - bitCount << 8 - dstShift - bitCount);
               dst[dstIndex++] &= (byte)(~(bits >>> 32 - bitCount << 8 - dstShift - bitCount));
               bitCount = 0;
            } else {
               dst[dstIndex] |= (byte)(255 >>> dstShift);
               dst[dstIndex++] &= (byte)(~(bits >>> 24 + dstShift));
               bitCount -= 8 - dstShift;
               srcBits -= 8 - dstShift;
               bits <<= 8 - dstShift;
               if (srcBits < 8 && srcIndex < length) {
                  srcBits += 8;
                  bits |= (src[srcIndex++] & 255) << 32 - srcBits;
               }
            }
         }

         // Writes whole bytes from the top of the buffer and refills one source byte each time;
         // the loop stops early once the source runs out.
         while(bitCount >= 8) {
            dst[dstIndex++] = (byte)(~(bits >>> 24));
            bits <<= 8;
            bitCount -= 8;
            if (srcIndex >= length) {
               srcBits -= 8;
               break;
            }

            bits |= (src[srcIndex++] & 255) << 32 - srcBits;
         }

         // Trailing bits go to the high end of the next byte with the same set-then-clear pattern.
         if (bitCount > 0) {
            dst[dstIndex] |= (byte)(255 << 8 - bitCount);
            dst[dstIndex++] &= (byte)(~(bits >>> 32 - bitCount << 8 - bitCount));
            dstShift = 8 - bitCount;
         }

         // bits beyond the end of the source are filled
         while(overflow > 0) {
            // The overflow count is written as ones: first a partial byte completed from dstShift,
            // then whole bytes as -1, and finally a partial byte before returning.
            if (overflow <= 8 - dstShift) {
               if (dstShift == 0) {
                  dst[dstIndex] |= (byte)(255 << 8 - overflow);
                  return;
               }

               dst[dstIndex] |= (byte)(255 >> 8 - overflow << 8 - dstShift);
               return;
            }

            if (dstShift == 0) {
               dst[dstIndex] = -1;
               overflow -= 8;
            } else {
               dst[dstIndex] |= (byte)(255 >> dstShift);
               overflow -= 8 - dstShift;
               dstShift = 0;
            }
         }

      } else {
         // Transparent copy: destination bytes are only ANDed with the inverted source, so a
         // source 1 clears the destination bit and a source 0 leaves it. Here the overflow only
         // shortens bitCount, and nothing is written past the end of the source.
         int length = src.length;
         if (srcBits == 0 && bitCount >= 8 && dstShift == 0) {
            int byteCount = bitCount >> 3;
            if (length < srcIndex + byteCount) {
               byteCount = length - srcIndex;
            }

            bitCount -= byteCount << 3;

            while(--byteCount >= 0) {
               dst[dstIndex++] &= (byte)(~src[srcIndex++]);
            }

            if (bitCount == 0) {
               return;
            }
         }

         int overflow = bitCount - ((length - srcIndex << 3) + srcBits);
         if (overflow > 0) {
            bitCount -= overflow;
         }

         int bits;
         if (srcBits == 0) {
            srcBits = 8;
            bits = (src[srcIndex++] & 255) << 24;
         } else {
            srcBits += 8;
            bits = (src[srcIndex++] & 255) << 32 - srcBits;
            if (srcIndex < length) {
               srcBits += 8;
               bits |= (src[srcIndex++] & 255) << 32 - srcBits;
            }
         }

         // Same partial-byte handling as the opaque branch, without first setting the field to
         // ones.
         if (dstShift != 0) {
            int freeBits = 8 - dstShift;
            if (bitCount <= freeBits) {
               dst[dstIndex++] &= (byte)(~(bits >>> 32 - bitCount << freeBits - bitCount));
               bitCount = 0;
            } else {
               dst[dstIndex++] &= (byte)(~(bits >>> 24 + dstShift));
               bitCount -= freeBits;
               srcBits -= freeBits;
               bits <<= freeBits;
               if (srcBits < 8 && srcIndex < length) {
                  srcBits += 8;
                  bits |= (src[srcIndex++] & 255) << 32 - srcBits;
               }
            }
         }

         while(bitCount >= 8) {
            dst[dstIndex++] &= (byte)(~(bits >>> 24));
            bits <<= 8;
            bitCount -= 8;
            if (srcIndex >= length) {
               srcBits -= 8;
               break;
            }

            bits |= (src[srcIndex++] & 255) << 32 - srcBits;
         }

         if (bitCount > 0) {
            dst[dstIndex] &= (byte)(~(bits >>> 32 - bitCount << 8 - bitCount));
         }

      }
   }

   // Expands each source bit into a pixel of bitsPerPixel bits; set bits clear the pixel, unset bits fill it only when requested.
   protected static void copyPatternBits(byte[] src, int srcOffset, int srcBit, byte[] dst, int dstOffset, int dstPixel, int pixelCount, int bitsPerPixel, boolean fillUnset) {
      // srcBits and dstBits count the bits still unused in the current source and destination
      // byte. The first source byte is shifted by 24 plus the bit offset, which drops its
      // sign-extended upper bits and the skipped leading bits, so the next source bit always sits
      // at bit 31.
      int srcIndex = srcOffset + (srcBit >>> 3);
      int srcBits = 8 - (srcBit & 7);
      int dstIndex = dstOffset + (dstPixel * bitsPerPixel >>> 3);
      int dstBits = 8 - (dstPixel * bitsPerPixel & 7);
      int bits = src[srcIndex++] << 32 - srcBits;
      // The arithmetic shift yields bitsPerPixel ones at the top, e.g. 0xF0000000 for 4 bits per
      // pixel.
      int pixelBits = Integer.MIN_VALUE >> bitsPerPixel - 1;
      // Clamps the count to the pixels that fit between the start position and the end of dst.
      // E.g. 10 bytes, a start at byte 8 bit 0 and 4 bits per pixel allow (1 * 8 + 8) / 4 = 4
      // pixels.
      int maxPixels = ((dst.length - dstIndex - 1 << 3) + dstBits) / bitsPerPixel;
      if (pixelCount > maxPixels) {
         pixelCount = maxPixels;
      }

      while(--pixelCount >= 0) {
         // Past the end of src no byte is loaded; the buffer has been shifted to zero by then, so
         // the remaining pixels take the unset-bit path.
         if (srcBits == 0) {
            srcBits = 8;
            if (srcIndex < src.length) {
               bits = (src[srcIndex++] & 255) << 24;
            }
         }

         // A set source bit clears the pixel, possibly across a byte boundary: each pass handles
         // as many bits as still fit in the current byte, aligning the mask to those free low
         // bits.
         if (bits < 0) {
            int mask = ~pixelBits;
            int step;
            for(int remaining = bitsPerPixel; remaining > 0; remaining -= step) {
               step = Math.min(remaining, dstBits);
               dst[dstIndex] &= (byte)(mask >>> 32 - dstBits);
               dstBits -= step;
               if (dstBits == 0) {
                  dstBits = 8;
                  dstIndex++;
               }

               mask <<= step;
            }
         } else if (fillUnset) {
            int mask = pixelBits;
            int step;
            for(int remaining = bitsPerPixel; remaining > 0; remaining -= step) {
               step = Math.min(remaining, dstBits);
               dst[dstIndex] |= (byte)(mask >>> 32 - dstBits);
               dstBits -= step;
               if (dstBits == 0) {
                  dstBits = 8;
                  dstIndex++;
               }

               mask <<= step;
            }
         } else {
            // Otherwise the pixel is skipped: whole bytes advance the index and the leftover bits
            // come off dstBits, borrowing a byte while it is negative. E.g. 4 bits per pixel with
            // 2 free bits leaves 6 free in the next byte.
            dstIndex += bitsPerPixel >>> 3;
            dstBits -= bitsPerPixel & 7;

            for(; dstBits < 0; dstBits += 8) {
               dstIndex++;
            }
         }

         bits <<= 1;
         srcBits--;
      }
   }

   /**
    * Converts pixels in place from offset to offset + count - 1 according to colorMode. Modes 0
    * and 2 invert and mask each pixel, and mode 1 and unknown modes leave them unchanged.
    */
   public void convertPixels(int[] pixels, int offset, int count) {
      int redBits = this.redBits;
      int greenBits = this.greenBits;
      int blueBits = this.blueBits;
      int alphaBits = this.alphaBits;
      int pixelMask = this.pixelMask;
      int redMax = (1 << redBits) - 1;
      int end = offset + count;
      switch(this.colorMode) {
      case 0:
      case 2:
         for(int index = offset; index < end; ++index) {
            pixels[index] = ~pixels[index] & pixelMask;
         }
         break;
      case 3: {
         int greenMax = (1 << greenBits) - 1;
         int blueMax = (1 << blueBits) - 1;
         int alphaMax = (1 << alphaBits) - 1;

         for(int index = offset; index < end; ++index) {
            int value = pixels[index] & pixelMask;
            // The red field is a level, and green, blue and alpha come from the inverted value; >>
            // binds tighter than &, so only bits below the red field remain. A nonzero level
            // lowers each field by level times its maximum over redMax, clamped at 0, and the
            // result has no red field. E.g. 2-bit fields at level 2 subtract 2 from each field.
            int level = value >> greenBits + blueBits + alphaBits;
            int rgb = ~value & pixelMask >> redBits;
            if (level != 0) {
               int alpha = (rgb & alphaMax) - level * alphaMax / redMax;
               if (alpha < 0) {
                  alpha = 0;
               }

               int rest = rgb >> alphaBits;
               int blue = (rest & blueMax) - level * blueMax / redMax;
               if (blue < 0) {
                  blue = 0;
               }

               int green = (rest >> blueBits) - level * greenMax / redMax;
               if (green < 0) {
                  green = 0;
               }

               pixels[index] = (green << blueBits | blue) << alphaBits | alpha;
            } else {
               pixels[index] = rgb;
            }
         }
         break;
      }
      case 4: {
         int greenMax = (1 << greenBits) - 1;
         int blueMax = (1 << blueBits) - 1;
         int alphaMax = (1 << alphaBits) - 1;

         for(int index = offset; index < end; ++index) {
            int value = pixels[index] & pixelMask;
            int level = value >> greenBits + blueBits + alphaBits;
            // Mode 4 reads the fields without inverting them; the darkening is the same as in mode
            // 3.
            int rgb = value & pixelMask >> redBits;
            if (level != 0) {
               int alpha = (rgb & alphaMax) - level * alphaMax / redMax;
               if (alpha < 0) {
                  alpha = 0;
               }

               int rest = rgb >> alphaBits;
               int blue = (rest & blueMax) - level * blueMax / redMax;
               if (blue < 0) {
                  blue = 0;
               }

               int green = (rest >> blueBits) - level * greenMax / redMax;
               if (green < 0) {
                  green = 0;
               }

               pixels[index] = (green << blueBits | blue) << alphaBits | alpha;
            } else {
               pixels[index] = rgb;
            }
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Grows target to the smallest rectangle that covers both, leaving other unchanged. E.g.
    * (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
    */
   static void unionRect(Rectangle target, Rectangle other) {
      int left = Math.min(target.x, other.x);
      int right = Math.max(target.x + target.width, other.x + other.width);
      int top = Math.min(target.y, other.y);
      int bottom = Math.max(target.y + target.height, other.y + other.height);
      target.setBounds(left, top, right - left, bottom - top);
   }
}
