/*
 * Decides at start-up whether the product runs licensed or as a trial, and tells the user through
 * a MessageSink. evaluate builds resource names from version, language and prefix, then reads
 * typed records from the cached release bytes. It checks the checksums of records 0 and 1 and, for
 * serial number "0", counts the trial days left from cdKey. The static fields carry state between
 * the steps. evaluate must set the names and allocate results before readReleaseInfo runs, and
 * getRemainingDays2 needs the cdKey that readReleaseInfo stores.
 */
package hob.metering;

import app.tools.AppHelper;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Properties;

/**
 * Reads the release information of the product and shows the trial-version
 * message on start-up.
 */
public class TrialChecker {

  private static String verFileName = null;
  private static String evalFileName = null;
  /**
   * Candidate release names, tried in order: index 0 ends in .gif and index 1 in .dat.
   */
  private static String[] releaseFileNames = null;
  private static int version;
  private static DataInputStream releaseStream = null;

  private static Properties versionProps = null;
  private static Properties evalProps = null;
  private static String evalOrder = null;
  private static String evalExtend = null;
  private static String[] tryoutLines = null;

  private static byte[] releaseBytes = null;
  private static String title;
  /**
   * While true at the end of evaluate, the results are discarded and null is returned.
   */
  public static boolean applet = true;
  public static boolean active = true;
  public static String fileSeparator;
  public static char fileSeparatorChar;
  public static String language;
  private static int[] releaseValues;
  /**
   * Six entries: the first three strings of record 0 (index 2 is the serial number), the service
   * pack, the expiring date and the version.
   */
  private static String[] results;

  private static String cdKey;
  private static String filePrefix;


