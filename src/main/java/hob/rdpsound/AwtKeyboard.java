/*
 * Turns AWT key events into remote scancode presses and releases, using a keyboard layout table
 * picked from a binary keyboard database. The constructor normalises the language name and loads
 * and parses the database, which is cached per name in a static table. It then keeps the layouts
 * with that name and picks the one whose classification best matches the running JVM and OS. Each
 * of the three listener callbacks looks up its own entry list through findKeyResult, and
 * handleScanEntry then decides which scancodes to send. While a key is held, handleScanEntry
 * temporarily flips remote modifiers to what the entry needs and puts them back on release. The
 * four-argument sendKey records per-scancode bits in keyState, and modState with pendingFlag
 * carries the modifier overrides from a press to its release.
 */
package hob.rdpsound;

import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.PlatformInfo;
import app.io.TraceWriter;
import hob.rdp.Endpoint;
import hob.rdp.FrameEncoder;
import app.view.render.StatusCheck;
import app.tools.AppHelper;
import hob.ui.WindowSupport;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Works as the AWT KeyListener for a session window. As a StatusCheck it reports ready exactly
 * while the handler is active. Most modifier flags it reads, such as leftShiftDown or
 * rightAltDown, and the sendKey and trace plumbing come from KeyHotkeyHandler.
 */
class AwtKeyboard extends KeyHotkeyHandler implements StatusCheck, KeyListener {
   /**
    * Indexed by the modifier slot 0 to 6 (left shift, right shift, caps, left ctrl, right ctrl,
    * left alt, right alt) to get the scancode sent when handleScanEntry toggles that slot.
    */
   private static final int[] modifierKeys = {};
   private static final byte[] zeroTable = {};
   /**
    * Built once at class load; computeModChanges reads it with the scancode masked to 0..511.
    */
   private static final byte[] altGrTable = buildAltGrTable();
   /**
    * Shared platform helper that supplies the extra per-event codes used by keyWithMods,
    * isAltGrDown and the Windows-key case of handleSpecialKey.
    */
   private static WindowSupport scanTranslator = WindowSupport.getInstance();
   private static char[] emptyChars = "".toCharArray();
   /**
    * Maps a database name (a language, or "all" for the fallback file) to its parsed Vector of
    * KeyboardLayout. A name is filled once and never evicted, so later keyboards for the same
    * language skip loading and parsing.
    */
   private static Hashtable tableCache = new Hashtable();
   private final boolean awtOnly;
   /**
    * Layout chosen in the constructor. Its plainKeys, shiftKeys and altKeys lists serve pressed,
    * released and typed events.
    */
   private KeyboardLayout bestTable;
   /**
    * Remap table for characters 128 to 255, indexed by ch - 128, where 0 means no remap. It is
    * null for all languages except the central-European ones listed in the constructor.
    */
   private byte[] charMap;
   private ModifierKey[] resultBuffer;
   /**
    * Classification flags of the running JVM. The AltGr retry at the end of handleScanEntry only
    * runs when this reaches a fixed threshold.
    */
   private int jvmLevel;
   /**
    * Scratch list of Alt scancodes that handleScanEntry releases before injecting a character and
    * presses again after, in reverse order.
    */
   private int[] modsBuffer;
   /**
    * Scratch array, one slot per modifier, filled by computeModChanges with +1 (turn on), -1 (turn
    * off) or 0.
    */
   private int[] revMap;
   /**
    * Per-slot flag, true while handleScanEntry has flipped that remote modifier for the key being
    * held. Each read of real modifier state XORs this in, so an override is not mistaken for the
    * user's own state.
    */
   private boolean[] modState;
   /**
    * True while at least one override is switched on. While it is set, updateModifiers skips
    * applyModifiers so the temporary state is not overwritten before the release restores it.
    */
   private boolean pendingFlag;
   /**
    * Previous pressed event, matched by condition type 0 in findKeyResult.
    */
   private KeyEvent lastPress;
   /**
    * Set from the previous key-typed event, not a release; condition type 1 in findKeyResult
    * matches against it.
    */
   private KeyEvent lastRelease;
   private boolean directMapping;
   private boolean unicodeInput;
   private boolean debugOn;
   /**
    * One byte per scancode 0..511 giving which press masks are held remotely. Bit 0x80 comes only
    * from the two-argument sendKey, and the press logic in handleScanEntry uses it to skip
    * re-pressing a key that is already down.
    */
   private byte[] keyState;
   /**
    * Exists only while bestTable.loadLayout(this) runs in the constructor and is set to null right
    * after.
    */
   int[][] pressStacks;
   /**
    * Scancode and client modifier mask of the last non-modifier key pressed, matched by condition
    * type 2 in findKeyResult.
    */
   private int lastScancode;
   private int lastMods;
   /**
    * Extra right-Alt adjustment done around a key: 1 means right Alt was pressed for AltGr, -1
    * means it was released, 0 means none. The release branch of handleScanEntry undoes it and
    * resets it to 0.
    */
   private int extraAltGrState;
   /**
    * Last scancode seen by sendKey. On release, sendKey uses it to tell whether an Alt or Shift
    * was released straight after itself or another modifier.
    */
   private int lastKeyScancode;
   /**
    * Set when an event went unhandled, or when sendKey's last press was internal. Together with
    * lastKeyScancode it decides whether sendKey taps Ctrl after an Alt or Shift release.
    */
   private boolean suppressed;
   /**
    * Becomes true the first time an event other than the AltGraph key itself reports AltGr down.
    * Until then, after an AltGraph key event, handleScanEntry trusts the remote right-Alt state
    * instead.
    */
   private boolean altGrTrusted;
   private boolean altGrEvent;
   private boolean lockMode;
   /**
    * Set by pollAsyncKeys when the superclass poll returns 0. The next updateModifiers then pulls
    * the platform key flags through takeState once and clears it.
    */
   private boolean firstRead;
   /**
    * Event time of the last Windows scancode-498 press-and-release entry, used to drop repeats
    * within 100 ms.
    */
   private long lastHangulTime;
   /**
    * 0 means decide on first use (see getMacMode), 1 and 2 are fixed modes. Mode 2 turns Meta into
    * Ctrl and scancodes 347 and 348 into the two Ctrl keys.
    */
   private int macMode;
   /**
    * Order gives the tie-break rank in compareTables: an id later in the list ranks higher, and an
    * id not listed ranks lowest.
    */
   private static final String[] osNames;

   static char charAt(int index) {
      return emptyChars[index];
   }

   /**
    * Flags a scancode with 1 when computeModChanges should also press left Ctrl (slot 3) for an
    * AltGr entry on the isUnixReserved platform. Scancodes 2 through 53 are set, then 14, 15, 28,
    * 29 and 42 are cleared; 28 is handled the same way and ends up 0; 57 and 86 are added.
    */
   static byte[] buildAltGrTable() {
      byte[] table = new byte[512];

      for(int i = 2; i <= 53; ++i) {
         table[i] = 1;
      }

      table[14] = 0;
      table[15] = 0;
      table[28] = 0;
      table[29] = 0;
      table[42] = 0;
      table[57] = 1;
      table[86] = 1;
      return table;
   }

   /**
    * Packs the key char into the low 16 bits and the platform event code, when it is not -1, into
    * bits 16 to 23. For example, char 0x61 with event code 3 gives 0x30061. Callers compare this
    * value with table key chars and read bits 16 to 23 back to spot event code 3.
    */
   private static int keyWithMods(KeyEvent event) {
      int code = event.getKeyChar() & '\uffff';
      int eventCode = scanTranslator.getKeyEventCode(event);
      if (eventCode != -1) {
         code |= eventCode << 16 & 16711680;
      }

      return code;
   }

   /**
    * Decides whether AltGr is down. Off isUnixReserved it uses the platform input-event code,
    * nonzero meaning down, and stays false when no code is available. On isUnixReserved it uses
    * plain Alt. Outside Unix and Linux, Ctrl and Alt held together also count as AltGr.
    */
   private static boolean isAltGrDown(KeyEvent event) {
      boolean down = false;
      if (!PlatformInfo.isUnixReserved()) {
         int eventCode = scanTranslator.getInputEventCode((InputEvent)event);
         if (eventCode != -1) {
            down = eventCode != 0;
         }
      } else {
         down = event.isAltDown();
      }

      if (PlatformInfo.isUnixOrLinux()) {
         return down;
      } else {
         return down || event.isControlDown() && event.isAltDown();
      }
   }

   /**
    * Returns null instead of throwing, so the caller can move on to its next search stage or to
    * the fallback file. The failure is still reported through settings.
    */
   private static InputStream loadResource(RdpSettings2 settings, String path, boolean webStart) {
      try {
         return settings.openResourceStream(path, webStart);
      } catch (Exception e) {
         settings.reportErrorWithCause("failed to load keyboard resource for AWT", e);
         return null;
      }
   }

   /**
    * Each call makes at most one attempt per stage, and stage[0] records how far the search got.
    * With a base URL there is a single stage, so a second call with the same array returns null
    * right away. Without one, stage 1 and then, if it found nothing, stage 2 are tried. The
    * constructor relies on this to move to the fallback file after a parse failure. Read errors
    * are reported and give null.
    */
   private static byte[] loadKeyboardFile(RdpSettings2 settings, String name, URL baseUrl, int[] stage) {
      InputStream stream = null;
      String path;
      if (baseUrl != null) {
         if (stage[0] < 1) {
            path = "lib/keyboard/" + name + ".jpg";
            stream = loadResource(settings, path, false);
            stage[0] = 1;
         }
      } else {
         path = name + "";
         if (stage[0] < 1) {
            stream = loadResource(settings, "" + path, AppHelper.webStart);
            stage[0] = 1;
         }

         if (stage[0] < 2 && stream == null) {
            stream = loadResource(settings, path, AppHelper.webStart);
            stage[0] = 2;
         }
      }

      if (stream == null) {
         return null;
      } else {
         try {
            return IoUtil.readAll(stream);
         } catch (IOException e) {
            settings.reportErrorWithCause("failed to read keyboard file '" + name + "'", e);
            return null;
         }
      }
   }

