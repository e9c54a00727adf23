/*
 * Supplies German texts, button labels and page locations for an evaluation-version notice as a
 * ListResourceBundle, so ResourceBundle lookups for a German locale get these values. getContents
 * hands one static table to the base class, which reads it on the first key lookup.
 */
package hob.hlc.res;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle picks this class for a German locale by its _de suffix.
 */
public class JTrelres_de extends ListResourceBundle {


    /**
     * Every value is a String except MSG_TRYOUT, a String[] that must be read with getStringArray
     * or getObject; getString on it throws ClassCastException. MSG_TRYOUT_REST ends, and
     * MSG_TRYOUT_TAIL starts, with a space, keeping apart any text placed between them.
     */
    static final Object contents[][] = {
	    {"MSG_TITLE", "Testversion"},

	    {"MSG_TRYOUT",
	     new String[] {
		 "Sie arbeiten mit einer Testversion. Für einen ausführlichen Test ", 
		 "steht Ihnen der unten genannte Testzeitraum zur Verfügung, ", 
		 "in dem Sie diese voll funktionstüchtige Software ohne ",
		 "Einschränkungen verwenden dürfen.\n",
		 "Diese Testversion ist nicht für die gewerbliche Nutzung",
		 "zugelassen.\n",
		 "Bitte lizenzieren Sie dieses Software-Produkt, wenn Sie",    
		 "es in Ihrem Unternehmen einsetzen möchten.\n ",
		 "Besuchen Sie uns im Word Wide Web www.nortiva.example ",
		 "_______________________________________________\n",
		 " "}},
	    {"MSG_TRYOUT_REST", "Es verbleiben noch "},
	    {"MSG_TRYOUT_TAIL", " Tage zum Testen!"},

	    {"MSG_ERROR", "Während der Prüfung der Releasedaten ist ein Fehler aufgetreten."},
	    {"MSG_WRONG_TIME", "Während der Prüfung der Releasedaten ist ein Fehler aufgetreten. Der Testzeitraum ist unngültig."},

	    {"MSG_CONTINUE", "Weiter testen"},
	    {"MSG_ORDER", "Jetzt bestellen"},
	    {"MSG_EXTEND", "Test verlängern"},
	    {"MSG_CANCEL", "Abbrechen"},

	    {"MSG_FINDING_EXCEPTION", "Exception in finding browser: "},
	    {"MSG_LOCALE_EXCEPTION", "Unable to locate browser: "},
	    {"MSG_INTERRUPTED_EXCEPTION", "InterruptedException while launching browser: "},
	    {"MSG_EXCEPTION", "Exception: "},
	    {"MSG_RELFILE_NOTFOUND_APPLET", "Release Datei nicht gefunden. Bitte Browser 'cache' löschen und Applet erneut laden."},
	    {"MSG_RELFILE_NOTFOUND_APPLICATION", "Release Datei nicht gefunden."},

	    {"PATH_HTML_LOCAL", "/webshop/webshop_de.htm"},
	    {"URL_EXTEND", "http://www.nortiva.example/evaluationkey-de.htm"},
	    {"URL_WEBSHOP", "https://webshop.nortiva.example/scripts/hauptseite.php?lang=ger"}

    };

    /**
     * Returns the same static array on each call.
     */
    public Object[][] getContents() { return contents; }

}
