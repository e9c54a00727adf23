/*
 * Keeps process-wide static data for the client: an ordered list of configuration key names, fixed
 * screen size choices and numeric bounds, and a large set of localized texts and validators that
 * stay null until initialize runs. initialize is synchronized and guarded by a flag. It sets up
 * the application environment and home directory, then calls loadResources, which reads one
 * resource bundle and assigns the localized fields in a fixed order. It also builds the validators
 * from two of those texts once they are loaded. The help and document helpers act through an
 * applet registered in Registry under "applet" and return false when none is found. Small
 * utilities join line arrays and split "W x H" size strings.
 */
package hob.hltc;

import app.io.CoreUtils;
import app.io.PlatformInfo;
import app.tools.AppHelper;
import app.tools.Registry;
import hob.ui.PatternValidator;
import hob.ui.QualifiedNameValidator;
import hob.ui.RangedNumberValidator;

import java.applet.Applet;
import java.awt.Insets;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Every field and method here is static, so all callers in the process share one copy of the
 * configuration names, bounds and loaded texts.
 */
public class RdpConstants
{
  /**
   * Relative path under the platform data directory. It is used both for
   * AppHelper.initEnvironment and to build AppHelper.homeDir.
   */
  static final String relativeDir = "hob"+File.separator+"jwt";
  /**
   * Shared margins with left 160 and right 451 and no top or bottom margin. java.awt.Insets
   * exposes its four fields publicly, so the final modifier only fixes the reference; any caller
   * that writes to it changes the margins for every other user.
   */
  public static final Insets insets = new Insets(0, 160, 0, 451);

  /**
   * Configuration key names in a fixed order; the "//50" marker records that COLORDEPTH sits at
   * zero-based index 50 counting from IPADDRESS at 0. That marker stays true only while no entry
   * before it is inserted or removed, so new keys are safest appended at the end. Duplicates would
   * make a lookup by name ambiguous, so each name should appear once.
   */
  public static final String[] configKeys = {
    "IPADDRESS",
    "IPPORT",
    "USERID",
    "PASSWORD",
    "WIDTH",
    "HEIGHT",
    "AUTOCON",
    "DOMAIN",
    "WORKINGDIR",
    "APPNAME",
    "PRTFILE",
    "BROADCAST",
    "LIST",
    "LBSELECTION",
    "SERVERLIST",
    "KEYBOARDLAYOUT",
    "SSL",
    "TRACELEVEL",
    "DOTRACE",
    "CLIPBOARD",
    "WINDOW",
    "ADJUSTMENT",
    "COMPRESSION",
    "PUBAPPNAME",
    "NOWARNING",
    "GEOMX",
    "GEOMY",
    "AUTOMAPPRT",
    "QUEUE_EVENTS",
    "MOUSEMOVES",
    "COMPUTERNAME",
    "SCREENRATIO",
    "GATEPORT",
    "SHUTDOWN",
    "SCREENRATIOX",
    "SCREENRATIOY",
    "HOTKEYS",
    "AUTOLOGON",
    "REFRESHRATE",
    "TITLE",
    "SESSIONWIDTH",
    "SESSIONHEIGHT",
    "WSPGATELIST",
    "WSPLIST",
    "SINGLESIGNON",
    "SOCKSPROXYADDRESS",
    "SOCKSPROXYPORT",
    "SOCKSPROXYVERSION",
    "WSPAUTH",
    "HOMEDIR",
    "COLORDEPTH", //50
    "HARDDISKCACHESIZE",
    "CACHE0SIZE",
    "CACHE1SIZE",
    "CACHE2SIZE",
    "DISKCACHEPATH",
    "RDPSOUND",
    "RDPSOUNDRATEMIN",
    "RDPSOUNDRATEMAX",
    "USEHTTPPROXY",
    "HTTPPROXYADDRESS",
    "HTTPPROXYPORT",
    "DISABLEALTGR",
    "SKIPWHEELMOUSEEVENTS",
    "RDPSOUNDRATE",
    "RDPSOUNDCHANNEL",
    "ACTIVATENUMLOCK",
    "EXPERTS",
    "DEFAULTPRINTER",
    "DISPLAYIP",
    "HIDETASKBAR",
    "CONNBAR",
    "NOSHAREDEVIATION",
    "ALLOWTHEMES",
    "ALLOWBACKGROUND",
    "ALLOWMENUANIM",
    "ALLOWSHOWCONTENT",
    "NOERRDLG",
    "TIMEOUT",
    "CONSOLESESSION",
    "KEYBOARDWINMAC",
    "LOCKMODE",
    "METERINGIP",
    "METERINGPORT",
    "VCFILENAMES",
    "VCREADREG",
    "METERINGTYPE",
    "NATIVECLIPBOARD",
    "SHOWDISCREASON",
    "SERVERCERTIFICATES",
    "SSLDIR",
    "SSLFILE",
    "TWAUTOMAPDRIVE",
    "WSP_USERID",
    "WSP_SELECTION",
    "SCREEN",
    "WSP_PASSWORD",
    "USE_WSP_ACCOUNT",
    "SWAPMOUSEBUTTONS",
    "ENABLEKEYPAD",
    "KEYBOARDHOOK",
    "KEYCOMBINATIONS",
    "DRAGANDDROP",
    "ALLOWCLOSEWIN",
    "ENVMENTVARIABLES",
    "HOBPPM",
    "HOBPPMCOMPRESSION",
    "HOBPPMHIDESESSIONID",
    "SSO_TOKEN",
    "DEBUGKEYBOARD",
    "TRACEKEYBOARD",
    "HOBAUDIO",
    "HOBAUDIODEVOUT",
    "HOBAUDIODEVIN",
    "HOBAUDIOQUALITYOUT",
    "HOBAUDIOQUALITYIN",
    "AUTOLDM",
    "TWAIN",
    "SMARTCARD",
    "VCWEBLIBS",
    "DIRECTKEYMAPPING",
    "RDPOPTIONS",
    "MACONEBUTTONMOUSE",
    "MEMORYCACHESIZE",
    "CONFIGVERSION",
    "ALLOWCURSORSHADOW",
    "ALLOWCURSORBLINKING",
    "ALLOWFONTSMOOTHING",
    "ALLOWDESKTOPCOMPOSITION",
    "HOBAUDIORATEOUT",
    "HOBAUDIORATEOUTMIN",
    "HOBAUDIORATEOUTMAX",
    "HOBAUDIORATEIN",
    "HOBAUDIORATEINMIN",
    "HOBAUDIORATEINMAX",
    "HOBAUDIOQUALITYOUTMIN",
    "HOBAUDIOQUALITYOUTMAX",
    "HOBAUDIOQUALITYINMIN",
    "HOBAUDIOQUALITYINMAX",
    "DEBUGHOBAUDIO",
    "VCFREELIBRARY",
    "VCSENDPRIORITY",
    "SSLDUMMY",
    "CERTFILE",
    "X11RDPUI",
    "TIMEZONEOFFSET",
    "ADJUSTMENTOPTIONS",
    "WSPOLD",
    "LBQUERYUSER",
    "TRACEKEYBOARDFILE",
    "KEEPALIVEINTERVAL",
    "MACMENUBARMODE",
    "CACHEIMMEDIATELY",
    "BETATEST",
    "COLORREDUCTION",
    "COLORSUBSAMPLING",
    "DISCONNECTTIMEOUT",
    "HOBXPERTTIMEOUT",
    "MACCONTROLKEYMAPPING",
    "LDMSTRICTCASESENSITIVITY",
    "RDPNETWORKCONNTYPE",
    "RDPUSEMONITORLAYOUT",
    "STARTUPMODE",
    "AUDIODEVOUT",
    "AUDIODEVIN",
    "AUDIOQUALITYOUT",
    "AUDIOQUALITYIN",
    "AUDIOQUALITYOUTMIN",
    "AUDIOQUALITYOUTMAX",
    "AUDIOQUALITYINMIN",
    "AUDIOQUALITYINMAX",
    "PROXYMODE",
    "PROXYLIST",
    "PROXYUSER",
    "PROXYPASSWORD",
    "RDPSECURITYLAYER",
    "CONNTYPE",
    "TWSINGLESERVERCONF",
    "WSPUSETLS",
    "RDPTARGETNAME",
    "DISPLAYNAME",
    "DISPLAYEDNAME",
    "TRYOUTINFO",
    "TWPUREJAVA",
    "STARTDIALOGX",
    "STARTDIALOGY",
    "SSLFILERDP",
    "LDMREDIRECTOR",
    "PRTREDIRECTOR",
    "DEVICELIST",
    "MEASURETRAFFIC",
    "MEASURETRAFFICTIME",
    "VERIFYLOGIN",
    "EMULATEMOUSE",
    "RDPSOUNDREC",
    "EASYPRINTIMPL",
    "USEUNICODEINPUT",
    "MACADDRESS",
    "USEWAKEONLAN",
    "WAKEONLANTIMEOUT",
    "WAKEONLANMODE",
    "WAKEONLANRELAYLIST",
    "STARTDIALOGPOPUPTIME",
    "WINRDPUI",
    "JARFILEFILTER",
    "PROFILE",
    "PROFILEBASE",
    "STARTDIALOGBANNER",
    "RDPSECURITYMODE",
    "RDPNINEGRID",
    "RDPAUTORECONNECT",
    "SECPROFILEURL",
    "SECPROFILEPARAMS",
    "LBOVERALLTIMEOUT",
    "LBACTIVITYTIMEOUT",
    "LBRESENDTIMEOUT",
    "TRACEFILE",
    "PROBLEMSNAPSHOT",
    "RECEIVEBUFFERSIZE",
    "OFFSCREENCACHESIZE",
    "NINEGRIDCACHESIZE",
    "WSPDYNIP",
    "WSPDYNPORT",
    "WSPDYNVNCSSL",
    "WSPDYNVNCSHARED",
    "WSPDYNVNCPASSWORD",
    "CLIPBOARDAUTOMAPDRIVE",
    "PRINTDLGMODE",
    "AUTOMAPPRTPATTERN",
    "RDPFRAMEMARKER",
    "DISABLEDSESSIONDISPLAYMODE",
    "SANEIP",
    "SANEPORT",
    "RESETBITMAPCACHE",
    "CLIENTNAME",
    "RDPVIRTUALMONITORS",
    "MSSESSIONREDIRECTION",
    "RDPDRIGNOREINVALIDDEVS"
  };

