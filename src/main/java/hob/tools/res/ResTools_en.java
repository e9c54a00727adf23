package hob.tools.res;

import app.tools.MessageBundle;

/**
 * Bundle of resources for tools classes.
 * Contains strings common to the application modules.
 * This bundle is specific to the English locale.
 */
public class ResTools_en extends MessageBundle {

    /**
     * Sole constructor; the resources come from loadResources.
     */
    public ResTools_en() {
        super();
    }

    /**
     * Entries must use the same keys as the other locale bundles. MessageDialog reads U+0100 to
     * U+0107 and U+0111 to U+0112, and U+0105 is the dialog client size without insets.
     */
    protected final void loadResources() {
        /** Button fo OK */
        putResource("\u0100", "  OK  ");
        /** Button fo CANCEL */
        putResource("\u0101", "Cancel");
        /** Button for Yes */
        putResource("\u0102", "Yes");
        /** Button for No */
        putResource("\u0103", "No");
        /** Button, menu option,  for Help */
        putResource("\u0104", "Help");
        /** size for Message dialog */
        putResource("\u0105", new java.awt.Dimension(332, 150));
        /** Button for all Yes */
        putResource("\u0106", "Yes to all");
        /** Button for all No */
        putResource("\u0107", "No to all");
        /**
         * Button, menu option, for new
         */
        putResource("\u0108", "New");
        /**
         * Button, menu option, for delete
         */
        putResource("\u0109", "Delete");
        /**
         * Button for set
         */
        putResource("\u010a", "Set");
        /**
         * Button, menu option, for Undo
         */
        putResource("\u010b", "Undo");
        /**
         * Button, menu option, for Default
         */
        putResource("\u010c", "Default");
        /** Button, menu option, for Close
         */
        putResource("\u010d", "Close");
        /** Information title
         */
        putResource("\u010e", "Information");
        /** message asking whether to save changed data
         */
        putResource("\u010f", "The data has changed. Do you want to save the changes?");
        /** Product name
         */
        putResource("\u0110", "Sample Terminal");
        /** Button, menu option, for add
         */
        putResource("\u0111", "Add");
        /** Button, menu option, for update
         */
        putResource("\u0112", "Update");
        /** Button, menu option, for delete
         */
        putResource("\u0113", "Delete");
        /** Button, menu option, for delete all
         */
        putResource("\u0114", "Delete all");
        /**
         * Menu option for cut
         */
        putResource("\u0115", "Cut");
        /**
         * Menu option for copy
         */
        putResource("\u0116", "Copy");
        /**
         * Menu option for copy all
         */
        putResource("\u0117", "Copy All");
        /**
         * Menu option for copy append
         */
        putResource("\u0118", "Copy Append");
        /**
         * Menu option for paste
         */
        putResource("\u0119", "Paste");
        /**
         * string copy of from a file name
         */
        putResource("\u011a", "Copy{0} of {1}");
        /** Button, menu option, for close
         */
        putResource("\u011b", "Close");

        //Printer Types
        /**
         * Printer type: Local printer
         */
        putResource("\u0201", "Local Printer");
        /**
         * Printer type: Easy Print
         */
        putResource("\u0202", "Easy Print");
        /**
         * Printer type: LPR / LPD
         */
        putResource("\u0203", "LPR / LPD Printer");
        /**
         * Printer type: IP Printer
         */
        putResource("\u0204", "IP Printer");
        /**
         * Printer type: Print To File
         */
        putResource("\u0205", "Print to File");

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
        putResource("\u0208", "Driver:");
        /**
         * Printer Host Info: Comment
         */
        putResource("\u020a", "Comment:");
        /**
         * Printer Host Info: IP Address
         */
        putResource("\u020b", "IP Address:");
        /**
         * Printer Host Info: IP Port
         */
        putResource("\u020c", "IP Port:");
        /**
         * Printer Host Info: Queue
         */
        putResource("\u020d", "Queue:");
        /**
         * Printer Host Info: Mode
         */
        putResource("\u020e", "Mode:");
        /**
         * Buffer Data
         */
        putResource("\u020f", "buffer data");
        /**
         * with length 0
         */
        putResource("\u0210", "with 0 length");
        /**
         * with max length
         */
        putResource("\u0211", "with maximum length");
        /**
         * Defined name is already in use
         */
        putResource("\u0212",
            "The name \"{0}\" is already in use.\nPlease specify a different name.");
        /**
         * Label: File Name
         */
        putResource("\u0213", "File:");
        /**
         * Radio button: Append To File
         */
        putResource("\u0214", "Append to File");
        /**
         * Radio button: File Numbering
         */
        putResource("\u0215", "File Numbering");
        /**
         * Radio button: Replace
         */
        putResource("\u0216", "Replace");

        // Same ellipsis text as in the German bundle.
        putResource("\u0217", "...");
        /**
         * Radio button: Prompt
         */
        putResource("\u0218", "Prompt user");
        /**
         * Print to Port
         */
        putResource("\u0219", "Print to Port");

        /**
         * Select Printer
         */
        putResource("\u021e", "Select Printer");
        /**
         * File
         */
        putResource("\u021a", "File");
        /**
         * Radio button: Windows attached printer
         */
        putResource("\u021b", "Select Windows Printer");
        /**
         * Checkbox: show dialog at next print
         */
        putResource("\u021c", "Show Dialog at next print");
        /**
         * Checkbox: if checked use Windows default printer.
         */
        putResource("\u021d", "to Windows Default Printer");
        /**
         * Label: printer port
         */
        putResource("\u021f", "Printer port:");
        /**
         * IP Printing: local port label
         */
        putResource("\u0220", "IP Local Port:");
        /**
         * Use printer
         */
        putResource("\u0222", "Use printer:");
        /**
         * Radio button: Print using the Windows default printer
         */
        putResource("\u0223", "Use default printer");
        /**
         * Prompt user
         */
        putResource("\u0224", "Prompt user");
        /**
         * Prompt always
         */
        putResource("\u0225", "Prompt always");
        /**
         * Other
         */
        putResource("\u0226", "Other");
        /**
         * Label: Windows printer name
         */
        putResource("\u0227", "Windows Printer name:");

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
        putResource("\u0234", new java.awt.Dimension(500, 200));
        /**
         * Panel size
         */
        putResource("\u0235", new java.awt.Dimension(525, 200));

        /**
         * Dialog size
         */
        putResource("\u0236", new java.awt.Dimension(475, 200));
        /**
         * Dialog size
         */
        putResource("\u0237", new java.awt.Dimension(750, 600));
        /** Custom color dialog title
         */
        putResource("\u01a0", "Custom Color Dialog");

        /**
         * Red
         */
        putResource("\u01a1", "Red");
        /** Blue
         */
        putResource("\u01a2", "Blue");
        /**
         * Green
         */
        putResource("\u01a3", "Green");
        /** Button: Preview
         */
        putResource("\u01a4", "Preview");
        /**
         * Custom colors label
         */
        putResource("\u01a5", "Custom Colors");
        /**
         * File chooser. Path label
         */
        putResource("\u0250", "Path:");
        /**
         * Directories label
         */
        putResource("\u0251", "Directories:");
        /**
         * Root element
         */
        putResource("\u0252", "My Computer");
        /**
         * Message box: Duplicated screen name:
         */
        putResource("\u025a", "Screen name already in use, do you want to overwrite with this screen?");
        /** The message that appears when a connection is dropped
         */
        putResource("\u025b", " Connection to host disconnected");
        /** Message shown when JTerm is not started
         */
        putResource("\u0260", "JTerm not started. Start JTerm either manually or create startlauncher.properties file. Press help button for more information");
        /** Connection {0} failed: {1}
         */
        putResource("\u0270", "Connection {0} failed: {1}");
        /** Connection failed with error
         */
        putResource("\u0271", "Connection failed with error ");

        /** Frame title
         */
        putResource("\u0300", "Add Extension");
        /** Label: extension
         */
        putResource("\u0301", "Extension:");
        /** Label: application
         */
        putResource("\u0302", "Application");
        /** Label: application
         */
        putResource("\u0303", "Application:");
        /** Label
         */
        putResource("\u0304", "File Extensions:");
        /** Label, checkbox.
         */
        putResource("\u0305", "Create Shortcut on Desktop");
        /** Label, checkbox.
         */
        putResource("\u0306", "Create Shortcut in Start Menu");
        /** Label
         */
        putResource("\u0307", "Program Group:");
        /** Label
         */
        putResource("\u0308", "Common");
        /** Label
         */
        putResource("\u0309", "Personal");

        /**
         * Title
         */
        putResource("\u030a", "True Windows Client Settings");

        /**
         * Number formatting: Please enter a number.
         */
        putResource("\u0500", "Please enter a number.");
        /**
         * Number formatting: Please enter a number between {0} and {1}.
         */
        putResource("\u0501", "Please enter a number between {0} and {1}.");
        /**
         * String formatting: Please enter a string exactly {0} characters long.
         */
        putResource("\u0502", "Enter a string exactly {0} {0,choice,1#character|2#characters} long.");
        /**
         * The string cannot be left empty.
         */
        putResource("\u0503", "This string cannot be left empty.");
        /**
         * Please enter a string with at least {0} characters.
         */
        putResource("\u0504", "This string must have at least {0} characters.");
        /**
         * Please enter a string with at most {1} {1,choice,1#character|2#characters}.
         */
        putResource("\u0505", "This string cannot exceed {1} {1,choice,1#character|2#characters}.");

        /**
         * The selected printer has not been configured properly. Use Configure... button to set it up accordingly.
         */
        putResource("\u0506", "The selected printer has not been configured properly. Use Configure... button to set it up accordingly.");
        /**
         * Path is invalid or does not exist.
         */
        putResource("\u0507", "Path is invalid or does not exist.");
        /**
         * Path does not exist or does not use the correct Universal Naming Convention.
         */
        putResource("\u0508", "Path does not exist or does not use the correct Universal Naming Convention.");
        /**
         * Access denied to {0}. Retry?
         */
        putResource("\u0509", "{0} is not accessible. Try again?");

        /**
         * Help base
         */
        putResource("HELPBASE", "help/en/JTerm/Content/");
        /**
         * Shared help base
         */
        putResource("SHRHELPBASE", "help/en/JTerm/Content/shared/");
        /**
         * JWT Help base
         */
        putResource("HELPBASEJWT", "help/en/jwt/Content/");
    }
}
