package hob.hltc;

import app.io.NumberUtil;
import app.io.PlatformInfo;
import app.tools.AppHelper;
import app.tools.Registry;
import hob.util.ClientSession;
import hob.util.SessionOptions;
import hob.util.TracePanelOptions;

import java.applet.Applet;
import java.awt.Insets;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

public class RdpConstants
{
  /**
   * Relative path under the platform data directory. It is used both for AppHelper.init and to
   * build AppHelper.homeDir.
   */
  static final String relativeDir = "hob"+File.separator+"jwt";
  public static final Insets insets = new Insets(0, 160, 0, 451);

  /**
   * Parameter names. Other code may look them up by position, so new names should be appended at
   * the end rather than inserted, which would shift every later index. The marker at COLORDEPTH
   * gives the index for orientation.
   */
  static final String[] configKeys = {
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

  static boolean initialized;
  static String texte;
  static String textf;
  static String textg;
  static String texth;
  static String texti;
  static String textj;
  static String textk;
  static String textl;
  static String textm;
  static String textn;
  static String texto;
  static String textp;
  static String textq;
  static String textr;
  static String texts;
  static String textt;
  static String textu;
  public static String[] itemsv;

  static String textw;
  static String textx;
  static String texty;
  static String textz;
  static String textA;
  static String textB;
  static String[] itemsC;
  static String textD;
  static String textE;
  static String textF;
  static String textG;
  static String textH;
  static String textI;
  static String textJ;
  static String textK;
  static String textL;
  static String textM;
  static String textN;

  /**
   * Every entry must use the "W x H" form that parseSize expects. An entry without " x " makes
   * parseSize return null.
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

  static String textP;
  static String textQ;
  static String textR;
  static String textS;
  static String textT;
  static String textU;
  static String textV;
  static String textW;
  static String textX;
  static String textY;
  static String textZ;
  static String textaa;
  static String textab;
  static String textac;
  static String textad;
  static String textae;
  static String textaf;
  static String textag;
  static String textah;
  static String[] itemsai;
  static String textaj;
  static String[] itemsak;
  static String textal;
  static String textam;
  static String textan;
  static String textao;
  static String textap;
  static String textaq;
  static String textar;
  static String textas;
  static String textat;
  static String textau;
  static String textav;
  static String textaw;
  static String[] itemsax;
  static String[] itemsay;
  static String[] itemsaz;
  static String[] itemsaA;
  static String[] itemsaB;
  static String[] itemsaC;
  static String[] itemsaD;
  static String[] itemsaE;
  static String[] itemsaF;
  static String[] itemsaG;
  static String textaH;
  static String textaI;
  static String textaJ;
  static String[] itemsaK;
  static String[] itemsaL;
  static String[] itemsaM;
  static String[] itemsaN;
  static String[] itemsaO;
  static String textaP;
  static String textaQ;
  static String textaR;
  static String[] itemsaS;
  static String textaT;
  static String textaU;
  static String textaV;
  static String textaW;
  static String textaX;
  static String textaY;
  static String textaZ;
  static String textba;
  static String textbb;
  static String textbc;
  static String textbd;
  static String textbe;
  static String textbf;
  static String textbg;
  static String textbh;
  static String textbi;
  static String textbj;
  static String textbk;
  static String textbl;
  static String textbm;
  static String textbn;
  static String textbo;
  static String textbp;
  static String textbq;
  static String textbr;
  static String textbs;
  static String textbt;
  static String textbu;
  static String textbv;
  static String textbw;
  static String textbx;
  static String textby;
  static String textbz;
  static String textbA;
  static String textbB;
  static String textbC;
  static String textbD;
  static String textbE;
  static String textbF;
  static String textbG;
  static String textbH;
  static String textbI;
  static String textbJ;
  static String textbK;
  static String textbL;
  static String textbM;
  static String textbN;
  static String textbO;
  static String textbP;
  static String textbQ;
  static String textbR;
  static String textbS;
  static String textbT;
  static String textbU;
  static String textbV;
  static String textbW;
  static String textbX;
  static String textbY;
  static String textbZ;
  static String textca;
  static String textcb;
  static String textcc;
  static String textcd;
  static String textce;
  static String textcf;
  static String textcg;
  static String textch;
  static String textci;
  static String textcj;
  static String textck;
  static String textcl;
  static String textcm;
  static String textcn;
  static String textco;
  static String textcp;
  static String textcq;
  static String textcr;
  static String textcs;
  static String textct;
  static String textcu;
  static String textcv;
  static String textcw;
  static String textcx;
  static String textcy;
  static String textcz;
  static String textcA;
  static String textcB;
  static String textcC;
  static String textcD;
  static String textcE;
  static String textcF;
  static String textcG;
  static String textcH;
  static String textcI;
  static String textcJ;
  static String textcK;
  static String textcL;
  static String textcM;
  static String textcN;
  static String textcO;
  static String textcP;
  static String textcQ;
  static String textcR;
  static String textcS;
  static String[] itemscT;
  static String[] itemscU;
  static String[] itemscV;
  static String[] itemscW;
  static String[] itemscX;
  static String[] itemscY;
  static String[] itemscZ;
  static String[] itemsda;
  static String[] itemsdb;
  static String[] itemsdc;
  static String[] itemsdd;
  static String[] itemsde;
  static String[] itemsdf;
  static String[] itemsdg;
  static String[] itemsdh;
  static String[] itemsdi;
  static String[] itemsdj;
  static String[] itemsdk;
  static String[] itemsdl;
  static String[] itemsdm;
  static String[] itemsdn;
  static String textdo;
  static String[] itemsdp;
  static String[] itemsdq;
  static String textdr;
  static String textds;
  static String textdt;
  static String textdu;
  static String textdv;
  static String textdw;
  static String textdx;
  static String textdy;
  static String textdz;
  static String textdA;
  static String textdB;
  static String textdC;
  static String textdD;
  static String textdE;
  static String textdF;
  static String textdG;
  static String textdH;
  static String textdI;
  static String textdJ;
  static String textdK;
  static String textdL;
  static String textdM;
  static String textdN;
  static String textdO;
  static String textdP;
  static String textdQ;
  static String textdR;
  static String[] sessionFields;
  static String textdT;
  static String textdU;
  static String textdV;
  static String textdW;
  static String textdX;
  static String textdY;
  static String textdZ;
  static String textea;
  static String texteb;
  static String textec;
  static String texted;
  static String textee;
  static String textef;
  static String texteg;
  static String texteh;
  static String textei;
  static String textej;
  static String textek;
  static String textel;
  static String textem;
  static String texten;
  static String texteo;
  static String textep;
  static String texteq;
  static String texter;
  static String textes;
  static String textet;
  static String texteu;
  static String textev;
  static String textew;
  static String textex;
  static String textey;
  static String textez;
  static String texteA;
  static String texteB;
  static String texteC;
  static String texteD;
  static String texteE;
  static String texteF;
  static String texteG;
  static String texteH;
  static String texteI;
  static String texteJ;
  static String texteK;
  static String texteL;
  static String texteM;
  static String texteN;
  static String texteO;
  static String texteP;
  static String texteQ;
  static String texteR;
  static String texteS;
  static String texteT;
  static String texteU;
  static String texteV;
  static String texteW;
  static String texteX;
  static String texteY;
  static String texteZ;
  static String textfa;
  static String textfb;
  static String textfc;
  static String textfd;
  static String textfe;
  static String textff;
  static String textfg;
  static String textfh;
  static String textfi;
  static String textfj;
  static String textfk;
  static String textfl;
  static String textfm;
  static String textfn;
  static String textfo;
  static String textfp;
  static String textfq;
  static String textfr;
  static String textfs;
  static String textft;
  static String textfu;
  static String textfv;
  static String textfw;
  static String textfx;
  static String textfy;
  static String textfz;
  static String textfA;
  static String textfB;
  static String textfC;
  static String textfD;
  static String textfE;
  static String textfF;
  static String textfG;
  static String textfH;
  static String textfI;
  static String textfJ;
  static String textfK;
  static String textfL;
  static String textfM;
  static String textfN;
  static String textfO;
  static String textfP;
  static String textfQ;
  static String textfR;
  static String textfS;
  static String textfT;
  static String textfU;
  static String textfV;
  static String textfW;
  static String textfX;
  static String textfY;
  static String textfZ;
  static String textga;
  static String textgb;
  static String textgc;
  static String textgd;
  static String textge;
  static String textgf;
  static String textgg;
  static String textgh;
  static String textgi;
  static String textgj;
  static String textgk;
  static String textgl;
  static String textgm;
  public static String textgn;
  public static String textgo;
  public static String textgp;
  public static String textgq;
  public static String textgr;
  public static String textgs;
  public static String textgt;
  public static String textgu;
  public static String textgv;
  public static String textgw;
  public static String textgx;
  public static String textgy;
  public static String textgz;
  public static String textgA;
  public static String textgB;
  public static String textgC;
  public static String textgD;
  public static String textgE;
  public static String textgF;


  public static ClientSession clientSession;
  public static SessionOptions sessionOptions;
  public static SessionOptions sessionOptionsSecure;
  public static TracePanelOptions tracePanelOptions;
  public static TracePanelOptions tracePanelOptionsSecure;
  public static TracePanelOptions tracePanelOptionsAlt;
  public static TracePanelOptions tracePanelOptionsAltSecure;

  /**
   * Each array holds a {minimum, maximum} pair. These arrays are public and mutable, so a change
   * made by any caller is seen everywhere.
   */
  public static Integer[] screenWidthRange = {new Integer(0), new Integer(65535)};
  public static Integer[] screenHeightRange = {new Integer(300), new Integer(32767)};
  public static Integer[] colorDepthRange = {new Integer(200), new Integer(32767)};
  public static Integer[] refreshRateRange = {new Integer(10), new Integer(400)};


  /**
   * The path is computed again on every call. It is not cached.
   */
  static String getDataDirectory() {
    return PlatformInfo.getDataDir()+File.separator+relativeDir;
  }

  /**
   * Loads every resource string and builds the session and trace option objects once per class
   * loader. The method is synchronized, and initialized is set only after loadResources returns. A
   * concurrent caller therefore waits rather than reading half-filled fields. If loading throws,
   * the flag stays false and the next call tries the whole sequence again.
   */
  public static synchronized void initialize() {
    //--- already initialized?
    if (initialized)
      return;

    //--- define the home directory
    AppHelper.init(null, null, relativeDir);
    // This overwrites whatever home directory AppHelper.init chose, so this assignment must stay
    // after the init call. Moving it before init would let init replace the data directory path.
    AppHelper.homeDir = getDataDirectory();

    //--- load resource file
    loadResources((Locale) null);

    // Set last on purpose. Setting it before loadResources would make later calls return while the
    // text fields might still be null.
    initialized = true;
  }

  /**
   * Every field read here comes from one bundle. A key missing from it makes getString or
   * getStringArray throw MissingResourceException, and the rest of the fields stay unset. The
   * order is binding in two places. The sessionFields array copies textdr to textdx by value, so
   * those must be loaded before it. The option objects are built from textgt and textgu, so those
   * must be loaded first too.
   */
  private static void loadResources(Locale locale) {
    //--- Load resources
    ResourceBundle rdr = AppHelper.loadBundle("hob.hltc.JHLTCres01", locale);

    texte = rdr.getString("\u0102");
    textf = rdr.getString("\u0103");
    textg = rdr.getString("\u0106");
    texth = rdr.getString("\u0107");
    texti = rdr.getString("\u0110");
    textj = rdr.getString("\u0276");
    textk = rdr.getString("\u0118");
    textl = rdr.getString("\u0119");
    textm = rdr.getString("\u0121");
    textn = rdr.getString("\u0122");
    texto = rdr.getString("\u0123");
    textp = rdr.getString("\u0124");
    textq = rdr.getString("\u0125");
    textr = rdr.getString("\u0126");
    texts = rdr.getString("\u0127");
    textt = rdr.getString("\u0128");
    textu = rdr.getString("\u0129");
    textw = rdr.getString("\u0141");
    textx = rdr.getString("\u0142");
    texty = rdr.getString("\u0143");
    textz = rdr.getString("\u0144");
    textP = rdr.getString("\u0151");
    textQ = rdr.getString("\u0153");
    textR = rdr.getString("\u0154");
    textS = rdr.getString("\u0155");
    textT = rdr.getString("\u0157");
    textU = rdr.getString("\u0158");
    textV = rdr.getString("\u0159");
    textW = rdr.getString("\u015a");
    textX = rdr.getString("\u0160");
    textY = rdr.getString("\u0161");
    textZ = rdr.getString("\u0162");
    textaa = rdr.getString("\u0163");
    textab = rdr.getString("\u0164");
    textac = rdr.getString("\u0171");
    textad = rdr.getString("\u0172");
    textae = rdr.getString("\u0173");
    textaf = rdr.getString("\u0174");
    textag = rdr.getString("\u0330");
    textah = rdr.getString("\u0177");
    textaj = rdr.getString("\u0179");
    textal = rdr.getString("\u0180");
    textam = rdr.getString("\u0181");
    textan = rdr.getString("\u0182");
    textao = rdr.getString("\u0331");
    textap = rdr.getString("\u0183");
    textaq = rdr.getString("\u0184");
    textar = rdr.getString("\u0185");
    textas = rdr.getString("\u0186");
    textat = rdr.getString("\u0187");
    textav = rdr.getString("\u0188");
    textaw = rdr.getString("\u034e");
    textaH = rdr.getString("\u0207");
    textaI = rdr.getString("\u0208");
    textaJ = rdr.getString("\u0209");
    textau = rdr.getString("\u0327");
    itemsv = rdr.getStringArray("\u0135");
    itemsai = rdr.getStringArray("\u0178");
    itemsak = rdr.getStringArray("\u0350");
    itemsax = rdr.getStringArray("\u0190");
    itemsay = rdr.getStringArray("\u0275");
    itemsaz = rdr.getStringArray("\u0196");
    itemsaA = rdr.getStringArray("\u0197");
    itemsaB = rdr.getStringArray("\u0198");
    itemsaC = rdr.getStringArray("\u0199");
    itemsaD = rdr.getStringArray("\u0200");
    itemsaE = rdr.getStringArray("\u0202");
    itemsaF = rdr.getStringArray("\u0203");
    itemsaG = rdr.getStringArray("\u0204");
    itemsaK = rdr.getStringArray("\u0210");
    itemsaL = rdr.getStringArray("\u0211");
    itemsaM = rdr.getStringArray("\u0213");
    itemsaN = rdr.getStringArray("\u0328");
    itemsaO = rdr.getStringArray("\u0329");
    textaP = rdr.getString("\u0214");
    textaQ = rdr.getString("\u0215");
    textaR = rdr.getString("\u0216");
    itemsaS = rdr.getStringArray("\u0217");
    textaT = rdr.getString("\u0218");
    textaU = rdr.getString("\u0219");
    textaV = rdr.getString("\u0257");
    textaW = rdr.getString("\u03b1");
    textaX = rdr.getString("\u03b2");
    textaY = rdr.getString("\u03b3");
    textaZ = rdr.getString("\u03b4");
    textba = rdr.getString("\u03b5");
    textbb = rdr.getString("\u03b6");
    textbc = rdr.getString("\u0261");
    textbd = rdr.getString("\u0262");
    textbe = rdr.getString("\u0265");
    textbf = rdr.getString("\u0266");
    textbg = rdr.getString("\u0267");
    textbh = rdr.getString("\u0268");
    textbi = rdr.getString("\u0269");
    textbj = rdr.getString("\u0270");
    textbk = rdr.getString("\u0280");
    textbl = rdr.getString("\u0277");
    textbm = rdr.getString("\u0278");
    textbn = rdr.getString("\u0279");
    textbo = rdr.getString("\u0281");
    textbp = rdr.getString("\u0282");
    textbq = rdr.getString("\u0283");
    textbr = rdr.getString("\u0284");
    textbs = rdr.getString("\u0285");
    textbt = rdr.getString("\u0286");
    textbu = rdr.getString("\u0287");
    textbv = rdr.getString("\u0288");
    textbw = rdr.getString("\u0333");
    textbx = rdr.getString("\u0289");
    textby = rdr.getString("\u0290");
    textbz = rdr.getString("\u0291");
    textbA = rdr.getString("\u03a2");
    textbB = rdr.getString("\u03a3");
    textbC = rdr.getString("\u03a4");
    textbD = rdr.getString("\u0352");
    textbE = rdr.getString("\u0354");
    textbF = rdr.getString("\u0355");
    textbG = rdr.getString("\u0356");
    textbH = rdr.getString("\u039f");
    textbI = rdr.getString("\u0357");
    textbJ = rdr.getString("\u0358");
    textbK = rdr.getString("\u0359");
    textbL = rdr.getString("\u035a");
    textbM = rdr.getString("\u035b");
    textbN = rdr.getString("\u035c");
    textbO = rdr.getString("\u035d");
    textbP = rdr.getString("\u0292");
    textbQ = rdr.getString("\u0293");
    textbR = rdr.getString("\u0294");
    textbS = rdr.getString("\u036a");
    textbT = rdr.getString("\u035e");
    textbU = rdr.getString("\u0369");
    textbV = rdr.getString("\u0295");
    textbW = rdr.getString("\u0296");
    textbX = rdr.getString("\u0297");
    textbY = rdr.getString("\u0298");
    textbZ = rdr.getString("\u0299");
    textca = rdr.getString("\u029a");
    textcb = rdr.getString("\u0300");
    textcc = rdr.getString("\u0301");
    textcd = rdr.getString("\u0302");
    textce = rdr.getString("\u0303");
    textcf = rdr.getString("\u0304");
    textcg = rdr.getString("\u0305");
    textch = rdr.getString("\u0306");
    textci = rdr.getString("\u0307");
    textcj = rdr.getString("\u0308");
    textck = rdr.getString("\u0309");
    textcl = rdr.getString("\u0310");
    textcm = rdr.getString("\u0311");
    textcn = rdr.getString("\u03a6");
    textco = rdr.getString("\u0312");
    textcp = rdr.getString("\u0313");
    textcq = rdr.getString("\u0314");
    textcr = rdr.getString("\u0315");
    textcs = rdr.getString("\u0316");
    textct = rdr.getString("\u0317");
    textcu = rdr.getString("\u0318");
    textcv = rdr.getString("\u0319");
    textcw = rdr.getString("\u0320");
    textcx = rdr.getString("\u0321");
    textcy = rdr.getString("\u0322");
    textcz = rdr.getString("\u0323");
    textcA = rdr.getString("\u0324");
    textcB = rdr.getString("\u03a7");
    textcC = rdr.getString("\u035f");
    textcD = rdr.getString("\u0360");
    textcE = rdr.getString("\u0361");
    textcF = rdr.getString("\u0362");
    textcG = rdr.getString("\u0363");
    textcH = rdr.getString("\u0364");
    textcI = rdr.getString("\u0365");
    textcJ = rdr.getString("\u0366");
    textcK = rdr.getString("\u0367");
    textcL = rdr.getString("\u0368");
    textcM = rdr.getString("\u03a8");
    textcN = rdr.getString("\u03a9");
    textcO = rdr.getString("\u03aa");
    textcP = rdr.getString("\u03ab");
    textcQ = rdr.getString("\u03ac");
    textcR = rdr.getString("\u03ad");
    textcS = rdr.getString("\u03ae");
    itemscT = rdr.getStringArray("\u0335");
    itemscU = rdr.getStringArray("\u0336");
    itemscV = rdr.getStringArray("\u0337");
    itemscW = rdr.getStringArray("\u0338");
    itemscX = rdr.getStringArray("\u0339");
    itemscY = rdr.getStringArray("\u033a");
    itemscZ = rdr.getStringArray("\u033b");
    itemsda = rdr.getStringArray("\u033c");
    itemsdb = rdr.getStringArray("\u03b0");
    itemsdc = rdr.getStringArray("\u033d");
    itemsdd = rdr.getStringArray("\u033e");
    itemsde = rdr.getStringArray("\u033f");
    itemsdf = rdr.getStringArray("\u0340");
    itemsdg = rdr.getStringArray("\u0341");
    itemsdh = rdr.getStringArray("\u0342");
    itemsdi = rdr.getStringArray("\u0343");
    itemsdj = rdr.getStringArray("\u0344");
    itemsdk = rdr.getStringArray("\u0345");
    itemsdl = rdr.getStringArray("\u0346");
    itemsdm = rdr.getStringArray("\u0348");
    itemsdn = rdr.getStringArray("\u0347");
    textdo = rdr.getString("\u034c");
    itemsdp = rdr.getStringArray("\u036b");
    itemsdq = rdr.getStringArray("\u036f");
    textdr = rdr.getString("\u038d");
    textds = rdr.getString("\u0375");
    textdt = rdr.getString("\u0376");
    textdu = rdr.getString("\u0377");
    textdv = rdr.getString("\u0378");
    textdw = rdr.getString("\u0379");
    textdx = rdr.getString("\u037a");
    textdy = rdr.getString("\u037b");
    textdz = rdr.getString("\u037c");
    textdA = rdr.getString("\u037d");
    textdB = rdr.getString("\u037e");
    textdC = rdr.getString("\u037f");
    textdD = rdr.getString("\u0380");
    textdE = rdr.getString("\u0381");
    textdF = rdr.getString("\u0382");
    textdG = rdr.getString("\u0383");
    textdH = rdr.getString("\u0384");
    textdI = rdr.getString("\u0385");
    textdJ = rdr.getString("\u0386");
    // This and the next few lines re-read keys already loaded a few lines above into the same
    // field. Each read yields the same value again, so moving or dropping one of these lines does
    // not change the result.
    textdE = rdr.getString("\u0381");
    textdK = rdr.getString("\u0388");
    textds = rdr.getString("\u0375");
    textdL = rdr.getString("\u0389");
    textdu = rdr.getString("\u0377");
    textdM = rdr.getString("\u038a");
    textdN = rdr.getString("\u038b");
    textdO = rdr.getString("\u038c");
    textdr = rdr.getString("\u038d");
    textdP = rdr.getString("\u039d");
    textdQ = rdr.getString("\u039e");
    textdR = rdr.getString("\u038e");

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
    
    textdT = rdr.getString("\u03a0");
    textdU = rdr.getString("\u0400");
    textdV = rdr.getString("\u0401");
    textdW = rdr.getString("\u0402");
    textdX = rdr.getString("\u0403");
    textdY = rdr.getString("\u0404");
    textdZ = rdr.getString("\u0405");
  
    textea = rdr.getString("\u0410");
    texteb = rdr.getString("\u0411");
    textec = rdr.getString("\u0412");
    texted = rdr.getString("\u0413");
    textee = rdr.getString("\u0414");
    textef = rdr.getString("\u0415");
    
    texteg = rdr.getString("\u0420");
    texteh = rdr.getString("\u0421");
    textei = rdr.getString("\u0422");
    textej = rdr.getString("\u0423");
    textek = rdr.getString("\u0424");
    textel = rdr.getString("\u0425");
    textem = rdr.getString("\u0426");
    
    texten = rdr.getString("\u0430");
    texteo = rdr.getString("\u0431");
    textep = rdr.getString("\u0432");
    texteq = rdr.getString("\u0433");
    texter = rdr.getString("\u0434");
    textes = rdr.getString("\u0435");
    
    textet = rdr.getString("\u0440");
    texteu = rdr.getString("\u0441");
    textev = rdr.getString("\u0442");
    textew = rdr.getString("\u0443");
    textex = rdr.getString("\u0444");
    textey = rdr.getString("\u0445");
    textez = rdr.getString("\u0446");
    texteA = rdr.getString("\u0447");
    texteB = rdr.getString("\u0448");
    texteC = rdr.getString("\u0449");
    texteD = rdr.getString("\u044a");
    texteE = rdr.getString("\u044b");
    texteF = rdr.getString("\u044c");
    texteG = rdr.getString("\u044d");
    texteH = rdr.getString("\u044e");
    texteI = rdr.getString("\u0450");
    texteJ = rdr.getString("\u044f");
    texteK = rdr.getString("\u0451");
    texteL = rdr.getString("\u0452");
    texteM = rdr.getString("\u0453");
    texteN = rdr.getString("\u0454");
    texteO = rdr.getString("\u0455");
    texteP = rdr.getString("\u0456");
    texteQ = rdr.getString("\u0457");
    texteR = rdr.getString("\u0458");
    texteS = rdr.getString("\u0459");
    texteT = rdr.getString("\u045a");
    texteU = rdr.getString("\u045b");
    texteV = rdr.getString("\u0460");
    texteW = rdr.getString("\u0461");
    texteX = rdr.getString("\u0462");
    texteY = rdr.getString("\u0463");
    texteZ = rdr.getString("\u0464");
    
    textfa = rdr.getString("\u0465");
    textfb = rdr.getString("\u0466");
    textfc = rdr.getString("\u0467");
    
    textfd = rdr.getString("\u0470");
    textfe = rdr.getString("\u0471");
    textff = rdr.getString("\u0472");
    textfg = rdr.getString("\u0473");
    textfh = rdr.getString("\u0474");
    textfi = rdr.getString("\u0475");
    textfj = rdr.getString("\u0476");
    textfk = rdr.getString("\u0477");
    textfl = rdr.getString("\u0478");
    textfm = rdr.getString("\u0479");
    textfn = rdr.getString("\u047a");
    textfo = rdr.getString("\u047b");
    textfp = rdr.getString("\u047c");
    textfq = rdr.getString("\u047d");
    textfr = rdr.getString("\u047e");
    textfs = rdr.getString("\u047f");
    
    textft = rdr.getString("\u0480");
    textfu = rdr.getString("\u0481");
    textfv = rdr.getString("\u0482");
    textfw = rdr.getString("\u0483");
    textfx = rdr.getString("\u0484");
    textfy = rdr.getString("\u0485");
    textfz = rdr.getString("\u0486");
    textfA = rdr.getString("\u0487");
    textfB = rdr.getString("\u0488");
    textfC = rdr.getString("\u0489");
    textfD = rdr.getString("\u048a");
    textfE = rdr.getString("\u048b");
    textfF = rdr.getString("\u048c");
    textfG = rdr.getString("\u048d");
    
    textfH = rdr.getString("\u0500");
    textfI = rdr.getString("\u0501");
    textfJ = rdr.getString("\u0502");
    textfK = rdr.getString("\u0503");
    textfL = rdr.getString("\u0504");
    textfM = rdr.getString("\u0505");
    textfN = rdr.getString("\u0506");
    textfO = rdr.getString("\u0507");
    
    textfP = rdr.getString("\u0510");
    textfQ = rdr.getString("\u0511");
    textfR = rdr.getString("\u0512");
    textfS = rdr.getString("\u0513");

    // online help base path
    textfT = rdr.getString("HELPBASE");
    
    textfU = rdr.getString("\u0520");
    textfV = rdr.getString("\u0521");
    textfW = rdr.getString("\u0522");
    textfX = rdr.getString("\u0523");
    textfY = rdr.getString("\u0524");
    textfZ = rdr.getString("\u0525");
    textga = rdr.getString("\u0526");
    textgb = rdr.getString("\u0527");
    textgc = rdr.getString("\u0528");
    textgd = rdr.getString("\u0529");
    textge = rdr.getString("\u0530");
    textgf = rdr.getString("\u0531");
    textgg = rdr.getString("\u0532");
    textgh = rdr.getString("\u0533");
    textgi = rdr.getString("\u0534");
    textgj = rdr.getString("\u0535");
    textgk = rdr.getString("\u0536");
    textgl = rdr.getString("\u0540");
    textgm = rdr.getString("\u0541");

    textgn = rdr.getString("\u0550");
    textgo = rdr.getString("\u0551");
    textgp = rdr.getString("\u0552");
    textgq = rdr.getString("\u0553");
    textgr = rdr.getString("\u0554");
    textgs = rdr.getString("\u0560");
    textgt = rdr.getString("\u0561");
    textgu = rdr.getString("\u0562");
    textgv = rdr.getString("\u0563");
    textgw = rdr.getString("\u0564");
    textgx = rdr.getString("\u0565");

    // These objects keep the text they receive when built here. A later change to textgt or textgu
    // does not reach them unless they are built again. The plain and Secure variants differ only
    // in the third boolean. The Alt variants pass 2 instead of 1 as the last argument.
    clientSession = new ClientSession(textgu, true);
    sessionOptions = new SessionOptions(textgt, true, false);
    sessionOptionsSecure = new SessionOptions(textgt, true, true);
    tracePanelOptions = new TracePanelOptions(textgu, true, false, 1);
    tracePanelOptionsSecure = new TracePanelOptions(textgu, true, true, 1);
    tracePanelOptionsAlt = new TracePanelOptions(textgu, true, false, 2);
    tracePanelOptionsAltSecure = new TracePanelOptions(textgu, true, true, 2);

    textA = rdr.getString("\u0570");
    textB = rdr.getString("\u0571");
    // Fixed at nine slots, filled from individual keys instead of a single string array. Slot 0
    // comes from a key that sorts after the keys for slots 1 to 8. Adding an entry means enlarging
    // this array as well.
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

    textD = rdr.getString("\u057b");
    textE = rdr.getString("\u057c");
    textF = rdr.getString("\u057d");
    textG = rdr.getString("\u057e");
    textH = rdr.getString("\u057f");
    textI = rdr.getString("\u0580");
    textJ = rdr.getString("\u0581");
    textK = rdr.getString("\u0582");
    textL = rdr.getString("\u0583");
    textM = rdr.getString("\u0585");
    textN = rdr.getString("\u0586");

    textgy = rdr.getString("\u0590");
    textgz = rdr.getString("\u0591");
    textgA = rdr.getString("\u0592");
    textgB = rdr.getString("\u0593");
    textgC = rdr.getString("\u0594");
    textgD = rdr.getString("\u0595");
    textgE = rdr.getString("\u0596");
    textgF = rdr.getString("\u0597");

  }


  /**
   * The argument must be an absolute URL, since it is passed to new URL with no base. It opens in
   * a new browser window ("_blank"). The method returns false when no applet is registered, or
   * when the URL is malformed, in which case the error is also printed to stderr. Otherwise it
   * returns true. A ClassCastException from a non-Applet registry entry is not caught.
   */
  static boolean showDocument2(String relDocumentName) {
    try {
      Applet applet = (Applet) Registry.get("applet");
      if (applet != null) {
        applet.getAppletContext().showDocument(new URL(relDocumentName), "_blank");
        return true;
      }
      return false;
    }
    catch(MalformedURLException e) {
      System.err.println("Error showing document " + e.getLocalizedMessage());
      return false;
    }
  }


  /**
   * Resolves textfT + document against the applet's document base, so textfT (HELPBASE) may be
   * relative. All help pages share the named window "HOBHelp", so each request reuses that one
   * window. The anchor is appended only when PlatformInfo.isUnixReserved() is true. On every other
   * platform the page opens at its top and the anchor is ignored.
   */
  static boolean showHelpAnchor(String document, String anchor) {
    try {
      Applet applet = (Applet) Registry.get("applet");
      // textfT is set only by loadResources. Before initialize() has run, this concatenation
      // yields "null" followed by the document name.
      String helpDocument = textfT+document;
      if (anchor != null && PlatformInfo.isUnixReserved())
        helpDocument += '#' + anchor;
      if (applet != null) {
        applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), helpDocument),
          "HOBHelp");
        return true;
      }
      return false;
    }
    catch(MalformedURLException e) {
      System.err.println("Error showing document " + e.getLocalizedMessage());
      return false;
    }
  }


  /**
   * Opens the page with no anchor, and has the same false returns as showHelpAnchor.
   */
  public static boolean showHelpPage(String document) {
    return showHelpAnchor(document, null);
  }

    //=========================
    // Auxiliary data processing methods

    static void appendLines(String[] lines, StringBuffer sb) {
      for (int i = 0; i < lines.length; i++) {
        if (lines[i] != null) {
          if (sb.length() != 0) {
            sb.append('\n');
          }
          sb.append(lines[i]);
        }
      }
    }


    /**
     * Joins the lines with '\n', with no trailing newline. For {"a", null, "b"} it returns "a\nb".
     * An empty array, or one holding only nulls, gives "".
     */
    static String joinLines(String[] lines) {
      StringBuffer sb = new StringBuffer();
      appendLines(lines, sb);
      return sb.toString();
    }


  /**
   * Splits on the first " x " (space, x, space), the format used by screenSizes. For "1024 x 768"
   * the result is {1024, 768}. A value without that separator, such as "1024x768", gives null, so
   * callers must handle a null result. If a side is present but does not parse, that side alone
   * falls back: "abc x 768" gives {800, 768} and "1024 x " gives {1024, 600}. A null size throws
   * NullPointerException before any check.
   */
  public static int[] parseSize(String size) {
    int delim = size.indexOf(" x ");
    if (delim < 0)
      return null;
    // The height is read from delim + 3, the position just past the three-character separator. Any
    // text after the height, such as a second " x ", stays in the height part and goes to
    // parseIntOrDefault as it stands.
    return new int[] {
        NumberUtil.parseIntOrDefault(size.substring(0, delim), 800),
        NumberUtil.parseIntOrDefault(size.substring(delim + 3), 600)
    };
  }
}
