package hob.rdpsound;

import app.io.EndpointList;
import hob.ui.BaseComponent;
import hob.ui.Cell;
import hob.ui.Constraint;
import hob.ui.PasswordComponent;
import hob.ui.TextComponent2;
import hob.ui.TextFormatter;
import hob.ui.Tooltipped;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;
import hob.hltc.RdpConstants;

/**
 * The proxy page.
 */
class ProxyPage extends ProxyConnector implements TextFormatter, SessionController {

    /**
     * The form panel.
     */
    private FormPanel panel;

    /**
     * The message area.
     */
    private PasswordComponent messageArea;

    private Tooltipped proxyUserLabel;
    private TextComponent2 proxyUserField;

    private Tooltipped proxyPasswordLabel;
    private PasswordComponent proxyPasswordField;

    private ValueComponent proxyPanel;


    /**
     * Create a new connector page.
     */
    ProxyPage(boolean controlSession, boolean userBased) {
	super(controlSession, userBased);
    }


    /**
     * Returns a graphic for the status.
     */
    private String pageResource(int status) {
	// Statuses 1 to 4 map to icons. Any other status gives null, meaning no icon.
	switch(status) {
	case 1:
	    return "/hob/hltc/information2.raw";
	case 2:
	    return "/hob/hltc/error.raw";
	case 3:
	    return "/hob/hltc/lock.raw";
	case 4:
	    return "/hob/hltc/lock_error.raw";
	default:

	    return null;
	}
    }



    /**
     * Appends a line to the message area.
     */
    protected void log(String msg) {
	// The first line is added without a leading newline, so "a" followed by "b" gives "a\nb".
	String text = messageArea.getText();
	if (text.length() > 0) {
	    text += "\n";
	}
	messageArea.setText(text + msg);
    }

    protected void onRetry() {
	messageArea.setText(null);
    }

    /**
     * Displays the new state along with an appropriate message.
     */
    protected void onStateChange(int status, String msg) {
	super.onStateChange(status, msg);
	// The base state is updated first, then the message and icon are shown and the top panel is
	// relaid out.
	panel.setMessage(msg, pageResource(status));
	panel.getTopPanel().validate();
    }

    /**
     * Creates the UI components.
     */
    public void attach(ValueComponent panel, Object listener, RdpSettings2 settings) {
	RdpConstants.initialize();

	WidgetFactory f = panel.getFactory();

	// Create the form panel.
	FormPanel panel1;

	panel1 =
	    FormPanel.build(panel, listener, isHttp() ? RdpConstants.HTTP_PROXY_TITLE :

			    RdpConstants.SOCKS_PROXY_TITLE, "/hob/hltc/proxy.jpg", true);
	panel1.setMessage("", "/hob/hltc/error.raw");



	// Create the left form panel.
	ValueComponent panel2 =
	    f.createContainer(panel1.getContentPanel(), "Center",
			      f.readValue(10, 10));

	Cell cCompact = new Cell(0.0f, 0, 0);
	ValueComponent panel3 =
	    f.createContainer(panel2, "North",
			      f.createGrid(
				  new Cell[] {
				      cCompact,
				      new Cell(1.0f, 0, 0)
				  },
				  new Cell[] {
				      cCompact,
				      cCompact
				  }
			      ), null, 2);

	Constraint labelC = new Constraint(0, 0, 17);
	Constraint fieldC = new Constraint(1, 0, 81);
	// The user and password labels are enabled together with their fields.
	Tooltipped proxyUserLabel = f.createLabel(panel3, labelC, RdpConstants.PROXY_USER_LABEL);
	TextComponent2 proxyUserField =
	    f.createInput(panel3, fieldC, 10,
			      settings.getOptionList("PROXYUSER"),
			      1);

	++labelC.row;
	++fieldC.row;
	Tooltipped proxyPasswordLabel = f.createLabel(panel3, labelC, RdpConstants.PROXY_PASSWORD_LABEL);
	PasswordComponent proxyPasswordField =
	    f.createSpinner(panel3, fieldC, 10, 1);

	PasswordComponent messageArea =
	    f.createSpinner(panel2, "Center", 10, 20, 4);
	// The message area is built as a password component, so masking is turned off to make the log
	// text readable.
	messageArea.setMasked(false);

	this.panel = panel1;
	this.proxyPanel = panel3;
	this.messageArea = messageArea;
	this.proxyUserLabel=proxyUserLabel;
	this.proxyUserField=proxyUserField;
	this.proxyPasswordLabel=proxyPasswordLabel;
	this.proxyPasswordField=proxyPasswordField;

	this.proxyUserField.setFormatter(this,
				   RdpConstants.tracePanelOptions);
	if(settings.getOptionFlag("PROXYPASSWORD", false)) {
	    this.proxyPasswordField.setFormatter(this,
					   RdpConstants.clientSession);
	}
    }

