package hob.rdpsound;

import app.io.CoreUtils;
import hob.ui.Cell;
import hob.ui.Constraint;
import hob.ui.ListComponent;
import hob.ui.PasswordComponent;
import hob.ui.TextComponent2;
import hob.ui.TextFormatter;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;
import hob.hltc.RdpConstants;

/**
 * The server page.
 */
class ServerPage implements TextFormatter, SessionController, ActionListener, ItemListener {

    /**
     * The server IP address field.
     */
    private PasswordComponent addressField;

    /**
     * The port field.
     */
    private TextComponent2 portField;

    /**
     * The wizard.
     */
    private SessionCallback wizard;


    /**
     * The input validity state.
     */
    private int validState;

    private ListComponent historyCombo;

    private Vector historyEntries;


    /**
     * Creates the UI components.
     */
    public void attach(ValueComponent panel, Object listener, RdpSettings2 settings) {
	WidgetFactory f = panel.getFactory();

	// Create the container.
	Cell cFixed = new Cell(0.0f, 0, 5);
	Cell cStretched = new Cell(1.0f, 0, 0);
	ValueComponent container =
	    f.createContainer(panel,
			      listener,
			      f.createGrid(
				  new Cell[] {
				      cFixed,
				      cStretched
				  },
				  new Cell[] {
				      cFixed,
				      cStretched
				  }
			      ),
			      RdpConstants.PAGE_TITLE, 15, 15);

	f.createField(container, new Constraint(0, 0, 9),
		      "/hob/hltc/server_from_client.raw");

	// Create the label/input panel.
	Cell cCompact = new Cell(0.0f, 0, 0);
	ValueComponent panel1 =
	    f.createContainer(container, new Constraint(1, 0, 73),
			      f.createGrid(
				  new Cell[] {
				      cCompact, cStretched
				  },
				  new Cell[] {
				      cCompact, cCompact
				  }
			      ));

	Constraint labelC = new Constraint(0, 0, 17);
	Constraint fieldC = new Constraint(1, 0, 81);
	f.createLabel(panel1, labelC, RdpConstants.SERVER_LABEL);
	PasswordComponent addressField = f.createUnmaskedSpinner(panel1, fieldC, 10, 1);
	++labelC.row;
	++fieldC.row;
	f.createLabel(panel1, labelC, RdpConstants.PORT_LABEL);

	TextComponent2 portField = f.createInput(panel1, fieldC, 10,
				      settings.getOptionList("IPPORT"), 1);

	// Create the hint section.
	ValueComponent panel2 =
	    f.createContainer(container, new Constraint(1, 1, 201),
			      f.readDefault());

	f.createLabel(panel2, "North", RdpConstants.SERVER_HINT);

	ListComponent combo = f.createSeparator(panel2, "Center");

	this.addressField = addressField;
	this.portField = portField;
	historyCombo = combo;
	combo.addItemListener3(this);
	combo.addActionListener2(this);

	addressField.setFormatter(this,
				  RemoteSupport.wrap(RdpConstants.
							    clientSession));
	portField.setFormatter(this,
			       RemoteSupport.pair(settings.getOptionFlag("IPPORT", false) ?
							 RdpConstants.sessionOptions :
							 RdpConstants.sessionOptionsSecure,
							 RdpConstants.screenWidthRange));
    }

    /**
     * Loads the settings into this page.
     */

    public boolean loadSettings(RdpSettings2 settings,
				boolean controllerSkipped, int thisReason,
				int prevPage, int currentReason) {
	// Returning false skips this page; returning true shows it. Each early return below is a skip
	// rule, checked in order.
	int i;

	String address = settings.getOrDefault("IPADDRESS", "");
	// A reconnect always skips the page, even when no address has been entered yet.
	if (settings.getReconnectCount() != 0) {
	    // Skip on reconnect.
	    return false;

	} else if (address.length() != 0 &&
		   (thisReason == 3 ||
		    thisReason == 4 ||
		    settings.isYesOption("AUTOCON"))) {
	    // Skip if the address is already given.
	    return false;

	} else if (!settings.isYesOption("_socks_through_wsp")) {
	    // Skip if the route is over one of the WSP modes.
	    if (ConnectionManager.isWspConnType(settings)) {
	      return false;
	    }
	    if (settings.getAuthSession()!=null)
	      return false;
	}

	// When the controller was skipped, the fields keep their current contents.
	if (!controllerSkipped) {
	    // Load the target host and port.
	    addressField.setText(address);
	    portField.setText(settings.getOrDefault("IPPORT", String.valueOf(3389)));
	    historyEntries = new Vector();
	    historyCombo.removeAllItems();
	    boolean foundHost = true;
	    String[] historyEntries = settings.getOptionList("IPADDRESS");
	    if(historyEntries != null) {
		// Address list from the settings.
		foundHost = historyEntries.length > 0 && historyEntries[0] == null;
		addressField.setMasked(foundHost);

	    } else {
		// Otherwise use the direct connection history.
		historyEntries =
		    CoreUtils.split(settings.getOrDefault("_DIRECT_HISTORY",
							  ""), ',');
	    }

	    // Track the last used hosts.
	    String[] hosts = new String[historyEntries.length];
	    int[] ports = new int[historyEntries.length];
	    // Entries are walked from last to first, so historyEntries and the combo are filled in
	    // reverse order and index i of one matches index i of the other.
	    for (i = ConnectionManager.
		     parseHostList(historyEntries, 3389, hosts, ports) - 1; i >= 0; --i) {
		String host = hosts[i];
		int port = ports[i];
		if (!foundHost && host.equals(address)) {
		    foundHost = true;
		}
		this.historyEntries.
		    addElement(new String[] {host, Integer.toString(port)});
		// The default port 3389 is left off the label, so "srv" on 3389 shows as "srv", while port
		// 3390 shows as "srv on port 3390".
		historyCombo.addItem(port == 3389 ? host :
				     host + " on port " + port);
	    }
	    if (!foundHost) {
		// Clear the address if it is not in the list.
		addressField.setText(null);
	    }
	}

	return true;
    }