  /**
   * Becomes true only as the last step of initialize, after the bundle has been read in full. If
   * any bundle lookup throws, the flag stays false and the next initialize call repeats the whole
   * sequence, including the environment setup.
   */
  static boolean initialized;
  /**
   * This field and the localized texts and arrays below hold null until loadResources assigns
   * them, so code that reads them before initialize has completed sees null rather than text.
   */
  public static String vmWarningText;
  public static String vmWarningTitle;
  public static String vmWarningPrimaryButton;
  public static String vmWarningSecondaryButton;
  public static String stopDialogButton;
  public static String stopDialogText;
  public static String stopDialogTitle;
  public static String yesText;
  public static String startDialogTitle;
  public static String messageTitle;
  public static String noText;
  public static String internalErrorText;
  public static String BACK_LABEL;
  public static String NEXT_LABEL;
  public static String RETRY_LABEL;
  public static String FINISH_LABEL;
  public static String CANCEL_LABEL;
  /**
   * The number and order of layout names come from the bundle's array value, not from this class,
   * so callers should take the length from the array itself.
   */
  public static String[] keyboardLayouts;

  public static String UNEXPECTED_FAILURE_TEXT;
  public static String ERROR_TITLE;
  public static String CLOSE_LABEL;
  public static String PAGE_TITLE;
  public static String sslProtocolsLabel;
  public static String level1Label;
  /**
   * Package-private array that loadResources always creates with exactly nine slots. Adding an
   * entry means changing both the allocation size and the assignments that fill it.
   */
  static String[] itemsC;
  public static String level2Label;
  public static String level3Label;
  public static String level0Label;
  public static String detailsGroup;
  public static String feature0Label;
  public static String feature1Label;
  public static String feature2Label;
  public static String feature3Label;
  public static String feature4Label;
  public static String feature5Label;
  public static String feature6Label;

  /**
   * Fourteen "width x height" choices. Each one uses the exact " x " separator that parseSize
   * looks for, so "1024 x 768" parses to {1024, 768}. The trailing comma after the last entry is
   * legal in a Java array initializer and adds no element.
   */
  public static final String[] screenSizes = {
      "640 x 480",
      "800 x 600",
      "1024 x 768",
      "1280 x 720",
      "1280 x 768",
      "1280 x 1024",
      "1440 x 900",
      "1440 x 1050",
      "1600 x 1200",
      "1680 x 945",
      "1680 x 1050",
      "1920 x 1080",
      "1920 x 1120",
      "1920 x 1200",
  };