    /**
     * Loads the settings.
     */

    public boolean loadSettings(RdpSettings2 settings,
				boolean controllerSkipped,
				int thisReason, int prevPage,
				int currentReason) {

	ConnectionManager wspClient = settings.getWspClient();
	EndpointList proxies = null;

	// HTTP pages need an HTTP proxy route. SOCKS pages in direct mode need _socks_through_wsp, and
	// otherwise need a SOCKS proxy route.
	if (isHttp()) {
	    // Skip if the route is not over an HTTP proxy.
	    if (!wspClient.isHttpProxy()) {
		return false;
	    }
	}
	else {
	    if(isAllowDirect()) {
		if (!settings.isYesOption("_socks_through_wsp")) {
		    return false;
		}

	    } else if (!wspClient.isSocksProxy()) {
		// Skip if the route is not over a SOCKS proxy.
		return false;
	    }


	}
	// Reason 0 shows the page without the route checks or field reset below.
	if (thisReason == 0) {
	    return true;

	} else if (thisReason == 4 &&
		   controllerSkipped) {
	    return false;

	}

	// For reasons 2 and 3 the page is shown only when the current proxy route still matches.
	// Direct mode always skips.
	if (thisReason == 2 ||
	    thisReason == 3) {
	    if (isAllowDirect()) {
		return false;
	    }

	    // Check if the same proxy was being used.
	    proxies = wspClient.getProxyRoute();
	    if (proxies == null ||
		!wspClient.matchesRoute(proxies)) {
		return false;
	    }
	}


        if (!controllerSkipped) {
            if(!isInputValid(settings)) {
                return(false);
	      }
	      this.settings=settings;
	      // Reset the display.
	      messageArea.setText(null);
	      proxyUserLabel.setEnabled(false);
	      proxyUserField.setEnabled(false);
	      proxyPasswordLabel.setEnabled(false);
	      proxyPasswordField.setEnabled(false);
	      proxyPanel.setVisible(false);
	      // Only reason 2 clears the stored proxy passwords, so new ones are prompted for.
	      if (thisReason == 2) {
	      // Remove proxy credentials.
	      settings.remove("SOCKSPROXYPASSWORD");
	      settings.remove("_httpproxypassword");
	      }
	}

	return true;
    }

    /**
     * Activates this page.
     */
    public void writeDefaults(SessionCallback callbk, RemoteSupport client) {
	callbk.setStep(8);

	BaseComponent panel2 = panel.getTopPanel();
	// The top panel shows the wait cursor (3) while connecting; prompt and closeSocket switch it back to the default cursor (0).
	panel2.setValue(panel2.getFactory().createObject(3));

	resume(callbk, client);
    }

    protected void closeSocket() {
	super.closeSocket();
	BaseComponent panel2 = panel.getTopPanel();
	panel2.setValue(panel2.getFactory().createObject(0));
    }

    public int storeSettings(RdpSettings2 settings, int nextPage) {
	return super.storeSettings(settings, nextPage);

    }

