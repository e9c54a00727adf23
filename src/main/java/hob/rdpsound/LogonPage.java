/*
 * Builds one wizard page that collects the user ID, password, domain and gateway port for a logon.
 * attach must run first: it creates the four labelled fields in a two-column grid and assigns
 * their formatters. loadSettings then decides whether the page is shown and, unless the controller
 * was skipped, fills the fields from the settings. storeSettings checks each field and writes the
 * values back. While the user types, isValid re-flags the domain field depending on whether the
 * user ID holds a backslash.
 */
package hob.rdpsound;

import hob.ui.Cell;
import hob.ui.Constraint;
import hob.ui.PasswordComponent;
import hob.ui.TextComponent2;
import hob.ui.TextFormatter;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;
import hob.hltc.RdpConstants;

/**
 * The logon page.
 */
class LogonPage implements TextFormatter, SessionController {

    /**
     * The wizard.
     */
    private SessionCallback wizard;


    /**
     * Built in attach; loadSettings later puts the lock or lock-error message on it.
     */
    private FormPanel panel;

    /**
     * The user name field.
     */
    private TextComponent2 userField;

    /**
     * The password field.
     */
    private PasswordComponent passwordField;

    /**
     * The domain field.
     */
    private TextComponent2 domainField;

    /**
     * The gateway port field.
     */
    private TextComponent2 gatewayPortField;

    /**
     * The domain field enabled flag.
     */
    private boolean domainSet;

    /**
     * All fields.
     */
    private TextComponent2[] fields;


    /**
     * Creates the UI components.
     */
    public void attach(ValueComponent panel, Object listener, RdpSettings2 settings) {
	WidgetFactory f = panel.getFactory();

	// Create the form panel.
	this.panel =
	    FormPanel.buildWithSize(panel, listener, RdpConstants.LOGON_TITLE, null, true, 20,
				    2);

	// Create the left form panel.
	Cell cCompact = new Cell(0.0f, 0, 0);
	// Two columns, where labels stay compact and fields stretch with weight 1.0, and four compact
	// rows, one per field.
	ValueComponent panel1 =
	    f.createContainer(this.panel.getContentPanel(), "Center",
			      f.createGrid(
				  new Cell[] {
				      cCompact,
				      new Cell(1.0f, 0, 0)
				  },
				  new Cell[] {
				      cCompact,
				      cCompact,
				      cCompact,
				      cCompact
				  }
			      ));

	// Labels go in column 0 and fields in column 1; both constraints start at row 0.
	Constraint labelC = new Constraint(0, 0, 17);
	f.createLabel(panel1, labelC, RdpConstants.USER_LABEL);
	Constraint fieldC = new Constraint(1, 0, 81);
	userField = f.createInput(panel1, fieldC, 10,
				      settings.getOptionList("USERID"), 1);

	// Both constraints move down together, so password, domain and gateway port land in rows 1, 2
	// and 3.
	++labelC.row;
	++fieldC.row;
	f.createLabel(panel1, labelC, RdpConstants.PASSWORD_LABEL);
	passwordField = f.createSpinner(panel1, fieldC, 10, 1);


	++labelC.row;
	++fieldC.row;
	f.createLabel(panel1, labelC, RdpConstants.DOMAIN_LABEL);
	// Kept in a local because it also decides rawFlag below.
	String[] domainList = settings.getOptionList("DOMAIN");
	domainField = f.createInput(panel1, fieldC, 10, domainList, 1);

	++labelC.row;
	++fieldC.row;
	f.createLabel(panel1, labelC, RdpConstants.GATEWAY_PORT_LABEL);
	gatewayPortField = f.createInput(panel1, fieldC, 5,
					     settings.getOptionList("GATEPORT"),
					     1);

	// Initialize the fields.
	fields = new TextComponent2[] {
	    userField,
	    passwordField,
	    domainField,
	    gatewayPortField
	};

	domainSet = settings.isOptionEnabled("DOMAIN");
	boolean userIdSet = settings.getOptionFlag("USERID", false);
	// rawFlag is false only when the domain option is enabled and its list is not usable. For
	// example, with USERID flagged, DOMAIN enabled and an unusable list, the user field gets
	// tracePanelOptions.
	boolean rawFlag = !(domainSet && !RdpSettings2.isListUsable(domainList));
	userField.setFormatter(this,
			       userIdSet ?
			       rawFlag ? RdpConstants.tracePanelOptionsAlt :
			       RdpConstants.tracePanelOptions :
			       rawFlag ? RdpConstants.tracePanelOptionsAltSecure :
			       RdpConstants.tracePanelOptionsSecure);

	if(settings.getOptionFlag("PASSWORD", false)) {
	    passwordField.setFormatter(RdpConstants.clientSession, null);
	}

	if(settings.getOptionFlag("DOMAIN", false)) {
	    domainField.setFormatter(RdpConstants.clientSession, null);
	}


	gatewayPortField.setFormatter(RdpConstants.sessionOptionsSecure,
				      RdpConstants.screenWidthRange);

	// The gateway port flag is not set here; loadSettings sets it from the settings.
	RemoteSupport.setFlag(userField, settings.isOptionEnabled("USERID"));
	RemoteSupport.setFlag(passwordField,
			      settings.isOptionEnabled("PASSWORD"));
	RemoteSupport.setFlag(domainField, domainSet);
    }

    /**
     * Loads the current configuration.
     */