  public static String SERVER_LABEL;
  public static String PORT_LABEL;
  public static String SERVER_HINT;
  public static String LOGON_TITLE;
  public static String USER_LABEL;
  public static String PASSWORD_LABEL;
  public static String DOMAIN_LABEL;
  public static String GATEWAY_PORT_LABEL;
  public static String LOCK_MESSAGE;
  public static String LOCK_ERROR_MESSAGE;
  public static String HTTP_PROXY_TITLE;
  public static String SOCKS_PROXY_TITLE;
  public static String PROXY_USER_LABEL;
  public static String PROXY_PASSWORD_LABEL;
  public static String GROUP_LOGON;
  public static String AUTO_LOGON;
  public static String SINGLE_SIGN_ON;
  public static String USER_NAME_LABEL;
  public static String GROUP_KEYBOARD;
  /**
   * Like the other String[] fields, this is taken whole from a bundle array value and can be
   * turned into one newline-separated message with joinLines.
   */
  public static String[] errorLines;
  public static String KEYBOARD_LAYOUT_LABEL;
  public static String[] mountDriveQuestion;
  public static String KEYBOARD_HOOK_LABEL;
  public static String GROUP_MONITOR;
  public static String WINDOWED;
  public static String WINDOW_TYPE;
  public static String SESSION_SIZE_LABEL;
  public static String X_LABEL;
  public static String SCREEN_RATIO;
  public static String SCREEN_MODE_LABEL;
  public static String CONNECTION_BAR;
  public static String GROUP_DISK;
  public static String GROUP_PALETTE;
  public static String COLOR_DEPTH_LABEL;
  public static String[] PROTOCOL_TEXT;
  public static String[] SECURITY_LEVEL_TEXT;
  public static String[] ENCRYPTION_TEXT;
  public static String[] COMPRESSION_TEXT;
  public static String[] DISCONNECT_TEXT;
  public static String[] CONNECT_TEXT;
  public static String[] UNSPECIFIED_TEXT;
  public static String[] CLOSE_WINDOW_TEXT;
  public static String[] CLOSE_CONFIRM_TEXT;
  public static String[] DRIVE_PROMPT_TEXT;
  public static String GROUP_LOCAL_RESOURCES;
  public static String GROUP_CLIPBOARD;
  public static String CLIPBOARD_LABEL;
  public static String[] GENERAL_ERROR_LINES;
  public static String[] SSL_ERROR_LINES;
  public static String[] COMMON_ERROR_LINES;
  public static String[] SPECIAL_ERROR_LINES;
  public static String[] DEFAULT_ERROR_LINES;
  public static String DISK_LABEL;
  public static String GROUP_AUDIO;
  public static String AUDIO_OUT_LABEL;
  public static String[] LB_ERROR_MESSAGE;
  public static String AUDIO_OUT_QUALITY_LABEL;
  public static String AUDIO_IN_LABEL;
  public static String AUDIO_IN_QUALITY_LABEL;
  public static String GROUP_PRINTING;
  public static String PRINTERS_PANEL;
  public static String PRINTER_REDIRECT;
  public static String PRINTER_DEFAULT;
  public static String PRINTER_SYSTEM;
  public static String SCANNER_PANEL;
  public static String SCANNER_REDIRECT;
  public static String SMART_CARD_PANEL;
  public static String SMART_CARD_REDIRECT;
  public static String noneOption;
  public static String keyboardHook1;
  public static String keyboardHook2;
  public static String keyboardHook3;
  public static String windowMaximized;
  public static String windowFullscreen;
  public static String windowApplet;
  public static String screenModeMinusOne;
  public static String screenModeOne;
  public static String screenModeTwo;
  public static String screenModeZero;
  public static String colorDepthDefault;
  public static String colorDepth8;
  public static String colorDepth15;
  public static String colorDepth16;
  public static String colorDepth24;
  public static String colorDepth32;
  public static String clipboardMode2;
  public static String clipboardMode1;
  public static String clipboardMode0;
  public static String autoLdmMs;
  public static String autoLdmHob;
  public static String autoLdmNo;
  public static String audioRdpSound;
  public static String audioHobAudio;
  public static String audioQualityAuto;
  public static String audioQualityMin;
  public static String audioQualityLow;
  public static String audioQualityMedium;
  public static String audioQualityHigh;
  public static String audioQualityMax;
  public static String autoMapNo;
  public static String autoMapAll;
  public static String autoMapDefault;
  public static String userIdCheck;
  public static String credentialCheck;
  public static String widthCheck;
  public static String heightCheck;
  public static String WSP_TITLE;
  public static String HEADER_TEXT;
  public static String CONNECTING_TEXT;
  public static String CONNECT_INFO_TEXT;
  public static String DEFAULT_ERROR_TEXT;
  public static String WSP_TRACE_START_TEXT;
  public static String CONNECT_ERROR_TEXT;
  public static String LOCK_PROMPT_TEXT;
  public static String ATTEMPT_TEMPLATE;
  public static String ERROR_PREFIX;
  public static String CODE_PREFIX;
  public static String WSP_TRACE_END_TEXT;
  public static String CONNECT_OK_TEXT;
  public static String DIALOG_TITLE;
  public static String LOGIN_TITLE;
  public static String SAVE_CHECK_LABEL;
  public static String SOCKS_LABEL;
  public static String LOGIN_LABEL;
  public static String SOCKS_TITLE;
  public static String TITLE_LOAD_BALANCE;
  public static String LOAD_BALANCE_NORTH_LABEL;
  public static String LOG_BUTTON;
  public static String ERROR_APP_NOT_FOUND;
  public static String ERROR_SERVER_NOT_FOUND;
  public static String MSG_APP_FOUND;
  public static String MSG_SERVER_FOUND;
  public static String ERROR_CONNECT_FAILED;
  public static String TITLE_LOAD_BALANCE_WAIT;
  public static String MESSAGE_WAITING;
  public static String searchingApplication;
  public static String searchingServer;
  public static String noServerList;
  public static String LB_ERROR_PREFIX;
  public static String countdownText;
  public static String connectingWsp;
  public static String connectionFailed;
  public static String sslHandshakeStart;
  public static String passwordPrompt;
  public static String passwordCancelled;
  public static String attemptTemplate;
  public static String errorPrefix;
  public static String errorCodeLabel;
  public static String sslHandshakeDone;
  public static String connectedWsp;
  public static String defaultLanguage;
  public static String defaultRealm;
  public static String domainRealm;
  public static String defaultDomain;
  public static String proxyCredentialsPrompt;
  public static String connectTitle;
  public static String loginTitle;
  public static String loginPrompt;
  public static String userIdLabel;
  public static String passwordLabel;
  /**
   * Each of these arrays holds the lines of one message loaded as a bundle array. joinLines turns
   * one of them into a single text with the lines separated by newlines.
   */
  public static String[] ERRINFO_0;
  public static String[] ERRINFO_1;
  public static String[] ERRINFO_2;
  public static String[] ERRINFO_3;
  public static String[] ERRINFO_4;
  public static String[] ERRINFO_5;
  public static String[] ERRINFO_6;
  public static String[] ERRINFO_7;
  public static String[] ERRINFO_9;
  public static String[] ERRINFO_256;
  public static String[] ERRINFO_257;
  public static String[] ERRINFO_258;
  public static String[] ERRINFO_259;
  public static String[] ERRINFO_260;
  public static String[] ERRINFO_261;
  public static String[] ERRINFO_262;
  public static String[] ERRINFO_263;
  public static String[] ERRINFO_264;
  public static String[] ERRINFO_265;
  public static String[] ERRINFO_266;
  public static String[] ERRINFO_UNKNOWN;
  public static String domainLabel;
  /**
   * These package-private arrays and texts are loaded like the public ones. textdr through textdx
   * also serve as the display labels in sessionFields, so they must be loaded before that array is
   * built.
   */
  static String[] itemsdp;
  static String[] itemsdq;
  static String textdr;
  static String textds;
  static String textdt;
  static String textdu;
  static String textdv;
  static String textdw;
  static String textdx;
  public static String wakeOnLanTitle;
  public static String targetTitle;
  public static String targetPrompt;
  public static String targetAddressLabel;
  public static String targetPortLabel;
  public static String vncPasswordLabel;
  public static String vncSslLabel;
  public static String vncSharedLabel;
  public static String requiredFieldMessage;
  public static String portFieldMessage;
  public static String portRangeMessage;
  public static String userIdFieldMessage;
  public static String connectingMessage;
  public static String wolWaitMessage;
  public static String connectFailedMessage;
  public static String errorTitle;
  public static String logonDeniedMessage;
  public static String noCredentialsMessage;
  public static String credentialsErrorMessage;
  public static String sspiErrorMessage;
  /**
   * A flat array of alternating field key and display label: even indices hold keys such as
   * "application" and odd indices hold labels. Index 2*k is the k-th key and 2*k+1 its label, so
   * the length is always even (sixteen entries for eight pairs).
   */
  public static String[] sessionFields;
  public static String wolSendingMessage;
  public static String wolRelayUnreachableMessage;
  public static String wolNoRelaysMessage;
  public static String wspConnectFailedMessage;
  public static String loadingSslMessage;
  public static String negotiatingMessage;
  public static String protocolSelectedMessage;
  public static String tlsHandshakeMessage;
  public static String tlsEstablishedMessage;
  public static String credSspStartMessage;
  public static String credSspDoneMessage;
  public static String rdpStartMessage;
  public static String targetErrorMessage;
  public static String BUTTON_CANCEL;
  public static String BUTTON_OK;
  public static String LOCK_FRAME_TEXT;
  public static String LABEL_USER;
  public static String LABEL_PASSWORD;
  public static String LABEL_DOMAIN;
  public static String ERROR_CODE_PREFIX;
  public static String CAUSE_PREFIX;
  public static String NLA_TEXT;
  public static String NLA_1;
  public static String NLA_2;
  public static String NLA_3;
  public static String NLA_4;
  public static String NLA_5;
  public static String NLA_UNKNOWN;
  public static String BUTTON_OK_2;
  public static String ERROR_DIALOG_TITLE;
  public static String BUTTON_RECONNECT;
  public static String LICENCE_WARNING_1;
  public static String LICENCE_WARNING_2;
  public static String LICENCE_WARNING_TITLE;
  public static String DISCONNECT_FORBIDDEN_TITLE;
  public static String BUTTON_NO;
  public static String BUTTON_YES;
  public static String surfaceMode;
  public static String KEYBOARD_ERROR;
  public static String TOOLBAR_LABEL;
  public static String APPLY_BUTTON;
  public static String CLOSE_BUTTON;
  public static String KEYPAD_TITLE;
  public static String CANCEL_BUTTON;
  public static String OK_BUTTON;
  public static String connBarMenuTitle;
  public static String optionsMenuLabel;
  public static String disableBarTemplate;
  public static String keypadDialogLabel;
  public static String keypadPanelLabel;
  public static String optionsDialogTitle;
  public static String hotkeyTabTitle;
  public static String keypadTabTitle;
  public static String keypadModeGroupTitle;
  public static String mapKeypadLabel;
  public static String keypadModeHint;
  public static String keypadModeChoice1;
  public static String keypadModeChoice2;
  public static String keypadModeChoice3;
  public static String lockStateGroupTitle;
  public static String toggleCLabel;
  public static String toggleNLabel;
  /**
   * hotkeyDescription0 to 13 and hotkeyName0 to 13 form two series of fourteen texts each. Their
   * matching numeric suffixes line them up one to one.
   */
  public static String hotkeyDescription0;
  public static String hotkeyDescription1;
  public static String hotkeyDescription2;
  public static String hotkeyDescription3;
  public static String hotkeyDescription4;
  public static String hotkeyDescription5;
  public static String hotkeyDescription6;
  public static String hotkeyDescription7;
  public static String hotkeyDescription8;
  public static String hotkeyDescription9;
  public static String hotkeyDescription10;
  public static String hotkeyDescription11;
  public static String hotkeyDescription12;
  public static String hotkeyDescription13;
  public static String hotkeyListTitle;
  public static String hotkeyDescriptionTitle;
  public static String hotkeyName0;
  public static String hotkeyName1;
  public static String hotkeyName2;
  public static String hotkeyName3;
  public static String hotkeyName4;
  public static String hotkeyName5;
  public static String hotkeyName6;
  public static String hotkeyName7;
  public static String hotkeyName8;
  public static String hotkeyName9;
  public static String hotkeyName10;
  public static String hotkeyName11;
  public static String hotkeyName12;
  public static String hotkeyName13;
  public static String toggleSLabel;
  public static String keymodeLabel;
  public static String currentHotkeyTitle;
  public static String clearHotkeyText;
  public static String defaultHotkeyText;
  public static String newHotkeyTitle;
  public static String assignHotkeyText;
  public static String resetAllHotkeysText;
  public static String hotkeyTestTitle;
  public static String editHotkeyText;
  public static String nodeName;
  public static String menuTitle;
  /**
   * Prefix for help documents; showHelpAnchor puts it in front of every document name. It is
   * loaded from a plain bundle key rather than a coded one.
   */
  static String textfT;
  public static String noteLabel;
  public static String killLabel;
  public static String closeLabel;
  public static String actionsTitle;
  public static String optionsTitle;
  public static String borderTitle;
  public static String listLabel;
  public static String nameLabel;
  public static String valueColumn;
  public static String valueLabel;
  public static String okLabel;
  public static String cancelLabel;
  public static String placeholderName;
  public static String checkTitle;
  public static String okButton;
  public static String versionGroup;
  public static String systemInfoGroup;
  public static String javaInfoLabel;
  public static String javaVendorLabel;
  public static String javaVersionLabel;
  public static String vmNameLabel;
  public static String osArchLabel;
  public static String usedMemoryLabel;
  public static String availableSpaceLabel;
  public static String processorCountLabel;
  /**
   * textgt and textgu are not shown as text in the UI here. They are the first argument passed to
   * the validators built in loadResources.
   */
  public static String textgt;
  public static String textgu;
  public static String configLabel;
  public static String workingDirLabel;
  public static String trialInfoLabel;
  public static String feature7Label;
  public static String feature8Label;
  public static String feature9Label;
  public static String extraInfoLabel;
  public static String aboutTitle;
  public static String secureTitleSuffix;
  public static String traceTitleSuffix;
  public static String selectTitle;
  public static String selectLabel;
  public static String minusButtonText;
  public static String deleteButtonText;
  public static String windowsLabel;
  public static String navigateMinusLabel;
  public static String deleteLabel;
  public static String timeoutTitle;
  public static String timeoutPrompt;
  public static String disconnectLabel;
  public static String continueLabel;


