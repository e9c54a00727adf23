/*
 * Runs the SOCKS variant of the WSP login as one panel with four pages: connect status "C", login
 * "L", SOCKS selection "S" and download "T". showPage switches between them by key. The
 * SocketSession superclass drives the session and calls back into onState, onProgress, log,
 * promptPassword, getCredentials and selectMethod. Each callback fills a page, sets the wizard
 * step and blocks on the superclass wait methods until the user answers. Listener events and the
 * TextFormatter callbacks turn field and list changes into steps 4 or 0, and checkStatus decides
 * whether leaving the page closes the connection or restarts it.
 */
package hob.rdpsound;

import hob.ui.CheckComponent;
import hob.ui.ListComponent;
import hob.ui.ValueComponent;
import hob.hltc.RdpConstants;
import hob.ui.PasswordComponent;
import hob.ui.TextComponent2;
import hob.ui.TextFormatter;
import hob.ui.Tooltipped;
import hob.ui.WidgetFactory;
import app.io.CoreUtils;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Handles the SOCKS/WSP login dialog.
 */
class WspSocksPage extends SocketSession implements TextFormatter, SessionController, ActionListener, ItemListener 
{ 
  private ValueComponent                pagesPanel;
  private ValueComponent                headerPanel;
  private PasswordComponent		inputField;
  private PasswordComponent		statusArea;
  private Tooltipped              userLabel;
  private TextComponent2   userIdField;
  private Tooltipped              passwordLabel;
  private PasswordComponent		passwordField;
  private CheckComponent           useSavedCheck;
  private Tooltipped              socksLabel;
  private PasswordComponent		socksField;
  private Tooltipped              loginLabel;
  private PasswordComponent		loginField;
  private ListComponent              socksList;
  private FormPanel             cdbPage;
  private FormPanel             loginPage;
  private FormPanel             selectPage;
  private FormPanel             dodPage;
  /**
   * The page last shown; showPage, resume, isNavigable and checkStatus all decide by it.
   */
  private FormPanel             currentPage;  

  /**
   * Brings the given page to front and updates the navigation state.
   */
  private void showPage(FormPanel page, String key)
  { if (page == currentPage)
    { pagesPanel.validate();
      return;
    }
    // The download and selection pages set step 7 and the others set step 8.
    if (page != dodPage && page != selectPage) 
      listener.setStep(8);
    else 
      listener.setStep(7);
    pagesPanel.getFactory().setText(pagesPanel, key);
    pagesPanel.validate();
    currentPage = page;
  }
  
  /**
   * @see TcpLogger#log(java.lang.String)
   */
  protected void log(String text)
  { String  old = statusArea.getText();
    if (old.length() > 0) old += "\n";
    statusArea.setText(old+text);
    // Every log entry brings the status page forward.
    showPage(cdbPage, "C");
  }
  
  /**
   * @see SocketSession#onProgress(java.lang.String, int, int)
   */
  protected void onProgress(String message, int bytesReceived, int totalLength)
  {
    dodPage.setMessage(message, "/hob/hltc/information2.raw");
    // The download page comes forward only when the received count equals the total, for example
    // 4096 of 4096; partial progress only updates its message.
    if (bytesReceived == totalLength)
      showPage(dodPage, "T");
    pagesPanel.validate();
  }
  
  /**
   * @see SocketSession#onState(int, java.lang.String)
   */
  protected void onState(int state, String text)
  {
    super.onState(state, text);
    cdbPage.setMessage(text, pageUrl(state));
    showPage(cdbPage, "C");
  }
  