    /**
     * Activates this page.
     */
    public void writeDefaults(SessionCallback callbk, RemoteSupport client) {
	wizard = callbk;
	// Step 6 is sent before the validity step 0 or 1, then flush() pushes both to the wizard.
	int s = isInputValid(null) ? 1 : 0;
	validState = s;
	callbk.setStep(6);
	callbk.setStep(s);
	callbk.flush();

	// The last cached validity is kept so that isValid only notifies the wizard when the result
	// changes.
	addressField.requestFocus();
    }

    /**
     * Stores the settings on this page.
     */
    public int storeSettings(RdpSettings2 settings, int thisReason) {
	// The target-name settings are cleared so a previous target does not override the newly
	// entered address.
	settings.remove("_displaytarget");
	settings.put("IPADDRESS", addressField.getText());
	settings.put("IPPORT", portField.getText());
	settings.remove("RDPTARGETNAME");
	settings.remove("_rdp_target_names");

	String host = settings.get("IPADDRESS");
	// The port is read back as an int from the stored text. The default 3389 is stored without a
	// port, so host "srv" with port 3389 gives joinHostPort("srv", null).
	int port = settings.getInt("IPPORT", 3389);
	String portStr = null;
	if (port != 3389) {
	    portStr = Integer.toString(port);
	}
	settings.put("_DIRECT_IP", RdpSettings.joinHostPort(host, portStr));

	return 0;
    }

    public void onReset() {

    }

    public int checkStatus(RdpSettings2 settings2, int i) {
	// The combined _DIRECT_IP value is dropped again here, so it only lives between storeSettings
	// and this call.
	settings2.remove("_DIRECT_IP");
	return 0;
    }

    public void resume() {
	RdpConstants.showHelpPage("Content/PgStartDirect.html");
    }

    /**
     * Responds to selection of an element in the server list.
     */
    public void itemStateChanged(ItemEvent evt) {
	// A negative index means no selection, and the fields are then left unchanged.
	int i = historyCombo.getSelectedIndex();
	if (i >= 0) {
		// Indexes line up with historyEntries because loadSettings adds entries to both in the
		// same loop.
		String[] a = (String[])historyEntries.elementAt(i);
		addressField.setText(a[0]);
		portField.setText(a[1]);
	}
    }

    /**
     * Handles an action in the server list.
     */
    public void actionPerformed(ActionEvent evt) {
	// A connect action from the list only proceeds when the wizard status is non-zero.
	if (wizard.getStatus() != 0) {
	    // Initiate the connection.
	    wizard.setStep(3);
	}
    }

    /**
     * Checks if the input field values are valid.
     */
    private boolean isInputValid(TextComponent2 c) {
	// The field that is being validated counts as valid here. Every other field must currently hold
	// valid text.
	return ((c == addressField || addressField.isTextValid()) &&
		(c == portField || portField.isTextValid()));
    }

    public String format(TextComponent2 c, Object obj) {
	return RemoteSupport.invokeString(c, obj);
    }

    public boolean isValid(TextComponent2 c, Object obj) {
	boolean b = RemoteSupport.invokeBoolean(c, obj);

	if (wizard != null) {
	    // The wizard is not set until writeDefaults runs, so validation during loadSettings does
	    // not reach it.
	    int s = b && isInputValid(c) ? 1 : 0;
	    if (s != validState) {
		validState = s;
		wizard.setStep(s);
	    }
	}

	return b;
    }

    public String formatText(String s, Object obj) {
	return RemoteSupport.invokeStringWith(s, obj);
    }

}