  /**
   * Built only inside loadResources, so all seven stay null before initialize has run. Each pair
   * differs in one boolean argument, and the Alt variants pass 2 instead of 1 as the last
   * argument. The first argument comes from textgu or textgt.
   */
  public static PatternValidator clientSession;
  public static RangedNumberValidator sessionOptions;
  public static RangedNumberValidator sessionOptionsSecure;
  public static QualifiedNameValidator tracePanelOptions;
  public static QualifiedNameValidator tracePanelOptionsSecure;
  public static QualifiedNameValidator tracePanelOptionsAlt;
  public static QualifiedNameValidator tracePanelOptionsAltSecure;

  /**
   * Each array holds two bounds in ascending order; for example, refreshRateRange spans 10 to 400.
   * The arrays are public and mutable, so writing an element changes the bounds seen by every
   * caller.
   */
  public static Integer[] screenWidthRange = {new Integer(0), new Integer(65535)};
  public static Integer[] screenHeightRange = {new Integer(300), new Integer(32767)};
  public static Integer[] colorDepthRange = {new Integer(200), new Integer(32767)};
  public static Integer[] refreshRateRange = {new Integer(10), new Integer(400)};


  /**
   * Concatenates the platform data directory, the file separator and relativeDir, recomputing the
   * path on each call. For example, a data directory of "/data" with '/' as separator yields
   * "/data/hob/jwt".
   */
  public static String getDataDirectory() {
    return PlatformInfo.getDataDir()+File.separator+relativeDir;
  }

  /**
   * Synchronized on the class, so two threads calling at once are serialized, and the second one
   * sees the flag set and returns. A call that throws leaves the flag unset, so a later call
   * starts again from the environment setup.
   */
  public static synchronized void initialize() {
    //--- already initialized?
    if (initialized)
      return;

    //--- define the home directory
    AppHelper.initEnvironment(null, null, relativeDir);
    // This overwrites whatever home directory AppHelper.initEnvironment chose, so this assignment
    // must stay after the init call. Moving it before init would let init replace the data
    // directory path.
    AppHelper.homeDir = getDataDirectory();

    //--- load resource file
    loadResources((Locale) null);

    // Set only after loadResources returns normally, so a missing key never marks the class as
    // initialized with half-filled fields.
    initialized = true;
  }

