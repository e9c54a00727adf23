/*
 * Moves RDP session options between a settings store and a set of dialog controls in three passes.
 * applySettings fills each choice list with only the entries that the settings' option lists
 * allow, and sets the field formatters. loadSettings may be blocked by the session state or the
 * start mode; otherwise it sets control visibility through readFlags, selects each control from
 * the stored keys, fills the credentials and refreshes the size fields. storeSettings validates
 * the text fields and writes the controls back as keys. The private *Set flags written by
 * readFlags are shared state that loadCredentials and updateSizing read, so readFlags must run
 * before either of them.
 */
package hob.rdpsound;

import app.io.CoreUtils;
import hob.ui.CheckComponent;
import hob.ui.ComboComponent;
import hob.ui.PasswordComponent;
import hob.ui.TextComponent2;
import hob.ui.ValueHolder;
import hob.ui.WidgetFactory;
import hob.hltc.RdpConstants;

/**
 * Maps session options between RdpSettings2 and the dialog controls. applySettings fills the choice
 * lists, loadSettings copies stored values into the controls, and storeSettings writes the
 * controls back as settings keys.
 */
abstract class SessionOptionsMapper {

	/**
	 * Passed as the source argument to every RemoteSupport.checkResult call in storeSettings.
	 */
	protected ValueHolder credentialSource;

	protected CheckComponent	autoLogon;
	protected CheckComponent	singleSignOn;
	protected TextComponent2	userId;
	protected PasswordComponent	password;
	protected TextComponent2	domain;
	protected ComboComponent	keyboardLayout;
	protected ComboComponent	keyboardHook;
	protected CheckComponent	windowed;
	protected ComboComponent	windowType;
	protected CheckComponent	sessionSize;
	protected TextComponent2	sessionWidth;
	protected TextComponent2	sessionHeight;
	protected CheckComponent	screenRatio;
	protected TextComponent2	screenRatioX;
	protected TextComponent2	screenRatioY;
	protected ComboComponent	screenMode;
	protected CheckComponent	connectionBar;
	protected ComboComponent	colorDepth;
	protected ComboComponent	clipboard;
	protected ComboComponent	autoLdm;
	protected ComboComponent	audioOutDevice;
	protected ComboComponent	audioOutQuality;
	protected ComboComponent	audioInDevice;
	protected ComboComponent	audioInQuality;
	protected ComboComponent	autoMapPrinters;
	protected CheckComponent	prtRedirectHob;
	protected CheckComponent	prtRedirectMs;
	protected CheckComponent	twain;
	protected CheckComponent	smartCard;

	/**
	 * Filled by readFlags from whether each option is enabled. loadCredentials and updateSizing
	 * combine them with other conditions before passing them to RemoteSupport.setFlag, so they
	 * must be set before either runs. applySettings also sets domainSet.
	 */
	private boolean userIdSet;
	private boolean domainSet;
	private boolean ratioXSet;
	private boolean ratioYSet;
	private boolean widthSet;
	private boolean heightSet;