    /**
     * Prompts the user for proxy credentials.
     * @param status the status type
     * @param msg the text of the message
     * @param editables which fields are editable
     * @param values the field values
     */
    protected boolean prompt(int status, String msg,
			     int editables, String[] values) {

	// The caller blocks in waitForConnect until the user confirms. Bit 0x01 of editables enables
	// the user field and bit 0x02 enables the password field.
	BaseComponent panel2 = panel.getTopPanel();
	panel2.setValue(panel2.getFactory().createObject(0));

	TextComponent2 userIdField = proxyUserField;
	userIdField.setText(values[0]);
	PasswordComponent passwordField = proxyPasswordField;
	passwordField.setText(values[1]);
	boolean enableUserId = (editables & 0x01) != 0;
	boolean enablePassword = (editables & 0x02) != 0;

	proxyUserLabel.setEnabled(enableUserId);
	userIdField.setEnabled(enableUserId);
	if (enableUserId) {
	    RemoteSupport.setFlag(userIdField, true);
	}
	proxyPasswordLabel.setEnabled(enablePassword);
	passwordField.setEnabled(enablePassword);
	if (enablePassword) {
	    RemoteSupport.setFlag(passwordField, true);
	}
	panel.setMessage(msg, pageResource(status));

	proxyPanel.setVisible(true);

	if (enableUserId) {
	    userIdField.requestFocus();
	} else {
	    if (enablePassword) {
		passwordField.requestFocus();
	    }
	}
	panel2.validate();
	setConfirmable(isInputValid((TextComponent2) null));

	// Wait for confirmation.
	boolean ok = waitForConnect();

	// The flags set before waiting are cleared whether or not the prompt was confirmed.
	if (enableUserId) {
	    RemoteSupport.setFlag(userIdField, false);
	}
	if (enablePassword) {
	    RemoteSupport.setFlag(passwordField, false);
	}

	// values is only overwritten on confirmation, so a cancel leaves the caller's array unchanged.
	if (ok) {
	    // Extract the entered values.
	    values[0 ] = proxyUserField.getFormattedText();
	    values[1] = proxyPasswordField.getFormattedText();

	    // Reset the status.
	    this.status.setStep(0);
	}

	proxyPanel.setVisible(false);
	panel2.setValue(panel2.getFactory().createObject(3));
	panel2.validate();

	return ok;
    }

    /**
     * Prepares for the logon attempt.
     */
    public int checkStatus(RdpSettings2 settings2, int i) {
	settings2.remove("_skiplb");

        // The proxy socket is closed before the logon attempt, and the view returns to page 0.
        closeSocket();
	return 0;
    }

    public void resume() {
	RdpConstants.showHelpPage(isHttp() ? "Content/PgStartHttpProxy.html" :
	    "Content/PgStartSocksProxy.html");
    }

    /**
     * Checks if the input field values are valid.
     */
    private boolean isInputValid(TextComponent2 c) {
	return ((c == proxyUserField || proxyUserField.isTextValid()) &&
		(c == proxyPasswordField ||
		 proxyPasswordField.isTextValid()));
    }

    /**
     * Updates the wizard status from the input validity.
     */
    private void setConfirmable(boolean flag) {
      
	// Once the connector is done, later validation no longer changes the status.
	if(isDone()) {
	    return;
	}

	// Step 4 means the input is ready to confirm, and 0 means it is not.
	int step = flag ? 4 : 0;
	status.setStep(step);
    }

    public String format(TextComponent2 c, Object obj) {
	return RemoteSupport.invokeString(c, obj);
    }

    public boolean isValid(TextComponent2 c, Object obj) {
	boolean b = RemoteSupport.invokeBoolean(c, obj);
	// status can be null before any connection attempt, so validation then only formats the value.
	if (status != null) {
	    setConfirmable(b && isInputValid(c));
	}
	return b;
    }

    public String formatText(String s, Object obj) {
	return RemoteSupport.invokeStringWith(s, obj);
    }

}