  /**
   * Reads one bundle and assigns each localized field in turn, then builds the validators and the
   * itemsC array. ResourceBundle.getString and getStringArray throw MissingResourceException for
   * an absent key and ClassCastException for a value of the wrong type. Such a failure stops the
   * sequence, so every field after that key keeps its old value, which is null on a first run.
   * Only initialize calls this method, and initialize returns early after one success.
   */
  private static void loadResources(Locale locale) {
    //--- Load resources
    ResourceBundle rdr = AppHelper.loadBundle("hob.hltc.JHLTCres01", locale);

    vmWarningText = rdr.getString("\u0102");
    vmWarningTitle = rdr.getString("\u0103");
    vmWarningPrimaryButton = rdr.getString("\u0106");
    vmWarningSecondaryButton = rdr.getString("\u0107");
    stopDialogButton = rdr.getString("\u0110");
    stopDialogText = rdr.getString("\u0276");
    stopDialogTitle = rdr.getString("\u0118");
    yesText = rdr.getString("\u0119");
    startDialogTitle = rdr.getString("\u0121");
    messageTitle = rdr.getString("\u0122");
    noText = rdr.getString("\u0123");
    internalErrorText = rdr.getString("\u0124");
    BACK_LABEL = rdr.getString("\u0125");
    NEXT_LABEL = rdr.getString("\u0126");
    RETRY_LABEL = rdr.getString("\u0127");
    FINISH_LABEL = rdr.getString("\u0128");
    CANCEL_LABEL = rdr.getString("\u0129");
    UNEXPECTED_FAILURE_TEXT = rdr.getString("\u0141");
    ERROR_TITLE = rdr.getString("\u0142");
    CLOSE_LABEL = rdr.getString("\u0143");
    PAGE_TITLE = rdr.getString("\u0144");
    SERVER_LABEL = rdr.getString("\u0151");
    PORT_LABEL = rdr.getString("\u0153");
    SERVER_HINT = rdr.getString("\u0154");
    LOGON_TITLE = rdr.getString("\u0155");
    USER_LABEL = rdr.getString("\u0157");
    PASSWORD_LABEL = rdr.getString("\u0158");
    DOMAIN_LABEL = rdr.getString("\u0159");
    GATEWAY_PORT_LABEL = rdr.getString("\u015a");
    LOCK_MESSAGE = rdr.getString("\u0160");
    LOCK_ERROR_MESSAGE = rdr.getString("\u0161");
    HTTP_PROXY_TITLE = rdr.getString("\u0162");
    SOCKS_PROXY_TITLE = rdr.getString("\u0163");
    PROXY_USER_LABEL = rdr.getString("\u0164");
    PROXY_PASSWORD_LABEL = rdr.getString("\u0171");
    GROUP_LOGON = rdr.getString("\u0172");
    AUTO_LOGON = rdr.getString("\u0173");
    SINGLE_SIGN_ON = rdr.getString("\u0174");
    USER_NAME_LABEL = rdr.getString("\u0330");
    GROUP_KEYBOARD = rdr.getString("\u0177");
    KEYBOARD_LAYOUT_LABEL = rdr.getString("\u0179");
    KEYBOARD_HOOK_LABEL = rdr.getString("\u0180");
    GROUP_MONITOR = rdr.getString("\u0181");
    WINDOWED = rdr.getString("\u0182");
    WINDOW_TYPE = rdr.getString("\u0331");
    SESSION_SIZE_LABEL = rdr.getString("\u0183");
    X_LABEL = rdr.getString("\u0184");
    SCREEN_RATIO = rdr.getString("\u0185");
    SCREEN_MODE_LABEL = rdr.getString("\u0186");
    CONNECTION_BAR = rdr.getString("\u0187");
    GROUP_PALETTE = rdr.getString("\u0188");
    COLOR_DEPTH_LABEL = rdr.getString("\u034e");
    GROUP_LOCAL_RESOURCES = rdr.getString("\u0207");
    GROUP_CLIPBOARD = rdr.getString("\u0208");
    CLIPBOARD_LABEL = rdr.getString("\u0209");
    GROUP_DISK = rdr.getString("\u0327");
    // getStringArray requires the bundle value for this key to be a String[]; a plain string under
    // the key throws ClassCastException here and ends loading.
    keyboardLayouts = rdr.getStringArray("\u0135");
    errorLines = rdr.getStringArray("\u0178");
    mountDriveQuestion = rdr.getStringArray("\u0350");
    PROTOCOL_TEXT = rdr.getStringArray("\u0190");
    SECURITY_LEVEL_TEXT = rdr.getStringArray("\u0275");
    ENCRYPTION_TEXT = rdr.getStringArray("\u0196");
    COMPRESSION_TEXT = rdr.getStringArray("\u0197");
    DISCONNECT_TEXT = rdr.getStringArray("\u0198");
    CONNECT_TEXT = rdr.getStringArray("\u0199");
    UNSPECIFIED_TEXT = rdr.getStringArray("\u0200");
    CLOSE_WINDOW_TEXT = rdr.getStringArray("\u0202");
    CLOSE_CONFIRM_TEXT = rdr.getStringArray("\u0203");
    DRIVE_PROMPT_TEXT = rdr.getStringArray("\u0204");
    GENERAL_ERROR_LINES = rdr.getStringArray("\u0210");
    SSL_ERROR_LINES = rdr.getStringArray("\u0211");
    COMMON_ERROR_LINES = rdr.getStringArray("\u0213");
    SPECIAL_ERROR_LINES = rdr.getStringArray("\u0328");
    DEFAULT_ERROR_LINES = rdr.getStringArray("\u0329");
    DISK_LABEL = rdr.getString("\u0214");
    GROUP_AUDIO = rdr.getString("\u0215");
    AUDIO_OUT_LABEL = rdr.getString("\u0216");
    LB_ERROR_MESSAGE = rdr.getStringArray("\u0217");
    AUDIO_OUT_QUALITY_LABEL = rdr.getString("\u0218");
    AUDIO_IN_LABEL = rdr.getString("\u0219");
    AUDIO_IN_QUALITY_LABEL = rdr.getString("\u0257");
    GROUP_PRINTING = rdr.getString("\u03b1");
    PRINTERS_PANEL = rdr.getString("\u03b2");
    PRINTER_REDIRECT = rdr.getString("\u03b3");
    PRINTER_DEFAULT = rdr.getString("\u03b4");
    PRINTER_SYSTEM = rdr.getString("\u03b5");
    SCANNER_PANEL = rdr.getString("\u03b6");
    SCANNER_REDIRECT = rdr.getString("\u0261");
    SMART_CARD_PANEL = rdr.getString("\u0262");
    SMART_CARD_REDIRECT = rdr.getString("\u0265");
    noneOption = rdr.getString("\u0266");
    keyboardHook1 = rdr.getString("\u0267");
    keyboardHook2 = rdr.getString("\u0268");
    keyboardHook3 = rdr.getString("\u0269");
    windowMaximized = rdr.getString("\u0270");
    windowFullscreen = rdr.getString("\u0280");
    windowApplet = rdr.getString("\u0277");
    screenModeMinusOne = rdr.getString("\u0278");
    screenModeOne = rdr.getString("\u0279");
    screenModeTwo = rdr.getString("\u0281");
    screenModeZero = rdr.getString("\u0282");
    colorDepthDefault = rdr.getString("\u0283");
    colorDepth8 = rdr.getString("\u0284");
    colorDepth15 = rdr.getString("\u0285");
    colorDepth16 = rdr.getString("\u0286");
    colorDepth24 = rdr.getString("\u0287");
    colorDepth32 = rdr.getString("\u0288");
    clipboardMode2 = rdr.getString("\u0333");
    clipboardMode1 = rdr.getString("\u0289");
    clipboardMode0 = rdr.getString("\u0290");
    autoLdmMs = rdr.getString("\u0291");
    autoLdmHob = rdr.getString("\u03a2");
    autoLdmNo = rdr.getString("\u03a3");
    audioRdpSound = rdr.getString("\u03a4");
    audioHobAudio = rdr.getString("\u0352");
    audioQualityAuto = rdr.getString("\u0354");
    audioQualityMin = rdr.getString("\u0355");
    audioQualityLow = rdr.getString("\u0356");
    audioQualityMedium = rdr.getString("\u039f");
    audioQualityHigh = rdr.getString("\u0357");
    audioQualityMax = rdr.getString("\u0358");
    autoMapNo = rdr.getString("\u0359");
    autoMapAll = rdr.getString("\u035a");
    autoMapDefault = rdr.getString("\u035b");
    userIdCheck = rdr.getString("\u035c");
    credentialCheck = rdr.getString("\u035d");
    widthCheck = rdr.getString("\u0292");
    heightCheck = rdr.getString("\u0293");
    WSP_TITLE = rdr.getString("\u0294");
    HEADER_TEXT = rdr.getString("\u036a");
    CONNECTING_TEXT = rdr.getString("\u035e");
    CONNECT_INFO_TEXT = rdr.getString("\u0369");
    DEFAULT_ERROR_TEXT = rdr.getString("\u0295");
    WSP_TRACE_START_TEXT = rdr.getString("\u0296");
    CONNECT_ERROR_TEXT = rdr.getString("\u0297");
    LOCK_PROMPT_TEXT = rdr.getString("\u0298");
    ATTEMPT_TEMPLATE = rdr.getString("\u0299");
    ERROR_PREFIX = rdr.getString("\u029a");
    CODE_PREFIX = rdr.getString("\u0300");
    WSP_TRACE_END_TEXT = rdr.getString("\u0301");
    CONNECT_OK_TEXT = rdr.getString("\u0302");
    DIALOG_TITLE = rdr.getString("\u0303");
    LOGIN_TITLE = rdr.getString("\u0304");
    SAVE_CHECK_LABEL = rdr.getString("\u0305");
    SOCKS_LABEL = rdr.getString("\u0306");
    LOGIN_LABEL = rdr.getString("\u0307");
    SOCKS_TITLE = rdr.getString("\u0308");
    TITLE_LOAD_BALANCE = rdr.getString("\u0309");
    LOAD_BALANCE_NORTH_LABEL = rdr.getString("\u0310");
    LOG_BUTTON = rdr.getString("\u0311");
    ERROR_APP_NOT_FOUND = rdr.getString("\u03a6");
    ERROR_SERVER_NOT_FOUND = rdr.getString("\u0312");
    MSG_APP_FOUND = rdr.getString("\u0313");
    MSG_SERVER_FOUND = rdr.getString("\u0314");
    ERROR_CONNECT_FAILED = rdr.getString("\u0315");
    TITLE_LOAD_BALANCE_WAIT = rdr.getString("\u0316");
    MESSAGE_WAITING = rdr.getString("\u0317");
    searchingApplication = rdr.getString("\u0318");
    searchingServer = rdr.getString("\u0319");
    noServerList = rdr.getString("\u0320");
    LB_ERROR_PREFIX = rdr.getString("\u0321");
    countdownText = rdr.getString("\u0322");
    connectingWsp = rdr.getString("\u0323");
    connectionFailed = rdr.getString("\u0324");
    sslHandshakeStart = rdr.getString("\u03a7");
    passwordPrompt = rdr.getString("\u035f");
    passwordCancelled = rdr.getString("\u0360");
    attemptTemplate = rdr.getString("\u0361");
    errorPrefix = rdr.getString("\u0362");
    errorCodeLabel = rdr.getString("\u0363");
    sslHandshakeDone = rdr.getString("\u0364");
    connectedWsp = rdr.getString("\u0365");
    defaultLanguage = rdr.getString("\u0366");
    defaultRealm = rdr.getString("\u0367");
    domainRealm = rdr.getString("\u0368");
    defaultDomain = rdr.getString("\u03a8");
    proxyCredentialsPrompt = rdr.getString("\u03a9");
    connectTitle = rdr.getString("\u03aa");
    loginTitle = rdr.getString("\u03ab");
    loginPrompt = rdr.getString("\u03ac");
    userIdLabel = rdr.getString("\u03ad");
    passwordLabel = rdr.getString("\u03ae");
    ERRINFO_0 = rdr.getStringArray("\u0335");
    ERRINFO_1 = rdr.getStringArray("\u0336");
    ERRINFO_2 = rdr.getStringArray("\u0337");
    ERRINFO_3 = rdr.getStringArray("\u0338");
    ERRINFO_4 = rdr.getStringArray("\u0339");
    ERRINFO_5 = rdr.getStringArray("\u033a");
    ERRINFO_6 = rdr.getStringArray("\u033b");
    ERRINFO_7 = rdr.getStringArray("\u033c");
    ERRINFO_9 = rdr.getStringArray("\u03b0");
    ERRINFO_256 = rdr.getStringArray("\u033d");
    ERRINFO_257 = rdr.getStringArray("\u033e");
    ERRINFO_258 = rdr.getStringArray("\u033f");
    ERRINFO_259 = rdr.getStringArray("\u0340");
    ERRINFO_260 = rdr.getStringArray("\u0341");
    ERRINFO_261 = rdr.getStringArray("\u0342");
    ERRINFO_262 = rdr.getStringArray("\u0343");
    ERRINFO_263 = rdr.getStringArray("\u0344");
    ERRINFO_264 = rdr.getStringArray("\u0345");
    ERRINFO_265 = rdr.getStringArray("\u0346");
    ERRINFO_266 = rdr.getStringArray("\u0348");
    ERRINFO_UNKNOWN = rdr.getStringArray("\u0347");
    domainLabel = rdr.getString("\u034c");
    // Both arrays keep the length the bundle gives them; nothing here checks or pads their size.
    itemsdp = rdr.getStringArray("\u036b");
    itemsdq = rdr.getStringArray("\u036f");
    textdr = rdr.getString("\u038d");
    textds = rdr.getString("\u0375");
    textdt = rdr.getString("\u0376");
    textdu = rdr.getString("\u0377");
    textdv = rdr.getString("\u0378");
    textdw = rdr.getString("\u0379");
    textdx = rdr.getString("\u037a");
    wakeOnLanTitle = rdr.getString("\u037b");
    targetTitle = rdr.getString("\u037c");
    targetPrompt = rdr.getString("\u037d");
    targetAddressLabel = rdr.getString("\u037e");
    targetPortLabel = rdr.getString("\u037f");
    vncPasswordLabel = rdr.getString("\u0380");
    vncSslLabel = rdr.getString("\u0381");
    vncSharedLabel = rdr.getString("\u0382");
    requiredFieldMessage = rdr.getString("\u0383");
    portFieldMessage = rdr.getString("\u0384");
    portRangeMessage = rdr.getString("\u0385");
    userIdFieldMessage = rdr.getString("\u0386");
    vncSslLabel = rdr.getString("\u0381");
    connectingMessage = rdr.getString("\u0388");
    textds = rdr.getString("\u0375");
    wolWaitMessage = rdr.getString("\u0389");
    textdu = rdr.getString("\u0377");
    connectFailedMessage = rdr.getString("\u038a");
    errorTitle = rdr.getString("\u038b");
    logonDeniedMessage = rdr.getString("\u038c");
    textdr = rdr.getString("\u038d");
    noCredentialsMessage = rdr.getString("\u039d");
    credentialsErrorMessage = rdr.getString("\u039e");
    sspiErrorMessage = rdr.getString("\u038e");

    // pairs of field key and display label
    sessionFields = new String[] {
      "application", textdr,
      "servername", textds,
      "sessid", textdt,
      "path", textdu, 
      "title", textdv,
      "procid", textdw,
      "starttime", textdx,
      "handle", "Handle"
    };
    
    // From here on the assignments come after sessionFields, so none of these texts can appear as
    // labels in that array.
    wolSendingMessage = rdr.getString("\u03a0");
    wolRelayUnreachableMessage = rdr.getString("\u0400");
    wolNoRelaysMessage = rdr.getString("\u0401");
    wspConnectFailedMessage = rdr.getString("\u0402");
    loadingSslMessage = rdr.getString("\u0403");
    negotiatingMessage = rdr.getString("\u0404");
    protocolSelectedMessage = rdr.getString("\u0405");
  
    tlsHandshakeMessage = rdr.getString("\u0410");
    tlsEstablishedMessage = rdr.getString("\u0411");
    credSspStartMessage = rdr.getString("\u0412");
    credSspDoneMessage = rdr.getString("\u0413");
    rdpStartMessage = rdr.getString("\u0414");
    targetErrorMessage = rdr.getString("\u0415");
    
    BUTTON_CANCEL = rdr.getString("\u0420");
    BUTTON_OK = rdr.getString("\u0421");
    LOCK_FRAME_TEXT = rdr.getString("\u0422");
    LABEL_USER = rdr.getString("\u0423");
    LABEL_PASSWORD = rdr.getString("\u0424");
    LABEL_DOMAIN = rdr.getString("\u0425");
    ERROR_CODE_PREFIX = rdr.getString("\u0426");
    
    CAUSE_PREFIX = rdr.getString("\u0430");
    NLA_TEXT = rdr.getString("\u0431");
    NLA_1 = rdr.getString("\u0432");
    NLA_2 = rdr.getString("\u0433");
    NLA_3 = rdr.getString("\u0434");
    NLA_4 = rdr.getString("\u0435");
    
    NLA_5 = rdr.getString("\u0440");
    NLA_UNKNOWN = rdr.getString("\u0441");
    BUTTON_OK_2 = rdr.getString("\u0442");
    ERROR_DIALOG_TITLE = rdr.getString("\u0443");
    BUTTON_RECONNECT = rdr.getString("\u0444");
    LICENCE_WARNING_1 = rdr.getString("\u0445");
    LICENCE_WARNING_2 = rdr.getString("\u0446");
    LICENCE_WARNING_TITLE = rdr.getString("\u0447");
    DISCONNECT_FORBIDDEN_TITLE = rdr.getString("\u0448");
    BUTTON_NO = rdr.getString("\u0449");
    BUTTON_YES = rdr.getString("\u044a");
    surfaceMode = rdr.getString("\u044b");
    KEYBOARD_ERROR = rdr.getString("\u044c");
    TOOLBAR_LABEL = rdr.getString("\u044d");
    APPLY_BUTTON = rdr.getString("\u044e");
    CLOSE_BUTTON = rdr.getString("\u0450");
    KEYPAD_TITLE = rdr.getString("\u044f");
    CANCEL_BUTTON = rdr.getString("\u0451");
    OK_BUTTON = rdr.getString("\u0452");
    connBarMenuTitle = rdr.getString("\u0453");
    optionsMenuLabel = rdr.getString("\u0454");
    disableBarTemplate = rdr.getString("\u0455");
    keypadDialogLabel = rdr.getString("\u0456");
    keypadPanelLabel = rdr.getString("\u0457");
    optionsDialogTitle = rdr.getString("\u0458");
    hotkeyTabTitle = rdr.getString("\u0459");
    keypadTabTitle = rdr.getString("\u045a");
    keypadModeGroupTitle = rdr.getString("\u045b");
    mapKeypadLabel = rdr.getString("\u0460");
    keypadModeHint = rdr.getString("\u0461");
    keypadModeChoice1 = rdr.getString("\u0462");
    keypadModeChoice2 = rdr.getString("\u0463");
    keypadModeChoice3 = rdr.getString("\u0464");
    
    lockStateGroupTitle = rdr.getString("\u0465");
    toggleCLabel = rdr.getString("\u0466");
    toggleNLabel = rdr.getString("\u0467");
    
    hotkeyDescription0 = rdr.getString("\u0470");
    hotkeyDescription1 = rdr.getString("\u0471");
    hotkeyDescription2 = rdr.getString("\u0472");
    hotkeyDescription3 = rdr.getString("\u0473");
    hotkeyDescription4 = rdr.getString("\u0474");
    hotkeyDescription5 = rdr.getString("\u0475");
    hotkeyDescription6 = rdr.getString("\u0476");
    hotkeyDescription7 = rdr.getString("\u0477");
    hotkeyDescription8 = rdr.getString("\u0478");
    hotkeyDescription9 = rdr.getString("\u0479");
    hotkeyDescription10 = rdr.getString("\u047a");
    hotkeyDescription11 = rdr.getString("\u047b");
    hotkeyDescription12 = rdr.getString("\u047c");
    hotkeyDescription13 = rdr.getString("\u047d");
    hotkeyListTitle = rdr.getString("\u047e");
    hotkeyDescriptionTitle = rdr.getString("\u047f");
    
    hotkeyName0 = rdr.getString("\u0480");
    hotkeyName1 = rdr.getString("\u0481");
    hotkeyName2 = rdr.getString("\u0482");
    hotkeyName3 = rdr.getString("\u0483");
    hotkeyName4 = rdr.getString("\u0484");
    hotkeyName5 = rdr.getString("\u0485");
    hotkeyName6 = rdr.getString("\u0486");
    hotkeyName7 = rdr.getString("\u0487");
    hotkeyName8 = rdr.getString("\u0488");
    hotkeyName9 = rdr.getString("\u0489");
    hotkeyName10 = rdr.getString("\u048a");
    hotkeyName11 = rdr.getString("\u048b");
    hotkeyName12 = rdr.getString("\u048c");
    hotkeyName13 = rdr.getString("\u048d");
    
    toggleSLabel = rdr.getString("\u0500");
    keymodeLabel = rdr.getString("\u0501");
    currentHotkeyTitle = rdr.getString("\u0502");
    clearHotkeyText = rdr.getString("\u0503");
    defaultHotkeyText = rdr.getString("\u0504");
    newHotkeyTitle = rdr.getString("\u0505");
    assignHotkeyText = rdr.getString("\u0506");
    resetAllHotkeysText = rdr.getString("\u0507");
    
    hotkeyTestTitle = rdr.getString("\u0510");
    editHotkeyText = rdr.getString("\u0511");
    nodeName = rdr.getString("\u0512");
    menuTitle = rdr.getString("\u0513");

    // online help base path
    textfT = rdr.getString("HELPBASE");
    
    noteLabel = rdr.getString("\u0520");
    killLabel = rdr.getString("\u0521");
    closeLabel = rdr.getString("\u0522");
    actionsTitle = rdr.getString("\u0523");
    optionsTitle = rdr.getString("\u0524");
    borderTitle = rdr.getString("\u0525");
    listLabel = rdr.getString("\u0526");
    nameLabel = rdr.getString("\u0527");
    valueColumn = rdr.getString("\u0528");
    valueLabel = rdr.getString("\u0529");
    okLabel = rdr.getString("\u0530");
    cancelLabel = rdr.getString("\u0531");
    placeholderName = rdr.getString("\u0532");
    checkTitle = rdr.getString("\u0533");
    okButton = rdr.getString("\u0534");
    versionGroup = rdr.getString("\u0535");
    systemInfoGroup = rdr.getString("\u0536");
    javaInfoLabel = rdr.getString("\u0540");
    javaVendorLabel = rdr.getString("\u0541");

    javaVersionLabel = rdr.getString("\u0550");
    vmNameLabel = rdr.getString("\u0551");
    osArchLabel = rdr.getString("\u0552");
    usedMemoryLabel = rdr.getString("\u0553");
    availableSpaceLabel = rdr.getString("\u0554");
    processorCountLabel = rdr.getString("\u0560");
    textgt = rdr.getString("\u0561");
    textgu = rdr.getString("\u0562");
    configLabel = rdr.getString("\u0563");
    workingDirLabel = rdr.getString("\u0564");
    trialInfoLabel = rdr.getString("\u0565");

    // These constructors must stay after the assignments of textgt and textgu. Moving them earlier
    // would pass null, on a first run, as the first argument to all seven validators.
    clientSession = new PatternValidator(textgu, true);
    sessionOptions = new RangedNumberValidator(textgt, true, false);
    sessionOptionsSecure = new RangedNumberValidator(textgt, true, true);
    // The four trace panel validators share textgu and the second argument true. The third
    // argument alternates false and true, and the last argument is 1 for the first pair and 2 for
    // the Alt pair.
    tracePanelOptions = new QualifiedNameValidator(textgu, true, false, 1);
    tracePanelOptionsSecure = new QualifiedNameValidator(textgu, true, true, 1);
    tracePanelOptionsAlt = new QualifiedNameValidator(textgu, true, false, 2);
    tracePanelOptionsAltSecure = new QualifiedNameValidator(textgu, true, true, 2);

    sslProtocolsLabel = rdr.getString("\u0570");
    level1Label = rdr.getString("\u0571");
    // Slot 0 is filled from a key that follows the other eight in the bundle's sequence, so slot
    // order and key order differ. A new item needs the allocation size raised as well as a new
    // assignment.
    itemsC = new String[9];
    itemsC[0] = rdr.getString("\u057a");
    itemsC[1] = rdr.getString("\u0572");
    itemsC[2] = rdr.getString("\u0573");
    itemsC[3] = rdr.getString("\u0574");
    itemsC[4] = rdr.getString("\u0575");
    itemsC[5] = rdr.getString("\u0576");
    itemsC[6] = rdr.getString("\u0577");
    itemsC[7] = rdr.getString("\u0578");
    itemsC[8] = rdr.getString("\u0579");

    // Loading continues after the validator block. A missing key from here on leaves the remaining
    // labels null even though the validators were already built.
    level2Label = rdr.getString("\u057b");
    level3Label = rdr.getString("\u057c");
    level0Label = rdr.getString("\u057d");
    detailsGroup = rdr.getString("\u057e");
    feature0Label = rdr.getString("\u057f");
    feature1Label = rdr.getString("\u0580");
    feature2Label = rdr.getString("\u0581");
    feature3Label = rdr.getString("\u0582");
    feature4Label = rdr.getString("\u0583");
    feature5Label = rdr.getString("\u0585");
    feature6Label = rdr.getString("\u0586");

    feature7Label = rdr.getString("\u0590");
    feature8Label = rdr.getString("\u0591");
    feature9Label = rdr.getString("\u0592");
    extraInfoLabel = rdr.getString("\u0593");
    aboutTitle = rdr.getString("\u0594");
    secureTitleSuffix = rdr.getString("\u0595");
    traceTitleSuffix = rdr.getString("\u0596");
    selectTitle = rdr.getString("\u0597");
    selectLabel = rdr.getString("\u0598");
    minusButtonText = rdr.getString("\u0599");
    deleteButtonText = rdr.getString("\u059a");
    windowsLabel = rdr.getString("\u059b");
    navigateMinusLabel = rdr.getString("\u059c");
    deleteLabel = rdr.getString("\u059d");
    timeoutTitle = rdr.getString("\u059e");
    timeoutPrompt = rdr.getString("\u059f");
    disconnectLabel = rdr.getString("\u05a0");
    continueLabel = rdr.getString("\u05a1");

  }