  /**
   * Returns results for a licensed product or a running trial. Returns null when release data is
   * missing, a checksum fails, the clock looks wrong or no trial days remain. A non-null ru only
   * selects the applet wording of the not-found message.
   */
  public static String[] evaluate(int version, String title, URL ru,
      String fPrefix, MessageSink messageSink) {

    Messages.loadMessages();
    releaseBytes = null;
    releaseFileNames = new String[2];
    results = new String[6];
    TrialChecker.version = version;
    applet = ru != null;
    TrialChecker.title = Messages.title;
    filePrefix = fPrefix;

    fileSeparator = System.getProperty("file.separator");
    fileSeparatorChar = fileSeparator.charAt(0);

    language = System.getProperty("user.language");
    if (language != null) {
      language = language.toLowerCase();
    }
    else {
      language = "en";
    }
    // Any other language falls back to en, so the evaluation name is one of four, e.g.
    // eval_de.gif.
    if (language.compareTo("de") != 0 && language.compareTo("fr") != 0
        && language.compareTo("zh") != 0 && language.compareTo("en") != 0) {
      language = "en";
    }
    evalFileName = new StringBuffer().append("eval_").append(language).append(
        ".gif").toString();

    verFileName = new StringBuffer().append("ver").append(version).append(
        ".gif").toString();
    if (fPrefix != null) {
      evalFileName = new StringBuffer().append(fPrefix).append(evalFileName)
          .toString();
      verFileName = new StringBuffer().append(fPrefix).append(verFileName)
          .toString();
    }

    releaseFileNames[0] = new StringBuffer().append("rel").append(version)
        .append(".gif").toString();
    if (fPrefix != null) {
      releaseFileNames[0] = new StringBuffer().append(fPrefix).append(
          releaseFileNames[0]).toString();
    }
    releaseFileNames[1] = new StringBuffer().append("rel").append(version)
        .append(".dat").toString();
    if (fPrefix != null) {
      releaseFileNames[1] = new StringBuffer().append(fPrefix).append(
          releaseFileNames[1]).toString();
    }

    if (!readReleaseInfo()) {
      String msg1;
      if (applet) {
        msg1 = Messages.relFileNotFoundAppletMsg;
      }
      else {
        msg1 = Messages.relFileNotFoundAppMsg;
      }
      messageSink.showMessage(
          TrialChecker.title,
          new String[] { new StringBuffer().append("\n").append(msg1).append(
              "\n ").append(releaseFileNames[0]).append("\n").toString() },
          null, null);
      return null;
    }
    loadVersionInfo();

    // Both records must pass. The second is not checked when the first fails, and verifyChecksum
    // has already shown the error.
    if (verifyChecksum(0, messageSink) && verifyChecksum(1, messageSink)) {

      // and now for the serial-number
      if (results[2].compareTo("0") == 0 && TrialChecker.version < 10000) {

        int rDays = getRemainingDays2();
        evalOrder = Messages.webshopUrl;
        evalExtend = Messages.extendUrl;

        boolean ev = false;
        // start-up of evaluation / trialware variables
        try {
          loadOemInfo();
        }
        catch (Exception e) {
          AppHelper.logError(273, e, 0, evalFileName);
        }

        String sRemaining = Integer.toString(rDays, 10);
        active = true;

        // Zero days leaves active true, so the trial dialog still appears but null is returned.
        if (rDays > 0) {
          active = false;
        }
        // More than 700 remaining days is taken as a wrong system clock.
        if (rDays > 700) {
          String[] serr = new String[3];
          serr[0] = " ";
          serr[1] = Messages.wrongTimeMsg;
          serr[2] = " ";
          active = true;
          messageSink.showMessage(TrialChecker.title, serr, evalOrder, evalExtend);
          return null;
        }
        else {
          String[] tryMsg = null;
          if (ev && tryoutLines != null) {
            tryMsg = tryoutLines;
          }
          else {
            tryMsg = Messages.tryoutMessages;
          }
          // The last element of the chosen array is overwritten, not appended to. With 12 days,
          // "12" sits between the rest and tail texts.
          tryMsg[tryMsg.length - 1] = new StringBuffer().append(
              Messages.tryoutRestMsg).append(sRemaining).append(
              Messages.tryoutTailMsg).toString();
          messageSink.showMessage(TrialChecker.title, tryMsg, evalOrder, evalExtend);

        }
      }
      else {
        // Any serial other than "0", or a version of 10000 or more, counts as licensed.
        active = false;
        if (results[2].length() < 1) {
          System.out.println("Serialnumber less then 1 cipher");
        }
      }
    }
    else {
      return null;
    }
    if (active) {
      results = null;
    }
    return results;
  }

  /**
   * Reads the optional evaluation resource as properties. Non-empty EvalOrder and EvalExtend
   * values replace the default URLs, and tryout_text is split at newlines into tryoutLines.
   * Returns false when the resource is absent or unreadable.
   */
  static boolean loadOemInfo() {

    try {
      evalProps = new Properties();
      InputStream s = AppHelper.openResource(new TrialChecker().getClass(),
          evalFileName);
      if (s == null) {
        evalProps = null;
        return false;
      }
      evalProps.load(s);
      String tmp = evalProps.getProperty("EvalOrder", "");
      if (tmp.length() > 0) {
        evalOrder = tmp;
      }
      tmp = evalProps.getProperty("EvalExtend", "");
      if (tmp.length() > 0) {
        evalExtend = tmp;
      }
      tmp = evalProps.getProperty("tryout_text", "");
      if (tmp.length() > 0) {
        int i1 = 0;
        int i3 = 0;
        int lines = 0;
        while ((i3 = tmp.indexOf('\n', i3)) > 0) {
          lines++;
          if (tmp.length() > i3) {
            i3++;
            int i2 = i3;
          }
        }
        // Newlines plus one, e.g. two newlines give three entries.
        lines++;
        tryoutLines = new String[lines];
        int last = 0;
        for (int i = 0; i < lines; i++) {
          int p = tmp.indexOf('\n', last);
          tryoutLines[i] = "";
          // Only text followed by a newline is stored; other entries stay empty.
          if (p > last) {
            String s1 = tmp.substring(last, p);
            tryoutLines[i] = s1;
          }
          if (tmp.length() > p) {
            last = p + 1;
          }
        }
        return true;
      }
      return true;
    }
    catch (Exception ex) {
      System.out.println(new StringBuffer().append("No OEM info found. - ")
          .append(ex).toString());
      return false;
    }
  }

