/*
 * Drives one RDP connection attempt through a card-based form. attach builds four cards and their
 * validators: connecting status "C", login "L", Wake-on-LAN wait "T" and dynamic target "V".
 * loadSettings fills the cards from the settings, and writeDefaults starts either a direct connect
 * thread or an asynchronous run that reuses the WSP client's socket. Both paths end in onSocket,
 * which handles Wake-on-LAN waits, an optional WSP load-balancer connect, and security negotiation
 * (plain, TLS or CredSSP) before handing the streams to the channel handler. Every blocking wait
 * uses the progress callback's monitor from syncObject and is woken by storeSettings, setLevel or
 * checkStatus, rechecking the shared abortFlags array and the cancelled flag after each wake.
 */
package hob.rdpsound;

import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.ProtoException;
import app.io.ProxyEndpoint;
import app.io.EndpointList;
import crypto.sec.c_sspi;
import hob.hltc.RdpConstants;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.CodedException;
import hob.rdp.SocketConnection;
import hob.task.JobHandler;
import hob.task.JobTimer;
import hob.task.TimerJob;
import app.tools.TriFunction;
import hob.ui.BaseComponent;
import hob.ui.Cell;
import hob.ui.CheckComponent;
import hob.ui.Constraint;
import hob.ui.PasswordComponent;
import hob.ui.PatternValidator;
import hob.ui.RangedNumberValidator;
import hob.ui.TextComponent2;
import hob.ui.TextFormatter;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;

import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;