  /**
   * Opens relDocumentName in a new browser window through the registered applet's context and
   * returns true once the request is handed over. It returns false when no applet is registered,
   * and the URL is not parsed in that case. new URL(String) has no base here, so the name must be
   * an absolute URL; a relative name throws MalformedURLException, which is caught and reported as
   * false.
   */
  public static boolean showDocument2(String relDocumentName) {
    try {
      // The registered object is cast to Applet, and only MalformedURLException is caught below.
      // An object of another type under "applet" raises ClassCastException to the caller instead
      // of returning false.
      Applet applet = (Applet) Registry.lookup("applet");
      if (applet != null) {
        // The "_blank" target asks the browser to show the document in a new unnamed window on
        // each call.
        applet.getAppletContext().showDocument(new URL(relDocumentName), "_blank");
        return true;
      }
      return false;
    }
    catch(MalformedURLException e) {
      // Reports the failure on standard error and does not rethrow, so callers see only the false
      // result.
      System.err.println("Error showing document " + e.getLocalizedMessage());
      return false;
    }
  }


  /**
   * Builds the help path as the help base prefix plus the document name. It adds "#" and the
   * anchor only when an anchor is given and PlatformInfo.isUnixReserved() returns true; otherwise
   * the anchor is dropped. For example, a prefix of "help/", document "index.html" and anchor
   * "proxy" give "help/index.html#proxy" when that check passes. The path is resolved against the
   * applet's document base, so it may be relative.
   */
  static boolean showHelpAnchor(String document, String anchor) {
    try {
      Applet applet = (Applet) Registry.lookup("applet");
      // If initialize has not run, textfT is null and Java string concatenation yields "null"
      // followed by the document name, so the help base must be loaded first.
      String helpDocument = textfT+document;
      if (anchor != null && PlatformInfo.isUnixReserved())
        helpDocument += '#' + anchor;
      // The applet is checked only after the path is built. With no registered applet the method
      // returns false without constructing a URL, so a malformed path is never detected then.
      if (applet != null) {
        // A fixed window name is passed as the target instead of "_blank", so repeated help
        // requests go to the same named browser window rather than opening new ones.
        applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), helpDocument),
          "HOBHelp");
        return true;
      }
      return false;
    }
    catch(MalformedURLException e) {
      // As in showDocument2, a bad URL is only printed to standard error and turned into a false
      // result.
      System.err.println("Error showing document " + e.getLocalizedMessage());
      return false;
    }
  }


  /**
   * Passes a null anchor, so showHelpAnchor never adds a "#" fragment and the page opens at its
   * top.
   */
  public static boolean showHelpPage(String document) {
    return showHelpAnchor(document, null);
  }

    //=========================
    // Auxiliary data processing methods

    public static void appendLines(String[] lines, StringBuffer sb) {
      // Appends each non-null element of lines to sb and skips null elements without adding a
      // separator. A null lines array throws NullPointerException when its length is read. A
      // buffer that already holds text on entry gets a newline before the first appended line.
      for (int i = 0; i < lines.length; i++) {
        if (lines[i] != null) {
          // The newline depends on whether sb is empty, not on the loop index. For example, {"a",
          // null, "b"} into an empty buffer gives "a\nb". {"", "b"} gives just "b", because the
          // empty first element leaves the buffer empty and so no newline is added before "b".
          if (sb.length() != 0) {
            sb.append('\n');
          }
          sb.append(lines[i]);
        }
      }
    }


    /**
     * Starts from a fresh buffer, so the result never begins with a newline. An empty array, or
     * one holding only nulls, gives "".
     */
    public static String joinLines(String[] lines) {
      StringBuffer sb = new StringBuffer();
      appendLines(lines, sb);
      return sb.toString();
    }


  /**
   * Splits a size at its first " x " and returns a two-element array of width and height. It
   * returns null when the separator is absent, for example "1024x768" without spaces. Each side
   * goes to CoreUtils.parseIntOrDefault with 800 for the width and 600 for the height as the
   * fallback arguments. A null size throws NullPointerException at indexOf.
   */
  public static int[] parseSize(String size) {
    int delim = size.indexOf(" x ");
    if (delim < 0)
      return null;
    // The width is everything before the separator and the height starts three characters after
    // it, the length of " x ". For example, "1280 x 1024" has the separator at 4, so the width is
    // "1280" and the height is "1024".
    return new int[] {
        CoreUtils.parseIntOrDefault(size.substring(0, delim), 800),
        CoreUtils.parseIntOrDefault(size.substring(delim + 3), 600)
    };
  }
}