  /**
   * @return the image resource shown for the given state
   */
  private static String pageUrl(int state)
  { switch (state)
    { case 1:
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
   * @see SessionController#attach(ValueComponent, Object, RdpSettings2)
   */
  public void attach(ValueComponent panel, Object hints, RdpSettings2 session)
  {
    RdpConstants.initialize();
    WidgetFactory             model   = panel.getFactory();
    // All four pages are added to this container under their keys, and showPage switches between
    // them by key.
    ValueComponent                 panel2  = model.createContainer(panel, hints, model.createDefault());
    cdbPage                      = FormPanel.build(panel2, "C", RdpConstants.DIALOG_TITLE, "/hob/cuc/rdvpn2.jpg", true);
    ValueComponent                 panel3  = model.createContainer(cdbPage.getContentPanel(), "Center", model.readValue(5, 5));
    ValueComponent                 panel4  = model.createContainer(panel3, "North", model.createEmpty(), null, 2);
    model.createLabel(panel4, model.createLayoutCell(0, 0, 1, 1, 17, 2), RdpConstants.HEADER_TEXT);
    inputField                   = model.createSpinner(panel4, model.createLayoutCell(1, 0, 1, 1, 1.0, 0.0, 17, 2), 10, 1);
    PasswordComponent                  statusArea1 = model.createSpinner(panel3, "Center", 10, 20, 4);
    statusArea1.setMasked(false);
    loginPage                    = FormPanel.build(panel2, "L", RdpConstants.LOGIN_TITLE, "/hob/cuc/rdvpn2.jpg", true);
    ValueComponent                 panel5  = model.createContainer(loginPage.getContentPanel(), "Center", model.readDefault());
    ValueComponent                 panel6  = model.createContainer(panel5, "North", model.createEmpty());
    Tooltipped              userLabel1  = model.createLabel(panel6, model.createLayoutCell(0, 0, 1, 1, 17), RdpConstants.USER_LABEL);
    // The user id input is built from the session's WSP_USERID option list.
    TextComponent2   userField2  = model.createInput(panel6, model.createLayoutCell(1, 0, 0, 1, 1.0, 0.0, 17, 2), 10, session.getOptionList("WSP_USERID"), 1);
    Tooltipped              passwordLabel1   = model.createLabel(panel6, model.createLayoutCell(0, 1, 1, 1, 17), RdpConstants.PASSWORD_LABEL);
    PasswordComponent                  passwordField1 = model.createSpinner(panel6, model.createLayoutCell(1, 1, 0, 1, 1.0, 0.0, 17, 2), 10, 1);
    CheckComponent                    memoCheckbox  = model.createCheckbox   (panel6, model.createLayoutCell(0, 2, 0, 1, 17, new Insets(10, 0, 0, 0)), RdpConstants.SAVE_CHECK_LABEL);
    Tooltipped              socksLabel1 = model.createLabel(panel6, model.createLayoutCell(0, 3, 1, 1, 17), RdpConstants.SOCKS_LABEL);
    PasswordComponent                  socksField1 = model.createSpinner(panel6, model.createLayoutCell(1, 3, 0, 1, 1.0, 0.0, 17, 2), 10, 1);
    Tooltipped              loginLabel1 = model.createLabel(panel6, model.createLayoutCell(0, 4, 1, 1, 17), RdpConstants.LOGIN_LABEL);
    PasswordComponent                  loginField1 = model.createSpinner(panel6, model.createLayoutCell(1, 4, 0, 0, 1.0, 0.0, 17, 2), 10, 1);
    selectPage                   = FormPanel.build(panel2, "S", RdpConstants.SOCKS_TITLE, "/hob/cuc/rdvpn2.jpg", true);
    ListComponent                      socksList1    = model.createSeparator(selectPage.getContentPanel(), "Center");
    // The selection list feeds both itemStateChanged, which enables confirmation, and
    // actionPerformed.
    socksList1.addItemListener3(this);
    socksList1.addActionListener2(this);
    dodPage                      = FormPanel.build(panel2, "T", RdpConstants.DIALOG_TITLE, null, true);
    ValueComponent                 panel7  = model.createContainer(dodPage.getContentPanel(), "Center", model.getDefault());
    model.createField(panel7, null, "/hob/cuc/rdvpn2.gif");
    pagesPanel    = panel2;
    // Enabling this header panel is what marks a password prompt as active on the status page;
    // isNavigable reads it.
    headerPanel   = panel4;
    statusArea    = statusArea1;
    userLabel     = userLabel1;
    userIdField   = userField2;
    passwordLabel = passwordLabel1;
    passwordField = passwordField1;
    useSavedCheck  = memoCheckbox;
    socksLabel    = socksLabel1;
    socksField    = socksField1;
    loginLabel    = loginLabel1;
    loginField    = loginField1;
    socksList     = socksList1;
    memoCheckbox.addItemListener(this);
    userIdField.setFormatter(this, RdpConstants.tracePanelOptions);
    passwordField.setFormatter(this, RdpConstants.clientSession);
    socksField.setFormatter(this, RdpConstants.clientSession);
    loginField.setFormatter(this, RdpConstants.clientSession);
    inputField.setFormatter(this, RdpConstants.clientSession);
  }

  /**
   * @see SessionController#loadSettings(RdpSettings2, boolean, int, int, int)
   */
  public boolean loadSettings(RdpSettings2 session, boolean isDefault, int lastEvent, int initialStatus, int step)
  {
    if (!ConnectionManager.isWspSocksType(session)) return false;
    if (lastEvent == 2 || lastEvent == 3)
    { ConnectionManager client = session.getWspClient();
      if (!client.matchesRoute(client.getWspRoute()))
        return false;
    }
    if (!isDefault)
    { settings = session;
      statusArea.setText(null);
      headerPanel.setEnabled(false);
      // Event 2 discards the stored SOCKS selection so that the selection has to be made again.
      if (lastEvent == 2)
        session.remove("WSP_SOCKS_SELECTION");
    }
    return true;
  }
  
  /**
   * @see SessionController#writeDefaults(SessionCallback, RemoteSupport)
   */
  public void writeDefaults(SessionCallback callback, RemoteSupport connector)
  {
    // Step 8 is set before init hands the callback and connector to the superclass.
    callback.setStep(8);
    init(callback, connector);
  }

  /**
   * @see SessionController#storeSettings(RdpSettings2, int)
   */
  public int storeSettings(RdpSettings2 session, int status)
  { return super.storeSettings(session, status); 
  }  
  
  /**
   * @see SocketSession#promptPassword(java.lang.String, int)
   */
  protected String promptPassword(String message, int state)
  {
    headerPanel.setEnabled(true);
    PasswordComponent field = inputField;
    cdbPage.setMessage(message, pageUrl(state));
    RemoteSupport.setFlag(field, true);
    field.requestFocus();
    showPage(cdbPage, "C");
    // The navigation state is set from the current field contents before blocking, and a wake-up
    // after isDone becomes true returns null.
    setConfirmable(isNavigable(null));
    listener.flush();
    waitForWakeup();
    RemoteSupport.setFlag(field, false);
    if (isDone()) return null;
    listener.setStep(0);
    return field.getFormattedText();
  }

  /**
   * Shows the login page and waits for the user's input.
   * @return true if the input was confirmed; then pwInfo holds user id, password and SOCKS password
   */
  public boolean getCredentials(String message, String userId, int options, String[] pwInfo)
  { 
    synchronized (getLock())
    { boolean         userMode      = (options & 1) != 0;
      boolean         pwMode        = (options & 2) != 0;
      boolean         socksMode     = (options & 0xc) != 0;
      boolean         usePasswords =  (options & 8) != 0;
      TextComponent2 field         = userIdField;
      field.setText(userId);
      PasswordComponent field1        = passwordField;
      field1.setText(null);
      userLabel.setEnabled(userMode);
      field.setEnabled(userMode);
      if (userMode) RemoteSupport.setFlag(field, true);
      passwordLabel.setEnabled(pwMode);
      field1.setEnabled(pwMode);
      if (pwMode) RemoteSupport.setFlag(field1, true);
      CheckComponent box     = useSavedCheck;
      box.setEnabled(socksMode);
      if (usePasswords) 
        box.setSelected(true);
      box.setVisible(!usePasswords);
      socksLabel.setEnabled(socksMode);
      PasswordComponent field2 = socksField;
      field2.setEnabled(socksMode);
      // The SOCKS and login fields are flagged as expecting input only while the box is checked.
      RemoteSupport.setFlag(field2, box.isSelected());
      loginLabel.setEnabled(socksMode);
      PasswordComponent field3 = loginField;
      field3.setEnabled(socksMode);
      RemoteSupport.setFlag(field3, box.isSelected());
      loginPage.setMessage(message, "/hob/hltc/lock.raw");
      showPage(loginPage, "L");
      if (userMode) 
        field.requestFocus();
      else if (pwMode) 
        field1.requestFocus();
      setConfirmable(isNavigable(null));
      // Blocks under the session lock until the page is confirmed or cancelled; only a
      // confirmation copies the values.
      boolean        status = waitAndContinue();
      if (userMode) 
        RemoteSupport.setFlag(field, false);
      if (pwMode) 
        RemoteSupport.setFlag(field1, false);
      if (status)
      { pwInfo[0] = field.getFormattedText();
        pwInfo[1] = field1.getFormattedText();
        pwInfo[2] = field2.getFormattedText();
      }
      return status;
    }  
  }
  
  /**
   * Shows the SOCKS selection page and waits until an entry is chosen.
   * @return the selected index, or -1 if cancelled
   */
  public int selectMethod(String message, String[] options)
  {
    SessionCallback callback = listener;
    RdpSettings2 settings  = this.settings;
    // A selection stored earlier under _WSPSOCKS_LIST_SEL is looked up by text so it can be
    // preselected; with none, the list starts unselected at -1.
    String           selected = settings.get("_WSPSOCKS_LIST_SEL");
    int selection = -1;
    if (selected != null) selection = CoreUtils.indexOf(options, selected);
    ListComponent list     = socksList;
    synchronized (getLock())
    {
      callback.setStep(0);
      list.removeAllItems();
      for (int i=0;i<options.length;i++)
        list.addItem(options[i]);
      list.setSelectedIndex(selection);
      selectPage.setMessage(message, "/hob/hltc/information2.raw");
      showPage(selectPage, "S");
      list.requestFocus();
      // A confirmation with nothing selected keeps waiting. Only a chosen entry is stored and
      // returned, and a failed wait returns -1.
      while (waitAndCheckSuccess())
      { int result = list.getSelectedIndex();
        callback.setStep(0);
        if (result >= 0)
        { settings.put("_WSPSOCKS_LIST_SEL", options[result]);
          return result;
        }
      }
      return -1;
    }
  }

  /**
   * Success/Cancel handler
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent ev)
  {
    // A list action confirms through step 2 only while the navigator's status is nonzero.
    if (listener.getStatus() != 0) 
      listener.setStep(2);
  }	
  
  /**
   * Status change handler
   * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
   */
  public void itemStateChanged(ItemEvent ev)
  { if (socksList.handleItemEvent(ev))
    { if (socksList.getSelectedIndex() >= 0) 
        listener.setStep(4);
      else
        listener.setStep(0);
    }
    else if (useSavedCheck.handleItemEvent(ev))
    { boolean isOn = useSavedCheck.isSelected();
      RemoteSupport.setFlag(socksField, isOn);
      RemoteSupport.setFlag(loginField, isOn);
    }
  }

  /**
   * @see SessionController#checkStatus(RdpSettings2, int)
   */
  public int checkStatus(RdpSettings2 session, int status)
  {
    // Status 5 always just closes. Status 2 clears the SOCKS settings first.
    if (status != 5)
    {
      if (status == 2)
        SocketSession.clearSocksSettings(session);
      if (currentPage == dodPage || currentPage == selectPage) 
      { if (status == 2 && currentPage == selectPage && !session.hasValue("WSP_SOCKS_SELECTION"))
          session.remove("WSP_SOCKS_PASSWORD");
  
        // On the download or selection page, a proxy route closes the connection and returns 0;
        // otherwise the session restarts and 1 is returned.
        if (session.getWspClient().hasProxyRoute())
        { closeConnection();
          return 0;
        }
        else     
        { restart();
          return 1;
        }
      }
    }
    closeConnection();
    return 0;
  }
  
  /**
   * @see SessionController#resume()
   */
  public void resume()
  {
    if (currentPage == cdbPage)
      RdpConstants.showHelpPage("Content/PgStartWSPSocksCDB.html");
    else if (currentPage == loginPage)
      RdpConstants.showHelpPage("Content/PgStartWSPSocksLogin.html");
    else if (currentPage == selectPage)
      RdpConstants.showHelpPage("Content/PgStartWSPSocksSelect.html");
    else if (currentPage == dodPage)
      RdpConstants.showHelpPage("Content/PgStartWSPSocksDoD.html");
  }
  
  /**
   * @param source
   * @return true if navigation possible after update
   */
  private boolean isNavigable(TextComponent2 source)
  { if (currentPage == cdbPage) 
      return source == inputField || (inputField.isTextValid() || !headerPanel.isEnabled());
    if (currentPage == loginPage)
      return (source == userIdField || RemoteSupport.isDone(userIdField))
          && (source == passwordField || RemoteSupport.isDone(passwordField))
          && (source == socksField || RemoteSupport.isDone(socksField))
          && (source == loginField || RemoteSupport.isDone(loginField)); 
    return true;
  }

  /**
   * Updates the navigation state.
   * @param isValid true if navigation is possible
   */
  private void setConfirmable(boolean isValid)
  { int state = isValid ? 4 : 0; 
    listener.setStep(state);
  }
  
  /**
   * @see hob.ui.TextFormatter#format(hob.ui.TextComponent2, java.lang.Object)
   */
  public String format(TextComponent2 source, Object context)
  { return RemoteSupport.invokeString(source, context); 
  }

  /**
   * @see hob.ui.TextFormatter#isValid(hob.ui.TextComponent2, java.lang.Object)
   */
  public boolean isValid(TextComponent2 source, Object context)
  { 
    boolean valid = RemoteSupport.invokeBoolean(source, context);
    // With "use saved" checked, editing any of the three password fields re-checks the pair rule
    // once that field is ready. For example, password "abc" with SOCKS and login both "xyz"
    // passes. SOCKS "xyz" with login "xyw" fails, and so does SOCKS equal to the password.
    if (useSavedCheck.isSelected() && (source == passwordField || source== loginField || source == socksField) && RemoteSupport.isReady(source))
    { if (valid) 
      { String newPass = passwordField.getText();
        String  newWsp  = socksField.getText();
        valid = newWsp.equals(loginField.getText()) && !newPass.equals(newWsp);
        if (!valid)
        { socksField.setBackground(Color.orange);
          loginField.setBackground(Color.orange);
        }
      }
      // All three fields are revalidated, so a change in one updates the state of the other two.
      passwordField.updateValidity();
      socksField.updateValidity();
      loginField.updateValidity();
    }
    // listener is null until writeDefaults has called init, so confirmation is updated only after
    // that.
    if (listener != null) setConfirmable(valid && isNavigable(source));
    return valid; 
  }

  /**
   * @see hob.ui.TextFormatter#formatText(java.lang.String, java.lang.Object)
   */
  public String formatText(String text, Object params)
  { return RemoteSupport.invokeStringWith(text, params); 
  }

}
