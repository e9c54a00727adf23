/*
 * Builds a four-tab options form, covering logon and keyboard, display and palette, clipboard,
 * disk and audio, and printer, scanner and smart card, and hands its widgets to the inherited
 * option-mapping fields. attach builds every section the same way: a titled container on a shared
 * Constraint, an icon in column 0, then label and input pairs from column 1 on, with row counting
 * down the rows. After layout it listens on four check boxes, copies each widget into the
 * inherited fields and calls applySettings. loadSettings must run before a single sign-on toggle,
 * because itemStateChanged reloads credentials from the session that loadSettings stores.
 */
package hob.rdpsound;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import hob.ui.Cell;
import hob.ui.CheckComponent;
import hob.ui.ComboComponent;
import hob.ui.PasswordComponent;
import hob.ui.Constraint;
import hob.ui.TextComponent2;
import hob.ui.ValueComponent;
import hob.ui.ValueHolder;
import hob.ui.WidgetFactory;
import hob.hltc.RdpConstants;

class StartOptionsPage extends SessionOptionsMapper
	implements SessionController, ItemListener
{
	/**
	 * Set only by loadSettings; attach does not keep its own session argument.
	 */
	private RdpSettings2 session;

	/**
	 * Builds the whole form in one pass; the local variables hold the widgets only until they are
	 * copied into the inherited fields at the end.
	 */
	public void attach(ValueComponent panel, Object constraints, RdpSettings2 session)
	{
		WidgetFactory factory = panel.getFactory();
		// sectionInsets pads each tab's grid, and headInsets leaves 15 pixels to the right of each
		// section icon.
		Insets sectionInsets = new Insets(5, 5, 5, 5);
		Insets headInsets = new Insets(0, 0, 0, 15);
		ValueHolder group =
			factory.createGroup(panel, constraints);
		// logon tab
		Cell[] halves = new Cell[2];
		// The grid gets one row Cell and two column Cells, and both columns use the same Cell
		// instance, so they are set up identically.
		halves[0] = new Cell(0.5f, 0, 0);
		halves[1] = halves[0];
		ValueComponent logon =
			factory.createContainer(group, RdpConstants.GROUP_LOGON,
				factory.createGrid(new Cell[]{new Cell(1f, 0, 0)}, halves), sectionInsets);
		// Each Constraint is shared by the containers of one section so their rows line up; a new
		// section needs a new Constraint.
		Constraint rowLayout = new Constraint(0, 0, 209);
		// The logon fields go into an inner container that fills the titled one in both
		// directions, anchored north-west; the other sections add their fields to the titled
		// container itself.
		ValueComponent temp =
			factory.createContainer(factory.createContainer(logon, rowLayout, factory.createEmpty(), RdpConstants.GROUP_LOGON,
				15, 15), factory.createLayoutCell(0, 0, 0, 0, 1.0, 1.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, null), factory.createEmpty());
		// nextRow() is called right after each container is created on this layout and before its
		// fields are added.
		rowLayout.nextRow();
		// Each section puts its icon at column 0, row 0 with zero weights, so the fields from
		// column 1 on take any spare width.
		factory.createField(temp, factory.createLayoutCell(0, 0, 1, 6, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, 0, headInsets), "/hob/hltc/user1_lock.raw");
		// A row's label and input both use the current row value, and only the input advances it
		// with row++.
		int col = 1, row = 0;
		CheckComponent autoLogon =
			factory.createCheckbox(temp, factory.createLayoutCell(col, row++, 0, 1,
					GridBagConstraints.WEST), RdpConstants.AUTO_LOGON);
		CheckComponent singleSignOn =
			factory.createCheckbox(temp, factory.createLayoutCell(col, row++, 0, 1,
					GridBagConstraints.WEST), RdpConstants.SINGLE_SIGN_ON);
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST), RdpConstants.USER_NAME_LABEL);
		// The user id and domain inputs are seeded with the session's option lists for USERID and
		// DOMAIN; the password field gets none.
		TextComponent2 userId =
			factory.createInput(temp, factory.createLayoutCell(col + 1, row++, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), 16,
				session.getOptionList("USERID"), 1);
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST), RdpConstants.PASSWORD_LABEL);
		PasswordComponent password =
			factory.createSpinner(temp, factory.createLayoutCell(col + 1, row++, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), 16, 1);
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST), RdpConstants.DOMAIN_LABEL);
		TextComponent2 domain =
			factory.createInput(temp, factory.createLayoutCell(col + 1, row, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), 16,
				session.getOptionList("DOMAIN"), 1);
		// The keyboard section shares rowLayout with the logon section, so the two halves line up.
		temp =
			factory.createContainer(logon, rowLayout, factory.createEmpty(), RdpConstants.GROUP_KEYBOARD,
				15, 15);
		rowLayout.nextRow();
		factory.createField(temp, factory.createLayoutCell(0, 0, 1, 3, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, 0, headInsets), "/hob/hltc/keyboard.raw");
		// col and row restart in every section because each section has its own container.
		col = 1; row = 0;
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST), RdpConstants.KEYBOARD_LAYOUT_LABEL);
		ComboComponent keyboardLayout =
			factory.createStringSink(temp, factory.createLayoutCell(col + 1, row++, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		// Of the labels here, only this one also gets horizontal fill.
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), RdpConstants.KEYBOARD_HOOK_LABEL);
		ComboComponent keyboardHook =
			factory.createStringSink(temp, factory.createLayoutCell(col + 1, row, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		// display tab
		halves = new Cell[2];
		halves[0] = new Cell(0.5f, 0, 0);
		halves[1] = halves[0];
		// The display tab repeats the two-half grid of the logon tab with its own Cell objects.
		ValueComponent display =
			factory.createContainer(group, RdpConstants.GROUP_MONITOR,
				factory.createGrid(new Cell[]{new Cell(1f, 0, 0)}, halves), sectionInsets);
		// A fresh Constraint, so the display section does not line up with the logon section.
		rowLayout = new Constraint(0, 0, 209);
		temp =
			factory.createContainer(display, rowLayout, factory.createEmpty(), RdpConstants.GROUP_MONITOR,
				15, 15);
		rowLayout.nextRow();
		factory.createField(temp, factory.createLayoutCell(0, 0, 1, 6, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, 0, headInsets), "/hob/hltc/monitor2.raw");
		col = 1; row = 0;
		// the sizing choices share one selection group
		Object selection = factory.getSelection();
		// Windowed sits at col and its window type combo two columns on, at col + 2, in the same
		// row.
		CheckComponent windowed =
			factory.createCheckbox(temp, factory.createLayoutCell(col, row, 2, 1,
				GridBagConstraints.WEST), RdpConstants.WINDOWED, selection);
		ComboComponent windowType =
				factory.createStringSink(temp, factory.createLayoutCell(col + 2, row++, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		CheckComponent sessionSize =
			factory.createCheckbox(temp, factory.createLayoutCell(col, row++, 0, 1,
				GridBagConstraints.WEST), RdpConstants.WINDOW_TYPE, selection);
		// 30 pixels of left indent place the size inputs under the check box they belong to.
		Insets indent = new Insets(0, 30, 0, 0);
		ValueComponent temp2 =
			factory.createContainer(temp, factory.createLayoutCell(col, row++, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					indent), factory.createEmpty());
		factory.createLabel(temp2, factory.createLayoutCell(0, 0, 1, 0,
			GridBagConstraints.WEST), RdpConstants.SESSION_SIZE_LABEL);
		// Five pixels to the right of the first input separate it from the x label.
		Insets fieldInsets = new Insets(0, 0, 0, 5);
		TextComponent2 sessWidth =
		factory.createInput(temp2, factory.createLayoutCell(1, 0, 1, 0, 0.0, 0.0,
			GridBagConstraints.WEST, 0, fieldInsets), 5,
				session.getOptionList("SESSIONWIDTH"), 1);
		factory.createLabel(temp2, factory.createLayoutCell(2, 0, 1, 0,
			GridBagConstraints.WEST), RdpConstants.X_LABEL);
		// Only the second input of the pair carries a 1.0 horizontal weight, so it takes the row's
		// spare width; screenRatioY below is laid out the same way.
		TextComponent2 sessHeight =
		factory.createInput(temp2, factory.createLayoutCell(3, 0, 0, 0, 1.0, 0.0,
			GridBagConstraints.WEST, 0), 5,
				session.getOptionList("SESSIONHEIGHT"), 1);
		CheckComponent screenRatio =
			factory.createCheckbox(temp, factory.createLayoutCell(col, row++, 0, 1,
				GridBagConstraints.WEST), RdpConstants.SCREEN_RATIO, selection);
		temp2 =
			factory.createContainer(temp, factory.createLayoutCell(col, row++, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					indent), factory.createEmpty());
		factory.createLabel(temp2, factory.createLayoutCell(0, 0, 1, 0,
			GridBagConstraints.WEST), RdpConstants.SESSION_SIZE_LABEL);
		TextComponent2 screenRatioX =
		factory.createInput(temp2, factory.createLayoutCell(1, 0, 1, 0, 0.0, 0.0,
			GridBagConstraints.WEST, 0, fieldInsets), 5,
				session.getOptionList("SCREENRATIOX"), 1);
		factory.createLabel(temp2, factory.createLayoutCell(2, 0, 1, 0,
			GridBagConstraints.WEST), RdpConstants.X_LABEL);
		TextComponent2 screenRatioY =
		factory.createInput(temp2, factory.createLayoutCell(3, 0, 0, 0, 1.0, 0.0,
			GridBagConstraints.WEST, 0), 5,
				session.getOptionList("SCREENRATIOY"), 1);
		// Both the label and the combo of the screen mode row get a 20-pixel top inset, so the two
		// cells of the row drop by the same amount.
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				0.0, 0.0,	GridBagConstraints.WEST, 0,
					new Insets(20, 0, 0, 0)), RdpConstants.SCREEN_MODE_LABEL);
		ComboComponent screenMode =
			factory.createStringSink(temp, factory.createLayoutCell(col + 1, row++, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(20, 0, 0, 0)));
		// The connection bar is the section's last row, so row is not advanced after it.
		CheckComponent connectionBar =
			factory.createCheckbox(temp, factory.createLayoutCell(col, row, 0, 0, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(5, 0, 0, 0)), RdpConstants.CONNECTION_BAR);
		// The palette section reuses the display rowLayout, so it lines up with the monitor
		// section.
		temp =
			factory.createContainer(display, rowLayout, factory.createEmpty(), RdpConstants.GROUP_PALETTE,
				15, 15);
		rowLayout.nextRow();
		factory.createField(temp, factory.createLayoutCell(0, 0, 1, 2, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, 0, headInsets), "/hob/hltc/palette.raw");
		col = 1; row = 0;
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST), RdpConstants.COLOR_DEPTH_LABEL);
		ComboComponent colorDepth =
			factory.createStringSink(temp, factory.createLayoutCell(col + 1, row, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		// clipboard, disk and audio tab
		Cell third = new Cell(1f, 0, 0);
		ValueComponent local =
			factory.createContainer(group, RdpConstants.GROUP_LOCAL_RESOURCES,
				factory.createGrid(new Cell[]{new Cell(1f, 0, 0)}, new Cell[]{third, third, third}), sectionInsets);
		// A new Constraint, so only the clipboard, disk and audio containers line up with one
		// another.
		rowLayout = new Constraint(0, 0, 209);
		temp =
			factory.createContainer(local, rowLayout, factory.createEmpty(), RdpConstants.GROUP_CLIPBOARD,
				15, 15);
		rowLayout.nextRow();
		factory.createField(temp, factory.createLayoutCell(0, 0, 1, 2, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, 0, headInsets), "/hob/hltc/clipboard.raw");
		col = 1; row = 0;
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST), RdpConstants.CLIPBOARD_LABEL + ":");
		// Only the clipboard label gets a colon appended here.
		ComboComponent clipboard =
			factory.createStringSink(temp, factory.createLayoutCell(col + 1, row, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		temp =
			factory.createContainer(local, rowLayout, factory.createEmpty(), RdpConstants.GROUP_DISK,
				15, 15);
		rowLayout.nextRow();
		factory.createField(temp, factory.createLayoutCell(0, 0, 1, 2, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, 0, headInsets), "/hob/hltc/diskdrive.raw");
		col = 1; row = 0;
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST), RdpConstants.DISK_LABEL);
		ComboComponent disk =
			factory.createStringSink(temp, factory.createLayoutCell(col + 1, row, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		temp =
			factory.createContainer(local, rowLayout, factory.createEmpty(), RdpConstants.GROUP_AUDIO,
				15, 15);
		rowLayout.nextRow();
		factory.createField(temp, factory.createLayoutCell(0, 0, 1, 5, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, 0, headInsets), "/hob/hltc/loudspeaker.raw");
		col = 1; row = 0;
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST), RdpConstants.AUDIO_OUT_LABEL);
		// Output device and quality, then input device and quality, each as a label at col and a
		// combo at col + 1.
		ComboComponent audioOutDevice =
			factory.createStringSink(temp, factory.createLayoutCell(col + 1, row++, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST), RdpConstants.AUDIO_OUT_QUALITY_LABEL);
		ComboComponent audioOutQuality =
			factory.createStringSink(temp, factory.createLayoutCell(col + 1, row++, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST), RdpConstants.AUDIO_IN_LABEL);
		ComboComponent audioInDevice =
			factory.createStringSink(temp, factory.createLayoutCell(col + 1, row++, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		factory.createLabel(temp, factory.createLayoutCell(col, row, 1, 1,
				GridBagConstraints.WEST), RdpConstants.AUDIO_IN_QUALITY_LABEL);
		ComboComponent audioInQuality =
			factory.createStringSink(temp, factory.createLayoutCell(col + 1, row, 0, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		// printer, scanner and smart card tab
		third = new Cell(1f, 0, 0);
		ValueComponent systems =
			factory.createContainer(group, RdpConstants.GROUP_PRINTING,
				factory.createGrid(new Cell[]{new Cell(1f, 0, 0)}, new Cell[]{third, third, third}), sectionInsets);
		rowLayout = new Constraint(0, 0, 209);
		temp =
			factory.createContainer(systems, rowLayout, factory.createEmpty(), RdpConstants.PRINTERS_PANEL,
				15, 15);
		rowLayout.nextRow();
		factory.createField(temp, factory.createLayoutCell(0, 0, 1, 2, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, 0, headInsets), "/hob/hltc/printer.raw");
		// Printer widgets use fixed cells: the label at column 1, row 0, and the combo and both
		// check boxes in column 2, rows 0 to 2.
		factory.createLabel(temp, factory.createLayoutCell(1, 0, 1, 1,
				GridBagConstraints.WEST), RdpConstants.PRINTER_REDIRECT);
		ComboComponent autoMapPrinters =
			factory.createStringSink(temp, factory.createLayoutCell(2, 0, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		// A fresh selection group, separate from the sizing one, shared by the two printer check
		// boxes.
		selection = factory.getSelection();
		CheckComponent prtRedirectHob =
			factory.createCheckbox(temp, factory.createLayoutCell(2, 1, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL),
					RdpConstants.PRINTER_DEFAULT, selection);
		CheckComponent prtRedirectMs =
			factory.createCheckbox(temp, factory.createLayoutCell(2, 2, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL),
					RdpConstants.PRINTER_SYSTEM, selection);
		temp =
			factory.createContainer(systems, rowLayout, factory.createEmpty(), RdpConstants.SCANNER_PANEL,
				15, 15);
		rowLayout.nextRow();
		factory.createField(temp, factory.createLayoutCell(0, 0, 1, 2, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, 0, headInsets), "/hob/hltc/scanner.raw");
		// The scanner and smart card sections each hold a single check box at column 1.
		CheckComponent twain =
			factory.createCheckbox(temp, factory.createLayoutCell(1, 0, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, 0), RdpConstants.SCANNER_REDIRECT);
		temp =
			factory.createContainer(systems, rowLayout, factory.createEmpty(), RdpConstants.SMART_CARD_PANEL,
				15, 15);
		rowLayout.nextRow();
		factory.createField(temp, factory.createLayoutCell(0, 0, 1, 2, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, 0, headInsets), "/hob/hltc/smartcard.raw");
		CheckComponent smartCard =
			factory.createCheckbox(temp, factory.createLayoutCell(1, 0, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, 0), RdpConstants.SMART_CARD_REDIRECT);
		// Only these four check boxes report changes to this page; autoLogon, twain and smartCard
		// get no listener here.
		singleSignOn.addItemListener(this);
		windowed.addItemListener(this);
		sessionSize.addItemListener(this);
		screenRatio.addItemListener(this);
		// credentialSource is the tab group, whose value count resume uses to choose a help page.
		credentialSource = group;
		this.autoLogon = autoLogon;
		this.singleSignOn = singleSignOn;
		this.userId = userId;
		this.password = password;
		this.domain = domain;
		this.keyboardLayout = keyboardLayout;
		this.keyboardHook = keyboardHook;
		this.windowed = windowed;
		this.windowType = windowType;
		this.sessionSize = sessionSize;
		this.sessionWidth = sessWidth;
		this.sessionHeight = sessHeight;
		this.screenRatio = screenRatio;
		this.screenRatioX = screenRatioX;
		this.screenRatioY = screenRatioY;
		this.screenMode = screenMode;
		this.connectionBar = connectionBar;
		this.colorDepth = colorDepth;
		this.clipboard = clipboard;
		// The disk combo is stored as autoLdm.
		this.autoLdm = disk;
		this.audioOutDevice = audioOutDevice;
		this.audioOutQuality = audioOutQuality;
		this.audioInDevice = audioInDevice;
		this.audioInQuality = audioInQuality;
		this.autoMapPrinters = autoMapPrinters;
		this.prtRedirectHob = prtRedirectHob;
		this.prtRedirectMs = prtRedirectMs;
		this.twain = twain;
		this.smartCard = smartCard;
		// Called last, once every field above refers to a widget of this form.
		applySettings(session);
	}

	public boolean loadSettings(RdpSettings2 session, boolean update, int idx, int inst, int cnt)
	{
		// Kept for itemStateChanged, which reloads credentials from it.
		this.session = session;
		return super.loadSettings(session, update, idx, inst, cnt);
	}

	public void itemStateChanged(ItemEvent evt)
	{
		// The first box whose handleItemEvent returns true decides the action; a single sign-on
		// change reloads credentials and stops there.
		if(singleSignOn.handleItemEvent(evt)) {
			loadCredentials(session);
			return;
		}
		// Any of the three sizing choices reruns updateSizing; events matching none of the four
		// boxes do nothing.
		if(windowed.handleItemEvent(evt) || sessionSize.handleItemEvent(evt) || screenRatio.handleItemEvent(evt)) {
			updateSizing();
			return;
		}
	}

	public void resume()
	{
		String url;
		// A tab-group value count from 0 to 3 selects the help page; any other value shows none.
		switch(credentialSource.getValueCount()) {
		case 0:
			url = "Content/PgStartOptLogon.html";
			break;
		case 1:
			url = "Content/PgStartOptDisplay.html";
			break;
		case 2:
			url = "Content/PgStartOptSysRes.html";
			break;
		case 3:
			url = "Content/PgStartOptLocRes.html";
			break;
		default:
			return;
		}
		RdpConstants.showHelpPage(url);
	}
}