class RdpConnection extends TcpLogger implements TextFormatter, JobHandler,
  RdpSoundListener, SessionController, TriFunction, Runnable
{
  /**
   * Settings of the current attempt, set by loadSettings; writeDefaults and onSocket dereference
   * it, so loadSettings must have stored it first.
   */
  private RdpSettings2 session;
  private ValueComponent cardPanel;
  /**
   * Card last chosen by showCard; validateField uses it to pick which field group to check.
   */
  private FormPanel currentCard;
  private FormPanel connectCard;
  private PasswordComponent statusLabel;
  private FormPanel lockCard;
  private TextComponent2 userIdField;
  private TextComponent2 passwordField;
  private TextComponent2 domainField;
  /**
   * Login fields in the order user, password, domain; the form arrays in showLockError and
   * onSocket use the same order.
   */
  private TextComponent2[] credentialFields;
  /**
   * Whether DOMAIN is enabled in the settings; isValid combines it with the user ID text to set
   * the domain field's flag.
   */
  private boolean domainKnown;
  private FormPanel titleCard;
  private FormPanel vncCard;
  private TextComponent2 wspIpField;
  private TextComponent2 wspPortField;
  private TextComponent2 vncPasswordField;
  private CheckComponent vncSslBox;
  private CheckComponent vncSharedBox;
  /**
   * Target fields in the order IP, port, VNC password, checked together while the target card is
   * shown.
   */
  private TextComponent2[] wspFields;
  /**
   * Parsed MAC for Wake-on-LAN, or null when it is off or the configured value did not parse;
   * non-null switches connectAddress and onSocket to their wake paths.
   */
  private byte[] macAddress;
  /**
   * Relays for wake packets; null makes sendWakePackets broadcast on wolPort instead, since each
   * relay carries its own port.
   */
  private EndpointList wolRelays;
  private int wolPort;
  private SessionCallback progress;
  private RemoteSupport connector;
  /**
   * Set by onReset and cleared by writeDefaults; isAborted reads it.
   */
  private boolean cancelled;
  /**
   * One-element abort flag shared with the connect thread or async runner, raised by checkStatus.
   * Waiting code copies the reference into a local and tests that copy together with isAborted,
   * which reads the current array.
   */
  private boolean[] abortFlags;
  /**
   * True only while waitForCredentials sleeps on the monitor; storeSettings notifies only then,
   * and onReset then leaves the WSP client open.
   */
  private boolean waiting;
  /**
   * Result of the WSP load-balancer connect reported through setLevel; -1 while onSocket waits, 1
   * for success.
   */
  private int wspState;
  /**
   * Set when an attempt ends by asking for a fresh login; checkStatus with action 3 then keeps the
   * settings instead of resetting them.
   */
  private boolean retryLogin;
  /**
   * Countdown job of the Wake-on-LAN wait, non-null only while it runs and the title card is
   * shown.
   */
  private TimerJob wolTimer;

  protected RdpConnection()
  {
    super(1);
  }

  /**
   * Monitor used by every wait and notify in this class; it belongs to the progress callback, so
   * writeDefaults must have set progress before any call.
   */
  protected Object syncObject()
  {
    return this.progress.getMonitor();
  }

  /**
   * Cancels the attempt. The WSP client is closed only when no thread is waiting for form input; a
   * waiting thread instead sees cancelled after it wakes.
   */
  public synchronized void onReset()
  {
    this.cancelled = true;

    if (this.waiting)
      return;

    this.session.getWspClient().close();
  }

  /**
   * Aborts the running attempt: raises the shared abort flag, wakes one waiter, marks cancelled
   * and stops any countdown, then resets per-attempt settings. The reset clears protocol flags,
   * unrestricted mode and the stored login error. It always returns 0.
   */
  public int checkStatus(RdpSettings2 settings, int action)
  {
    if (this.abortFlags != null)
      this.abortFlags[0] = true;
    syncObject().notify();

    onReset();
    cancelWolTimer();

    switch (action)
    {
    // With retryLogin set, the break skips the reset, so the stored login error and unrestricted
    // mode reach the retry; without it, control falls into default.
    case 3:
      if (this.retryLogin)
        break;
    default:
      settings.resetProtocolFlags();

      settings.setUnrestricted(false);
      settings.remove("_credssp_loginerr");
      settings.reset();
    }

    return 0;
  }

  /**
   * True once onReset has cancelled, before any abort array exists, or after the abort flag was
   * raised.
   */
  private synchronized boolean isAborted()
  {
    return (this.cancelled) || (this.abortFlags == null) || (this.abortFlags[0]);
  }

  public void resume()
  {
    RdpConstants.showHelpPage("Content/PgStartConnFinal.html");
  }

  /**
   * Wakes waitForCredentials when the form is submitted. The waiter revalidates, so a wake with
   * invalid fields only makes it wait again. It always returns 0.
   */
  public int storeSettings(RdpSettings2 settings, int mode)
  {
    if (this.waiting)
      syncObject().notifyAll();
    return 0;
  }

  /**
   * Builds the four cards inside a new container on targetPanel and keeps references to every
   * input. The names C, L, T and V are the keys that showCard sets on the container. Fields get
   * this object as formatter, so format and isValid run on each edit.
   */
  public void attach(ValueComponent targetPanel, Object owner, RdpSettings2 settings)
  {
    WidgetFactory factory = targetPanel.getFactory();

    ValueComponent cards = factory.createContainer(targetPanel, owner, factory.createDefault());

    FormPanel connectCardWidget = FormPanel.buildWithSize(cards, "C", RdpConstants.connectTitle, null, true, 20, 3);
    PasswordComponent statusArea = factory.createSpinner(connectCardWidget.getContentPanel(), "Center", 10, 20, 4);
    statusArea.setMasked(false);
    statusArea.setEnabled(false);

    FormPanel lockCardWidget = FormPanel.buildWithSize(cards, "L", RdpConstants.loginTitle, null, true, 20, 1);
    lockCardWidget.setMessage(CoreUtils.fillTemplateOne(RdpConstants.loginPrompt, ""), "/hob/hltc/lock.raw");
    Cell emptyCell = new Cell(0.0F, 0, 0);
    ValueComponent factoryObj = factory.createContainer(lockCardWidget.getContentPanel(), "Center", factory.createGrid(new Cell[] { emptyCell, new Cell(1.0F, 0, 0) }, new Cell[] { emptyCell, emptyCell, emptyCell, emptyCell }));

    // Labels go in column 0 and inputs in column 1; the two constraint objects are reused and
    // moved down one row per label and input pair.
    Constraint lblConstraints = new Constraint(0, 0, 17);
    factory.createLabel(factoryObj, lblConstraints, RdpConstants.userIdLabel);

    Constraint fieldConstraints = new Constraint(1, 0, 81);
    TextComponent2 userField = factory.createInput(factoryObj, fieldConstraints, 10, settings.getOptionList("USERID"), 1);

    // Both constraints advance together, so each label stays on the same row as its input.
    lblConstraints.row += 1;
    fieldConstraints.row += 1;
    factory.createLabel(factoryObj, lblConstraints, RdpConstants.passwordLabel);

    TextComponent2 passwordInput = factory.createSpinner(factoryObj, fieldConstraints, 10, 1);

    lblConstraints.row += 1;
    fieldConstraints.row += 1;
    factory.createLabel(factoryObj, lblConstraints, RdpConstants.domainLabel);

    TextComponent2 domainField = factory.createInput(factoryObj, fieldConstraints, 10, settings.getOptionList("DOMAIN"), 1);

    FormPanel titleCardWidget = FormPanel.build(cards, "T", RdpConstants.wakeOnLanTitle, null, true);
    ValueComponent imageContainer = factory.createContainer(titleCardWidget.getContentPanel(), "Center", factory.getDefault());

    factory.createField(imageContainer, null, "/hob/cuc/rdvpn2.gif");

    FormPanel vncCardWidget = FormPanel.buildWithSize(cards, "V", RdpConstants.targetTitle, "/hob/cuc/rdvpn2.jpg", true, 20, 1);
    vncCardWidget.setMessage(RdpConstants.targetPrompt, "/hob/hltc/information2.raw");

    ValueComponent vncSettingsGrid = factory.createContainer(vncCardWidget.getContentPanel(), "Center", factory.createEmpty());

    factory.createLabel(vncSettingsGrid, factory.createLayoutCell(0, 0, 1, 1, 17), RdpConstants.targetAddressLabel);
    TextComponent2 wspIpField = factory.createInput(vncSettingsGrid, factory.createLayoutCell(1, 0, 0, 1, 1.0D, 0.0D, 17, 2), 10, settings.getOptionList("WSPDYNIP"), 1);

    // A bottom inset of 10 separates the port row from the password row below it.
    Insets insets = new Insets(0, 0, 10, 0);
    factory.createLabel(vncSettingsGrid, factory.createLayoutCell(0, 1, 1, 1, 17, insets), RdpConstants.targetPortLabel);
    TextComponent2 wspPortField = factory.createInput(vncSettingsGrid, factory.createLayoutCell(1, 1, 0, 1, 1.0D, 0.0D, 17, 2, insets), 10, settings.getOptionList("WSPDYNPORT"), 1);

    factory.createLabel(vncSettingsGrid, factory.createLayoutCell(0, 2, 1, 1, 17), RdpConstants.vncPasswordLabel);
    PasswordComponent vncPasswordField = factory.createSpinner(vncSettingsGrid, factory.createLayoutCell(1, 2, 0, 1, 1.0D, 0.0D, 17, 2), 10, 1);

    ValueComponent vncCheckboxGrid = factory.createContainer(vncSettingsGrid, factory.createLayoutCell(0, 3, 0, 0, 1.0D, 1.0D, 18, 0), factory.readDefault());

    CheckComponent vncSslBox = factory.createCheckbox(vncCheckboxGrid, "North", RdpConstants.vncSslLabel);
    CheckComponent vncSharedBox = factory.createCheckbox(vncCheckboxGrid, "South", RdpConstants.vncSharedLabel);

    this.vncCard = vncCardWidget;
    this.wspIpField = wspIpField;
    this.wspPortField = wspPortField;
    this.vncPasswordField = vncPasswordField;
    this.vncSslBox = vncSslBox;
    this.vncSharedBox = vncSharedBox;

    this.wspFields = new TextComponent2[] { wspIpField, wspPortField, vncPasswordField };

    wspIpField.setFormatter(this, new PatternValidator(RdpConstants.requiredFieldMessage, true));
    // The port validator accepts only whole numbers from 1 to 65535.
    wspPortField.setFormatter(this, new RangedNumberValidator(RdpConstants.portRangeMessage, true, false, 1, 65535));

    this.connectCard = connectCardWidget;
    this.statusLabel = statusArea;
    this.lockCard = lockCardWidget;
    this.cardPanel = cards;
    this.userIdField = userField;
    this.passwordField = passwordInput;
    this.domainField = domainField;
    this.credentialFields = new TextComponent2[] { userField, passwordInput, domainField };
    this.titleCard = titleCardWidget;

    userField.setFormatter(this, new PatternValidator(RdpConstants.userIdFieldMessage, true));
    passwordInput.setFormatter(this, new PatternValidator(RdpConstants.requiredFieldMessage, true));

    // The domain gets a required-field validator only when the DOMAIN flag option is true;
    // otherwise it has none.
    if (settings.getOptionFlag("DOMAIN", false))
      domainField.setFormatter(this, new PatternValidator(RdpConstants.requiredFieldMessage, true));
  }

  /**
   * Switches the visible card by setting the container's text to the card name and records the
   * card for validateField; callers validate cardPanel afterwards.
   */
  private void showCard(FormPanel card, String name)
  {
    this.cardPanel.getFactory().setText(this.cardPanel, name);

    this.currentCard = card;
  }

  /**
   * Shows message with icon on the connecting card; the error icon also writes the message to the
   * status log through logError.
   */
  private void showPage(String icon, String message)
  {
    this.connectCard.setMessage(message, icon);

    this.connectCard.getTopPanel().validate();

    if (icon == "/hob/hltc/error.raw")
      logError(message, null);
  }

  /**
   * Checks the field group of the visible card: target fields while the target card is shown,
   * login fields otherwise. field is the one being edited, or null when the whole form is checked.
   */
  private boolean validateField(TextComponent2 field)
  {
    if (this.currentCard == this.vncCard) {
      return RemoteSupport.allOthersDone(this.wspFields, field);
    }
    return RemoteSupport.allOthersDone(this.credentialFields, field);
  }

  /**
   * Maps readiness to progress step 4 (ready) or 0, and returns busy so that waitForCredentials
   * can loop on it.
   */
  private boolean setBusy(boolean busy)
  {
    int state = busy ? 4 : 0;
    this.progress.setStep(state);
    return state == 4;
  }

  public String format(TextComponent2 field, Object value)
  {
    return RemoteSupport.invokeString(field, value);
  }

  /**
   * Formatter callback for each edit. It validates the value, and for the user ID it sets the
   * domain field's flag only while the domain is configured and hasBackslash finds none in the
   * user ID. It then updates the readiness step. Example: with DOMAIN enabled, entering a user ID
   * with a backslash sets the domain flag to false.
   */
  public boolean isValid(TextComponent2 field, Object value)
  {
    boolean bool1 = RemoteSupport.invokeBoolean(field, value);
    if (field == this.userIdField) {
      boolean bool2 = (this.domainKnown) && (!RemoteSupport.hasBackslash(this.userIdField.getText()));
      RemoteSupport.setFlag(this.domainField, bool2);
    }
    // progress is null until writeDefaults runs, so edits made while loading only validate.
    if (this.progress != null)
      setBusy(bool1 && validateField(field));
    return bool1;
  }

  public String formatText(String text, Object value)
  {
    return RemoteSupport.invokeStringWith(text, value);
  }

  /**
   * Decides whether this handler takes part for the given mode and, unless unchanged, resets the
   * cards for a new attempt. Mode 0 always accepts. Modes 2 and 3 accept only when the WSP client
   * has no route, and they refuse when VERIFYLOGIN is on with an auth session and a changed user
   * ID. Modes 1 and 4 also copy login and target values from the settings into the fields.
   */
  public boolean loadSettings(RdpSettings2 settings, boolean unchanged, int mode, int subMode, int flags)
  {
    if (mode == 0)
      return true;
    boolean bool = settings.getWspClient().hasNoRoute();
    if ((mode == 2) || (mode == 3)) {
      if (!bool)
        return false;
      if ((settings.isYesOption("VERIFYLOGIN")) && (settings.getAuthSession() != null) && (settings.isYesOption("_useridchanged")))
        return false;
    }
    if (!unchanged)
    {
      showPage("/hob/hltc/information2.raw", RdpConstants.connectingMessage);
      showCard(this.connectCard, "C");

      this.cardPanel.validate();

      this.statusLabel.setText(null);

      if ((mode == 1) || (mode == 4))
      {
        RemoteSupport.setFlag(this.userIdField, settings.isOptionEnabled("USERID"));
        this.userIdField.setText(settings.get("USERID"));
        RemoteSupport.setFlag(this.passwordField, settings.isOptionEnabled("PASSWORD"));
        this.passwordField.setText(settings.get("PASSWORD"));
        this.domainKnown = settings.isOptionEnabled("DOMAIN");
        RemoteSupport.setFlag(this.domainField, this.domainKnown);
        this.domainField.setText(settings.get("DOMAIN"));
        this.wspIpField.setText(settings.get("WSPDYNIP"));
        this.wspPortField.setText(settings.get("WSPDYNPORT"));
        this.vncPasswordField.setText(settings.get("WSPDYNVNCPASSWORD"));
        this.vncSslBox.setSelected(settings.getBoolean("WSPDYNVNCSSL", false));
        this.vncSharedBox.setSelected(settings.getBoolean("WSPDYNVNCSHARED", false));
      }
      // Stored only when unchanged is false; with unchanged true the earlier session object stays
      // in use.
      this.session = settings;
    }
    return true;
  }

  /**
   * Starts an attempt: stores the callback and helper, clears cancel and retry state, and returns
   * at once if the handler is already active. Without a WSP route it prepares Wake-on-LAN when
   * USEWAKEONLAN is on and MACADDRESS is non-empty, then starts a connect thread over a direct
   * route. With a route it runs asynchronously with a fresh abort flag.
   */
  public void writeDefaults(SessionCallback progress, RemoteSupport supportHelper)
  {
    this.progress = progress;
    this.connector = supportHelper;
    this.cancelled = false;
    this.retryLogin = false;

    this.macAddress = null;
    if (progress.getHandler().isActive()) {
      return;
    }
    ConnectionManager manager = this.session.getWspClient();
    if (manager.hasNoRoute()) {
      RdpSettings2 settings = this.session;
      String mac = settings.getOrDefault("MACADDRESS", "").trim();
      // An invalid MAC is only traced; macAddress stays null and the connect proceeds without
      // Wake-on-LAN. WAKEONLANPORT defaults to 9.
      if ((settings.isYesOption("USEWAKEONLAN")) && (mac.length() > 0))
        try {
          this.macAddress = CoreUtils.parseMacAddress(mac);
          this.wolRelays = manager.getWolRoute();
          this.wolPort = settings.getInt("WAKEONLANPORT", 9);
        }
        catch (ParseException e) {
          settings.traceError("invalid MAC address", e);
        }
      // The connect thread returns the abort array it shares with this object; RECEIVEBUFFERSIZE
      // defaults to 8192.
      this.abortFlags = ConnectionManager.startConnectThread(manager.createDirectRoute(), this, syncObject(), settings.getInt("RECEIVEBUFFERSIZE", 8192), 10000);
    }
    else {
      this.abortFlags = new boolean[1];
      RemoteSupport.startAsync(this, syncObject(), this.abortFlags);
    }
  }

  /**
   * Asynchronous entry for WSP connections: reports status 0 with the WSP client's active socket,
   * or status 2 when it has none, which onSocket turns into a failure with code 8201.
   */
  public void run() {
    Socket socket = this.session.getWspClient().getActiveSocket();
    onSocket(socket != null ? 0 : 2, socket);
  }

  /**
   * Keeps trying to connect to addr:port until timeoutMs has passed, sending wake packets before
   * each attempt. Each attempt may take at most 10000 ms or the remaining time. It returns the
   * socket, returns null on abort, or throws the last connect error once time is used up. Example:
   * timeoutMs 90000 allows about nine 10 s attempts if each one times out.
   */
  private Socket connectWithWol(InetAddress addr, int port, byte[] macAddr, int timeoutMs) throws IOException
  {
    long expiry = System.currentTimeMillis() + timeoutMs;
    boolean retryWol = true;
    IOException lastError = null;
    String lastReason = null;
    RdpSettings2 s = this.session;

    while (true)
    {
      boolean[] abort = this.abortFlags;
      Socket socket = null;
      try {
        if (retryWol)
        {
          sendWakePackets(s, macAddr, this.wolRelays, this.wolPort);
        }

        // When time has run out with no error yet, one last 1000 ms attempt is made; if it fails,
        // the next pass has an error to throw.
        int remaining = (int)Math.min(expiry - System.currentTimeMillis(), 10000L);
        if (remaining <= 0)
        {
          if (lastError != null) {
            break;
          }
          remaining = 1000;
        }

        socket = RemoteSupport.connectToAddress(this.connector, syncObject(), addr, port, remaining, s.getInt("RECEIVEBUFFERSIZE", 8192));
      }
      catch (InterruptedIOException e)
      {
        String msg = e.getMessage();
        // A failure is logged only when its message differs from the previous one, so a long wait
        // shows each reason once.
        if (!CoreUtils.stringEquals(msg, lastReason)) {
          s.traceError(new StringBuffer().append("could not create socket for Wake-on-LAN relay").append(RdpSettings.joinHostPortWithPort(addr.toString(), port)).toString(), e);

          appendStatusLine(new StringBuffer().append("WOL: Connect failed - reason: ").append(msg).toString());
          lastReason = msg;
        }
        lastError = e;
      }
      catch (ConnectException e)
      {
        String msg = e.getMessage();
        if (!CoreUtils.stringEquals(msg, lastReason)) {
          s.traceError(new StringBuffer().append("could not create socket for Wake-on-LAN relay").append(RdpSettings.joinHostPortWithPort(addr.toString(), port)).toString(), e);

          appendStatusLine(new StringBuffer().append("WOL: Connect failed - reason: ").append(msg).toString());
          lastReason = msg;
        }

        // After a ConnectException no further wake packets are sent; after a timeout they are sent
        // again on the next pass.
        retryWol = false;
        lastError = e;
      }

      // Checks both the array captured for this attempt and the current abort state, and closes a
      // socket that opened just before the abort.
      if ((abort[0]) || (isAborted())) {
        try {
          if (socket != null)
            socket.close();
        }
        catch (IOException ignored) {
        }
        return null;
      }

      if (socket != null) {
        return socket;
      }
    }

    if (lastError != null) {
      throw lastError;
    }
    return null;
  }

  /**
   * Starts the Wake-on-LAN countdown and returns its length in seconds, or, if one is already
   * running, the repeats left on it. WAKEONLANTIMEOUT defaults to 90 and is read with the range 10
   * to 600. The job fires every 1000 ms for timeout - 1 repeats, 89 for the default, and handle
   * shows the count.
   */
  private int beginWolTimer() {
    TimerJob job = this.wolTimer;
    if (job != null) {
      return job.getRepeatCount();
    }
    showCard(this.titleCard, "T");

    int timeout = this.session.getIntInRange("WAKEONLANTIMEOUT", 90, 10, 600);
    this.titleCard.setMessage(CoreUtils.fillTemplateOne(RdpConstants.wolWaitMessage, Integer.toString(timeout)), "/hob/hltc/information2.raw");
    this.wolTimer = JobTimer.getInstance().schedule(1000, timeout - 1, this, null);

    this.cardPanel.validate();

    this.progress.flush();
    return timeout;
  }

  /**
   * Stops the countdown and returns to the connecting card; without a running countdown it does
   * nothing, so several exit paths can call it.
   */
  private void cancelWolTimer() {
    TimerJob job = this.wolTimer;
    if (job == null) {
      return;
    }
    JobTimer.getInstance().cancel(job);

    this.wolTimer = null;

    showCard(this.connectCard, "C");

    this.cardPanel.validate();
  }

  /**
   * Connect hook for Wake-on-LAN. It returns 0 without a MAC so that the caller connects itself, 2
   * with the socket in socketHolder[0], or 1 when aborted or failed, with the failure already
   * shown and reported. A quick 3000 ms try is made only while no countdown is running; if that
   * gives no socket, the wake loop runs for the countdown's seconds.
   */
  public int connectAddress(InetAddress relayAddr, int relayPort, boolean aBool, boolean var4, Socket[] socketHolder)
  {
    byte[] macAddr = this.macAddress;
    if (macAddr != null) {
      int result;
      if (this.wolTimer == null) {
        boolean[] abort = this.abortFlags;
        Socket socket = null;
        RdpSettings2 s = this.session;
        try
        {
          int bufferSize = s.getInt("RECEIVEBUFFERSIZE", 8192);
          socket = RemoteSupport.connectToAddress(this.connector, syncObject(), relayAddr, relayPort, 3000, bufferSize);
        }
        catch (InterruptedIOException e)
        {
          // A timed-out quick try is only traced and falls through to the wake loop.
          s.traceError(new StringBuffer().append("could not create socket ").append(RdpSettings.joinHostPortWithPort(relayAddr.toString(), relayPort)).toString(), e);
        }

        if ((abort[0]) || (isAborted())) {
          try {
            if (socket != null)
              socket.close();
          }
          catch (IOException ignored)
          {
          }
          return 1;
        }
        if (socket != null) {
          socketHolder[0] = socket;
          return 2;
        }
      }
      try
      {
        boolean[] abort = this.abortFlags;
        // beginWolTimer gives seconds, either the full timeout or the repeats left, converted to
        // milliseconds here.
        Socket socket = connectWithWol(relayAddr, relayPort, macAddr, beginWolTimer() * 1000);
        if (socket == null)
        {
          if ((abort[0]) || (isAborted())) {
            return 1;
          }

          String msg = RdpConstants.connectFailedMessage;
          showPage("/hob/hltc/error.raw", msg);

          abortConnect();

          this.progress.reportError(RdpConstants.errorTitle, msg, "SOCKET_CONNECT", RdpSession.codeString(8199), null, null);

          return 1;
        }

        socketHolder[0] = socket;
        result = 2;
      } catch (IOException e) {
        // The checked IOException is rethrown unchanged even though this method declares no
        // checked exceptions.
        throw sneakyThrow(e);
      } finally {
        // The countdown stops on every exit: success, failure or exception.
        cancelWolTimer();
      }

      return result;
    }

    return 0;
  }

  /**
   * Timer callback, once per second: shows the repeats left, counting down from timeout - 1.
   */
  public void handle(TimerJob wolTimer1) {
    int timeoutCount = wolTimer1.getRepeatCount();
    this.titleCard.setMessage(CoreUtils.fillTemplateOne(RdpConstants.wolWaitMessage, Integer.toString(timeoutCount)), "/hob/hltc/information2.raw");
  }

  /**
   * Ends a failed attempt: stops the countdown and steps progress through 6, 9 and 0 in that
   * order.
   */
  private void abortConnect() {
    cancelWolTimer();
    SessionCallback progress1 = this.progress;
    progress1.setStep(6);
    progress1.setStep(9);
    progress1.setStep(0);
  }

  /**
   * Blocks until the visible form is valid and submitted, or until the attempt is aborted. With
   * devMode true and an already valid form, it returns at once. Each wake rechecks abort and then
   * revalidates; an invalid form sets step 0 and waits again. It returns true for valid input and
   * false on abort.
   */
  private boolean waitForCredentials(SessionCallback progress1, boolean devMode)
  {
    Object sync = progress1.getMonitor();
    boolean isFormReady = validateField(null);
    setBusy(isFormReady);

    if ((isFormReady) && (devMode)) {
      return true;
    }
    synchronized (sync)
    {
      do {
        try {
          // waiting marks the sleep for storeSettings and onReset; the finally clears it on every
          // exit of the wait.
          this.waiting = true;

          progress1.flush();

          sync.wait();
        } catch (InterruptedException e) {
          // An interrupt is only printed; abort and form state are then checked as after a normal
          // wake.
          e.printStackTrace();
        }
        finally
        {
          this.waiting = false;
        }

        if (this.abortFlags[0])
          return false;
        if (isAborted()) {
          return false;
        }
      }

      while (!setBusy(validateField(null)));
    }

    return true;
  }

  /**
   * Shows the login card with the values in form and a message chosen from errorCode, then waits
   * for submitted input. It copies the edited values back into form, which serves as both input
   * and output. It returns false when aborted, leaving form unchanged.
   */
  private boolean showLockError(String targetName, String[] form, int errorCode, boolean[] abort)
  {
    SessionCallback progress1 = this.progress;

    this.userIdField.setText(form[0]);
    this.passwordField.setText(form[1]);
    this.domainField.setText(form[2]);

    progress1.setStep(8);

    String icon = "/hob/hltc/lock_error.raw";
    String message;
    // Code 0 is a plain login prompt with the lock icon. The target name is filled into every
    // message except the logon-denied one and the fallback, which shows any other code as 0x plus
    // an eight-digit hex value.
    switch (errorCode)
    {
    case -2146893044:
      message = RdpConstants.logonDeniedMessage;
      break;
    case -2146893042:
      message = CoreUtils.fillTemplateOne(RdpConstants.noCredentialsMessage, targetName);
      break;
    case -2146892962:
    case -2146892961:
      message = CoreUtils.fillTemplateOne(RdpConstants.credentialsErrorMessage, targetName);

      break;
    case 0:
      message = CoreUtils.fillTemplateOne(RdpConstants.loginPrompt, targetName);

      icon = "/hob/hltc/lock.raw";
      break;
    default:
      message = CoreUtils.fillTemplateOne(RdpConstants.sspiErrorMessage, new StringBuffer().append("0x").append(CoreUtils.toPaddedHex(errorCode, 8)).toString());

      break;
    }

    this.lockCard.setMessage(message, icon);

    showCard(this.lockCard, "L");

    this.cardPanel.validate();

    // Focus goes to the first available login field, if there is one.
    BaseComponent focusField = RemoteSupport.firstAvailable(this.credentialFields);
    if (focusField != null) {
      focusField.requestFocus();
    }

    progress1.setStep(6);
    if (!waitForCredentials(progress1, false)) {
      return false;
    }
    showCard(this.connectCard, "C");

    this.cardPanel.validate();

    progress1.setStep(8);
    progress1.setStep(0);

    form[0] = this.userIdField.getText();
    form[1] = this.passwordField.getText();
    form[2] = this.domainField.getText();
    return true;
  }

  /**
   * Lets the user correct credentials after a failed login and reports what changed: -1 if
   * aborted, 0 if user ID and domain are as before (only the password may differ), 1 otherwise.
   * onSocket stores the result as _useridchanged, which loadSettings checks under VERIFYLOGIN.
   */
  private int promptCredentials(String targetName, int errorCode, boolean[] abort)
  {
    String form2 = this.userIdField.getText();
    String domain = this.domainField.getText();
    String[] oldForm = { form2, this.passwordField.getText(), domain };

    if (!showLockError(targetName, oldForm, errorCode, abort)) {
      return -1;
    }

    String newForm2 = oldForm[0];
    String newDomain = oldForm[2];

    return (CoreUtils.stringEquals(form2, newForm2)) && (CoreUtils.stringEquals(domain, newDomain)) ? 0 : 1;
  }

  /**
   * Sends one UDP datagram per target. With relays null it uses the limited broadcast address on
   * port; otherwise it uses every resolved address of every relay on that relay's own port. Relays
   * that fail to resolve are logged and skipped. If no datagram was sent, an IOException is
   * raised, and the socket is closed on every exit.
   */
  private void sendWakePackets(RdpSettings2 settings, byte[] bdata, EndpointList relays, int port) throws IOException
  {
    // padBuffer builds the payload from the MAC bytes; the same array is sent to every target.
    bdata = IoUtil.padBuffer(bdata);

    DatagramSocket sock = new DatagramSocket();
    try {
      if (relays == null) {
        InetAddress broadcast = InetAddress.getByName("255.255.255.255");
        DatagramPacket packet = new DatagramPacket(bdata, bdata.length, broadcast, port);

        appendStatusLine(new StringBuffer().append("WOL: ").append(CoreUtils.fillTemplateOne(RdpConstants.wolSendingMessage, RdpSettings.joinHostPortWithPort(broadcast.toString(), port))).toString());

        sock.send(packet);
      }
      else
      {
        int sent = 0;
        relays.reset();

        while (relays.hasNextEndpoint())
        {
          ProxyEndpoint ep = relays.getCurrent();

          if (!ep.isResolved()) {
            try {
              relays.resolveEndpoint(ep);
            } catch (UnknownHostException e) {
              settings.traceError(new StringBuffer().append("unable to reach Wake-On-LAN relay '").append(ep.getHost()).append("'").toString(), e);

              appendStatusLine(new StringBuffer().append("WOL: ").append(CoreUtils.fillTemplateOne(RdpConstants.wolRelayUnreachableMessage, ep.getHost())).toString());
              continue;
            }

          }

          // resetIndex restarts the address walk, so each call sends to every address again.
          ep.resetIndex();
          while (ep.hasNextAddress())
          {
            InetAddress addr2 = ep.currentAddress();
            DatagramPacket packet = new DatagramPacket(bdata, bdata.length, addr2, ep.getPort());

            appendStatusLine(new StringBuffer().append("WOL: ").append(CoreUtils.fillTemplateOne(RdpConstants.wolSendingMessage, RdpSettings.joinHostPortWithPort(addr2.toString(), ep.getPort()))).toString());

            sock.send(packet);

            sent++;
          }

        }

        if (sent == 0)
        {
          appendStatusLine(new StringBuffer().append("WOL: ").append(RdpConstants.wolNoRelaysMessage).toString());

          throw new IOException("no Wake-On-LAN relays available");
        }
      }
    } finally {
      sock.close();
    }
  }

  /**
   * Continues an attempt once a connection result is known. Status 1 with Wake-on-LAN sends wake
   * packets and waits; any other nonzero status fails with code 8201. Status 0 may connect a WSP
   * load balancer, then negotiates security on socketFactory, runs TLS or CredSSP with login
   * prompts and attaches the listener. It returns true only when the connection is handed on.
   */
  public boolean onSocket(int status, Socket socketFactory)
  {
    SessionCallback progress1 = this.progress;
    if (status == 1)
    {
      byte[] macAddr = this.macAddress;
      if (macAddr != null)
      {
        // A count of 0 or less means no time is left, so the attempt fails with code 8199.
        int timeout = beginWolTimer();
        if (timeout <= 0) {
          String connectionType = RdpSession.formatMessage(RdpConstants.connectFailedMessage, 8199, null);

          showPage("/hob/hltc/error.raw", connectionType);

          abortConnect();

          this.progress.reportError(RdpConstants.errorTitle, connectionType, "SOCKET_CONNECT", RdpSession.codeString(8199), null, null);

          return false;
        }

        try {
          sendWakePackets(this.session, macAddr, this.wolRelays, this.wolPort);
        }
        catch (IOException e)
        {
          String msgStr = RdpSession.formatMessage(RdpConstants.connectFailedMessage, 8199, e);

          showPage("/hob/hltc/error.raw", msgStr);

          abortConnect();

          progress1.reportError(RdpConstants.errorTitle, msgStr, "SOCKET_CONNECT", RdpSession.codeString(8199), null, e);

          return false;
        }
        boolean[] abortFlags = this.abortFlags;
        Object sync = syncObject();
        try {
          synchronized (sync) {
            // Waits for the smaller of 10 s and the time left, for example 5000 ms when 5 s
            // remain; a notify on the monitor ends the wait early.
            sync.wait(Math.min(10000, timeout * 1000));
          }
        } catch (InterruptedException e) {
          return false;
        }
        return (!abortFlags[0]) && (!isAborted());
      }
    }

    if (status != 0) {
      String msgStr = RdpConstants.connectFailedMessage;

      showPage("/hob/hltc/error.raw", RdpConstants.connectFailedMessage);
      abortConnect();
      progress1.reportError(RdpConstants.errorTitle, msgStr, "SOCKET_CONNECT", RdpSession.codeString(8201), null, null);

      return false;
    }
    boolean[] abort = this.abortFlags;
    RdpSettings2 settings = this.session;
    // IPADDRESS and IPPORT (default 3389) give the final target, used for the load balancer and
    // the extension route.
    String targetHost = settings.getNonEmpty("IPADDRESS", null);
    String targetName = settings.getRdpTargetName();
    int targetPort = settings.getInt("IPPORT", 3389);

    boolean useWsp = ConnectionManager.isWspConnType(settings);
    // Stays true except for the extension connection type checked below; false skips loading the
    // SSL module and limits the offer over WSP.
    boolean needsTls = true;
    if (useWsp)
    {
      // On a reconnect the load balancing pages are skipped, so the WSP load balancer is asked to
      // connect to the target here, except for a plain wspsocks connection with no load balancing.
      if ((settings.getReconnectCount() != 0) && (
        (!settings.equalsValue("CONNTYPE", "wspsocks")) || (settings.isYesOption("_wsp_lb")))) {
        LoadBalancer proxy = this.session.getAuthSession();
        if (proxy != null)
        {
          progress1.setStep(0);

          // -1 marks that no answer has arrived yet; setLevel replaces it from the load balancer.
          this.wspState = -1;
          if (!proxy.connect(targetHost, targetPort, this.session, this)) {
            String errMsg = RdpConstants.wspConnectFailedMessage;

            showPage("/hob/hltc/error.raw", errMsg);
            abortConnect();
            progress1.reportError(RdpConstants.errorTitle, errMsg, "WSP_CONNECT", RdpSession.codeString(8202), null, null);

            return false;
          }
          try {
            Object obj = syncObject();
            int state;
            synchronized (obj) {
              // Loops while the value is negative and rechecks abort after each wake, because
              // other notifies on the same monitor also end the wait.
              while ((state = this.wspState) < 0) {
                obj.wait();

                if (abort[0])
                  return false;
                if (isAborted()) {
                  return false;
                }
              }
            }
            if (state != 1) {
              String errMsg = RdpConstants.wspConnectFailedMessage;

              showPage("/hob/hltc/error.raw", errMsg);
              abortConnect();
              progress1.reportError(RdpConstants.errorTitle, errMsg, "WSP_CONNECT", RdpSession.codeString(8202), null, null);

              return false;
            }
          }
          catch (InterruptedException e) {
            return false;
          }
        }
      }
      // Without a configured RDP target name, the display target stored by the target query is
      // used, or else the host of the current WSP route.
      if (targetName == null) {
        targetName = settings.get("_displaytarget");
        if (targetName == null) {
          targetName = settings.getWspClient().getWspRoute().getCurrent().getHost();
        }
      }
      if ((ConnectionManager.isWspConnType(settings)) && (ConnectionManager.connectionTypeName(settings).equals("HOB-RDP-EXT1")))
      {
        needsTls = false;
      }
    }

    progress1.disconnect();

    boolean singleSignOn = settings.isYesOption("SINGLESIGNON");
    SslProvider sslModule = null;
    if (needsTls) {
      // A failed SSL load is only logged; sslModule stays null and the offer becomes 1.
      appendStatusLine(new StringBuffer().append("RDP: ").append(RdpConstants.loadingSslMessage).toString());
      try
      {
        SslProvider module = SslProvider.create();
        module.configure(settings.get("_ssl_password"), settings, true);
        sslModule = module;
      }
      catch (PrintException e) {
        settings.traceError("Could not load SSL module", e);
        logError("Could not load SSL module", e);
      }
    }

    ConnectionManager wspConn = settings.getWspClient();
    // Without a WSP route, the WSP client adopts this socket; its local address is stored either
    // way.
    if (wspConn.hasNoRoute()) {
      wspConn.setSocket(socketFactory);
    }
    settings.setLocalAddress(socketFactory.getLocalAddress());

    c_sspi sspi = null;
    try
    {
      // Wraps the socket streams with the traffic wrappers; the TLS and CredSSP steps later
      // replace them through setStreams.
      SocketConnection tlsOrWsp = new SocketConnection(socketFactory, settings.wrapTrafficInput(socketFactory.getInputStream()), settings.wrapTrafficOutput(socketFactory.getOutputStream()), settings.getInt("RECEIVEBUFFERSIZE", 8192));
      ChannelFactory2 streamBase = progress1.getHandler();
      ProtocolLayer handler = streamBase.openChannel(tlsOrWsp, this);
      if (settings.isYesOption("_rdpext1_through_wsp")) {
        handler.setTarget(targetHost, targetPort, 0);
      }
      if (targetName != null) {
        // An SSPI context is created only when a target name is known; the finally releases it
        // unless CredSSP handed it on.
        sspi = c_sspi.create(settings, null, 0);
      }

      // The offered mask is 7 with the SSL module and 1 without; SSPI adds 4. Over WSP the offer
      // drops to 1 when TLS is excluded or WSPUSETLS is set. Example: with SSL loaded, WSP and
      // WSPUSETLS yes, 7 becomes 1; with SSL missing, SSPI present and a direct route, the offer
      // is 1 | 4 = 5.
      int protocols = sslModule != null ? 7 : 1;
      if (sspi != null) {
        protocols |= 4;
      }
      if ((useWsp) && (protocols != 1) &&
        ((!needsTls) || (settings.isYesOption("WSPUSETLS")))) {
        protocols = 1;
      }

      appendStatusLine(new StringBuffer().append("RDP: ").append(RdpConstants.negotiatingMessage).toString());

      int preNegFlags = protocols;
      // VERIFYLOGIN adds 4 only to the flags used for negotiation, not to protocols, so the
      // CredSSP check below still tests the offer.
      if (settings.isYesOption("VERIFYLOGIN")) {
        preNegFlags |= 4;
      }
      // A stored security mode code skips negotiation; a negative one runs it with the
      // pre-negotiation flags.
      int selected = settings.getSecurityModeCode();
      if (selected < 0) {
        selected = RemoteSupport.computeValue(this.connector, syncObject(), settings, handler, 0, preNegFlags);
      }
      if ((abort[0]) || (isAborted()))
        return false;
      String[] cred = null;
      switch (selected) {
      // This result asks for a fresh login attempt: the settings are reset, retryLogin makes
      // checkStatus keep them, and progress step 11 is requested.
      case -2147483648:
        settings.reset();
        this.retryLogin = true;
        progress1.setStep(11);
        return false;
      case 0:
      case 1:
      {
        String version = selected == 0 ? "RDP" : "TLS";

        appendStatusLine(new StringBuffer().append("RDP: ").append(CoreUtils.fillTemplateOne(RdpConstants.protocolSelectedMessage, version)).toString());

        // && binds tighter than ||, so the login card appears in unrestricted mode, or when
        // AUTOLOGON is set and the form is invalid; the stored login error picks the message.
        if (settings.isUnrestricted() || settings.isYesOption("AUTOLOGON") && !validateField(null)) {
          String[] form4 = { this.userIdField.getText(), this.passwordField.getText(), this.domainField.getText() };
          if (!showLockError(targetName, form4, settings.getInt("_credssp_loginerr", 0), abort)) {
            return false;
          }
          cred = form4;
        }
        if (selected == 0) {
          break;
        }
        if (sslModule == null) {
          throw new Error("TLS is selected, but is not supported");
        }
        appendStatusLine(new StringBuffer().append("RDP: ").append(RdpConstants.tlsHandshakeMessage).toString());

        // TLS handshake over the current socket; the streams of the returned socket replace the
        // plain ones.
        Socket tlsSocket = RemoteSupport.connectRemote(this.connector, syncObject(), sslModule, null, 0, tlsOrWsp.getCurrentSocket(), settings.getRdpTargetNames(), this.session, this.connectCard.getTopPanel(), progress1, true);
        if ((abort[0]) || (isAborted())) {
          return false;
        }
        tlsOrWsp.setStreams(tlsSocket, settings.wrapTrafficInput(tlsSocket.getInputStream()), settings.wrapTrafficOutput(tlsSocket.getOutputStream()));

        appendStatusLine(new StringBuffer().append("RDP: ").append(RdpConstants.tlsEstablishedMessage).toString());
        break;
      }
      case 2:
      {
        appendStatusLine(new StringBuffer().append("RDP: ").append(CoreUtils.fillTemplateOne(RdpConstants.protocolSelectedMessage, "CredSSP")).toString());

        // CredSSP needs bit 4 in the offer, which only an SSPI context adds.
        if ((protocols & 0x4) == 0)
        {
          throw new Error("CredSSP is required, but is not supported");
        }

        appendStatusLine(new StringBuffer().append("RDP: ").append(RdpConstants.credSspStartMessage).toString());

        Socket credSocket = tlsOrWsp.getCurrentSocket();
        InputStream in = null;
        OutputStream out = null;
        // Without SSPI, CredSSP runs over a TLS session set up here with the SSL module; with
        // SSPI, the handshake below supplies both streams.
        if (sspi == null) {
          appendStatusLine(new StringBuffer().append("RDP: ").append(RdpConstants.tlsHandshakeMessage).toString());

          credSocket = RemoteSupport.connectRemote(this.connector, syncObject(), sslModule, targetName, 0, credSocket, settings.getRdpTargetNames(), this.session, this.connectCard.getTopPanel(), progress1, true);

          if ((abort[0]) || (isAborted())) {
            return false;
          }

          in = credSocket.getInputStream();
          out = credSocket.getOutputStream();

          appendStatusLine(new StringBuffer().append("RDP: ").append(RdpConstants.tlsEstablishedMessage).toString());
        }

        // Single sign-on requires an SSPI context, SINGLESIGNON and no unrestricted mode; user,
        // password and domain then stay null.
        boolean singleSiginOn = (sspi != null) && (!settings.isUnrestricted()) && (singleSignOn);
        String user = null; String password = null; String domain = null;
        if (!singleSiginOn)
        {
          String[] form4 = new String[] { this.userIdField.getText(), this.passwordField.getText(), this.domainField.getText() };

          // In unrestricted mode the login card is skipped and the values promptCredentials
          // collected before the retry are used. Otherwise the card appears on a first attempt
          // without AUTOLOGON, or whenever the form is invalid.
          if (!settings.isUnrestricted() && (settings.getReconnectCount() == 0 && !settings.isYesOption("AUTOLOGON")
            || !validateField(null)) && !showLockError(targetName, form4, settings.getInt("_credssp_loginerr", 0), abort)) {
            return false;
          }

          user = form4[0];
          password = form4[1];
          domain = form4[2];
          cred = form4;
        }

        String hostName = InetAddress.getLocalHost().getHostName();
        if (sspi != null) {
          // io receives the input and output streams produced by the SSPI handshake.
          Object[] io = new Object[2];
          if (settings.isTracing()) {
            settings.traceMessage(new StringBuffer().append("CredSSP: targetname=").append(targetName).append(" user=").append(user).append(" domain=").append(domain).toString());
          }

          int sspiStatus = c_sspi.handshake(sspi, credSocket, io, targetName, user, password, domain);

          if (settings.isTracing()) {
            settings.traceMessage(new StringBuffer().append("CredSSP: status=0x").append(Integer.toHexString(sspiStatus)).toString());
          }

          // A status that isIgnorableStatus accepts is treated as a login failure. The user
          // corrects the credentials, the code and change flag are stored, unrestricted mode is
          // set, and step 11 asks for a retry. Any other nonzero status is a hard failure with
          // code 8196.
          if (c_sspi.isIgnorableStatus(sspiStatus)) {
            int credFlag = promptCredentials(targetName, sspiStatus, abort);
            if (credFlag < 0) {
              return false;
            }
            settings.setUnrestricted(true);
            settings.putBoolean("_useridchanged", credFlag != 0);
            settings.putInt("_credssp_loginerr", sspiStatus);
            settings.reset();
            this.retryLogin = true;
            progress1.setStep(11);
            return false;
          }
          if (sspiStatus != 0) {
            Exception sspiError = new Exception(new StringBuffer().append("SSPI failed with error 0x").append(Integer.toHexString(sspiStatus)).toString());

            String msg = RdpSession.formatMessage(RdpConstants.connectFailedMessage, 8196, sspiError);

            showPage("/hob/hltc/error.raw", RdpSession.formatMessage(RdpConstants.connectFailedMessage, 8196, new Exception(new StringBuffer().append("SSPI failed with error 0x").append(Integer.toHexString(sspiStatus)).toString())));

            abortConnect();
            progress1.reportError(RdpConstants.errorTitle, msg, "CREDSSP_CONNECT", RdpSession.codeString(8196), null, sspiError);

            return false;
          }
          in = (InputStream)io[0];
          out = (OutputStream)io[1];
        }
        else {
          if (sslModule == null) {
            throw new Error("CredSSP is selected, but is not supported");
          }

          // A failed handshake over TLS is handled like a denied logon, using the same code that
          // showLockError maps to logonDeniedMessage.
          if (!sslModule.handshake(credSocket, in, out, settings, user, password, domain, hostName)) {
            int credFlag = promptCredentials(targetName, -2146893044, abort);

            if (credFlag < 0) {
              return false;
            }
            settings.setUnrestricted(true);
            settings.putBoolean("_useridchanged", credFlag != 0);
            settings.putInt("_credssp_loginerr", -2146893044);
            settings.reset();
            this.retryLogin = true;
            progress1.setStep(11);
            return false;
          }
        }

        tlsOrWsp.setStreams(credSocket, settings.wrapTrafficInput(in), settings.wrapTrafficOutput(out));

        // the stream now owns the SSPI context, so it must not be released below
        sspi = null;

        appendStatusLine(new StringBuffer().append("RDP: ").append(RdpConstants.credSspDoneMessage).toString());
        break;
      }
      default:
        throw new Error(new StringBuffer().append("rdp_negotiate: undefined result ").append(selected).toString());
      }

      // On success the stored login error is removed, so a later login card shows the plain prompt
      // for code 0.
      settings.remove("_credssp_loginerr");

      progress1.wake();

      // Credentials entered on the login card are written back to the settings, so a reconnect
      // reuses them.
      if (cred != null) {
        settings.checkUserDomain(cred[0], cred[2]);
        settings.put("PASSWORD", cred[1]);
      }

      appendStatusLine(new StringBuffer().append("RDP: ").append(RdpConstants.rdpStartMessage).toString());

      settings.setUnrestricted(false);

      // Hands the negotiated streams to the listener; abort is checked once more after this
      // blocking call.
      RemoteSupport.attachListener(this.connector, syncObject(), streamBase, handler, tlsOrWsp);
      if ((abort[0]) || (isAborted())) {
        return false;
      }
      return true;
    }
    catch (ProtoException e) {
      // Each catch shows the error, aborts and reports it; ProtoException supplies its own code
      // and nested cause.
      String msg1 = RdpSession.formatMessage(e.getMessage(), e.getCode(), e.getNestedCause());

      showPage("/hob/hltc/error.raw", msg1);

      abortConnect();

      progress1.reportError(RdpConstants.errorTitle, msg1, "RDP_CONNECT", RdpSession.codeString(e.getCode()), null, e.getNestedCause());

      return false;
    }
    catch (CodedException e) {
      // describeError fills three strings, which are passed to reportError in the same order.
      String[] details = new String[3];

      String describedMsg = RdpSession.describeError(e.getCode(), e.getSubcode(), e.getDetail(), details);

      showPage("/hob/hltc/error.raw", describedMsg);

      abortConnect();

      progress1.reportError(RdpConstants.errorTitle, describedMsg, details[0], details[1], details[2], e.getDetail());

      return false;
    }
    catch (Throwable e)
    {
      // ThreadDeath is rethrown before any handling; anything else fails with code 8193.
      CoreUtils.rethrowIfThreadDeath(e);
      e.printStackTrace();

      String msgStr = RdpSession.formatMessage(RdpConstants.connectFailedMessage, 8193, e);

      showPage("/hob/hltc/error.raw", msgStr);

      abortConnect();

      progress1.reportError(RdpConstants.errorTitle, msgStr, "RDP_CONNECT", RdpSession.codeString(8193), null, e);
    }
    finally
    {
      if (sspi != null)
        sspi.release();
    }
    return false;
  }

  protected void log(String text)
  {
    appendStatusLine(text);
  }

  /**
   * Appends msg as a new line in the status area, adding a newline separator only when text is
   * already there.
   */
  protected void appendStatusLine(String msg)
  {
    String str = this.statusLabel.getText();
    if (str.length() > 0)
      str = new StringBuffer().append(str).append("\n").toString();
    this.statusLabel.setText(new StringBuffer().append(str).append(msg).toString());
  }

  /**
   * Writes an error entry. Carriage returns become newlines and each continuation line is indented
   * by three spaces; then the prefix is added and, if err is given, its text on an indented line
   * ending in a period. Example: "a\r\nb" becomes "a", an indented empty line and an indented "b".
   */
  protected void logError(String msg, Throwable err)
  {
    msg = msg.replace('\r', '\n');
    msg = CoreUtils.replaceAll(msg, "\n", "\n   ");

    msg = new StringBuffer().append(RdpConstants.errorPrefix).append(": ").append(msg).toString();
    if (err != null) {
      msg = new StringBuffer().append(msg).append("\n   ").append(err.toString()).append(".").toString();
    }

    appendStatusLine(msg);
  }

  /**
   * Load-balancer error callback; unlike the other logError it keeps msg as given and adds err's
   * localized message in parentheses.
   */
  public void logError(LoadBalancer power, String msg, Throwable err)
  {
    msg = new StringBuffer().append(RdpConstants.errorPrefix).append(": ").append(msg).toString();

    if (err != null) {
      msg = new StringBuffer().append(msg).append("\n   (").append(err.getLocalizedMessage()).append(").").toString();
    }

    appendStatusLine(msg);
  }

  public void setLevel(LoadBalancer state, int level)
  {
    Object obj = syncObject();
    synchronized (obj) {
      // Stores the WSP connect result and wakes onSocket, which waits while the value is
      // negative.
      this.wspState = level;
      obj.notifyAll();
    }
  }

  /**
   * The remaining load-balancer callbacks are ignored.
   */
  public void onEvent(LoadBalancer state, AppEntry event)
  {
  }

  public void onEventEnd(LoadBalancer state, AppEntry msg)
  {
  }

  public void onMessage(LoadBalancer state, Peer message)
  {
  }

  public void logMessage(LoadBalancer state, String first, String second)
  {
  }

  /**
   * Shows the target card and waits for submitted input; it returns false when no progress
   * callback is set or the wait was aborted. With errorMsg null, vncFlags prepare the fields. Bit
   * 0x1 enables the password and shared options and makes 5900 the default port instead of 3389,
   * and bit 0x2 forces SSL on and locks the box. With errorMsg set, only the error message is
   * shown.
   */
  private boolean showVncDialog(int vncFlags, String errorMsg)
  {
    SessionCallback progress1 = this.progress;
    if (progress1 == null) {
      return false;
    }
    RdpSettings2 settings = this.session;

    if (errorMsg == null) {
      boolean maxQuality = (vncFlags & 0x1) != 0;
      boolean lowQuality = (vncFlags & 0x2) != 0;

      // The default port is written only into a field without valid text, so a user-entered port
      // is kept.
      if (!this.wspPortField.isTextValid()) {
        this.wspPortField.setText(String.valueOf(maxQuality ? 5900 : 3389));
      }

      RemoteSupport.setFlag(this.vncPasswordField, (maxQuality) && (settings.isOptionEnabled("WSPDYNVNCPASSWORD")));

      if (lowQuality) {
        this.vncSslBox.setSelected(true);
      }
      // The SSL box is editable only with bit 0x1, without 0x2 and with WSPDYNVNCSSL enabled.
      this.vncSslBox.setEnabled((maxQuality) && (!lowQuality) && (settings.isOptionEnabled("WSPDYNVNCSSL")));
      this.vncSharedBox.setEnabled((maxQuality) && (settings.isOptionEnabled("WSPDYNVNCSHARED")));

      this.vncCard.setMessage(RdpConstants.targetPrompt, "/hob/hltc/information2.raw");
    }
    else {
      this.vncCard.setMessage(CoreUtils.fillTemplateOne(RdpConstants.targetErrorMessage, errorMsg), "/hob/hltc/error.raw");
    }

    progress1.setStep(8);

    showCard(this.vncCard, "V");

    this.cardPanel.validate();

    BaseComponent focusField = RemoteSupport.firstAvailable(this.wspFields);
    if (focusField != null) {
      focusField.requestFocus();
    }

    progress1.setStep(6);

    // The first query on a reconnect returns at once if the form is already valid; a retry always
    // waits for input.
    if (!waitForCredentials(progress1, (errorMsg == null) && (settings.getReconnectCount() != 0)))
    {
      return false;
    }

    showCard(this.connectCard, "C");

    this.cardPanel.validate();

    progress1.setStep(8);
    progress1.setStep(0);

    return true;
  }

  /**
   * Callback for the dynamic target query; pwspState carries the Integer flag bits. FIRST and
   * RETRY show the target card, with mediator as the error text for RETRY, and return the CONNECT
   * command, or null when aborted. DONE stores the chosen target in the settings and returns null,
   * as does any other type.
   */
  public Object apply(Object type, Object pwspState, Object mediator) {
    if ((type == "RDPEXT1.QUERY_TARGET_FIRST") || (type == "RDPEXT1.QUERY_TARGET_RETRY")) {
      int pwspState2;
      String errorMsg = null;

      pwspState2 = ((Integer)pwspState).intValue();

      if (type == "RDPEXT1.QUERY_TARGET_RETRY") {
        errorMsg = (String)mediator;
      }

      if (!showVncDialog(pwspState2, errorMsg)) {
        return null;
      }

      String ip = this.wspIpField.getText();
      String port = this.wspPortField.getText();

      String hob_call = new StringBuffer().append("CONNECT INETA=").append(ip).append(" PORT=").append(port).toString();

      boolean vncMaxQuality = (pwspState2 & 0x1) != 0;
      boolean vncLowQuality = (pwspState2 & 0x2) != 0;

      if (vncMaxQuality)
      {
        // The password is sent as Base64 of its UTF-8 bytes.
        byte[] pass = CoreUtils.toUtf8Bytes(this.vncPasswordField.getText());
        String enc_pass = CoreUtils.base64Encode(pass, 0, pass.length);

        hob_call = new StringBuffer().append(hob_call).append(" PASSWORD=").append(enc_pass).toString();

        if (!vncLowQuality) {
          boolean sslFlag = this.vncSslBox.isSelected();
          hob_call = new StringBuffer().append(hob_call).append(" SSL=").append(sslFlag ? "YES" : "NO").toString();
        }

        boolean sharedFlag = this.vncSharedBox.isSelected();
        hob_call = new StringBuffer().append(hob_call).append(" VNC-SHARED-FLAG=").append(sharedFlag ? "YES" : "NO").toString();
      }

      return hob_call;
    }if (type == "RDPEXT1.QUERY_TARGET_DONE") {
      RdpSettings2 settings = this.session;
      // The entered IP becomes the RDP target name and display target, which onSocket uses for
      // SSPI and for its target-name fallback.
      String targetName = this.wspIpField.getText();

      settings.put("WSPDYNIP", this.wspIpField.getText());
      settings.put("WSPDYNPORT", this.wspPortField.getText());
      settings.put("WSPDYNVNCPASSWORD", this.vncPasswordField.getText());
      settings.putBoolean("WSPDYNVNCSSL", this.vncSslBox.isSelected());
      settings.putBoolean("WSPDYNVNCSHARED", this.vncSharedBox.isSelected());
      settings.put("RDPTARGETNAME", targetName);
      settings.putStrings("_rdp_target_names", new String[] { targetName });
      settings.put("_displaytarget", targetName);
    }
    return null;
  }

  // rethrows a checked exception without declaring it on the interface method
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at the call site, and the erased cast performs no check,
    // so the original exception object is thrown as it is.
    throw (T) thrown;
  }
}