    public boolean loadSettings(RdpSettings2 settings,
				boolean controllerSkipped, int thisReason,
				int prevPage, int currentReason) {

	// Reason 0 shows the page only for load-balanced settings. Reason 1 skips it when prevPage is
	// below currentReason.
	if (thisReason == 0) {
	    return settings.isLoadBalanced();

	} else if (thisReason == 1 &&
		   prevPage < currentReason) {
	    return false;
	}

	if (((thisReason == 2 ||
	      thisReason == 3) &&
		ConnectionManager.isWspConnType(settings)) ) {
	  return false;
	}

	int reconnectCount = settings.getReconnectCount();
	boolean RetryEnabled = settings.isUnrestricted();

	// A reconnect count of exactly 1 skips the page unless the settings are unrestricted.
	if (reconnectCount == 1 && !RetryEnabled)
		return false;

	if (settings.getAuthSession()==null) {
	      return (false);
	  }

	// Reason 2 bypasses this load-balancer check.
	if (thisReason != 2 &&
	    !RetryEnabled &&
	    !LoadBalancer.isLoadBalancingAllowed(settings)) {
	    // Skip if the load balancer cannot be used.
	    return false;
	}

	// When the controller was skipped, the page is still shown but the fields keep their earlier
	// contents.
	if (!controllerSkipped) {
	    // Load the credentials from the settings.
	    userField.setText(settings.get("USERID"));
	    passwordField.setText(settings.get("PASSWORD"));
	    domainField.setText(settings.get("DOMAIN"));
	    domainSet = settings.isOptionEnabled("DOMAIN");
	    // Falls back to 4095 when GATEPORT is absent.
	    gatewayPortField.setText(Integer.toString(settings.getInt("GATEPORT",
								      4095)));
	    RemoteSupport.
		setFlag(gatewayPortField, LoadBalancer.
			isBroadcastDisabled(settings) &&
			settings.isOptionEnabled("GATEPORT"));

	    // Runs after the flag above, so a WSP connection always leaves the gateway port field
	    // unflagged.
	    if (ConnectionManager.isWspConnType(settings)) {
	        RemoteSupport.setFlag(gatewayPortField, false);
	    }


	    if (!settings.isUnrestricted()) {
		panel.setMessage(RdpConstants.LOCK_MESSAGE,
				 "/hob/hltc/lock.raw");
	    } else {
		panel.setMessage(RdpConstants.LOCK_ERROR_MESSAGE,
				 "/hob/hltc/lock_error.raw");
	    }

	}

	return true;
    }


    /**
     * Activates this page.
     */
    public void writeDefaults(SessionCallback callbk, RemoteSupport client) {
	wizard = callbk;

	// Make the form valid.
	callbk.flush();
	callbk.setStep(6);
	callbk.setStep(1);
	userField.requestFocus();
    }

    /**
     * Stores the user credentials on this page.
     */
    public int storeSettings(RdpSettings2 settings, int nextPage) {
	// Check the form fields.
	String userId =
	    RemoteSupport.checkResultDefault(userField, RdpConstants.USER_LABEL);
	// Each check returns 2 at the first failing field, so later fields go unchecked. 0 is returned
	// only when all four pass.
	if (userId == null) {
	    return 2;
	}

	String password =
	    RemoteSupport.checkResultDefault(passwordField, RdpConstants.PASSWORD_LABEL);
	if (password == null) {
	    return 2;
	}

	String domain =
	    RemoteSupport.checkResultDefault(domainField, RdpConstants.DOMAIN_LABEL);
	if (domain == null) {
	    return 2;
	}

	String gatewayPort =
	    RemoteSupport.checkResultDefault(gatewayPortField, RdpConstants.GATEWAY_PORT_LABEL);
	if (gatewayPort == null) {
	    return 2;
	}


	// Store the form information in the settings.

	boolean same =
	    settings.checkUserDomain(userId, domain);
	settings.put("PASSWORD", password);
	settings.putIntegerString("GATEPORT", gatewayPort);
	// Reads isUnrestricted before the block below can set it to false, so the order of these steps
	// matters.
	settings.putBoolean("_skiplb", settings.isUnrestricted() && !same);

	// Both values must be non-empty. A user "a" with an empty password leaves AUTOLOGON unchanged.
	if (userId.length() > 0 && password.length() > 0) {
	    // User ID and password available => log on automatically.
	    settings.putBoolean("AUTOLOGON", true);
	    settings.setUnrestricted(false);
	    settings.remove("_credssp_loginerr");
	}

	return 0;
    }

    public void onReset() {

    }

    /**
     * Always reports 0 and changes nothing.
     */
    public int checkStatus(RdpSettings2 settings2, int i) {
	return 0;
    }

    public void resume() {
	RdpConstants.showHelpPage("Content/PgStartLBLogon.html");
    }

    public String format(TextComponent2 c, Object obj) {
	return RemoteSupport.invokeString(c, obj);
    }

    public boolean isValid(TextComponent2 c, Object obj) {
	boolean b = RemoteSupport.invokeBoolean(c, obj);

	// The domain field stays flagged only while the domain option is enabled and the user text
	// holds no backslash. Typing "X\y" unflags it.
	if (c == userField) {
	    // Set the domain field flag depending on whether the user ID
	    // contains a backslash.
	    boolean domainFlag = domainSet &&
		!RemoteSupport.hasBackslash(userField.getText());
	    RemoteSupport.setFlag(domainField, domainFlag);
	}

	return b;
    }

    public String formatText(String s, Object obj) {
	return RemoteSupport.invokeStringWith(s, obj);
    }
}
