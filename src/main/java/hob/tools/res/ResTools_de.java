package hob.tools.res;

import app.tools.MessageBundle;

/**
 * Bundle of resources for the utility centralized classes.
 * This bundle is specific to the German locale.
 */
public class ResTools_de extends MessageBundle {

	/**
     * Default constructor
     */
    public ResTools_de() {
        // MessageBundle is expected to call loadResources to fill this table.
        super();
    }

    /**
     * Keys are single characters from U+0100 upward that callers use, for example MessageDialog's
     * button keys. Each key has a matching entry in ResTools_en.
     */
    protected final void loadResources() {
        /** Button fo OK */
        putResource("\u0100", "  OK  ");
        /** Button fo CANCEL */
        putResource("\u0101", "Abbrechen");
        /** Button for Yes */
        putResource("\u0102", "Ja");
        /** Button for No */
        putResource("\u0103", "Nein");
        /** Button, menu option,  for Help */
        putResource("\u0104", "Hilfe");
        /** size for Message dialog */
        putResource("\u0105", new java.awt.Dimension(365, 150));
        /** Button for all Yes */
        putResource("\u0106", "Ja f\u00fcr alle");
        /** Button for all No */
        putResource("\u0107", "Nein f\u00fcr alle");
        /**
         * Button, menu option, for new
         */
        putResource("\u0108", "Neu");
        /**
         * Button, menu option, for delete
         */
        putResource("\u0109", "Entfernen");
        /**
         * Button for set
         */
        putResource("\u010a", "Verwenden");
        /**
         * Button, menu option, for Undo
         */
        putResource("\u010b", "R\u00fcckg\u00e4ngig");
        /**
         * Button, menu option, for Default
         */
        putResource("\u010c", "Standard");
        /** Button, menu option, for Close
         */
        putResource("\u010d", "Schlie\u00dfen");
        /** Information title
         */
        putResource("\u010e", "Information");
        /** message asking whether to save changed data
         */
        putResource("\u010f", "Einstellungen wurden ver\u00e4ndert. \u00c4nderungen speichern?");
        /** Product name
         */
        putResource("\u0110", "Sample Terminal");
        /** Button, menu option, for add
         */
        putResource("\u0111", "Hinzuf\u00fcgen");
        /** Button, menu option, for update
         */
        putResource("\u0112", "Aktualisieren");
        /** Button, menu option, for delete
         */
        putResource("\u0113", "L\u00f6schen");
        /** Button, menu option, for delete all
         */
        putResource("\u0114", "Alle l\u00f6schen");
        /**
         * Menu option for cut
         */
        putResource("\u0115", "Ausschneiden");
        /**
         * Menu option for copy
         */
        putResource("\u0116", "Kopieren");
        /**
         * Menu option for copy all
         */
        putResource("\u0117", "Alles kopieren");
        /**
         * Menu option for copy append
         */
        putResource("\u0118", "Kopieren & anh\u00e4ngen");
        /**
         * Menu option for paste
         */
        putResource("\u0119", "Einf\u00fcgen");
        /**
         * string copy of from a file name
         */
        putResource("\u011a", "Kopie{0} von {1}");
        /** Button, menu option, for close
         */
        putResource("\u011b", "Schlie\u00dfen");

    //Printer Types
    /**
     * Printer type: Local printer
     */
    putResource("\u0201", "Lokaler Drucker");
    /**
     * Printer type: Easy Print 
     */
    putResource("\u0202", "Easy Print");
    /**
     * Printer type: LPR / LPD
     */
    putResource("\u0203", "LPD-Drucker");
    /**
     * Printer type: IP Printer
     */
    putResource("\u0204", "IP-Drucker");
    /**
     * Printer type: Print To File
     */
    putResource("\u0205", "Ausgabe in Datei umleiten");

    /**
     * Printer Host Info: Port
     */
    putResource("\u0206", "Port");
    /**
     * Printer Host Info: Name
     */
    putResource("\u0207", "Name:");
    /**
     * Printer Host Info: Driver
     */
    putResource("\u0208", "Treiber:");
    /**
     * Printer Host Info: Comment
     */
    putResource("\u020a", "Kommentar:");
    /**
     * Printer Host Info: IP Address
     */
    putResource("\u020b", "IP-Adresse:");
    /**
     * Printer Host Info: IP Port
     */
    putResource("\u020c", "IP-Port:");
    /**
     * Printer Host Info: Queue
     */
    putResource("\u020d", "Warteschlange:");
    /**
     * Printer Host Info: Mode
     */
    putResource("\u020e", "Modus:");
    /**
     * Buffer Data
     */
    putResource("\u020f", "Daten puffern");
    /**
     * With length 0
     */
    putResource("\u0210", "mit L\u00e4nge 0");
    /**
     * With Max Length
     */
    putResource("\u0211", "mit maximaler L\u00e4nge");
    /**
     * Defined name is already in use
     */
    putResource("\u0212",
        "Vorlagenname \"{0}\" ist bereits vorhanden.\nVerwenden Sie einen anderen Namen.");
    /**
     * Label: File Name
     */
    putResource("\u0213", "Dateiname:");
    /**
     * Radio button: Append To File
     */
    putResource("\u0214", "An Datei anh\u00e4ngen");
    /**
     * Radio button: File Numbering
     */
    putResource("\u0215", "Fortlaufend nummerieren");
    /**
     * Radio button: Replace
     */
    putResource("\u0216", "Ersetzen");

    // Ellipsis text with the same key and value in every locale.
    putResource("\u0217", "...");
    /**
     * Radio button: Prompt
     */
    putResource("\u0218", "Benutzereingabe anfordern");
    /**
     * Print to Port
     */
    putResource("\u0219", "Drucken auf Port");

    /**
     * Select Printer
     */
    putResource("\u021e", "Drucker w\u00e4hlen");
    /**
     * File
     */
    putResource("\u021a", "Datei");
    /**
     * Radio button: Windows attached printer
     */
    putResource("\u021b", "Windows-Drucker w\u00e4hlen");
    /**
     * Checkbox: show dialog at next print
     */
    putResource("\u021c", "Dialog beim n\u00e4chsten Druckvorgang anzeigen");
    /**
     * Checkbox: if checked use Windows default printer.
     */
    putResource("\u021d", "auf Windows-Standarddrucker");
    /**
     * Label: printer port
     */
    putResource("\u021f", "Anschluss f\u00fcr Druckausgabe:");
    /**
     * IP Printing: local port label
     */
    putResource("\u0220", "Lokaler IP-Port:");
    /**
     * Use printer
     */
    putResource("\u0222", "Drucker:");
    /**
     * Radio button: Print using the Windows default printer
     */
    putResource("\u0223", "Standarddrucker verwenden");
    /**
     * Prompt user
     */
    putResource("\u0224", "Benutzereingabe anfordern");
    /**
     * Prompt always
     */
    putResource("\u0225", "Benutzereingabe immer anfordern");
    /**
     * Other
     */
    putResource("\u0226", "Weitere");
    /**
     * Label: Windows printer name
     */
    putResource("\u0227", "Windows-Druckername:");

    /**
     * Panel size
     */
    putResource("\u0230", new java.awt.Dimension(400, 200));
    /**
     * Panel size
     */
    putResource("\u0231", new java.awt.Dimension(400, 200));
    /**
     * Panel size
     */
    putResource("\u0232", new java.awt.Dimension(400, 270));
    /**
     * Panel size
     */
    putResource("\u0233", new java.awt.Dimension(500, 200));
    /**
     * Panel size
     */
    putResource("\u0234", new java.awt.Dimension(640, 250));
    /**
     * Panel size
     */
    putResource("\u0235", new java.awt.Dimension(675, 250));

    /**
     * Dialog size
     */
    putResource("\u0236", new java.awt.Dimension(475, 200));
    /**
     * Dialog size
     */
    putResource("\u0237", new java.awt.Dimension(850, 600));
    /** 
     * Custom color dialog title
     */
    putResource("\u01a0", "Farbe anpassen");

    /**
     * Red
     */
    putResource("\u01a1", "Rot");
    /** 
     * Blue
     */
    putResource("\u01a2", "Blau");
    /**
     * Green
     */
    putResource("\u01a3", "Gr\u00fcn");
    /** 
     * Button: Preview
     */
    putResource("\u01a4", "Vorschau");
    /**
     * Custom colors label
     */
    putResource("\u01a5", "Farbe anpassen");
    /**
     * File chooser. Path label
     */
    putResource("\u0250", "Pfad:");
    /**
     * Directories label
     */
    putResource("\u0251", "Verzeichnisse:");
    /**
     * Root element
     */
    putResource("\u0252", "Mein Computer");
    /**
     * Message box: Duplicated screen name:
     */
    putResource("\u025a", "Bildschirmname ist bereits vergeben. \u00dcberschreiben?");
    /** The message that appears when a connection is dropped
     */
    putResource("\u025b", " Verbindung zu Host getrennt");
    /** Message shown when the application is not started
     */
    putResource("\u0260", "Sample Terminal ist nicht gestartet. Sample Terminal entweder manuell starten oder Datei startlauncher.properties erstellen. Klicken Sie auf die Schaltfl\u00e4che Hilfe, um weitere Informationen anzuzeigen");
    /** Connection {0} failed: {1}
     */
    putResource("\u0270", "Verbindung {0} gescheitert: {1}");
    /** Connection failed with error
     */
    putResource("\u0271", "Verbindung gescheitert infolge Fehler ");

    /** Frame title
     */
    putResource("\u0300", "Erweiterung hinzuf\u00fcgen");
    /** Label: extension
     */
    putResource("\u0301", "Datei-Erweiterung:");
    /** Label: application
     */
    putResource("\u0302", "Anwendung");
    /** Label: application
     */
    putResource("\u0303", "Anwendung:");
    /** Label
     */
    putResource("\u0304", "Datei-Erweiterungen:");
    /** Label, checkbox.
     */
    putResource("\u0305", "Verkn\u00fcpfung auf Desktop erstellen");
    /** Label, checkbox.
     */
    putResource("\u0306", "Verkn\u00fcpfung im Startmen\u00fc erstellen");
    /** Label
     */
    putResource("\u0307", "Programmgruppe:");
    /** Label
     */
    putResource("\u0308", "Gemeinsame");
    /** Label
     */
    putResource("\u0309", "Pers\u00f6nliche");

    /**
     * Title
     */
    putResource("\u030a", "True Windows Client-Einstellungen");

    /**
     * Number formatting: Please enter a number.
     */
    putResource("\u0500", "Geben Sie eine Zahl an.");
    /**
     * Number formatting: Please enter a number between {0} and {1}.
     */
    putResource("\u0501", "Geben Sie eine Zahl zwischen {0} und {1} an.");
    /**
     * String formatting: Please enter a string exactly {0} characters long.
     */
    putResource("\u0502", "Geben Sie eine Zeichenfolge an, die exakt {0}{0,choice,1#character|2#characters} lang ist.");
    /**
     * The string cannot be left empty.
     */
    putResource("\u0503", "Bitte f\u00fcllen Sie alle Felder aus!");
    /**
     * Please enter a string with at least {0} characters.
     */
    putResource("\u0504", "Zeichenfolge muss aus mindestens {0} Zeichen bestehen.");
    /**
     * Please enter a string with at most {1} {1,choice,1#character|2#characters}.
     */
    putResource("\u0505", "Zeichenfolge darf {1}{1,choice,1#character|2#characters} nicht \u00fcberschreiten.");

    /**
     * The selected printer has not been configured properly. Use Configure... button to set it up accordingly.
     */
    putResource("\u0506", "Gew\u00e4hltes Ausgabeziel wurde nicht korrekt konfiguriert. Ausgabeziel mit Schaltfl\u00e4che Konfigurieren... einrichten.");
    /**
     * Path is invalid or does not exist.
     */
    putResource("\u0507", "Pfad ist ung\u00fcltig oder nicht vorhanden.");
    /**
     * Path does not exist or does not use the correct Universal Naming Convention.
     */
    putResource("\u0508", "Pfad ist nicht vorhanden oder entspricht nicht den allgemeinen Namenskonventionen.");
    /**
     * Access denied to {0}. Retry?
     */
    putResource("\u0509", "Kein Zugriff auf {0}. Erneut versuchen?");
    /**
     * Help base
     */
    putResource("HELPBASE", "help/de/JTerm/Content/");
    /**
     * Shared help base
     */
    putResource("SHRHELPBASE", "help/de/JTerm/Content/shared/");
    /**
     * JWT Help base
     */
    putResource("HELPBASEJWT", "help/de/jwt/Content/");
  }
}