  /**
   * Parses record 0 into results, releaseValues and title, and record 1 into cdKey. It then
   * derives the expiring date into results[4]. Returns false when the data cannot be opened or
   * reading fails.
   */
  static boolean readReleaseInfo() {

    int releaseExpiringDate;
    long expiringDate;
    try {
      boolean ok = openReleaseFile();
      if (!ok) {
        return false;
      }

      // The stream sits just past the record type; 8 bytes skip the length and checksum.
      findTypePosition(0);
      releaseStream.skip(8);
      version = releaseStream.readInt();
      results[5] = Integer.toString(version);
      releaseStream.readInt();
      results[0] = releaseStream.readUTF();
      results[1] = releaseStream.readUTF();
      results[2] = releaseStream.readUTF();
      results[3] = releaseStream.readUTF();
      releaseExpiringDate = releaseStream.readInt();

      String expValues = releaseStream.readUTF();
      // Replaces the title taken from Messages.
      title = releaseStream.readUTF();
      // parseIntList leaves slot 0 free for the version.
      releaseValues = parseIntList(expValues);
      releaseValues[0] = version;
      // Reopened because findTypePosition only reads forward.
      ok = openReleaseFile();
      findTypePosition(1);
      releaseStream.skip(8);
      cdKey = releaseStream.readUTF();
      // Only the low 20 bits are kept. When they are zero, the date comes from four key characters
      // at index 6, for keys longer than 9 characters.
      expiringDate = releaseStream.readInt() & 0xFFFFF;
      if (expiringDate == 0) {
        if (cdKey.length() > 9) {
          int l = cdKey.length();
          byte[] tmp = cdKey.getBytes();
          for (int i = 0; i < l; i++) {
            if (tmp[i] == '%') {
              tmp[i] = 'O';
            }
          }
          expiringDate = decodeCdKey(new String(tmp).substring(6), 4) & 0xFFFFF;
        }
      }
    }
    catch (IOException e) {
      e.printStackTrace();
      System.out
          .println(new StringBuffer().append("Exception: 'ReadReleaseInfo': ")
              .append(e).toString());
      return false;
    }
    // A serial number of "0" takes the expiring date of the release record
    if (results[2].length() == 1 && results[2].charAt(0) == '0') {
      expiringDate = releaseExpiringDate;
    }

    results[4] = Long.toString(expiringDate, 10);

    return true;
  }

  static int[] parseIntList(String strList) {

    int[] intList = new int[20];
    int i = 1;
    int posOld = 0;
    if (strList.length() > 0) {
      int posNew = strList.indexOf(',', posOld);
      while (posNew > 0 && i < 18) {
        String part = strList.substring(posOld, posNew);
        intList[i++] = (int) Long.parseLong(part);
        posOld = posNew + 1;
        posNew = strList.indexOf(',', posOld);
      }
      if (strList.length() > posOld) {
        intList[i++] = (int) Long.parseLong(strList.substring(posOld));
      }
    }

    intList[i++] = 0;
    return intList;
  }

