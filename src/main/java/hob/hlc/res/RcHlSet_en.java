package hob.hlc.res;

import java.util.ListResourceBundle;

/**
 * English metering texts read by MeteringClient: the failure message shown when metering fails,
 * and the detail line appended to it when the connection to the metering server was made.
 */
public class RcHlSet_en extends ListResourceBundle {

   /**
    * The keys must match those MeteringClient asks for. A key absent from every bundle in the
    * chain makes getString throw MissingResourceException.
    */
   static final Object contents[][] = {
      {"\u8050", "Metering failed.\nFor error details see the Java Console."},
      {"\u8051", "Check whether user statistics are activated on the metering server."}
   };

   public Object[][] getContents() { return contents; }

}
