/*
 * Holds the English texts for an evaluation-version notice in a ListResourceBundle: a title, a
 * multi-part notice, a remaining-days phrase, error texts, four button labels and three page
 * locations. ResourceBundle lookups for an English locale fetch their values from the table that
 * getContents returns, which the base class reads once, on first use.
 */
package hob.hlc.res;

import java.util.ListResourceBundle;

/**
 * The _en suffix is what ResourceBundle.getBundle matches to the language of the requested locale.
 */
public class JTrelres_en extends ListResourceBundle {

   /**
    * Each row is a key and its value. The four exception texts end in a colon and a space, the
    * form of a prefix with a detail appended. The release-file message comes in two variants, one
    * for an applet and one for an application.
    */
   static final Object contents[][] = {
      {"MSG_TITLE", "Evaluation Version"},

      {"MSG_TRYOUT",
         new String[] {
            "You are running an evaluation version. Use this version",
            "only to evaluate the product and test its features.",
            "It is not permitted to use this program for business ", "purposes.\n ",
            "Unauthorized use of this program or any portion of it ",
            "may result in severe civil and criminal penalties and ",
            "will be prosecuted to the maximum extent possible", "under law. A licensed  version of this product is ",
            "available from Nortiva or any authorized Nortiva distributor.\n",
            "Visit our web site at www.nortivasoft.example ",
            "__________________________________________\n",
            ""}},
         
      {"MSG_TRYOUT_REST", "There are "},
      {"MSG_TRYOUT_TAIL", " days remaining for your evaluation!"},

      {"MSG_ERROR", "During checking the Release Info there occured an error."},
      {"MSG_WRONG_TIME", "During checking the Release Info there occured an error. Invalid tryout time."},

      {"MSG_CONTINUE", "Continue testing"},
      {"MSG_ORDER", "Order now"},
      {"MSG_EXTEND", "Extend Test Period"},
      {"MSG_CANCEL", "Exit"},

      {"MSG_FINDING_EXCEPTION", "Exception in finding browser: "},
      {"MSG_LOCALE_EXCEPTION", "Unable to locate browser: "},
      {"MSG_INTERRUPTED_EXCEPTION", "InterruptedException while launching browser: "},
      {"MSG_EXCEPTION", "Exception: "},
      {"MSG_RELFILE_NOTFOUND_APPLET", "There is an issue with your browser cache. Please clear browser cache and reload applet."},
      {"MSG_RELFILE_NOTFOUND_APPLICATION", "Release File not found."},

      {"PATH_HTML_LOCAL", "/webshop/webshop_en.htm"},
      {"URL_EXTEND", "http://www.nortiva.example/evaluationkey-en.htm"},
      {"URL_WEBSHOP", "https://webshop.nortiva.example/scripts/hauptseite.php?lang=eng"}
	
   };

   /**
    * ListResourceBundle throws NullPointerException while loading this table if any key or value
    * in it is null.
    */
   public Object[][] getContents() { return contents; }

}