	/**
	 * Passed as the last argument to checkResult: ZERO for the three credential fields, ONE for
	 * the width, height and ratio fields.
	 */
	static final Integer ZERO = new Integer(0);
	static final Integer ONE = new Integer(1);
	
	
	/**
	 * Must run before loadSettings selects items, because each list holds only what is added here.
	 * A stored value whose entry was not added has no matching item. The order of the addItem2
	 * calls sets the display order of each list.
	 */
	protected void applySettings(RdpSettings2 settings)
	{
		// build keyboard layouts list
		String[] optlist = settings.getOptionList("KEYBOARDLAYOUT");
		String kid, kname;
		// keyboardLayouts is read as id/name pairs, so the pair count is half the length. Pair i
		// sits at 2i and 2i+1; for example, pair 3 is at indices 6 and 7. The name is matched
		// against the option list and the id is what gets added.
		int nlayouts = RdpConstants.keyboardLayouts.length >> 1;
		
		for (int i = 0; i < nlayouts; i++)
		{
			kid = RdpConstants.keyboardLayouts[(i << 1)];
			kname = RdpConstants.keyboardLayouts[(i << 1) + 1];
			if (RdpSettings2.listContains(optlist, kname, true))
				this.keyboardLayout.addItem2(kid);
		}
		
		// build keyboard hooks list
		optlist = settings.getOptionList("KEYBOARDHOOK");
		if (RdpSettings2.listContainsInt(optlist, 0))
			this.keyboardHook.addItem2(RdpConstants.noneOption);
		if (RdpSettings2.listContainsInt(optlist, 1))
			this.keyboardHook.addItem2(RdpConstants.keyboardHook1);
		if (RdpSettings2.listContainsInt(optlist, 2))
			this.keyboardHook.addItem2(RdpConstants.keyboardHook2);
		if (RdpSettings2.listContainsInt(optlist, 3))
			this.keyboardHook.addItem2(RdpConstants.keyboardHook3);
		
		// build windows types list
		optlist = settings.getOptionList("WINDOW");
		// Word options are matched ignoring case; numeric options go through listContainsInt.
		if (RdpSettings2.listContainsIgnoreCase(optlist, "maximized"))
			this.windowType.addItem2(RdpConstants.windowMaximized);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "fullscreen"))
			this.windowType.addItem2(RdpConstants.windowFullscreen);
		// Applet is offered only when the secure flag is set, the same condition loadSettings
		// checks before selecting it.
		if (settings.isSecureFlag() &&
			RdpSettings2.listContainsIgnoreCase(optlist, "applet"))
				this.windowType.addItem2(RdpConstants.windowApplet);
		// A frame option adds every predefined screen size string. storeSettings later finds that
		// string in screenSizes and parses it back into width and height.
		if (RdpSettings2.listContainsIgnoreCase(optlist, "frame"))
		{
			WidgetFactory.appendStrings(
				this.windowType, RdpConstants.screenSizes);
		}
		
		// build screen modes list
		optlist = settings.getOptionList("SCREEN");
		// Added in the order -1, 1, 2, 0, so the list does not follow numeric order.
		if (RdpSettings2.listContainsInt(optlist, -1))
			this.screenMode.addItem2(RdpConstants.screenModeMinusOne);
		if (RdpSettings2.listContainsInt(optlist, 1))
			this.screenMode.addItem2(RdpConstants.screenModeOne);
		if (RdpSettings2.listContainsInt(optlist, 2))
			this.screenMode.addItem2(RdpConstants.screenModeTwo);
		if (RdpSettings2.listContainsInt(optlist, 0))
			this.screenMode.addItem2(RdpConstants.screenModeZero);
		
		// build color depths list
		optlist = settings.getOptionList("COLORDEPTH");
		if (RdpSettings2.listContainsInt(optlist, 0))
			this.colorDepth.addItem2(RdpConstants.colorDepthDefault);
		if (RdpSettings2.listContainsInt(optlist, 8))
			this.colorDepth.addItem2(RdpConstants.colorDepth8);
		if (RdpSettings2.listContainsInt(optlist, 15))
			this.colorDepth.addItem2(RdpConstants.colorDepth15);
		if (RdpSettings2.listContainsInt(optlist, 16))
			this.colorDepth.addItem2(RdpConstants.colorDepth16);
		if (RdpSettings2.listContainsInt(optlist, 24))
			this.colorDepth.addItem2(RdpConstants.colorDepth24);
		if (RdpSettings2.listContainsInt(optlist, 32))
			this.colorDepth.addItem2(RdpConstants.colorDepth32);
		
		// clipboard
		optlist = settings.getOptionList("CLIPBOARD");
		if (RdpSettings2.listContainsInt(optlist, 2))
			this.clipboard.addItem2(RdpConstants.clipboardMode2);
		if (RdpSettings2.listContainsInt(optlist, 1))
			this.clipboard.addItem2(RdpConstants.clipboardMode1);
		if (RdpSettings2.listContainsInt(optlist, 0))
			this.clipboard.addItem2(RdpConstants.clipboardMode0);
		
		// AUTOLDM options
		optlist = settings.getOptionList("AUTOLDM");
		if (RdpSettings2.listContainsIgnoreCase(optlist, "ms"))
			this.autoLdm.addItem2(RdpConstants.autoLdmMs);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "hob"))
			this.autoLdm.addItem2(RdpConstants.autoLdmHob);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "no"))
			this.autoLdm.addItem2(RdpConstants.autoLdmNo);
		
		// audio devices
		optlist = settings.getOptionList("AUDIODEVOUT");
		if (RdpSettings2.listContainsIgnoreCase(optlist, "no"))
			this.audioOutDevice.addItem2(RdpConstants.noneOption);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "rdpsound"))
			this.audioOutDevice.addItem2(RdpConstants.audioRdpSound);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "hobaudio"))
			this.audioOutDevice.addItem2(RdpConstants.audioHobAudio);
		
		optlist = settings.getOptionList("AUDIOQUALITYOUT");
		if (RdpSettings2.listContainsIgnoreCase(optlist, "auto"))
			this.audioOutQuality.addItem2(RdpConstants.audioQualityAuto);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "min"))
			this.audioOutQuality.addItem2(RdpConstants.audioQualityMin);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "low"))
			this.audioOutQuality.addItem2(RdpConstants.audioQualityLow);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "medium"))
			this.audioOutQuality.addItem2(RdpConstants.audioQualityMedium);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "high"))
			this.audioOutQuality.addItem2(RdpConstants.audioQualityHigh);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "max"))
			this.audioOutQuality.addItem2(RdpConstants.audioQualityMax);
		
		// audio in devices
		optlist = settings.getOptionList("AUDIODEVIN");
		if (RdpSettings2.listContainsIgnoreCase(optlist, "no"))
			this.audioInDevice.addItem2(RdpConstants.noneOption);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "rdpsound"))
			this.audioInDevice.addItem2(RdpConstants.audioRdpSound);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "hobaudio"))
			this.audioInDevice.addItem2(RdpConstants.audioHobAudio);
		
		optlist = settings.getOptionList("AUDIOQUALITYIN");
		if (RdpSettings2.listContainsIgnoreCase(optlist, "auto"))
			this.audioInQuality.addItem2(RdpConstants.audioQualityAuto);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "min"))
			this.audioInQuality.addItem2(RdpConstants.audioQualityMin);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "low"))
			this.audioInQuality.addItem2(RdpConstants.audioQualityLow);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "medium"))
			this.audioInQuality.addItem2(RdpConstants.audioQualityMedium);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "high"))
			this.audioInQuality.addItem2(RdpConstants.audioQualityHigh);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "max"))
			this.audioInQuality.addItem2(RdpConstants.audioQualityMax);
		
		// Printer automapping
		optlist = settings.getOptionList("AUTOMAPPRT");
		if (RdpSettings2.listContainsIgnoreCase(optlist, "no"))
			this.autoMapPrinters.addItem2(RdpConstants.autoMapNo);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "all"))
			this.autoMapPrinters.addItem2(RdpConstants.autoMapAll);
		if (RdpSettings2.listContainsIgnoreCase(optlist, "default"))
			this.autoMapPrinters.addItem2(RdpConstants.autoMapDefault);
			
		// read security flags
		String[] flagvals = settings.getOptionList("DOMAIN");
		this.domainSet = settings.isOptionEnabled("DOMAIN");
		boolean usrid = settings.getOptionFlag("USERID", false);
		boolean domain =
			!this.domainSet || RdpSettings2.isListUsable(flagvals);
		this.userId.setFormatter(
			usrid ?
				domain ? RdpConstants.tracePanelOptionsAlt : RdpConstants.tracePanelOptions :
				domain ? RdpConstants.tracePanelOptionsAltSecure : RdpConstants.tracePanelOptionsSecure,
			null);
		// Password and domain get the clientSession formatter only when their flags are on;
		// otherwise their formatter is not changed here.
		if (settings.getOptionFlag("PASSWORD", false))
			this.password.setFormatter(RdpConstants.clientSession, null);
		if (settings.getOptionFlag("DOMAIN", false))
			this.domain.setFormatter(RdpConstants.clientSession, null);
		
		// setup size formatters
		this.sessionWidth.setFormatter(
			RdpConstants.sessionOptions, RdpConstants.screenHeightRange);
		this.sessionHeight.setFormatter(
			RdpConstants.sessionOptions, RdpConstants.colorDepthRange);
		this.screenRatioX.setFormatter(
			RdpConstants.sessionOptions, RdpConstants.refreshRateRange);
		this.screenRatioY.setFormatter(
			RdpConstants.sessionOptions, RdpConstants.refreshRateRange);
	}
	
	/**
	 * Returns false without touching any control when adjustment is inactive, a reconnect has
	 * already been counted, or startMode is 3 or 4. Otherwise it returns true; when active is set,
	 * the controls are left as they are.
	 */
	public boolean loadSettings(RdpSettings2 settings, boolean active,
		int startMode, int result, int reconnect)
	{
		if (!settings.isAdjustmentActive() ||
			0 != settings.getReconnectCount())
				return false;

		if (startMode == 3 ||
			startMode == 4)
				return false;

		// load flags and settings only if not active
		boolean flags = active;
		// readFlags runs first because it sets the visibility and the *Set flags that
		// loadCredentials and updateSizing read.
		if (!flags)
		{
			readFlags(settings);

			// load info from settings file
			this.autoLogon.setSelected(settings.isYesOption("AUTOLOGON"));
			// singleSignOn must be selected before loadCredentials, which branches on it.
			this.singleSignOn.setSelected(settings.isYesOption("SINGLESIGNON"));
				
			// login information
			this.userId.setText(settings.getOrDefault("USERID", ""));
			this.password.setText(settings.getOrDefault("PASSWORD", ""));
			this.domain.setText(settings.getOrDefault("DOMAIN", ""));
			loadCredentials(settings);

			// keyboard
			String kl = settings.getOrDefault("KEYBOARDLAYOUT", "default");
			// The stored value is a layout name, while the control holds ids, so the entry one
			// slot before the matched name is selected. A name not in the table leaves the
			// selection unchanged.
			int klIndex = CoreUtils.indexOfValue(RdpConstants.keyboardLayouts, kl);
			if (klIndex >= 0)
			{
				this.keyboardLayout.setSelectedItem(
					RdpConstants.keyboardLayouts[klIndex - 1]);
			}
			// Any value other than 1, 2 or 3, including the default 0, selects the none option.
			switch (settings.getInt("KEYBOARDHOOK", 0))
			{
				case 1:
					this.keyboardHook.setSelectedItem(RdpConstants.keyboardHook1);
					break;
				case 2:
					this.keyboardHook.setSelectedItem(RdpConstants.keyboardHook2);
					break;
				case 3:
					this.keyboardHook.setSelectedItem(RdpConstants.keyboardHook3);
					break;
				default:
					this.keyboardHook.setSelectedItem(RdpConstants.noneOption);
					break;
			}
			
			// window
			String wyn = settings.getOrDefault("WINDOW", "").toLowerCase();
			if (wyn.equals("fullscreen"))
			{
				this.windowed.setSelected(true);
				this.windowType.setSelectedItem(RdpConstants.windowFullscreen);
			}
			else if (wyn.equals("maximized"))
			{
				this.windowed.setSelected(true);
				this.windowType.setSelectedItem(RdpConstants.windowMaximized);
			}
			else if (settings.isSecureFlag() && wyn.equals("applet"))
			{
				this.windowed.setSelected(true);
				this.windowType.setSelectedItem(RdpConstants.windowApplet);
			}
			else
			{
				// Both are clamped to 0..400 with 0 as the default. yy holds SCREENRATIOX and yx
				// holds SCREENRATIOY, and the ratio branch runs when either is positive.
				int yy = settings.getIntInRange("SCREENRATIOX", 0, 0, 400);
				int yx = settings.getIntInRange("SCREENRATIOY", 0, 0, 400);

				// look for screen ratio option
				if (yy > 0 || yx > 0)
				{
					// adjust values when partly configured
					if (yy <= 0)
						yy = yx;
					else if (yx <= 0)
						yx = yy;

					// fill controls
					this.screenRatio.setSelected(true);
					// When only one ratio is set, it is copied to the other; for example, X=50 and
					// Y=0 fill both fields with 50.
					this.screenRatioX.setText(Integer.toString(yy));
					this.screenRatioY.setText(Integer.toString(yx));
				}
				else
				{
					// load screen sizes
					int width = settings.getInt("SESSIONWIDTH", 800);
					int height = settings.getInt("SESSIONHEIGHT", 600);
					// The defaults 800 and 600 give "800 x 600". If that text is one of the
					// predefined screenSizes, windowed is ticked with that entry selected.
					// Otherwise the custom size box is ticked and both numbers go into the text
					// fields.
					String sizeText = (new StringBuffer().
						append(width).append(" x ").
						append(height)).toString();
					int sizeIndex = CoreUtils.indexOf(
						RdpConstants.screenSizes, sizeText);
					if (sizeIndex >= 0)
					{
						this.windowed.setSelected(true);
						this.windowType.setSelectedItem(
							RdpConstants.screenSizes[sizeIndex]);
					}
					else
					{
						this.sessionSize.setSelected(true);
						this.sessionWidth.setText(Integer.toString(width));
						this.sessionHeight.setText(Integer.toString(height));
					}
				}
			}
			String v;
			// The default 1 and any unknown value select screenModeOne.
			switch (settings.getInt("SCREEN", 1))
			{
				case -1:
					v = RdpConstants.screenModeMinusOne;
					break;
				case 0:
					v = RdpConstants.screenModeZero;
					break;
				case 2:
					v = RdpConstants.screenModeTwo;
					break;
				case 1:
				default:
					v = RdpConstants.screenModeOne;
					break;
			}
			this.screenMode.setSelectedItem(v);
			// The connection bar is ticked unless the key is explicitly a no option.
			this.connectionBar.setSelected(!settings.isNoOption("CONNBAR"));
			// Called only after windowed, sessionSize and screenRatio are set above, since it
			// reads their selection to show the window type list and to set the size field flags.
			updateSizing();

			// general options
			switch (settings.getInt("COLORDEPTH", 0))
			{
				case 8:
					v = RdpConstants.colorDepth8;
					break;
				case 15:
					v = RdpConstants.colorDepth15;
					break;
				case 16:
					v = RdpConstants.colorDepth16;
					break;
				case 24:
					v = RdpConstants.colorDepth24;
					break;
				case 32:
					v = RdpConstants.colorDepth32;
					break;
				default:
					v = RdpConstants.colorDepthDefault;
					break;
			}
			// Values other than 8, 15, 16, 24 and 32, including the default 0, select the default
			// depth.
			this.colorDepth.setSelectedItem(v);
			switch (settings.getInt("CLIPBOARD", 0))
			{
				case 1:
					this.clipboard.setSelectedItem(RdpConstants.clipboardMode1);
					break;
				case 2:
					this.clipboard.setSelectedItem(RdpConstants.clipboardMode2);
					break;
				default:
					this.clipboard.setSelectedItem(RdpConstants.clipboardMode0);
					break;
			}
			// Any value other than ms or hob, including the default, selects the no option.
			String laoldm = settings.getOrDefault("AUTOLDM", "no" ).toLowerCase();
			if (laoldm.equals("ms"))
				this.autoLdm.setSelectedItem(RdpConstants.autoLdmMs);
			else if (laoldm.equals("hob"))
				this.autoLdm.setSelectedItem(RdpConstants.autoLdmHob);
			else
				this.autoLdm.setSelectedItem(RdpConstants.autoLdmNo);
			
			// add audio options
			String audioDevOut = RdpConstants.noneOption;
			// Devices default to none and qualities to auto; only recognised key values replace
			// them.
			String audioQOut = RdpConstants.audioQualityAuto;
			String audioDevIn = RdpConstants.noneOption;
			String audioQIn = RdpConstants.audioQualityAuto;
			
			String audioDevOutC = settings.getOrDefault(
				"AUDIODEVOUT", "no").toLowerCase();
			// rdpsound must match exactly, but the other device name matches by prefix, so any
			// value starting with hobaudio selects audioHobAudio.
			if (audioDevOutC.equals("rdpsound"))
				audioDevOut = RdpConstants.audioRdpSound;
			else if (audioDevOutC.startsWith("hobaudio"))
				audioDevOut = RdpConstants.audioHobAudio;
			
			String audioDevInC = settings.getOrDefault(
				"AUDIODEVIN", "no").toLowerCase();
			if (audioDevInC.equals("rdpsound"))
				audioDevIn = RdpConstants.audioRdpSound;
			else if (audioDevInC.startsWith("hobaudio"))
				audioDevIn = RdpConstants.audioHobAudio;
			
			String audioQualityOut = settings.getOrDefault(
				"AUDIOQUALITYOUT", "auto"); 
			String audioQualityIn = settings.getOrDefault(
				"AUDIOQUALITYIN", "auto");
			
			this.audioOutDevice.setSelectedItem(audioDevOut);
			// Quality strings are lowercased before parseAudioQuality, which compares against
			// lowercase names only.
			this.audioOutQuality.setSelectedItem(parseAudioQuality(audioQualityOut.toLowerCase()));
			this.audioInDevice.setSelectedItem(audioDevIn);
			this.audioInQuality.setSelectedItem(parseAudioQuality(audioQualityIn.toLowerCase()));
			
			// printers auto-mapping
			laoldm = settings.getOrDefault("AUTOMAPPRT", "").toLowerCase();
			// yes is read as all; empty or unknown values select no.
			if (laoldm.equals("all") || laoldm.equals("yes"))
				this.autoMapPrinters.setSelectedItem(RdpConstants.autoMapAll);
			else if (laoldm.equals("default"))
				this.autoMapPrinters.setSelectedItem(RdpConstants.autoMapDefault);
			else
				this.autoMapPrinters.setSelectedItem(RdpConstants.autoMapNo);
			// Only one redirector box is ticked here; any value other than hob ticks the ms box.
			if (settings.equalsValue("PRTREDIRECTOR", "hob"))
				this.prtRedirectHob.setSelected(true);
			else
				this.prtRedirectMs.setSelected(true);
			
			this.twain.setSelected(settings.isYesOption("TWAIN"));
			this.smartCard.setSelected(settings.isYesOption("SMARTCARD"));
		}
		
		return true;
	}
	
	/**
	 * Sends two step values to the callback, 6 and then 1, and flushes it.
	 */
	public void writeDefaults(SessionCallback dos, RemoteSupport frame)
	{
		dos.setStep(6);
		dos.setStep(1);
		dos.flush();
	}

	public void onReset()
	{
	}
	
	/**
	 * Reports 0 whatever the settings or action.
	 */
	public int checkStatus(RdpSettings2 settings, int action)
	{
		return 0;
	}
	
	/**
	 * Returns 2 as soon as any text field fails its RemoteSupport.checkResult check. All checks
	 * run before any key is written, so a failed call leaves settings unchanged. Otherwise it
	 * writes the options and returns 0. The checked strings id, pass, dom, w, h, jx and jy are the
	 * values used below, not the raw field texts.
	 */
	public int storeSettings(RdpSettings2 settings, int type)
	{
		String id;
		if ((id = RemoteSupport.checkResult(
			this.userId, RdpConstants.userIdCheck, this.credentialSource,
				SessionOptionsMapper.ZERO)) == null)
					return 2;
		String pass;
		if ((pass = RemoteSupport.checkResult(
			this.password, RdpConstants.credentialCheck, this.credentialSource,
				SessionOptionsMapper.ZERO)) == null)
					return 2;
		String dom;
		if ((dom = RemoteSupport.checkResult(
			this.domain, RdpConstants.credentialCheck, this.credentialSource,
				SessionOptionsMapper.ZERO)) == null)
					return 2;
		String w;
		if ((w = RemoteSupport.checkResult(
			this.sessionWidth, RdpConstants.widthCheck, this.credentialSource,
				SessionOptionsMapper.ONE)) == null)
					return 2;
		String h;
		if ((h = RemoteSupport.checkResult(
			this.sessionHeight, RdpConstants.heightCheck, this.credentialSource,
				SessionOptionsMapper.ONE)) == null)
					return 2;
		String jx;
		if ((jx = RemoteSupport.checkResult(
			this.screenRatioX, RdpConstants.widthCheck, this.credentialSource,
				SessionOptionsMapper.ONE)) == null)
					return 2;
		String jy;
		if ((jy = RemoteSupport.checkResult(
			this.screenRatioY, RdpConstants.heightCheck, this.credentialSource,
				SessionOptionsMapper.ONE)) == null)
					return 2;
		
		// general options
		settings.putBoolean("AUTOLOGON", this.autoLogon.isSelected());
		settings.putBoolean("SINGLESIGNON", this.singleSignOn.isSelected());
		// User and domain are stored together through checkUserDomain, not as separate keys.
		settings.checkUserDomain(id, dom);
		settings.put("PASSWORD", pass);
		
		// Reverse of the load lookup: the selected id is found in the table and the name in the
		// next slot is stored. No selection, or an id not in the table, leaves KEYBOARDLAYOUT as
		// it was.
		String str = this.keyboardLayout.getSelectedItem2();
		int idx;
		if (str != null && (idx = CoreUtils.indexOfKey(
			RdpConstants.keyboardLayouts, str)) >= 0)
		{
			settings.put(
				"KEYBOARDLAYOUT", RdpConstants.keyboardLayouts[idx + 1]);
		}
		int xi;
		// Each choice list is written only when something is selected. An unrecognised item falls
		// back to the initial value, which is 0 here.
		str = this.keyboardHook.getSelectedItem2();
		if (str != null)
		{
			xi = 0;
			if (str.equals(RdpConstants.keyboardHook1))
				xi = 1;
			else if (str.equals(RdpConstants.keyboardHook2))
				xi = 2;
			else if (str.equals(RdpConstants.keyboardHook3))
				xi = 3;
			settings.putInt("KEYBOARDHOOK", xi);
		}
		
		// hi and wh collect width and height, with -1 meaning none. The shared block after the
		// branches writes them only when both are positive.
		int hi = -1;
		int wh = -1;
		// Branches are checked in the order windowed, custom size, screen ratio, so only the first
		// ticked box is stored.
		if (this.windowed.isSelected())
		{
			str = this.windowType.getSelectedItem2();
			if (str != null)
			{
				if (str.equals(RdpConstants.windowFullscreen))
					settings.put("WINDOW", "fullscreen");
				else if (str.equals(RdpConstants.windowMaximized))
					settings.put("WINDOW", "maximized");
				else if (str.equals(RdpConstants.windowApplet))
				{
					// Applet mode stores the session width and height read back from the settings
					// object, not from the text fields.
					settings.put("WINDOW", "applet");
					settings.putInt(
						"SESSIONWIDTH", settings.getSessionWidth());
					settings.putInt(
						"SESSIONHEIGHT", settings.getSessionHeight());
				}
				else if (CoreUtils.indexOf(
					RdpConstants.screenSizes, str) >= 0)
				{
					// parseSize turns a screenSizes entry into its two numbers, with width first.
					int[] f = RdpConstants.parseSize(str);
					hi = f[0];
					wh = f[1];
				}
			}
		}
		else if (this.sessionSize.isSelected())
		{
			// Unparseable text becomes -1, which skips the write below; for example, width 1024
			// with an empty height writes no size.
			hi = CoreUtils.parseIntRadixOrDefault(w, 10, -1);
			wh = CoreUtils.parseIntRadixOrDefault(h, 10, -1);
		}
		else if (this.screenRatio.isSelected())
		{
			// xi and idx are reused here for ratio X and Y. Both must be positive for the frame
			// window and ratio keys to be written. This path leaves hi and wh at -1, so the ratio
			// keys are not removed below.
			xi = CoreUtils.parseIntRadixOrDefault(jx, 10, 0);
			idx = CoreUtils.parseIntRadixOrDefault(jy, 10, 0);
			if (xi > 0 && idx > 0)
			{
				settings.put("WINDOW", "frame");
				settings.putInt("SCREENRATIOX", xi);
				settings.putInt("SCREENRATIOY", idx);
			}
		}
		// Reached from the windowed size list or the custom size box. The ratio keys are removed
		// so that a size and a ratio are not both stored.
		if (hi > 0 && wh > 0)
		{
			settings.put("WINDOW", "frame");
			settings.putInt("SESSIONWIDTH", hi);
			settings.putInt("SESSIONHEIGHT", wh);
			settings.remove("SCREENRATIOX");
			settings.remove("SCREENRATIOY");
		}
		str = this.screenMode.getSelectedItem2();
		if (str != null)
		{
			// Unknown selections fall back to 1, matching the load default.
			xi = 1;
			if (str.equals(RdpConstants.screenModeMinusOne))
				xi = -1;
			else if (str.equals(RdpConstants.screenModeOne))
				xi = 1;
			else if (str.equals(RdpConstants.screenModeTwo))
				xi = 2;
			else if (str.equals(RdpConstants.screenModeZero))
				xi = 0;
			settings.putInt("SCREEN", xi);
		}
		// Stored whether or not the connection bar box is visible.
		settings.putBoolean("CONNBAR", this.connectionBar.isSelected());
		str = this.colorDepth.getSelectedItem2();
		if (str != null)
		{
			xi = 0;
			if (str.equals(RdpConstants.colorDepthDefault))
				xi = 0;
			else if (str.equals(RdpConstants.colorDepth8))
				xi = 8;
			else if (str.equals(RdpConstants.colorDepth15))
				xi = 15;
			else if (str.equals(RdpConstants.colorDepth16))
				xi = 16;
			else if (str.equals(RdpConstants.colorDepth24))
				xi = 24;
			else if (str.equals(RdpConstants.colorDepth32))
				xi = 32;
			settings.putInt("COLORDEPTH", xi);
		}
		str = this.clipboard.getSelectedItem2();
		if (str != null)
		{
			xi = 0;
			if (str.equals(RdpConstants.clipboardMode0))
				xi = 0;
			else if (str.equals(RdpConstants.clipboardMode2))
				xi = 2;
			else if (str.equals(RdpConstants.clipboardMode1))
				xi = 1;
			settings.putInt("CLIPBOARD", xi);
		}
		str = this.autoLdm.getSelectedItem2();
		if (str != null)
		{
			// Defaults to no, matching the load side.
			String ldm = "no";
			if (str.equals(RdpConstants.autoLdmMs))
				ldm = "ms";
			else if (str.equals(RdpConstants.autoLdmHob))
				ldm = "hob";
			else if (str.equals(RdpConstants.autoLdmNo))
				ldm = "no";
			settings.put("AUTOLDM", ldm);
		}
		
		// audio options
		str = this.audioOutDevice.getSelectedItem2();
		if (str != null)
		{
			String dev = "no";
			// Inverse of the load mapping; it writes the exact names rdpsound and hobaudio.
			if (str.equals(RdpConstants.audioHobAudio))
				dev = "hobaudio";
			else if (str.equals(RdpConstants.audioRdpSound))
				dev = "rdpsound";
			else if (str.equals(RdpConstants.noneOption))
				dev = "no";
			settings.put("AUDIODEVOUT", dev);
		}
		str = this.audioOutQuality.getSelectedItem2();
		if (str != null)
			settings.put("AUDIOQUALITYOUT", formatAudioQuality(str));
		str = this.audioInDevice.getSelectedItem2();
		
		if (str != null)
		{
			String dev = "no";
			if (str.equals(RdpConstants.audioHobAudio))
				dev = "hobaudio";
			else if (str.equals(RdpConstants.audioRdpSound))
				dev = "rdpsound";
			else if (str.equals(RdpConstants.noneOption))
				dev = "no";
			settings.put("AUDIODEVIN", dev);
		}
		str = this.audioInQuality.getSelectedItem2();
		if (str != null)
			settings.put("AUDIOQUALITYIN", formatAudioQuality(str));
		
		// printers
		str = this.autoMapPrinters.getSelectedItem2();
		if (str != null)
		{
			String map = "no";
			if (str.equals(RdpConstants.autoMapAll))
				map = "all";
			else if (str.equals(RdpConstants.autoMapDefault))
				map = "default";
			else if (str.equals(RdpConstants.autoMapNo))
				map = "no";
			settings.put("AUTOMAPPRT", map);
		}
		// Stored as hob only when that box is ticked; in every other case ms is stored.
		settings.put("PRTREDIRECTOR",
			(this.prtRedirectHob.isSelected() ?
				"hob" : "ms"));
		
		// miscelaneous
		settings.putBoolean("TWAIN", this.twain.isSelected());
		settings.putBoolean("SMARTCARD", this.smartCard.isSelected());
		
		return 0;
	}
	
	/**
	 * Maps a lowercased quality name to its display constant. Anything unrecognised, including
	 * auto, becomes audioQualityAuto.
	 */
	private static String parseAudioQuality(String qualityRepr){
		if(qualityRepr.equals("max") == true){
				return RdpConstants.audioQualityMax; 
		}
		else if(qualityRepr.equals("high") == true){
				return RdpConstants.audioQualityHigh; 
		}
		else if(qualityRepr.equals("medium") == true){
			return RdpConstants.audioQualityMedium; 
		}
		else if(qualityRepr.equals("low") == true){
				return RdpConstants.audioQualityLow; 
		}
		else if(qualityRepr.equals("min") == true){
				return RdpConstants.audioQualityMin; 
		}
		else{
			return RdpConstants.audioQualityAuto; 
		}
	}
	
	/**
	 * Inverse of parseAudioQuality: any item that is not one of the five fixed levels is written
	 * as auto.
	 */
	private static String formatAudioQuality(String quality){
		if(quality.equals(RdpConstants.audioQualityMax) == true){
				return "max"; 
		}
		else if(quality.equals(RdpConstants.audioQualityHigh) == true){
				return "high"; 
		}
		else if(quality.equals(RdpConstants.audioQualityMedium) == true){
				return "medium"; 
		}
		else if(quality.equals(RdpConstants.audioQualityLow) == true){
				return "low"; 
		}
		else if(quality.equals(RdpConstants.audioQualityMin) == true){
				return "min"; 
		}
		else{
			return "auto"; 
		}
	}

	/**
	 * Shows or hides each control according to whether its option is enabled, and records the *Set
	 * flags. Seamless startup hides screen mode and the connection bar and clears all four size
	 * and ratio flags, which hides windowed, sessionSize and screenRatio too.
	 */
	private void readFlags(RdpSettings2 settings)
	{
		// read connection options
		this.autoLogon.setVisible(settings.isOptionEnabled("AUTOLOGON"));
		this.singleSignOn.setVisible(settings.isOptionEnabled("SINGLESIGNON"));
		this.userIdSet = settings.isOptionEnabled("USERID");
		RemoteSupport.setFlag(this.userId, this.userIdSet);
		boolean flg = settings.isOptionEnabled("PASSWORD");
		RemoteSupport.setFlag(this.password, flg);
		this.domainSet = settings.isOptionEnabled("DOMAIN");
		RemoteSupport.setFlag(this.domain, this.domainSet);
		
		// read general options
		this.keyboardLayout.setVisible(
			settings.isOptionEnabled("KEYBOARDLAYOUT"));
		this.keyboardHook.setVisible(
			settings.isOptionEnabled("KEYBOARDHOOK"));
			
		// windows options
		boolean seamless = settings.equalsValue("STARTUPMODE", "seamless");
		// A size flag needs both a non-seamless startup and the option enabled. Windowed and
		// custom size share one visibility test: either size flag being set shows both boxes.
		this.widthSet = !seamless && settings.isOptionEnabled("SESSIONWIDTH");
		this.heightSet = !seamless && settings.isOptionEnabled("SESSIONHEIGHT");
		RemoteSupport.setFlag(this.sessionWidth, this.widthSet);
		RemoteSupport.setFlag(this.sessionHeight, this.heightSet);
		this.windowed.setVisible(this.widthSet || this.heightSet);
		this.sessionSize.setVisible(this.widthSet || this.heightSet);
		this.ratioXSet = !seamless && settings.isOptionEnabled("SCREENRATIOX");
		this.ratioYSet = !seamless && settings.isOptionEnabled("SCREENRATIOY");
		RemoteSupport.setFlag(this.screenRatioX, this.ratioXSet);
		RemoteSupport.setFlag(this.screenRatioY, this.ratioYSet);
		this.screenRatio.setVisible(this.ratioXSet || this.ratioYSet);
		this.screenMode.setVisible(
			!seamless && settings.isOptionEnabled("SCREEN"));
		this.connectionBar.setVisible(
			!seamless && settings.isOptionEnabled("CONNBAR"));
		
		// general options
		this.colorDepth.setVisible(settings.isOptionEnabled("COLORDEPTH"));
		this.clipboard.setVisible(settings.isOptionEnabled("CLIPBOARD"));
		this.autoLdm.setVisible(settings.isOptionEnabled("AUTOLDM"));
		
		// audio options
		this.audioOutDevice.setVisible(
			settings.isOptionEnabled("AUDIODEVOUT"));
		this.audioOutQuality.setVisible(
			settings.isOptionEnabled("AUDIOQUALITYOUT"));
		this.audioInDevice.setVisible(
			settings.isOptionEnabled("AUDIODEVIN"));
		this.audioInQuality.setVisible(
			settings.isOptionEnabled("AUDIOQUALITYIN"));
		
		// printers auto-mapping
		this.autoMapPrinters.setVisible(
			settings.isOptionEnabled("AUTOMAPPRT"));
		// Each redirector box appears only when the option is enabled and its own name is in the
		// allowed list.
		flg = settings.isOptionEnabled("PRTREDIRECTOR");
		String[] optlist = settings.getOptionList("PRTREDIRECTOR");
		this.prtRedirectHob.setVisible(
			flg && RdpSettings2.listContainsIgnoreCase(optlist, "hob"));
		this.prtRedirectMs.setVisible(
			flg && RdpSettings2.listContainsIgnoreCase(optlist, "ms"));
		
		// miscelaneous
		this.twain.setVisible(settings.isOptionEnabled("TWAIN"));
		this.smartCard.setVisible(settings.isOptionEnabled("SMARTCARD"));
	}

	/**
	 * With single sign-on, asks the connector for user, password and domain in slots 0, 1 and 2,
	 * and stores the returned flags under _useaccount_flags. The fields are filled only when the
	 * bit tested by the mask is set in that result. Without single sign-on, the raw USERID,
	 * PASSWORD and DOMAIN values are used.
	 */
	protected void loadCredentials(RdpSettings2 settings)
	{
		boolean idSet;
		boolean domSet;
		if (this.singleSignOn.isSelected())
		{
			String[] credentials = new String[3];
			
			int r = settings.getConnector().getCredentials(credentials, false);
			settings.putInt("_useaccount_flags", r);
			if ((r & 0x20000000) != 0)
			{
				this.userId.setText(credentials[0]);
				this.password.setText(credentials[1]);
				this.domain.setText(credentials[2]);
				
				// After a fill from the connector, the user id or domain flag is true only for a
				// slot the connector left null.
				idSet = credentials[0] == null;
				domSet = credentials[2] == null;
			}
			else
				idSet = domSet = true;
		}
		else
		{
			idSet = true;
			domSet = true;
			
			this.userId.setText(settings.get("USERID"));
			this.password.setText(settings.get("PASSWORD"));
			this.domain.setText(settings.get("DOMAIN"));
		}

		// The final flags also require the option to be enabled, as recorded by readFlags.
		RemoteSupport.setFlag(this.userId, idSet && this.userIdSet);
		RemoteSupport.setFlag(this.domain, domSet && this.domainSet);
	}
	
	protected void updateSizing()
	{
		// The window type list is shown only when the windowed box is both selected and enabled.
		boolean on = this.windowed.isSelected() && this.windowed.isComponentEnabled();
		this.windowType.setVisible(on);
		
		// Size and ratio fields get a true flag only when their box is ticked and their option is
		// enabled. Ticking a box does not turn on a field whose *Set flag readFlags left false.
		on = this.sessionSize.isSelected();
		RemoteSupport.setFlag(this.sessionWidth, on && this.widthSet);
		RemoteSupport.setFlag(this.sessionHeight, on && this.heightSet);
		on = this.screenRatio.isSelected();
		RemoteSupport.setFlag(this.screenRatioX, on && this.ratioXSet);
		RemoteSupport.setFlag(this.screenRatioY, on && this.ratioYSet);
	}
}