  /**
   * Counts days left until the date encoded in cdKey as a day-of-year difference. Returns 0 for a
   * key shorter than 3 characters, an expiry in a past year or a passed date.
   */
  static int getRemainingDays2() {

    int currDay = 0;
    String price = "";
    Calendar cal = null;
    String lDate = "";
    long lExpiringDate = 0;

    int l = cdKey.length();
    if (l < 3) {
      System.out.println("'getRemainingDays()': invalid cdkey.");
      return 0;
    }
    byte[] tmp = cdKey.getBytes();
    for (int i = 0; i < l; i++) {
      if (tmp[i] == '%') {
        tmp[i] = 'O';
      }
    }
    String s = new String(tmp);
    // Longer keys are decoded from index 10, shorter ones from index 4, up to the key's end.
    if (l > 9) {
      lExpiringDate = decodeCdKey(s.substring(10), l - 10);
    }
    else {
      lExpiringDate = decodeCdKey(s.substring(4), l - 4);
    }

    if (lExpiringDate < 0) {
      System.out.println("lExpiringDate is negativ");
    }

    lDate = Long.toString(lExpiringDate, 10);

    // The decimal digits are read as four for the year, two for the month, and the rest for the
    // day, so at least seven digits are needed.
    int day = (int) Long.parseLong(lDate.substring(6));
    int month = (int) Long.parseLong(lDate.substring(4, 6));
    int year = (int) Long.parseLong(lDate.substring(0, 4));

    cal = Calendar.getInstance();
    cal.set(year, month - 1, day);
    int expiringDay = cal.get(Calendar.DAY_OF_YEAR);
    if (expiringDay == 0)
     {
      // Fallback with 30-day months: month 3, day 15 gives 2 * 30 + 15 + 1 = 76.
      expiringDay = (month - 1) * 30 + day + 1;
    }

    Calendar calCurr = Calendar.getInstance();
    int actYear = calCurr.get(Calendar.YEAR);
    int actDay = calCurr.get(Calendar.DAY_OF_YEAR);

    // The days left this year are added to the expiring day. Day 300 of 365 with expiring day 20
    // gives 65 + 20 = 85, however many years ahead.
    if (year > actYear) {
      Calendar calYear = Calendar.getInstance();
      calYear.set(actYear, 11, 31);
      int dpy = calYear.get(Calendar.DAY_OF_YEAR);
      if (dpy == 0) {
        dpy = 365;
      }
      int delta = dpy - actDay;
      currDay = delta + expiringDay;

    }
    else {
      currDay = expiringDay - actDay;
    }
    if (year < actYear || currDay < 0) {
      currDay = 0;
    }
    return currDay;
  }

  /**
   * Loads the version resource once into versionProps and copies ServicePack, default "0", into
   * results[3]. Returns false, leaving results[3] as read from the release record, when the
   * resource is missing.
   */
  private static boolean loadVersionInfo() {

    if (versionProps == null) {
      versionProps = new Properties();
      try {
        InputStream s = AppHelper.openResource(new TrialChecker().getClass(),
            verFileName);
        if (s == null) {
          versionProps = null;
          return false;
        }
        versionProps.load(s);
      }
      catch (IOException ex) {
        System.out
            .println(new StringBuffer().append("no version-info found.")
                .append(ex).toString());
        return false;
      }

    }

    results[3] = versionProps.getProperty("ServicePack", "0");

    return true;
  }

  /**
   * Closes any earlier reader and opens a new one at the start of releaseBytes, loading them on
   * first use from the .gif name, else the .dat name. Data shorter than 0x90 (144) bytes gives
   * false.
   */
  static boolean openReleaseFile() {

    try {
      if (releaseStream != null) {
        releaseStream.close();
      }
      if (releaseBytes == null) {
        TrialChecker m = new TrialChecker();
        releaseBytes = AppHelper.loadResourceBytes(m.getClass(),
            releaseFileNames[0]);
        if (releaseBytes == null) {
          releaseBytes = AppHelper.loadResourceBytes(m.getClass(),
              releaseFileNames[1]);
        }
      }
      if (releaseBytes.length < 0x90) {
        System.out.println(new StringBuffer().append(
            "invalid file size (expected 144): ").append(releaseBytes.length)
            .toString());
        return false;
      }
      if (releaseBytes != null) {
        ByteArrayInputStream bais = new ByteArrayInputStream(releaseBytes);
        releaseStream = new DataInputStream(bais);
        bais.close();
      }
      else {
        System.out.println(new StringBuffer().append(
            "ReleaseInfo File not found: ").append(releaseFileNames[0])
            .append(" or ").append(releaseFileNames[1]).append("\n")
            .toString());
      }
    }
    catch (Exception e) {
      System.out.println(new StringBuffer().append(
          "ReleaseInfo File not found: ").append(releaseFileNames[0]).append(
          " or ").append(releaseFileNames[1]).append("\nException: ").append(e)
          .toString());
    }

    return releaseBytes != null;
  }

