/*
 * Shows the release file's tryout information as a wizard page and decides whether that page
 * appears at all. attach builds a message panel, a read-only text area and two link buttons.
 * loadSettings runs TrialChecker.evaluate with this object as its MessageSink. When showMessage is
 * called back, it fills the page, remembers the order and extend links, and sets tryoutAllowed.
 * The SSL flag read from the release file is written into the session, either at once when the
 * page is skipped or later in storeSettings.
 */
package hob.rdpsound;

import hob.metering.MessageSink;
import hob.metering.Messages;
import hob.metering.TrialChecker;
import hob.ui.ValueComponent;
import hob.ui.PasswordComponent;
import hob.ui.TextLabel;
import hob.ui.WidgetFactory;
import app.io.TraceWriter;
import hob.hltc.RdpConstants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

/**
 * Wizard page that shows the tryout information of the release file.
 */
class TryoutPage implements MessageSink, SessionController, ActionListener
{    
  private FormPanel       panel;
  private PasswordComponent       textArea;
  private TextLabel       okButton;
  private TextLabel       exitButton;
  /**
   * Set only by showMessage and cleared at the start of each non-default loadSettings, so it
   * reports whether the checker produced a message during that call.
   */
  private boolean         tryoutAllowed;
  /**
   * True when TrialChecker.evaluate returned null; writeDefaults then leaves the step unchanged.
   */
  private boolean         relFileMissing;
  private boolean         noSsl;
  private String          okUrl;
  private String          exitUrl;
  
  /**
   * @see SessionController#attach(hob.ui.ValueComponent, java.lang.Object, RdpSettings2)
   */
  public void attach(ValueComponent parentPanel, Object attachHints, RdpSettings2 session)
  {
    WidgetFactory model = parentPanel.getFactory();
    Messages.loadMessages();
    panel  = FormPanel.buildWithSize(parentPanel, attachHints, Messages.title, null, true, 20, 1);
    panel.setMessage(Messages.title, "/hob/hltc/key1.raw");
    ValueComponent panel2 = model.createContainer(panel.getContentPanel(), "Center", model.readValue(5, 5));
    // The text area is sized from the tryout messages. n counts lines by starting at 1 and adding
    // one per newline token. w is the longest token, and a newline token only ever adds a length
    // of 1.
    String txt    = FormPanel.joinLines(Messages.tryoutMessages);
    StringTokenizer st = new StringTokenizer(txt, "\n", true);
    int i;
    int n = 1;
    int w = 0;  
    while (st.hasMoreTokens())
    {
      String s = st.nextToken();
      if (s.equals("\n")) n++;
      w = Math.max(w, s.length());
    }
    // Width is scaled to 80% of the longest line for factory type 0 and 50% otherwise; for
    // example, a 60-character line on type 0 gives 60*80/100 = 48 columns.
    i = model.getType() == 0 ? 80 : 50;
    textArea = model.createSpinner(panel2, "Center", n, w*i/100, 4, 1);
    textArea.setMasked(false);
    panel2 = model.createContainer(panel2, "South", 2);
    okButton   = model.createButton(panel2, null, Messages.orderMsg);
    okButton.setActionCommand("O");
    okButton.addActionListener(this);
    exitButton = model.createButton(panel2, null, Messages.extendMsg);
    exitButton.setActionCommand("E");
    exitButton.addActionListener(this);
  }
  
  /**
   * @see SessionController#loadSettings(RdpSettings2, boolean, int, int, int)
   */
  public boolean loadSettings(RdpSettings2 session, boolean isDefault, int lastEvent, int initialStatus, int step)
  {
    // Event 0 always shows the page; a reconnect or event 3 always skips it.
    if (lastEvent == 0) return true;
    if (session.getReconnectCount() != 0 || lastEvent == 3) return false;
    if (!isDefault) 
    { tryoutAllowed = false;
      // Element 3 is not logged, and elements 0 to 5 are read by index, so a non-null result needs
      // at least six entries.
      String[] ai = TrialChecker.evaluate(92, "Testversion", session.getBaseUrl(), "/lib/", this);
      relFileMissing = ai == null;
      if (ai != null)
      { TraceWriter xxx = session.getTraceLogger();
        if (xxx != null)
        { xxx.writePair("hltc.relfile.version", ai[0]);
          xxx.writePair("hltc.relfile.release", ai[1]);
          xxx.writePair("hltc.relfile.serialno", ai[2]);
          xxx.writePair("hltc.relfile.components", ai[4]);
          xxx.writePair("hltc.relfile.productid", ai[5]);
        }
        // Bit 0x10 of the components value decides SSL. For example, "16" leaves noSsl false and
        // "3" sets it true. A value that is not a number leaves noSsl as it was.
        if (ai[4] != null) try { noSsl = (Integer.parseInt(ai[4])&0x10) == 0; } catch (NumberFormatException ee){}
        // The TRYOUTINFO yes option suppresses the page even when the checker reported a message.
        if (tryoutAllowed && session.isYesOption("TRYOUTINFO")) { 
            tryoutAllowed = false;
        }
      }
      // If the page will not be shown, storeSettings is never reached through it, so the SSL flag
      // is stored here instead.
      if (!tryoutAllowed) session.putBoolean("_nossl", noSsl);
      return tryoutAllowed;
    }
    return true;
  }
  
  /**
   * @see SessionController#writeDefaults(SessionCallback, RemoteSupport)
   */
  public void writeDefaults(SessionCallback di, RemoteSupport cz)
  {
    if (!relFileMissing) 
    { di.setStep(1);
    }
  }
  
  /**
   * @see SessionController#storeSettings(RdpSettings2, int)
   */
  public int storeSettings(RdpSettings2 session, int status)
  {
    session.putBoolean("_nossl", noSsl);
    return 0;  
  }
  
  /**
   * @see SessionController#onReset()
   */
  public void onReset()
  {
  }
  
  /**
   * @see SessionController#checkStatus(RdpSettings2, int)
   */
  public int checkStatus(RdpSettings2 settings, int status)
  {
    return 0;
  }
  
  /**
   * @see SessionController#resume()
  */
  public void resume()
  {
   RdpConstants.showHelpPage("Content/PgStartTryout.html");
  }
  
  /**
   * @see hob.metering.MessageSink#showMessage(java.lang.String, java.lang.String[], java.lang.String, java.lang.String)
   */
  public void showMessage(String msgText, String[] msgLines, String orderUrl, String extendUrl)
  {
    // Being called here is what makes loadSettings return true.
    tryoutAllowed = true;
    panel.setMessage(msgText, "/hob/hltc/key1.raw");
    textArea.setText(FormPanel.joinLines(msgLines));
    okButton.setVisible(orderUrl != null);
    exitButton.setVisible(extendUrl != null);
    okUrl   = orderUrl;
    exitUrl = extendUrl;
  }
  
  /**
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent ev)
  {
    String cmd = ev.getActionCommand();
    String url;
    // The "O" and "E" commands were set in attach; any other command is ignored, and either URL
    // may be null when its button is hidden.
    if (cmd.equals("O")) url = okUrl;
    else if (cmd.equals("E")) url = exitUrl;
    else return;
    RdpConstants.showDocument2(url);
  }

}