   /**
    * Database layout: an 8-byte signature, a little-endian format word that must be 1, and a
    * version word that must be 258. Then come four entry-list sections and a varint layout count,
    * and each layout has 8 name slots followed by 3 table references. The parsed list is stored in
    * tableCache under the given name before it is returned. Any failure, including an index out of
    * range, leaves as an unchecked throw through rethrow.
    */
   private static Vector parseKeyboardDb(String name, byte[] data) {
      try {
         Vector keyTables = new Vector();
         Vector typeTables = new Vector();
         Vector inheritedKeyTables = new Vector();
         Vector inheritedTypeTables = new Vector();
         int offset = 0;
         if (!ByteReader.readLatin1(data, offset, data.length, 8).equals("")) {
            throw new Exception("invalid file header");
         } else {
            offset += 8;
            int value = ByteReader.readUint16LE(data, offset, data.length);
            if (value != 1) {
               throw new Exception("unsupported file format 0x" + CoreUtils.toPaddedHex(value, 4));
            } else {
               offset += 2;
               value = ByteReader.readUint16LE(data, offset, data.length);
               if (value != 258) {
                  throw new Exception("unsupported file version 0x" + CoreUtils.toPaddedHex(value, 4));
               } else {
                  offset += 2;
                  // The first two sections resolve inheritance within themselves. The two
                  // inherited sections take the key and type tables as their parents, so they must
                  // be parsed after them.
                  offset += parseSection(data, offset, keyTables, keyTables);
                  offset += parseSection(data, offset, typeTables, typeTables);
                  offset += parseSection(data, offset, inheritedKeyTables, keyTables);
                  offset += parseSection(data, offset, inheritedTypeTables, typeTables);
                  int[] result = new int[1];
                  // readVarIntLE returns how many bytes it consumed and puts the value in
                  // result[0]; every offset advance in this parser relies on that.
                  offset += ByteReader.readVarIntLE(data, offset, data.length, result);
                  int layoutCount = result[0];
                  Vector layouts = new Vector();

                  for(int i = 0; i < layoutCount; ++i) {
                     KeyboardLayout layout = new KeyboardLayout();
                     layouts.addElement(layout);

                     int slot;
                     for(slot = 0; slot < 8; ++slot) {
                        offset += ByteReader.readVarIntLE(data, offset, data.length, result);
                        int header = result[0];
                        int length;
                        // An even header carries a new name: header >> 1 characters follow, each
                        // as its own varint. For example, header 6 means three characters, and
                        // header 0 gives an empty name.
                        if ((header & 1) == 0) {
                           length = header >> 1;
                           StringBuffer buffer = new StringBuffer(length);

                           for(int k = 0; k < length; ++k) {
                              offset += ByteReader.readVarIntLE(data, offset, data.length, result);
                              buffer.append((char)result[0]);
                           }

                           layout.names[slot] = buffer.toString();
                        } else {
                           // odd header: reuse the name of an earlier layout
                           length = header >> 1;
                           // layouts already holds the current layout, so the back-reference n =
                           // header >> 1 reaches n layouts earlier. Header 3 gives n = 1, the
                           // layout just before this one.
                           KeyboardLayout previous = (KeyboardLayout)layouts.elementAt(layouts.size() - length - 1);
                           layout.names[slot] = previous.names[slot];
                        }
                     }

                     // Slots 0 and 1 refer to key tables and slot 2 to a type table. An odd
                     // reference picks from the base section and an even one from the inherited
                     // section. The index (reference >> 1) - 1 counts from 1, so reference 5
                     // selects base entry 1, the second one.
                     for(slot = 0; slot < 3; ++slot) {
                        offset += ByteReader.readVarIntLE(data, offset, data.length, result);
                        int reference = result[0];
                        Vector source;
                        if ((reference & 1) != 0) {
                           if (slot != 2) {
                              source = keyTables;
                           } else {
                              source = typeTables;
                           }
                        } else if (slot != 2) {
                           source = inheritedKeyTables;
                        } else {
                           source = inheritedTypeTables;
                        }

                        layout.tables[slot] = (InheritedEntryList)source.elementAt((reference >> 1) - 1);
                     }
                  }

                  tableCache.put(name, layouts);
                  return layouts;
               }
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * A section is a varint count followed, for each entry, by a varint byte length and that many
    * bytes handed to InheritedEntryList. The offset skips by the stated length no matter how much
    * the list reads. Returns the total bytes consumed, so callers can chain sections.
    */
   private static int parseSection(byte[] data, int start, Vector target, Vector parents) {
      int begin = start;
      int[] result = new int[1];
      int offset = start + ByteReader.readVarIntLE(data, start, data.length, result);
      int count = result[0];

      for(int i = 0; i < count; ++i) {
         offset += ByteReader.readVarIntLE(data, offset, data.length, result);
         InheritedEntryList list = new InheritedEntryList(data, offset, parents);
         target.addElement(list);
         offset += result[0];
      }

      return offset - begin;
   }

   /**
    * Comparator where a positive result means the second layout ranks higher. A null first always
    * loses and a null second always wins, so the first real candidate is accepted. Membership in
    * preferredIds decides first, and the osNames position decides a tie. Example: ids not listed
    * and UBUNTU9 rank 0 against 3, so the result is 3.
    */
   private static int compareTables(Vector preferredIds, KeyboardLayout first, KeyboardLayout second) {
      if (first == null) {
         return 1;
      } else if (second == null) {
         return -1;
      } else {
         String firstId = first.getLayoutId();
         String secondId = second.getLayoutId();
         int firstRank;
         if (preferredIds != null) {
            firstRank = preferredIds.contains(firstId) ? 1 : 0;
            int secondRank = preferredIds.contains(secondId) ? 1 : 0;
            int difference = secondRank - firstRank;
            if (difference != 0) {
               return difference;
            }
         }

         firstRank = CoreUtils.indexOf((Object[])osNames, (Object)firstId) + 1;
         int secondRank = CoreUtils.indexOf((Object[])osNames, (Object)secondId) + 1;
         return secondRank - firstRank;
      }
   }

   /**
    * Throws, through rethrow, when no database can be loaded or parsed, or when no layout matches
    * the language.
    */
   public AwtKeyboard(SessionWindow2 session, FrameEncoder encoder, String language, RdpSettings2 settings, Vector preferredIds, boolean awtOnly) {
      super("", session, encoder, 11, PlatformInfo.isWindows());

      try {
         this.awtOnly = awtOnly;
         String javaVersion = System.getProperty("java.version");
         String javaVendor = System.getProperty("java.vendor");
         String osName = System.getProperty("os.name");
         String osVersion = System.getProperty("os.version");
         boolean debug = settings.isYesOption("DEBUGKEYBOARD");
         if (debug) {
            System.out.println("c_keyboard_awt(): str_lang=" + language);
         }

         // The rewrites below turn some language names into others before the database lookup, so
         // the layout finally chosen is keyed by the rewritten name.
         if (language.equals("japanese_ime")) {
            language = "japanese";
         }

         // Japanese and Korean off Windows, and Chinese everywhere, are replaced by one fixed
         // name.
         if ((language.equals("japanese") || language.equals("korean")) && !PlatformInfo.isWindows() || language.equals("chinese")) {
            language = "";
            if (debug) {
               System.out.println("c_keyboard_awt(): MAPPED TO str_lang=" + language);
            }
         }

         if (language.equals("ukreal") && !PlatformInfo.isUnixReserved()) {
            language = "";
         }

         if (language.equals("frenchnumerical") && !PlatformInfo.isUnixReserved()) {
            language = "french";
         }

         // latinLayout is false for the listed scripts and for the empty and CJK names. On Windows
         // it alone sets the inherited altGrSeen flag that the AltGr branches in handleScanEntry
         // and handleAsyncModifier test.
         boolean latinLayout = !language.equals("arabicegypt") && !language.equals("bulgarian") && !language.equals("russian") && !language.equals("thai") && !language.equals("") && !language.equals("japanese") && !language.equals("korean");
         if (PlatformInfo.isUnixLike() && !PlatformInfo.isUnixReserved()) {
            if (!language.equals("arabicegypt") && !language.equals("bulgarian") && !language.equals("hebrew") && !language.equals("russian") && !language.equals("thai") && !language.equals("ukrainian")) {
               super.altGrSeen = false;
            } else {
               super.altGrSeen = true;
            }
         } else if (PlatformInfo.isWindows()) {
            super.altGrSeen = latinLayout;
         } else {
            super.altGrSeen = false;
         }

         if (!language.equals("croatian") && !language.equals("czech") && !language.equals("hungarian") && !language.equals("polish") && !language.equals("polish214") && !language.equals("romanian") && !language.equals("slovak") && !language.equals("slovenian")) {
            this.charMap = null;
         } else {
            this.charMap = zeroTable;
         }

         // A language cached earlier is reused. Otherwise a cached "all" database is taken, which
         // saves reloading the fallback file when any language had to use it before.
         Vector layouts = (Vector)tableCache.get(language);
         if (layouts == null) {
            layouts = (Vector)tableCache.get("all");
         }

         if (layouts == null) {
            int[] loadStage = new int[1];
            String dbName = language;
            String fileName = "" + language;
            URL baseUrl = settings.getBaseUrl();
            String errorText = null;

            // Loop until a database parses. A missing file switches once to the fallback file
            // "JHLTCkeyall" under name "all", with its stage counter reset. A parse failure keeps
            // the advanced stage, so the next pass tries the next location. When even the fallback
            // yields nothing, the loop breaks and the exception below is thrown with the last
            // parse error text.
            do {
               byte[] data = loadKeyboardFile(settings, fileName, baseUrl, loadStage);
               if (data == null) {
                  if (fileName.equals("JHLTCkeyall")) {
                     break;
                  }

                  fileName = "JHLTCkeyall";
                  dbName = "all";
                  loadStage[0] = 0;
               } else {
                  TraceWriter fileTrace = settings.getTraceLogger();
                  if (fileTrace != null && settings.isYesOption("TRACEKEYBOARDFILE")) {
                     fileTrace.writeNamedBytes("", data, 0, data.length);
                  }

                  try {
                     if (debug) {
                        System.out.println("Loaded keyboard database for " + dbName);
                     }

                     layouts = parseKeyboardDb(dbName, data);
                  } catch (Exception e) {
                     settings.reportErrorWithCause("failed to load keyboard database '" + fileName + '"', e);
                     errorText = e.getLocalizedMessage();
                  }
               }
            } while(layouts == null);

            if (layouts == null) {
               String message = "could not parse the keyboard database";
               if (errorText != null) {
                  message = message + " (" + errorText + ")";
               }

               throw new Exception(message);
            }
         }

         int layoutCount = layouts.size();
         Vector matching = new Vector();

         // Only layouts whose name equals the rewritten language are kept, and this also applies
         // when the fallback "all" database was loaded.
         for(int i = 0; i < layoutCount; ++i) {
            KeyboardLayout layout = (KeyboardLayout)layouts.elementAt(i);
            if (language.equals(layout.getLayoutName())) {
               matching.addElement(layout);
            }
         }

         KeyboardLayout[] candidates = new KeyboardLayout[matching.size()];
         matching.copyInto(candidates);
         // On isUnixReserved, KEYBOARDWINMAC is a second way to enable direct mapping when
         // DIRECTKEYMAPPING is not set.
         boolean directKeys = settings.isYesOption("DIRECTKEYMAPPING");
         if (!directKeys && PlatformInfo.isUnixReserved()) {
            directKeys = settings.isYesOption("KEYBOARDWINMAC");
         }

         this.directMapping = directKeys;
         this.unicodeInput = settings.isYesOption("USEUNICODEINPUT");
         this.debugOn = debug;
         this.modsBuffer = new int[8];
         this.revMap = new int[7];
         this.modState = new boolean[7];
         this.keyState = new byte[512];
         this.resultBuffer = new ModifierKey[2];
         this.lockMode = settings.getBoolean("LOCKMODE", PlatformInfo.isUnixReserved());
         // The compare is made on the lower-cased value. One fixed value selects mode 2 and
         // "winkey" selects mode 1. Anything else, including the default "auto", gives 0, which
         // getMacMode settles on first use.
         String macMapping = settings.getOrDefault("MACCONTROLKEYMAPPING", "auto");
         macMapping = macMapping.toLowerCase();
         if (macMapping.equals("")) {
            this.macMode = 2;
         } else if (macMapping.equals("winkey")) {
            this.macMode = 1;
         } else {
            this.macMode = 0;
         }

         if (debug) {
            System.out.println("CURRENT JVM IS:");
            System.out.println("   JVM version: " + javaVersion);
            System.out.println("   JVM vendor: " + javaVendor);
            System.out.println("   OS name: " + osName);
            System.out.println("   OS version: " + osVersion);
         }

         TraceWriter trace = this.getTraceLog();
         if (trace != null) {
            trace.writePair("awtkbd.jvmversion", javaVersion);
            trace.writePair("awtkbd.jvmvendor", javaVendor);
            trace.writePair("", osName);
            trace.writePair("awtkbd.osversion", osVersion);
            trace.writePair("", String.valueOf(this.isDirectMapping()));
         }

         // A layout record describing the running JVM and OS is classified the same way as the
         // candidates, so its summary fields and layoutFlags can be compared with theirs directly.
         KeyboardLayout current = new KeyboardLayout();
         current.names[3] = osName;
         current.names[4] = osVersion;
         current.names[2] = javaVendor;
         current.names[1] = javaVersion;
         current.classify();
         int keyType = current.keyType;
         int altGrState = current.altGrState;
         int layoutFlags = current.layoutFlags;
         int subtypeCode = current.subtypeCode;
         this.jvmLevel = layoutFlags;

         for(KeyboardLayout candidate : candidates) {
            candidate.classify();
         }

         // Narrows the candidates by key type, then AltGr state, then subtype. A filter that would
         // leave nothing keeps the previous set, so these steps never make the list empty.
         candidates = this.filterByVersion(candidates, 0, keyType);
         candidates = this.filterByVersion(candidates, 1, altGrState);
         candidates = this.filterByVersion(candidates, 2, subtypeCode);
         KeyboardLayout closestLower = null;
         int lowerDiff = -2147483648;
         KeyboardLayout closestHigher = null;
         int higherDiff = 2147483647;

         // Finds the closest candidate at or above the JVM's flags and the closest one below. A
         // candidate replaces the current pick only if it is at least as close and compareTables
         // does not rank it lower. So, on equal rank, a later candidate at the same distance wins.
         for(KeyboardLayout candidate : candidates) {
            int diff = candidate.layoutFlags - layoutFlags;
            if (debug) {
               System.out.println("# jvm_info=" + candidate);
               System.out.println("im_jvm_version=0x" + Integer.toHexString(candidate.layoutFlags) + " diff=" + diff);
            }

            if (diff >= 0) {
               if (diff <= higherDiff && compareTables(preferredIds, closestHigher, candidate) >= 0) {
                  closestHigher = candidate;
                  higherDiff = diff;
               }
            } else if (diff >= lowerDiff && compareTables(preferredIds, closestLower, candidate) >= 0) {
               closestLower = candidate;
               lowerDiff = diff;
            }
         }

         if (debug) {
            System.out.println("jvm_closest_lower()=" + closestLower);
            System.out.println("jvm_closest_higher()=" + closestHigher);
         }

         // The higher candidate wins unless the lower one is strictly closer. Example: diffs -3
         // and +5 pick the lower one, diffs -5 and +5 pick the higher one.
         if (closestHigher != null) {
            if (closestLower != null && -lowerDiff < higherDiff) {
               this.bestTable = closestLower;
            } else {
               this.bestTable = closestHigher;
            }
         } else {
            if (closestLower == null) {
               throw new Exception("no matching keyboard table found");
            }

            this.bestTable = closestLower;
         }

         System.out.println("c_keyboard_awt(): best matching is " + this.bestTable);
         if (debug) {
            System.out.println("str_map.length()=" + "".length());
         }

         this.pressStacks = new int[512][];
         if (debug) {
            System.out.println(">>>>>>>>>>>>>>> PRESS LIST-deserialize <<<<<<<<<<<<<<<<");
         }

         this.bestTable.loadLayout(this);
         this.pressStacks = null;
         if (debug) {
            System.out.println(">>>>>>>>>>>>>>> PRESS LIST <<<<<<<<<<<<<<<<");
            System.out.println(this.bestTable.plainKeys.dumpString());
            System.out.println(">>>>>>>>>>>>>>> RELEASE LIST <<<<<<<<<<<<<<<<");
            System.out.println(this.bestTable.shiftKeys.dumpString());
            System.out.println(">>>>>>>>>>>>>>> TYPE LIST <<<<<<<<<<<<<<<<");
            System.out.println(this.bestTable.altKeys.dumpString());
         }

         if (trace != null) {
            trace.writePair("awtkbd.usedjvminfo", this.bestTable.toString());
            trace.writePair("awtkbd.usedjvminfo.press", this.bestTable.plainKeys.dumpString());
            trace.writePair("awtkbd.usedjvminfo.release", this.bestTable.shiftKeys.dumpString());
            trace.writePair("awtkbd.usedjvminfo.type", this.bestTable.altKeys.dumpString());
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public boolean getAwtOnly() {
      return this.awtOnly;
   }

   /**
    * Keeps the layouts whose summary[index] equals value. With no match it returns the input array
    * itself, not an empty one. Example: [A(0), B(1)] filtered for 1 gives [B], and filtered for 2
    * gives [A, B].
    */
   private KeyboardLayout[] filterByVersion(KeyboardLayout[] layouts, int index, int value) {
      Vector matching = null;

      for(KeyboardLayout layout : layouts) {
         if (layout.summary[index] == value) {
            if (matching == null) {
               matching = new Vector();
            }

            matching.addElement(layout);
         }
      }

      if (matching != null) {
         layouts = new KeyboardLayout[matching.size()];
         matching.copyInto(layouts);
      }

      return layouts;
   }

   protected boolean isDirectMapping() {
      return this.directMapping;
   }

   /**
    * Fills resultKeys and returns how many entries it wrote, 0, 1 or 2. The key-code entry may
    * name a modifier directly. If not, the entry for the packed char from keyWithMods is used. If
    * that has no modifier either, its combined list is scanned for the first entry whose
    * conditions all hold.
    */
   protected int findKeyResult(EntryList entries, KeyEvent event, ModifierKey[] resultKeys) {
      KeycodeEntry codeEntry = (KeycodeEntry)entries.getEntry(event.getKeyCode());
      if (codeEntry == null) {
         return 0;
      } else if (codeEntry.modifier != null) {
         resultKeys[0] = codeEntry.modifier;
         return 1;
      } else {
         KeycharEntry charEntry = codeEntry.findEntry(keyWithMods(event));
         if (charEntry == null) {
            return 0;
         } else if (charEntry.modifier != null) {
            resultKeys[0] = charEntry.modifier;
            return 1;
         } else if (charEntry.combined == null) {
            return 0;
         } else {
            EntryList combined = charEntry.combined;
            int count = combined.count;

            for(int i = 0; i < count; ++i) {
               CombinedEntry found = (CombinedEntry)combined.items[i];
               if (this.debugOn) {
                  System.out.println("cde_found=" + found);
               }

               // walk the chain of conditions; a failed condition moves on to the next entry
               while(true) {
                  if (!found.isSentinel()) {
                     boolean matched;
                     // Condition types: 0 matches the previous pressed event, 1 the previous typed
                     // event, and 2 the last scancode together with a modifier bit in lastMods.
                     // Example for type 2: imKeychar 3 tests bit 8 of lastMods. An unknown type
                     // gives up on the whole lookup.
                     switch (found.combinedIndex) {
                        case 0:
                           matched = this.lastPress != null && this.lastPress.getKeyCode() == found.imKeycode && keyWithMods(this.lastPress) == found.imKeychar;
                           break;
                        case 1:
                           matched = this.lastRelease != null && this.lastRelease.getKeyCode() == found.imKeycode && keyWithMods(this.lastRelease) == found.imKeychar;
                           break;
                        case 2:
                           int modBit = 1 << found.imKeychar;
                           if (this.debugOn) {
                              System.out.println("Compare with last key:");
                              System.out.println("" + Integer.toHexString(found.imKeycode));
                              System.out.println("   cde_found.mod=" + Integer.toHexString(found.imKeychar));
                              System.out.println("   im_last_sc=" + Integer.toHexString(this.lastScancode));
                              System.out.println("   im_last_mods=" + Integer.toHexString(this.lastMods));
                           }

                           matched = this.lastScancode == found.imKeycode && (this.lastMods & modBit) != 0;
                           break;
                        default:
                           System.err.println("find_result_for_key: type=" + found.combinedIndex + " unsupported");
                           return 0;
                     }

                     if (!matched) {
                        break;
                     }

                     // The first time a chain end matches, and only if the list ends with a
                     // sentinel, that sentinel is linked as next. Its entry then comes back as the
                     // second result, so one key can produce two results.
                     if (found.andEntry == null && !found.flag) {
                        CombinedEntry last = (CombinedEntry)combined.items[count - 1];
                        if (last.isSentinel()) {
                           found.next = last;
                        }

                        found.flag = true;
                     }
                  }

                  if (found.andEntry == null) {
                     ModifierKey entry = found.entry;
                     resultKeys[0] = entry;
                     if (entry != null && found.next != null && found.next.entry != null) {
                        resultKeys[1] = found.next.entry;
                        return 2;
                     }

                     return 1;
                  }

                  // An andEntry adds another condition that must also hold. Only the last link of
                  // the chain gives the result.
                  found = found.andEntry;
               }
            }

            return 0;
         }
      }
   }

   // Drops the shift modifier from the event while no shift key is held on the remote side.
   private KeyEvent adjustModifiers(KeyEvent event) {
      // Remote shift state is the held bit in keyState XOR any override in modState. The -2 mask
      // clears bit 0, which is InputEvent.SHIFT_MASK. A new event is built so the one passed in
      // stays unchanged.
      boolean leftShift = this.keyState[42] != 0 ^ this.modState[0];
      boolean rightShift = this.keyState[54] != 0 ^ this.modState[1];
      KeyEvent result;
      if (!leftShift && !rightShift) {
         int modifiers = event.getModifiers() & -2;
         result = new KeyEvent(event.getComponent(), event.getID(), event.getWhen(), modifiers, event.getKeyCode(), event.getKeyChar());
      } else {
         result = event;
      }

      return result;
   }

   /**
    * After the superclass resync, and only when active, scancodes 347, 348 and 349 are pressed
    * again if their bit 0 is still set in keyState. This keeps the remote side in line with keys
    * still held locally.
    */
   protected boolean resync(boolean active) {
      super.resync(active);
      if (active) {
         if ((this.keyState[347] & 1) != 0) {
            this.sendKey(347, true);
         }

         if ((this.keyState[348] & 1) != 0) {
            this.sendKey(348, true);
         }

         if ((this.keyState[349] & 1) != 0) {
            this.sendKey(349, true);
         }
      }

      return true;
   }

   public int pollAsyncKeys() throws IOException {
      int result = super.pollAsyncKeys();
      this.firstRead = result == 0;
      return result;
   }

   /**
    * Feeds the event's modifier state to applyModifiers and reports whether the key itself is a
    * modifier. For the Shift, Control and Alt keys, and for AltGraph, the tracked flags replace
    * the event's own flags. On isUnixReserved in mac mode 2, Meta counts as Control, both for the
    * Meta key and as a modifier on other keys. Other keys return false.
    */
   private boolean updateModifiers(KeyEvent event) {
      boolean modifierKey = true;
      boolean shiftDown = event.isShiftDown();
      boolean controlDown = event.isControlDown();
      boolean altDown = event.isAltDown();
      boolean metaDown = event.isMetaDown();
      switch(event.getKeyCode()) {
         case 16:
            shiftDown = this.shiftDown;
            break;
         case 17:
            controlDown = this.ctrlDown;
            break;
         case 18:
            altDown = this.altDown;
            break;
         case 157:
            if (PlatformInfo.isUnixReserved() && this.getMacMode() == 2) {
               controlDown = this.ctrlDown;
            }
            break;
         case 65406:
            controlDown = this.ctrlDown;
            altDown = this.altDown;
            this.altGrEvent = true;
            break;
         default:
            if (PlatformInfo.isUnixReserved() && !controlDown && metaDown && this.getMacMode() == 2) {
               controlDown = true;
               metaDown = false;
            }

            modifierKey = false;
      }

      // Skipped while overrides from handleScanEntry are active, so the real modifier state is not
      // pushed over them before the key's release restores them.
      if (!this.pendingFlag) {
         this.applyModifiers(shiftDown, controlDown, altDown, metaDown);
      }

      if (this.firstRead) {
         int flags = WindowSupport.getInstance().getKeyEventFlags(event);

         try {
            // An IOException here is ignored on purpose; firstRead is cleared either way, so the
            // sync is tried only once per poll.
            this.takeState(flags);
         } catch (IOException e) {
         }

         this.firstRead = false;
      }

      return modifierKey;
   }

   /**
    * Only acts on isUnixReserved in mac mode 1. On activation it presses 348 and 347 again for the
    * scroll-lock and caps-lock flags, and on deactivation it releases 347.
    */
   public void onModifierChange(boolean active) {
      if (PlatformInfo.isUnixReserved() && this.getMacMode() == 1) {
         if (active) {
            if (this.scrollLockDown) {
               this.sendKey(348, true);
            }

            if (this.capsLockDown) {
               this.sendKey(347, true);
            }
         } else {
            this.sendKey(347, false);
         }
      }

   }

   public void keyPressed(KeyEvent event) {
      this.handleKeyPress(event, true, true);
   }

   /**
    * Path for a pressed event: trace, consume, then return early if inactive or a hotkey matched.
    * On Unix and Linux with caps active, shift is dropped when no remote shift is held. With
    * native state, Shift, Control and Alt go to handleAsyncModifier. Other keys look up plainKeys
    * and are sent through handleScanEntry. With no table entry, a modifier on isUnixReserved goes
    * to handleSpecialKey, and Japanese input-method key codes get fixed scancodes.
    */
   void handleKeyPress(KeyEvent event, boolean checkActive, boolean checkHotkeys) {
      if (this.debugOn) {
         System.out.println(">>> keyPressed: " + event + " time=" + event.getWhen());
         System.out.println("   code=0x" + Integer.toHexString(event.getKeyCode()) + "(" + (event.getKeyCode() & '\uffff') + ")");
         System.out.println("   char=0x" + Integer.toHexString(event.getKeyChar()) + "(" + (event.getKeyChar() & '\uffff') + ")");
      }

      if (this.getTraceLog() != null) {
         this.traceEvent((byte)0, event.getKeyCode(), keyWithMods(event), event.getModifiers());
      }

      // Consumed before the active check, so the local component never sees the key even while
      // this handler is inactive.
      event.consume();
      if (checkActive && !this.isActive()) {
         return;
      } else {
         int keyCode = event.getKeyCode();
         if (checkHotkeys && this.matchHotkey(keyCode, event.isControlDown(), event.isShiftDown(), event.isAltDown()) > 0) {
            return;
         } else {
            // Caps being active here means the caps state flag XOR the caps override in
            // modState[2].
            if (PlatformInfo.isUnixOrLinux() && this.isHostActive() && this.isStateFlagSet() ^ this.modState[2] && event.isShiftDown()) {
               event = this.adjustModifiers(event);
            }

            if (this.hasNativeState && this.handleAsyncModifier(keyCode, false, super.altGrSeen)) {
               if (this.debugOn) {
                  System.out.println("-> modifier key");
               }

            } else {
               boolean modifierKey = this.updateModifiers(event);
               if (this.bestTable == null) {
                  return;
               } else {
                  int found = this.findKeyResult(this.bestTable.plainKeys, event, this.resultBuffer);
                  boolean handled = false;
                  if (found != 0) {
                     handled = this.handleScanEntry(this.resultBuffer, found, event);
                  } else if (modifierKey && PlatformInfo.isUnixReserved()) {
                     handled = this.handleSpecialKey(event);
                  } else if (this.bestTable.getLayoutName().equals("japanese")) {
                     // Each case either taps a scancode (press and release) or only presses it.
                     // Codes 256 and 263 are released by the matching case in handleKeyRelease.
                     // Code 245 taps 112 on both press and release, so one stroke sends two taps.
                     switch(keyCode) {
                        case 243:
                           this.sendKey(41, false, false, (byte)1);
                           this.sendKey(41, true, false, (byte)1);
                           handled = true;
                           break;
                        case 244:
                           this.sendKey(41, false, false, (byte)1);
                           this.sendKey(41, true, false, (byte)1);
                           handled = true;
                           break;
                        case 245:
                           this.sendKey(112, false, false, (byte)1);
                           this.sendKey(112, true, false, (byte)1);
                           handled = true;
                           break;
                        case 256:
                           this.sendKey(121, false, false, (byte)1);
                           handled = true;
                           break;
                        case 258:
                           this.sendKey(58, false, false, (byte)1);
                           this.sendKey(58, true, false, (byte)1);
                           handled = true;
                           break;
                        case 263:
                           this.sendKey(41, false, false, (byte)1);
                           handled = true;
                     }
                  }

                  // Marks the event as unhandled so that sendKey taps Ctrl when an Alt or Shift is
                  // released right after it on isUnixReserved.
                  if (!handled) {
                     this.suppressed = true;
                  }

                  // Recorded only when a table exists and the key was not taken by
                  // handleAsyncModifier; condition type 0 in findKeyResult reads it.
                  this.lastPress = event;
               }
            }
         }
      }
   }

   public void keyReleased(KeyEvent event) {
      this.handleKeyRelease(event, true, true);
   }

   /**
    * Same structure as handleKeyPress, using the shiftKeys list. A hotkey release is swallowed
    * only while the superclass has a pending hotkey and consumeKey accepts the code. Japanese
    * input-method codes 256 and 263 release what the press side pressed.
    */
   void handleKeyRelease(KeyEvent event, boolean checkActive, boolean checkHotkeys) {
      if (this.debugOn) {
         System.out.println(">>> keyReleased: " + event + " time=" + event.getWhen());
         System.out.println("   code=0x" + Integer.toHexString(event.getKeyCode()) + "(" + (event.getKeyCode() & '\uffff') + ")");
         System.out.println("   char=0x" + Integer.toHexString(event.getKeyChar()) + "(" + (event.getKeyChar() & '\uffff') + ")");
      }

      int keyCode = event.getKeyCode();
      if (this.getTraceLog() != null) {
         this.traceEvent((byte)1, keyCode, keyWithMods(event), event.getModifiers());
      }

      event.consume();
      if (checkActive && !this.isActive()) {
         return;
      } else {
         if (checkHotkeys && super.hasPending && this.consumeKey(keyCode)) {
            return;
         }

         if (PlatformInfo.isUnixOrLinux() && this.isHostActive() && this.isStateFlagSet() ^ this.modState[2] && event.isShiftDown()) {
            event = this.adjustModifiers(event);
         }

         if (this.hasNativeState && this.handleAsyncModifier(keyCode, true, super.altGrSeen)) {
            if (this.debugOn) {
               System.out.println("-> modifier key");
            }

         } else {
            boolean modifierKey = this.updateModifiers(event);
            if (this.bestTable == null) {
               return;
            } else {
               int found = this.findKeyResult(this.bestTable.shiftKeys, event, this.resultBuffer);
               boolean handled = false;
               if (found != 0) {
                  handled = this.handleScanEntry(this.resultBuffer, found, event);
               } else if (modifierKey && PlatformInfo.isUnixReserved()) {
                  handled = this.handleSpecialKey(event);
               } else if (this.bestTable.getLayoutName().equals("japanese")) {
                  switch(keyCode) {
                     case 245:
                        this.sendKey(112, false, false, (byte)1);
                        this.sendKey(112, true, false, (byte)1);
                        handled = true;
                        break;
                     case 256:
                        this.sendKey(121, true, false, (byte)1);
                        handled = true;
                        break;
                     case 263:
                        this.sendKey(41, true, false, (byte)1);
                        handled = true;
                  }
               }

               if (!handled) {
                  this.suppressed = true;
               }

            }
         }
      }
   }

   public void keyTyped(KeyEvent event) {
      this.handleKeyTyped(event, true, true);
   }

   /**
    * Typed events skip hotkeys, native modifier handling and updateModifiers. They are matched
    * against altKeys only and stored as lastRelease for condition type 1.
    */
   void handleKeyTyped(KeyEvent event, boolean checkActive, boolean checkHotkeys) {
      event.consume();
      if (this.debugOn) {
         System.out.println(">>> keyTyped: " + event + " time=" + event.getWhen());
         System.out.println("   code=0x" + Integer.toHexString(event.getKeyCode()) + "(" + (event.getKeyCode() & '\uffff') + ")");
         System.out.println("   char=0x" + Integer.toHexString(event.getKeyChar()) + "(" + (event.getKeyChar() & '\uffff') + ")");
      }

      if (this.getTraceLog() != null) {
         this.traceEvent((byte)2, event.getKeyCode(), keyWithMods(event), event.getModifiers());
      }

      if (!checkActive || this.isActive()) {
         if (this.bestTable == null) {
            return;
         } else {
            if (PlatformInfo.isUnixOrLinux() && this.isHostActive() && this.isStateFlagSet() ^ this.modState[2] && event.isShiftDown()) {
               event = this.adjustModifiers(event);
            }

            int found = this.findKeyResult(this.bestTable.altKeys, event, this.resultBuffer);
            boolean handled = false;
            if (found != 0) {
               handled = this.handleScanEntry(this.resultBuffer, found, event);
            }

            if (!handled) {
               this.suppressed = true;
            }

            this.lastRelease = event;
         }
      }
   }

   /**
    * Mask bits: 1 none, 2 shift, 4 caps, 8 AltGr, 16 control. On Windows, shift and caps cancel
    * each other, so both down gives 1. Elsewhere shift wins over caps. Control replaces the whole
    * mask unless AltGr is set: shift with control gives 16, not 18. An empty mask becomes 1.
    */
   private int buildModifiers(boolean shift, boolean altGr, boolean control, boolean capsLock) {
      int mods = 0;
      if (PlatformInfo.isWindows()) {
         if (shift && !capsLock) {
            mods |= 2;
         } else if (capsLock && !shift) {
            mods |= 4;
         }
      } else if (shift) {
         mods |= 2;
      } else if (capsLock) {
         mods |= 4;
      }

      if (altGr) {
         mods |= 8;
      } else if (control) {
         mods = 16;
      }

      if (mods == 0) {
         mods = 1;
      }

      return mods;
   }

   /**
    * Scancodes that count as modifiers here: left ctrl 29, left and right shift 42 and 54, left
    * alt 56, right ctrl 285 and right alt 312, plus 58 and 69. Such keys never update
    * lastScancode, and releases of them are never turned into a full stroke.
    */
   private boolean isModifierScancode(int scancode) {
      switch(scancode) {
         case 29:
         case 42:
         case 54:
         case 56:
         case 58:
         case 69:
         case 285:
         case 312:
            return true;
         default:
            return false;
      }
   }

   /**
    * Resolves mode 0 on first use and stores the result. A layout endpoint that exists but is not
    * ready gives 2; a ready one, or none at all, gives 1.
    */
   private int getMacMode() {
      int mode = this.macMode;
      if (mode == 0) {
         Endpoint layout = this.getLayout();
         if (layout != null && !layout.isReady()) {
            mode = 2;
         } else {
            mode = 1;
         }

         this.macMode = mode;
      }

      return mode;
   }

   /**
    * In mac mode 2 on isUnixReserved, 347 becomes left ctrl 29 and 348 becomes right ctrl 285.
    * Everything else passes through unchanged.
    */
   private int resolveKeypadKey(int scancode) {
      if (PlatformInfo.isUnixReserved() && (scancode == 347 || scancode == 348) && this.getMacMode() == 2) {
         scancode = scancode == 347 ? 29 : 285;
      }

      return scancode;
   }

   /**
    * Central sender. mask is the keyState bits this press owns. A release whose bits were never
    * set first sends a press, so every release the remote side gets follows a press. Out-of-range
    * scancodes skip state tracking but are still sent. internal marks synthetic keys and feeds the
    * suppressed flag.
    */
   private void sendKey(int scancode, boolean release, boolean internal, byte mask) {
      if (scancode >= 0 && scancode < 512) {
         if (release) {
            if ((this.keyState[scancode] & mask) == 0) {
               if (this.getTraceLog() != null) {
                  this.traceEvent((byte)3, scancode);
               }

               this.lastKeyScancode = scancode;
               super.sendKey(scancode, false);
            }

            // Clears both this caller's mask and bit 0x80, so a released key can be pressed again
            // by either path.
            this.keyState[scancode] &= ~(-128 | mask);
         } else {
            this.keyState[scancode] = (byte)(this.keyState[scancode] | mask);
         }
      }

      if (this.getTraceLog() != null) {
         this.traceEvent(release ? (byte)4 : (byte)3, scancode);
      }

      // Scancode 325 is never sent as itself; two other codes go out with the same release flag in
      // its place.
      if (scancode == 325) {
         super.sendKey(541, release);
         super.sendKey(-2147483579, release);
      } else {
         if (this.debugOn) {
            if (!release) {
               System.out.println(">>>>>> DO PRESS 0x" + Integer.toHexString(scancode));
            } else {
               System.out.println(">>>>>> DO RELEASE 0x" + Integer.toHexString(scancode));
            }
         }

         if (!release) {
            this.lastKeyScancode = scancode;
            this.suppressed = internal;
         } else if (PlatformInfo.isUnixReserved() && (this.suppressed || internal)) {
            // tap Ctrl so that a lone Alt or Shift release is not taken as a menu shortcut
            if (scancode == 56) {
               if (!this.leftShiftDown && !this.rightShiftDown) {
                  if (this.lastKeyScancode == 56) {
                     this.sendKey(29, false, true, (byte)1);
                     this.sendKey(29, true, true, (byte)1);
                  }
               } else if (this.lastKeyScancode == 56 || this.lastKeyScancode == 42 || this.lastKeyScancode == 54) {
                  this.sendKey(29, false, true, (byte)1);
                  this.sendKey(29, true, true, (byte)1);
               }
            } else if (this.leftAltDown && (scancode == 42 || scancode == 54) && (this.lastKeyScancode == 56 || this.lastKeyScancode == 42 || this.lastKeyScancode == 54)) {
               this.sendKey(29, false, true, (byte)1);
               this.sendKey(29, true, true, (byte)1);
            }
         }

         super.sendKey(scancode, release);
      }
   }

   /**
    * Superclass and resync sends go through here with mask 0x81. Bit 0 marks the key held and bit
    * 0x80 marks it as pressed through this path.
    */
   protected void sendKey(int scancode, boolean release) {
      this.sendKey(scancode, release, true, (byte)-127);
   }

   /**
    * Tries the result entries and their next chains, in order, and uses the first whose root dmod
    * accepts the client mask. Returns false when none fits, after an optional AltGr retry. The
    * chosen entry is sent one of three ways: character injection, a scancode with temporary
    * modifier overrides, or a direct scancode. A prev entry is then handled recursively.
    */
   protected boolean handleScanEntry(ModifierKey[] keys, int keyCount, KeyEvent event) {
      boolean altGrDown;
      int clientMods;
      // Typed events (ID 400) have no reliable modifier keys, so each modifier is taken as held
      // remotely (keyState XOR override) or flagged on the event. On Unix and Linux, Alt with
      // Control drops Control, and right Alt without altGrSeen counts as AltGr. Off
      // isUnixReserved, right Alt or Ctrl with Alt means AltGr. On isUnixReserved, any Alt does.
      if (event.getID() == 400) {
         boolean shift = this.keyState[42] != 0 ^ this.modState[0] || this.keyState[54] != 0 ^ this.modState[1] || event.isShiftDown();
         boolean alt = this.keyState[56] != 0 ^ this.modState[5] || event.isAltDown();
         boolean control = this.keyState[29] != 0 ^ this.modState[3] || this.keyState[285] != 0 ^ this.modState[4] || event.isControlDown();
         altGrDown = isAltGrDown(event);
         boolean rightAlt = this.keyState[312] != 0 ^ this.modState[6] || altGrDown;
         boolean altGr = false;
         if (PlatformInfo.isUnixOrLinux()) {
            if (alt && control) {
               control = false;
            } else if (rightAlt && !super.altGrSeen) {
               altGr = true;
               altGrDown = true;
            }
         } else if (!PlatformInfo.isUnixReserved()) {
            altGr = rightAlt || alt && control;
         } else {
            altGr = alt || rightAlt;
         }

         clientMods = this.buildModifiers(shift, altGr, control, this.isStateFlagSet() ^ this.modState[2]);
      } else {
         altGrDown = isAltGrDown(event);
         if (event.getKeyCode() != 65406) {
            if (!this.altGrTrusted && altGrDown) {
               this.altGrTrusted = true;
            }

            if (this.altGrEvent && !this.altGrTrusted) {
               altGrDown = this.keyState[312] != 0 ^ this.modState[6];
            }
         }

         boolean capsFlag = this.isStateFlagSet();
         // Caps Lock's own event (VK 20) is classified without the caps flag, so it matches its
         // unshifted entry.
         if (event.getKeyCode() == 20) {
            capsFlag = false;
         }

         if (this.debugOn) {
            System.out.println("kev.getModifiers(): " + Integer.toBinaryString(event.getModifiers()) + ", " + KeyEvent.getKeyModifiersText(event.getModifiers()));
            System.out.println("build_client_mods: shift=" + event.isShiftDown() + " altgr=" + altGrDown + "" + event.isControlDown() + " meta=" + event.isMetaDown() + " caps=" + (capsFlag ^ this.modState[2]) + " capsflag=" + capsFlag);
         }

         clientMods = this.buildModifiers(event.isShiftDown(), altGrDown, event.isControlDown(), capsFlag ^ this.modState[2]);
      }

      int requestedMods = clientMods;
      // Shift with AltGr (2 | 8 = 10) is matched against tables as bit 32. requestedMods keeps 10
      // so computeModChanges sees the separate bits.
      if (clientMods == 10) {
         clientMods = 32;
      }

      if (this.debugOn) {
         System.out.println("" + Integer.toHexString(clientMods));
      }

      ModifierKey current = keys[0];
      int nextKey = 1;

      while(true) {
         ModifierKey root = current.getRoot();
         int allowedMods = root.getDmod();
         if (this.debugOn) {
            System.out.println(">>> handle_scentry: " + current);
            System.out.println("### sce_last_key=" + root);
            System.out.println("### im_allowed_mods=0x" + Integer.toHexString(allowedMods));
         }

         if ((allowedMods & clientMods) != 0) {
            int pressMods = clientMods;
            int wantedMods = requestedMods;
            if (this.debugOn) {
               System.out.println("bo_trust_altgr=" + this.altGrTrusted + " bo_has_altgr_event=" + this.altGrEvent + " bo_altgr_down=" + altGrDown);
            }

            // Character injection applies when direct mapping is off and the entry is not flagged
            // by isNotUnicode. It also needs unicodeInput, because without unicodeInput such an
            // entry takes the direct path at the bottom. isNotUnicode entries outside direct
            // mapping take the scancode path.
            if (!this.isDirectMapping() && (this.unicodeInput || current.isNotUnicode())) {
               if (!current.isNotUnicode()) {
                  char[] chars = current.getChars();
                  if (chars == null) {
                     return false;
                  }

                  FrameEncoder encoder = this.getStateStore();
                  boolean unicodeSupported = encoder.supportsUnicode();
                  int charIndex = 0;

                  charLoop:
                  while(charIndex < chars.length) {
                     int ch = chars[charIndex] & '\uffff';
                     // A 0 character ends the list early, and the key counts as handled.
                     if (ch == 0) {
                        return true;
                     }

                     boolean mapped = false;
                     if (this.charMap != null && ch >= 128 && ch <= 255) {
                        int mappedChar = this.charMap[ch - 128] & 255;
                        if (mappedChar != 0) {
                           ch = mappedChar;
                           mapped = true;
                        }
                     }

                     int modCount = 0;
                     boolean leftAlt = this.leftAltDown;
                     // Held Alt keys are released for the duration of each character and pressed
                     // again afterwards. Left Alt is only released when Unicode input is
                     // supported, because the keypad path below needs Alt down.
                     if (leftAlt && unicodeSupported) {
                        this.modsBuffer[modCount++] = 56;
                     }

                     if (this.rightAltDown) {
                        this.modsBuffer[modCount++] = 312;
                     }

                     for(int i = 0; i < modCount; ++i) {
                        if (this.debugOn) {
                           System.out.println(">>> mod off: 0x" + Integer.toHexString(this.modsBuffer[i]));
                        }

                        this.sendKey(this.modsBuffer[i], true, true, (byte)1);
                     }

                     // Without Unicode support the code is typed in decimal on the keypad. A
                     // remapped char uses its plain digits, while other chars get a leading 0.
                     // Example: unmapped 233 becomes "0233", sent as keypad scancodes 82, 80, 81,
                     // 81. Alt is released afterwards and pressed again if left Alt was held
                     // before.
                     if (!unicodeSupported) {
                        // enter the character as Alt + decimal code on the numeric keypad
                        if (!leftAlt) {
                           if (this.debugOn) {
                              System.out.println(">>> mod on: 0x38");
                           }

                           this.sendKey(56, false, true, (byte)1);
                        }

                        String digits;
                        if (mapped) {
                           digits = Integer.toString(ch);
                        } else {
                           digits = "0" + ch;
                        }

                        if (this.debugOn) {
                           System.out.println("Key must be emulated: chars " + current.describeChars() + " as decimal " + digits);
                        }

                        for(int i = 0; i < digits.length(); ++i) {
                           int keypadCode;
                           switch(digits.charAt(i)) {
                              case '0':
                                 keypadCode = 82;
                                 break;
                              case '1':
                                 keypadCode = 79;
                                 break;
                              case '2':
                                 keypadCode = 80;
                                 break;
                              case '3':
                                 keypadCode = 81;
                                 break;
                              case '4':
                                 keypadCode = 75;
                                 break;
                              case '5':
                                 keypadCode = 76;
                                 break;
                              case '6':
                                 keypadCode = 77;
                                 break;
                              case '7':
                                 keypadCode = 71;
                                 break;
                              case '8':
                                 keypadCode = 72;
                                 break;
                              case '9':
                                 keypadCode = 73;
                                 break;
                              default:
                                 continue;
                           }

                           if (this.debugOn) {
                              System.out.println(">>> emul: 0x" + Integer.toHexString(keypadCode));
                           }

                           this.sendKey(keypadCode, false, true, (byte)1);
                           this.sendKey(keypadCode, true, true, (byte)1);
                        }

                        if (this.debugOn) {
                           System.out.println(">>> mod off: 0x38");
                        }

                        this.sendKey(56, true, true, (byte)1);
                        if (leftAlt) {
                           if (this.debugOn) {
                              System.out.println(">>> mod on: 0x38");
                           }

                           this.sendKey(56, false, true, (byte)1);
                        }
                     } else {
                        try {
                           encoder.sendUnicodeChar((int)System.currentTimeMillis(), (char)ch);
                        } catch (IOException e) {
                           // A send failure stops the remaining characters, but the key is still
                           // reported as handled.
                           break charLoop;
                        }
                     }

                     while(modCount > 0) {
                        --modCount;
                        if (this.debugOn) {
                           System.out.println(">>> mod on: 0x" + Integer.toHexString(this.modsBuffer[modCount]));
                        }

                        this.sendKey(this.modsBuffer[modCount], false, true, (byte)1);
                     }

                     ++charIndex;
                  }
               } else {
                  int scancode = current.getKeyCode();
                  boolean press = current.isShiftable(event.getID());
                  boolean release = current.isAltable(event.getID());
                  byte mask = current.getBitmask();
                  // In lock mode, a Caps Lock entry becomes a full tap. The press event is dropped
                  // when caps is already on and the release event when it is off, so the remote
                  // caps state only toggles toward the local one.
                  if (this.lockMode && scancode == 58) {
                     if (press) {
                        release = true;
                     } else if (release) {
                        press = true;
                     }

                     boolean capsOn = this.isStateFlagSet() ^ this.modState[2];
                     if (event.getID() == 401) {
                        if (capsOn) {
                           return false;
                        }
                     } else if (event.getID() == 402 && !capsOn) {
                        return false;
                     }
                  }

                  // On isUnixReserved, right Alt is sent as left Alt. A left-Alt key without Ctrl
                  // also drops the AltGr bit from the wanted mask, so computeModChanges does not
                  // try to undo it.
                  if (PlatformInfo.isUnixReserved()) {
                     if (scancode == 312) {
                        scancode = 56;
                     }

                     if (!event.isControlDown() && (wantedMods & 8) != 0 && scancode == 56) {
                        wantedMods &= ~8;
                     }
                  } else if (PlatformInfo.isWindows() && scancode == 498 && press && release) {
                     long previousTime = this.lastHangulTime;
                     long when = event.getWhen();
                     this.lastHangulTime = when;
                     if (this.debugOn) {
                        System.out.println("HANGUL: delta=" + (when - previousTime));
                     }

                     if (when - previousTime < 100L) {
                        return false;
                     }
                  }

                  if (scancode == 511) {
                     return this.handleSpecialKey(event);
                  }

                  int serverMods = current.getWmod();
                  if (this.debugOn) {
                     System.out.println("" + Integer.toHexString(serverMods));
                  }

                  // +1 if the slot's modifier is held locally, -1 if not. Toggling an override
                  // flips the sign, so on release -sign restores the original state.
                  int[] modSigns = new int[7];
                  modSigns[0] = this.leftShiftDown ? 1 : -1;
                  modSigns[1] = this.rightShiftDown ? 1 : -1;
                  modSigns[2] = this.isStateFlagSet() ? 1 : -1;
                  modSigns[3] = this.leftCtrlDown ? 1 : -1;
                  modSigns[4] = this.rightCtrlDown ? 1 : -1;
                  modSigns[5] = this.leftAltDown ? 1 : -1;
                  modSigns[6] = this.rightAltDown ? 1 : -1;
                  // While 339 is held, scancode 83 releases 339 and sends no press of its own.
                  if (scancode == 83 && this.keyState[339] != 0) {
                     scancode = 339;
                     press = false;
                  }

                  // On Windows, left Alt from an event whose platform code is 3 is sent as right
                  // Alt 312.
                  if (scancode == 56 && PlatformInfo.isWindows() && (keyWithMods(event) >> 16 & 255) == 3) {
                     scancode = 312;
                     if (this.debugOn) {
                        System.out.println("### special mapping from 0x38 to 0x138");
                     }
                  }

                  int target = this.resolveKeypadKey(scancode);
                  if (this.debugOn) {
                     System.out.println("### bo_press=" + press + " bo_release=" + release + "" + Integer.toHexString(this.keyState[target] & 255) + " mask=0x" + Integer.toHexString(mask));
                  }

                  byte state = this.keyState[target];
                  // A press is skipped when the same mask bits are already held and either the
                  // event is a release or the key was pressed through the 0x81 path. On Unix-like
                  // systems, a release entry for a non-modifier key that is not held also gets a
                  // press, so the remote side sees a full stroke.
                  if (press) {
                     if ((state & mask) != 0) {
                        if (event.getID() == 402) {
                           press = false;
                        } else if ((state & -128) != 0) {
                           press = false;
                        }
                     }
                  } else if (PlatformInfo.isUnixLike() && (state & mask) == 0 && !this.isModifierScancode(target)) {
                     press = true;
                  }

                  if (press) {
                     // On Unix and Linux, once AltGr is trusted and altGrSeen is false, right Alt
                     // is pressed or released to match local AltGr. extraAltGrState records which
                     // was done so the release branch can undo it.
                     if (PlatformInfo.isUnixOrLinux() && this.altGrTrusted && !super.altGrSeen) {
                        if (altGrDown) {
                           if (!this.rightAltDown) {
                              if (this.debugOn) {
                                 System.out.println("Pressing EXTRA ALTGr");
                              }

                              this.sendKey(312, false, false, (byte)1);
                              this.extraAltGrState = 1;
                              modSigns[6] = this.rightAltDown ? 1 : -1;
                              if (this.debugOn) {
                                 System.out.println("Pressing EXTRA ALTGr this.RightAltFlag=" + this.rightAltDown);
                              }
                           } else if (this.extraAltGrState != 0) {
                           }
                        } else if (this.rightAltDown) {
                           this.sendKey(312, true, false, (byte)1);
                           modSigns[6] = this.rightAltDown ? 1 : -1;
                           this.extraAltGrState = -1;
                        }
                     }

                     for(int i = 0; i < 7; ++i) {
                        this.revMap[i] = 0;
                     }

                     // revMap is cleared first because computeModChanges only writes slots that
                     // change.
                     this.computeModChanges(wantedMods, serverMods, target, this.revMap);
                     this.pendingFlag = false;

                     // A slot marked for change toggles its override, flips its sign and sets
                     // pendingFlag if the override is now on. An unmarked slot with a leftover
                     // override has it undone. Caps (58) is always tapped, with shift around it
                     // when extraFlag is set. Other modifiers get a plain press or release.
                     for(int i = 0; i < 7; ++i) {
                        int change = this.revMap[i];
                        if (this.debugOn) {
                           System.out.println("1. bor_reverse_map[" + i + "]=" + this.modState[i]);
                        }

                        if (change != 0) {
                           this.modState[i] = !this.modState[i];
                           modSigns[i] = -modSigns[i];
                           if (this.modState[i]) {
                              this.pendingFlag = true;
                           }
                        } else {
                           if (!this.modState[i]) {
                              continue;
                           }

                           change = -modSigns[i];
                           this.modState[i] = false;
                        }

                        if (this.debugOn) {
                           System.out.println("2. bor_reverse_map[" + i + "]=" + this.modState[i]);
                        }

                        int modKey = modifierKeys[i];
                        if (change == 1) {
                           if (this.debugOn) {
                              System.out.println("Enable mod: key=0x" + Integer.toHexString(modKey));
                           }

                           if (modKey == 58) {
                              if (this.extraFlag) {
                                 this.sendKey(42, false, true, (byte)1);
                              }

                              this.sendKey(modKey, false, true, (byte)1);
                              this.sendKey(modKey, true, true, (byte)1);
                              if (this.extraFlag) {
                                 this.sendKey(42, true, true, (byte)1);
                              }
                           } else {
                              this.sendKey(modKey, false, true, (byte)1);
                           }
                        } else if (change == -1) {
                           if (this.debugOn) {
                              System.out.println("Disable mod: key=0x" + Integer.toHexString(modKey));
                           }

                           if (modKey == 58) {
                              if (this.extraFlag) {
                                 this.sendKey(42, false, true, (byte)1);
                              }

                              this.sendKey(modKey, false, true, (byte)1);
                              this.sendKey(modKey, true, true, (byte)1);
                              if (this.extraFlag) {
                                 this.sendKey(42, true, true, (byte)1);
                              }
                           } else {
                              this.sendKey(modKey, true, true, (byte)1);
                           }
                        }
                     }

                     if (this.debugOn) {
                        System.out.println("--> DO PRESS 0x" + Integer.toHexString(target));
                     }

                     // Only non-modifier keys update lastScancode and lastMods, which condition
                     // type 2 in findKeyResult reads. pressMods is the table-matching mask, so
                     // Shift with AltGr is stored as 32.
                     int keyScancode = current.getScancode();
                     if (!this.isModifierScancode(keyScancode)) {
                        this.lastScancode = keyScancode;
                        this.lastMods = pressMods;
                     }

                     this.sendKey(target, false, false, mask);
                  }

                  if (release) {
                     // When this entry's bits are not held but others are, the release uses the
                     // bits actually held. When nothing is held, no release is sent.
                     byte pressedState = this.keyState[target];
                     if ((pressedState & mask) == 0) {
                        if (pressedState == 0) {
                           release = false;
                        } else {
                           mask = pressedState;
                        }
                     }
                  }

                  if (release) {
                     if (this.debugOn) {
                        System.out.println("--> DO RELEASE 0x" + Integer.toHexString(target));
                     }

                     this.sendKey(target, true, false, mask);

                     // Every active override is reverted using -sign. Example: left shift not held
                     // locally (sign -1) and turned on by the override, which flips the sign to
                     // +1. Here -1 releases it. Caps is restored with a tap.
                     for(int i = 0; i < 7; ++i) {
                        if (this.debugOn) {
                           System.out.println("bor_reverse_map[" + i + "]=" + this.modState[i]);
                        }

                        if (this.modState[i]) {
                           int modKey = modifierKeys[i];
                           int change = -modSigns[i];
                           if (change == 1) {
                              if (this.debugOn) {
                                 System.out.println("Enable mod: key=0x" + Integer.toHexString(modKey));
                              }

                              this.sendKey(modKey, false, true, (byte)1);
                              if (modKey == 58) {
                                 this.sendKey(modKey, true, true, (byte)1);
                              }
                           }

                           if (change == -1) {
                              if (this.debugOn) {
                                 System.out.println("Disable mod: key=0x" + Integer.toHexString(modKey));
                              }

                              if (modKey == 58) {
                                 this.sendKey(modKey, false, true, (byte)1);
                              }

                              this.sendKey(modKey, true, true, (byte)1);
                           }

                           this.modState[i] = false;
                        }
                     }

                     this.pendingFlag = false;
                     // Undoes the extra right-Alt step from the press: it releases an added AltGr,
                     // or presses again one that was released.
                     if (PlatformInfo.isUnixOrLinux() && this.altGrTrusted && !super.altGrSeen) {
                        if (this.extraAltGrState == 1) {
                           if (this.rightAltDown) {
                              this.sendKey(312, true, false, (byte)1);
                           }

                           this.extraAltGrState = 0;
                        } else if (this.extraAltGrState == -1) {
                           if (!this.rightAltDown) {
                              this.sendKey(312, false, false, (byte)1);
                           }

                           this.extraAltGrState = 0;
                        }
                     }
                  }
               }
            } else {
               // Direct path: the entry's scancode is sent with mask 1 and no modifier overrides
               // or character injection. Caps lock mode, the 83/339 swap, the Windows Alt remap,
               // keypad resolution and the AltGr adjustment still apply.
               int scancode = current.getScancode();
               boolean press = current.isShiftable(event.getID());
               boolean release = current.isAltable(event.getID());
               int mask = 1;
               if (this.debugOn) {
                  System.out.println("sce_cur_mod.get_scancode()=0x" + Integer.toHexString(current.getKeyCode()));
               }

               if (current.getKeyCode() == 511) {
                  return this.handleSpecialKey(event);
               }

               if (this.lockMode && scancode == 58) {
                  if (press) {
                     release = true;
                  } else if (release) {
                     press = true;
                  }

                  boolean capsOn = this.isStateFlagSet() ^ this.modState[2];
                  if (event.getID() == 401) {
                     if (capsOn) {
                        return false;
                     }
                  } else if (event.getID() == 402 && !capsOn) {
                     return false;
                  }
               }

               if (scancode == 83 && this.keyState[339] != 0) {
                  scancode = 339;
                  press = false;
               }

               if (scancode == 56 && PlatformInfo.isWindows() && (keyWithMods(event) >> 16 & 255) == 3) {
                  scancode = 312;
               }

               int target = this.resolveKeypadKey(scancode);
               byte state = this.keyState[target];
               if (press) {
                  if ((state & mask) != 0) {
                     if (event.getID() == 402) {
                        press = false;
                     } else if ((state & -128) != 0) {
                        press = false;
                     }
                  }
               } else if ((state & mask) == 0 && !this.isModifierScancode(target)) {
                  press = true;
               }

               if (press) {
                  if (PlatformInfo.isUnixOrLinux() && this.altGrTrusted && !super.altGrSeen) {
                     this.extraAltGrState = 0;
                     if (altGrDown) {
                        if (!this.rightAltDown) {
                           this.sendKey(312, false, false, (byte)1);
                           this.extraAltGrState = 1;
                        }
                     } else if (this.rightAltDown) {
                        this.sendKey(312, true, false, (byte)1);
                        this.extraAltGrState = -1;
                     }
                  }

                  if (!this.isModifierScancode(target)) {
                     this.lastScancode = target;
                     this.lastMods = pressMods;
                  }

                  if (this.debugOn) {
                     System.out.println("--> DIRECT DO PRESS 0x" + Integer.toHexString(target));
                  }

                  this.sendKey(target, false, false, (byte)1);
               }

               if (release) {
                  byte pressedState = this.keyState[target];
                  if ((pressedState & mask) == 0) {
                     if (pressedState == 0) {
                        release = false;
                     }
                  }
               }

               if (release) {
                  if (this.debugOn) {
                     System.out.println("--> DIRECT DO RELEASE 0x" + Integer.toHexString(target));
                  }

                  this.sendKey(target, true, false, (byte)1);
                  if (PlatformInfo.isUnixOrLinux() && this.altGrTrusted && !super.altGrSeen) {
                     if (this.extraAltGrState == 1) {
                        this.sendKey(312, true, false, (byte)1);
                     } else if (this.extraAltGrState == -1) {
                        this.sendKey(312, false, false, (byte)1);
                     }

                     this.extraAltGrState = 0;
                  }
               }
            }

            // A prev entry is sent as a single extra key for the same event after this one, and
            // its result does not affect the return value.
            if (current.prev != null) {
               keys[0] = current.prev;
               this.handleScanEntry(keys, 1, event);
            }

            return true;
         }

         if (this.debugOn) {
            System.out.println("Forbidden key: im_allowed_mods=0x" + Integer.toHexString(allowedMods));
            System.out.println("" + Integer.toHexString(clientMods));
         }

         // No match: try the next entry in the chain, then the next result key from findKeyResult.
         current = current.next;
         if (current == null) {
            if (nextKey < keyCount) {
               current = keys[nextKey];
               ++nextKey;
               continue;
            }

            // Last try for typed events on Unix and Linux with a recent enough JVM and altGrSeen
            // false: the search starts again assuming AltGr. Plain becomes AltGr (8), or Shift
            // with AltGr (32) when remote shift is held, and Shift becomes 32. The new masks are
            // neither 1 nor 2, so this retry runs at most once.
            if (PlatformInfo.isUnixOrLinux() && event.getID() == 400 && this.jvmLevel >= 17039360 && !super.altGrSeen) {
               if (clientMods == 1) {
                  boolean shiftHeld = this.keyState[42] != 0 ^ this.modState[0] || this.keyState[54] != 0 ^ this.modState[1];
                  if (shiftHeld) {
                     clientMods = 32;
                     requestedMods = 10;
                  } else {
                     clientMods = 8;
                     requestedMods = 8;
                  }

                  current = keys[0];
                  nextKey = 1;
                  altGrDown = true;
                  if (this.debugOn) {
                     System.out.println("Switching to client mod: 0x" + Integer.toHexString(clientMods));
                  }
                  continue;
               }

               if (clientMods == 2) {
                  clientMods = 32;
                  requestedMods = 10;
                  current = keys[0];
                  nextKey = 1;
                  altGrDown = true;
                  if (this.debugOn) {
                     System.out.println("Switching to client mod: 0x" + Integer.toHexString(clientMods));
                  }
                  continue;
               }
            }

            return false;
         }
      }
   }

   /**
    * Fills changes per slot with -1 to release and +1 to press, and returns whether anything was
    * set. Client bits the server mask does not allow are switched off. If no client bit is
    * allowed, one allowed bit is switched on, picked by highestModBit. Example: client 1 and
    * server 2 give changes[0] = 1 (left shift on). Client 16 (control) is never changed.
    */
   boolean computeModChanges(int clientMods, int serverMods, int scancode, int[] changes) {
      boolean changed = false;
      if (this.debugOn) {
         System.out.println("Client has: " + modsToString(clientMods));
         System.out.println("Server allows: " + modsToString(serverMods));
      }

      if (clientMods == 16) {
         return false;
      } else {
         int switchOff = clientMods & ~serverMods;
         int switchOn = clientMods & serverMods;
         if (this.debugOn) {
            System.out.println("Switch on: " + modsToString(switchOn));
            System.out.println("Switch off: " + modsToString(switchOff));
         }

         int needOn;
         if (switchOn != 0) {
            needOn = 0;
         } else {
            needOn = highestModBit(serverMods);
         }

         if (this.debugOn) {
            System.out.println("Need to switch off: " + modsToString(switchOff));
            System.out.println("Need to switch on: " + modsToString(needOn));
         }

         if ((switchOff & 2) != 0) {
            if (this.leftShiftDown) {
               changes[0] = -1;
               changed = true;
            }

            if (rightShiftDown) {
               changes[1] = -1;
               changed = true;
            }
         }

         if ((switchOff & 4) != 0) {
            changes[2] = -1;
            changed = true;
         }

         if ((switchOff & 8) != 0) {
            if (rightAltDown) {
               changes[6] = -1;
               changed = true;
            }

            // Turning off AltGr releases left Alt only together with a held Ctrl of either side.
            // Only on isUnixReserved is a lone left Alt released.
            if (leftAltDown) {
               if (this.leftCtrlDown) {
                  changes[5] = -1;
                  changes[3] = -1;
                  changed = true;
               } else if (rightCtrlDown) {
                  changes[5] = -1;
                  changes[4] = -1;
                  changed = true;
               } else if (PlatformInfo.isUnixReserved()) {
                  changes[5] = -1;
                  changed = true;
               }
            }
         }

         if ((switchOff & 16) != 0) {
            if (this.leftCtrlDown) {
               changes[3] = -1;
               changed = true;
            }

            if (rightCtrlDown) {
               changes[4] = -1;
               changed = true;
            }
         }

         if ((needOn & 2) != 0) {
            changes[0] = 1;
            changed = true;
         } else if ((needOn & 4) != 0) {
            changes[2] = 1;
            changed = true;
         } else if ((needOn & 8) != 0) {
            changes[6] = 1;
            changed = true;
         } else if ((needOn & 16) != 0) {
            changes[3] = 1;
            changed = true;
         } else if (PlatformInfo.isUnixReserved() && (switchOn & 8) != 0) {
            if (this.debugOn) {
               System.out.println(">>> LeftAltFlag=" + this.leftAltDown);
               System.out.println(">>> RightAltFlag=" + rightAltDown);
            }

            if (altGrTable[scancode & 511] == 1) {
               changes[3] = 1;
               changed = true;
            }
         }

         return changed;
      }
   }

   /**
    * Picks one bit from an allowed mask by a fixed priority: 1, then 2, 8, 16, and caps 4 last. An
    * empty mask gives 0. Example: mask 20 (16 | 4) gives 16.
    */
   private static int highestModBit(int mods) {
      if ((mods & 1) != 0) {
         return 1;
      } else if ((mods & 2) != 0) {
         return 2;
      } else if ((mods & 8) != 0) {
         return 8;
      } else if ((mods & 16) != 0) {
         return 16;
      } else {
         return (mods & 4) != 0 ? 4 : 0;
      }
   }

   /**
    * Debug text for a mask, one label per set bit in the order 1, 2, 4, 8, 16.
    */
   private static String modsToString(int mods) {
      String text = "";
      if ((mods & 1) != 0) {
         text = text + " NORMAL";
      }

      if ((mods & 2) != 0) {
         text = text + " SHIFT";
      }

      if ((mods & 4) != 0) {
         text = text + " CAPS_LOCK";
      }

      if ((mods & 8) != 0) {
         text = text + "";
      }

      if ((mods & 16) != 0) {
         text = text + "";
      }

      return text;
   }

   /**
    * Fallback for key codes with no table entry. Only pressed and released events are handled;
    * others return false. Enter, the modifiers and the navigation keys map to fixed scancodes. The
    * Windows key sends 348 when its platform code is 3 and 347 otherwise. An unknown code returns
    * false, so the caller marks the event unhandled.
    */
   private boolean handleSpecialKey(KeyEvent event) {
      boolean release = true;
      switch(event.getID()) {
         case 401:
            release = false;
            break;
         case 402:
            break;
         default:
            return false;
      }

      switch(event.getKeyCode()) {
         case 10:
            this.sendKey(28, release, false, (byte)1);
            break;
         case 16:
            this.sendKey(42, release, false, (byte)1);
            break;
         case 17:
            this.sendKey(285, release, false, (byte)1);
            break;
         case 18:
            this.sendKey(56, release, false, (byte)1);
            break;
         case 33:
            this.sendKey(329, release, false, (byte)1);
            break;
         case 34:
            this.sendKey(337, release, false, (byte)1);
            break;
         case 35:
            this.sendKey(335, release, false, (byte)1);
            break;
         case 36:
            this.sendKey(327, release, false, (byte)1);
            break;
         case 37:
            this.sendKey(331, release, false, (byte)1);
            break;
         case 38:
            this.sendKey(328, release, false, (byte)1);
            break;
         case 39:
            this.sendKey(333, release, false, (byte)1);
            break;
         case 40:
            this.sendKey(336, release, false, (byte)1);
            break;
         case 127:
            this.sendKey(339, release, false, (byte)1);
            break;
         case 155:
            this.sendKey(338, release, false, (byte)1);
            break;
         case 524:
            int eventCode = scanTranslator.getKeyEventCode(event);
            if (eventCode != 3) {
               this.sendKey(347, release, false, (byte)1);
            } else {
               this.sendKey(348, release, false, (byte)1);
            }

            return true;
         default:
            return false;
      }

      return true;
   }

   /**
    * Sends the left and right variants of Shift, Control and Alt from the native async key state
    * (Windows virtual keys 160 to 165, left and right Shift, Control and Alt). Returns true for
    * those three key codes, so the table lookup is skipped, and false for every other code.
    * nonLatin gives a plain mirror of each side. Otherwise the Control and Alt rules below keep
    * the left Ctrl and right Alt pair used for AltGr apart.
    */
   private boolean handleAsyncModifier(int keyCode, boolean release, boolean nonLatin) {
      if (nonLatin) {
         if (!release) {
            if (keyCode == 17) {
               if (this.nativeKeys.getAsyncKeyState(162) != 0) {
                  this.sendKeyMapped(29, false, 3);
               }

               if (this.nativeKeys.getAsyncKeyState(163) != 0) {
                  this.sendKeyMapped(285, false, 4);
               }

               // If neither side turned out to be held, the left variant is pressed so the remote
               // side still sees the modifier.
               if (!this.leftCtrlDown && !rightCtrlDown) {
                  this.sendKeyMapped(29, false, 3);
               }

               return true;
            }

            if (keyCode == 18) {
               if (this.nativeKeys.getAsyncKeyState(164) != 0) {
                  this.sendKeyMapped(56, false, 5);
               }

               if (this.nativeKeys.getAsyncKeyState(165) != 0) {
                  this.sendKeyMapped(312, false, 6);
               }

               if (!leftAltDown && !rightAltDown) {
                  this.sendKeyMapped(56, false, 5);
               }

               return true;
            }

            if (keyCode == 16) {
               if (this.nativeKeys.getAsyncKeyState(160) != 0) {
                  this.sendKeyMapped(42, false, 0);
               }

               if (this.nativeKeys.getAsyncKeyState(161) != 0) {
                  this.sendKeyMapped(54, false, 1);
               }

               if (!this.leftShiftDown && !rightShiftDown) {
                  this.sendKeyMapped(42, false, 0);
               }

               return true;
            }
         } else {
            if (keyCode == 17) {
               if (this.leftCtrlDown && this.nativeKeys.getAsyncKeyState(162) == 0) {
                  this.sendKeyMapped(29, true, 3);
               }

               if (rightCtrlDown && this.nativeKeys.getAsyncKeyState(163) == 0) {
                  this.sendKeyMapped(285, true, 4);
               }

               return true;
            }

            if (keyCode == 18) {
               if (leftAltDown && this.nativeKeys.getAsyncKeyState(164) == 0) {
                  this.sendKeyMapped(56, true, 5);
               }

               if (rightAltDown && this.nativeKeys.getAsyncKeyState(165) == 0) {
                  this.sendKeyMapped(312, true, 6);
               }

               return true;
            }

            if (keyCode == 16) {
               if (this.leftShiftDown && this.nativeKeys.getAsyncKeyState(160) == 0) {
                  this.sendKeyMapped(42, true, 0);
               }

               if (rightShiftDown && this.nativeKeys.getAsyncKeyState(161) == 0) {
                  this.sendKeyMapped(54, true, 1);
               }

               return true;
            }
         }
      } else if (release) {
         // Left Ctrl is released at once when altGrSeen is set. Otherwise it waits until neither
         // physical left Ctrl nor right Alt is down and remote right Alt is not held. The ctrlDown
         // check then releases right Ctrl once more.
         if (keyCode == 17) {
            if (this.leftCtrlDown) {
               if (this.altGrSeen) {
                  this.sendKeyMapped(29, true, 4);
               } else if (this.nativeKeys.getAsyncKeyState(162) == 0 && this.nativeKeys.getAsyncKeyState(165) == 0 && !rightAltDown) {
                  this.sendKeyMapped(29, true, 4);
               }
            }

            if (rightCtrlDown && this.nativeKeys.getAsyncKeyState(163) == 0) {
               this.sendKeyMapped(285, true, 4);
            }

            if (ctrlDown) {
               this.sendKeyMapped(285, true, 4);
            }

            return true;
         }

         if (keyCode == 18) {
            // The first Alt side found physically up is released and ends the call. If both are
            // still physically down, any Alt held while altDown is set is released.
            if (leftAltDown && this.nativeKeys.getAsyncKeyState(164) == 0 && (!this.altGrSeen || this.altGrSeen && this.nativeKeys.getAsyncKeyState(165) == 0)) {
               this.sendKeyMapped(56, true, 5);
               return true;
            }

            if (rightAltDown && this.nativeKeys.getAsyncKeyState(165) == 0) {
               this.sendKeyMapped(312, true, 6);
               return true;
            }

            if (altDown) {
               if (leftAltDown) {
                  this.sendKeyMapped(56, true, 5);
               }

               if (rightAltDown) {
                  this.sendKeyMapped(312, true, 6);
               }
            }

            return true;
         }

         if (keyCode == 16) {
            if (this.leftShiftDown && this.nativeKeys.getAsyncKeyState(160) == 0) {
               this.sendKeyMapped(42, true, 0);
            }

            if (rightShiftDown && this.nativeKeys.getAsyncKeyState(161) == 0) {
               this.sendKeyMapped(54, true, 1);
            }

            if (shiftDown) {
               this.sendKeyMapped(42, true, 0);
            }

            return true;
         }
      } else {
         // Left Ctrl is pressed only if physically down and either altGrSeen is set or right Alt
         // is not down. If no Ctrl side was physically down, right Ctrl is pressed.
         if (keyCode == 17) {
            boolean found = false;
            if (this.nativeKeys.getAsyncKeyState(162) != 0) {
               found = true;
               if (this.altGrSeen) {
                  this.sendKeyMapped(29, false, 3);
               } else if (this.nativeKeys.getAsyncKeyState(165) == 0) {
                  this.sendKeyMapped(29, false, 3);
               }
            }

            if (this.nativeKeys.getAsyncKeyState(163) != 0) {
               found = true;
               this.sendKeyMapped(285, false, 4);
            }

            if (!found) {
               this.sendKeyMapped(285, false, 4);
            }

            return true;
         }

         if (keyCode == 18) {
            if (this.nativeKeys.getAsyncKeyState(164) != 0) {
               this.sendKeyMapped(56, false, 5);
            }

            // With altGrSeen set, a physical right Alt is sent as left Alt 56; otherwise it goes
            // out as right Alt 312.
            if (this.nativeKeys.getAsyncKeyState(165) != 0) {
               if (this.altGrSeen) {
                  this.sendKeyMapped(56, false, 5);
               } else {
                  this.sendKeyMapped(312, false, 6);
               }
            }

            if (!leftAltDown && !rightAltDown) {
               this.sendKeyMapped(56, false, 5);
            }

            return true;
         }

         if (keyCode == 16) {
            if (this.nativeKeys.getAsyncKeyState(160) != 0) {
               this.sendKeyMapped(42, false, 0);
            }

            if (this.nativeKeys.getAsyncKeyState(161) != 0) {
               this.sendKeyMapped(54, false, 1);
            }

            if (!this.leftShiftDown && !rightShiftDown) {
               this.sendKeyMapped(42, false, 0);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Readiness for StatusCheck is simply whether the key handler is active.
    */
   public boolean isReady() {
      return this.isActive();
   }

   // Throws a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Its RuntimeException return type lets callers write "throw rethrow(e)", so the compiler
      // treats the call as ending the method. The value is never returned.
      throw (T) thrown;
   }

   static {
      // Tie-break ranks 1 to 3 for compareTables, in this order.
      osNames = new String[]{"SUSE9", "SUSE11", "UBUNTU9"};
   }
}