  /**
   * The stored checksum must equal the sum of the value bytes, XORed with a constant built from
   * three characters. The sum may be taken over signed bytes or over unsigned 0 to 255 values. On
   * mismatch an error goes to messageSink and false is returned.
   */
  static boolean verifyChecksum(int type, MessageSink messageSink) {

    int fileCheckSum = 0;
    int temp = 1, byteCheckSum = 1;

    try {
      boolean ok = openReleaseFile();
      if (!ok) {
        return false;
      }
      findTypePosition(type);
      int valueLength = releaseStream.readInt();
      fileCheckSum = releaseStream.readInt();
      // The length includes the four checksum bytes; a length below 4 reads nothing.
      valueLength -= 4;

      if (valueLength < 0) {
        valueLength = 0;
      }
      byte[] buffer = new byte[valueLength];
      releaseStream.read(buffer);

      temp = 0;
      byteCheckSum = 0;
      for (int i = 0; i < valueLength; i++) {
        temp += buffer[i];
        byteCheckSum += (0x00FF & buffer[i]);
      }
      temp ^= ('H' << 16) + ('O' << 8) + 'B';
      byteCheckSum ^= ('H' << 16) + ('O' << 8) + 'B';
    }
    catch (IOException e) {
      e.printStackTrace();
      System.out.println(new StringBuffer().append(
          "Exception: 'CheckChecksum': ").append(e).toString());
    }
    if (!(byteCheckSum == fileCheckSum || temp == fileCheckSum)) {
      String[] error = new String[] { "CheckChecksum Error in Release-File." };
      System.out.println(error);
      messageSink.showMessage("Error-Message", error, "", "");
      return false;
    }
    else {
      return true;
    }

  }

  /**
   * Reads forward from the current position, skipping each record of another type by its length,
   * until the requested type is read. Returns 0 with the stream just past that type. Returns -1
   * when there is no stream or reading fails, e.g. at end of data.
   */
  static int findTypePosition(int type) {

    int valueType = 0;
    int valueLength = 0;
    boolean isFound = false;
    int position = -1;

    try {
      if (releaseStream != null) {
        valueType = releaseStream.readInt();
        while (valueType != type || isFound) {
          valueLength = releaseStream.readInt();
          releaseStream.skipBytes(valueLength);
          valueType = releaseStream.readInt();
        }

        if (valueType == type) {
          position = 0;
        }
      }
    }
    catch (EOFException ex) {
      ex.printStackTrace();
      System.out.println(new StringBuffer().append(
          "Exception: 'FindTypePosition': ").append(ex).toString());
    }
    catch (IOException e) {
      e.printStackTrace();
      System.out.println(new StringBuffer().append(
          "Exception: 'FindTypePosition': ").append(e).toString());
    }
    return position;
  }

  /**
   * Reads length characters as base-34 digits, lowest first. Characters below 'A' count from '1'
   * as 0, and letters from 'A' as 9. "B2" gives 10 + 1 * 34 = 44.
   */
  static long decodeCdKey(String strText, int length) {
    byte buffer[] = strText.getBytes();
    byte value;
    long code = 0;

    for (int i = 0; i < length; i++) {
      value = buffer[i];
      code += (long) (((value < 'A') ? (byte) (value - '1')
          : (byte) (value - 'A' + 9)) * Math.pow(34, i));
    }
    return code;
  }

}
