/*
 * Serves as an abstract base that subclasses complete by supplying panel controllers and a value
 * transform, while its static helpers do the shared work. They check and format text fields, build
 * the about and details dialogs from a generated system report, and encode and decode
 * comma-separated key=value lists. Socket, SSL, SOCKS, proxy and channel operations run as
 * numbered actions through WorkDispatcher. Each blocking helper packs its arguments into an
 * Object[] from slot 3 on and dispatches it to execute, then waits on the key in slot 0. The
 * caller reads slot 1 as the error and slot 2 as the result once slot 0 is null.
 */
package hob.rdpsound;

import app.io.ActionCallback;
import app.io.CoreUtils;
import app.io.CredentialCallback;
import app.io.IoUtil;
import app.io.KeyValuePair;
import app.io.PlatformInfo;
import app.io.SocksHandshaker;
import hob.ui.BaseComponent;
import hob.ui.Consumer;
import hob.ui.IndexedTree;
import hob.ui.PasswordComponent;
import hob.ui.TextComponent2;
import hob.ui.TextFormatter;
import hob.ui.TreeComponent;
import hob.ui.TreeContainer;
import hob.ui.ValueComponent;
import hob.ui.ValueHolder;
import hob.ui.WidgetFactory;
import hob.ui.WindowSupport;
import hob.metering.TrialChecker;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.SocketConnection;
import app.tools.JvmSupport;
import hob.task.WorkDispatcher;
import hob.task.WorkHandler;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;
import hob.hltc.RdpConstants;

public abstract class RemoteSupport implements WorkHandler {

	// A formatter reference is either the formatter itself or a pair of formatter and extra argument.
	static Object wrap(TextFormatter formatter) {
		// The bare formatter is its own reference, so the invoke helpers below pass null as its
		// extra argument.
		return formatter;
	}

	static Object pair(TextFormatter formatter, Object extra) {
		// The array layout must stay formatter at index 0 and extra at index 1, because
		// invokeBoolean, invokeString and invokeStringWith unpack it by those positions.
		return new Object[] { formatter, extra };
	}

	static boolean invokeBoolean(TextComponent2 component, Object formatter) {
		// Any reference that is neither a TextFormatter nor an Object[] makes the cast below fail
		// with ClassCastException.
		if (formatter instanceof TextFormatter) {
			return ((TextFormatter)formatter).isValid(component, null);
		} else {
			Object[] pair = (Object[])formatter;
			return ((TextFormatter)pair[0]).isValid(component, pair[1]);
		}
	}

	static String invokeString(TextComponent2 component, Object formatter) {
		if (formatter instanceof TextFormatter) {
			return ((TextFormatter)formatter).format(component, null);
		} else {
			Object[] pair = (Object[])formatter;
			return ((TextFormatter)pair[0]).format(component, pair[1]);
		}
	}

	static String invokeStringWith(String text, Object formatter) {
		if (formatter instanceof TextFormatter) {
			return ((TextFormatter)formatter).formatText(text, null);
		} else {
			Object[] pair = (Object[])formatter;
			return ((TextFormatter)pair[0]).formatText(text, pair[1]);
		}
	}

	protected static boolean isReady(TextComponent2 field) {
		// Both checks must hold, so a field that fails either one counts as not ready.
		return field.isComponentEnabled() && field.isEnabled();
	}

	/**
	 * True when the field is not enabled, is hidden, or is already valid.
	 */
	protected static boolean isDone(TextComponent2 field) {
		return !isReady(field) || field.isTextValid();
	}

	protected static void setFlag(TextComponent2 field, boolean value) {
		field.setEditable(value);
	}

	/**
	 * A valid field returns its formatted text at once, and the callback is not run. Otherwise
	 * the callback gets arg, a modal-style message built from the text before the first ':' in
	 * flags is shown, and null is returned.
	 */
	static String checkResult(TextComponent2 field, String flags, Consumer callback, Object arg) {
		if (field.isTextValid()) {
			// Returning here skips the callback and the dialog, so a valid field never causes any
			// user-visible side effect.
			return field.getFormattedText();
		}
		if (callback != null) {
			callback.consume(arg);
		}
		WidgetFactory factory = field.getFactory();
		TreeContainer container = WidgetFactory.findContainer(field);
		// Only the text before the first ':' in flags becomes the message template, so any later
		// colon-separated parts of flags are ignored here.
		String detailText = CoreUtils.fieldAt(flags, ':', 0);
		detailText = detailText.replace('\r', ' ');
		// The field's current text value goes in as the formatter's extra argument, so the
		// template can be combined with what the user typed.
		String message = field.getFormatter().formatText(detailText, field.getTextValue());
		IndexedTree dialog = factory.createFrameFromText(container, 2, RdpConstants.checkTitle, message,
			new String[] { RdpConstants.okButton });
		dialog.getCount();
		return null;
	}

	static String checkResultDefault(TextComponent2 field, String flags) {
		return checkResult(field, flags, null, null);
	}

	/**
	 * Fields that are disabled, or already valid, count as done. The excluded field is skipped.
	 * An empty array yields true.
	 */
	static boolean allOthersDone(TextComponent2[] fields, TextComponent2 exclude) {
		for (int i = 0; i < fields.length; i++) {
			TextComponent2 candidate = fields[i];
			if (candidate == exclude) {
				continue;
			}
			// Unlike isDone, this test looks only at isEnabled and not at isComponentEnabled.
			if (candidate.isEnabled() && !candidate.isTextValid()) {
				return false;
			}
		}
		return true;
	}

	protected static boolean hasBackslash(String text) {
		return text.indexOf('\\') >= 0;
	}

	protected static BaseComponent firstLoaded(BaseComponent[] components) {
		int len = components.length;
		for (int i = 0; i < len; i++) {
			// Components are tested in array order, and an empty array or one with nothing enabled
			// gives null.
			if (components[i].isComponentEnabled()) {
				return components[i];
			}
		}
		return null;
	}

	protected static TextComponent2 firstReadyUnresolved(TextComponent2[] fields) {
		int len = fields.length;
		for (int i = 0; i < len; i++) {
			// A field counts as unresolved when it has no formatted text yet, and only fields
			// passing isComponentEnabled are considered.
			if (fields[i].isComponentEnabled() && fields[i].getFormattedText() == null) {
				return fields[i];
			}
		}
		return null;
	}

	/**
	 * An enabled field without formatted text is preferred. If there is none, the first enabled
	 * field is used. The result is null when no field is enabled.
	 */
	protected static TextComponent2 firstAvailable(TextComponent2[] fields) {
		TextComponent2 result = firstReadyUnresolved(fields);
		if (result != null) {
			return result;
		}
		// The array cast works through Java array covariance, and the result can be cast back
		// because it is one of the elements of fields.
		return (TextComponent2)firstLoaded((BaseComponent[])fields);
	}

	/**
	 * Set once by the constructor and left for subclasses to use.
	 */
	protected WidgetFactory builder;
	protected TreeComponent environment;

	protected RemoteSupport(WidgetFactory builder, TreeComponent environment) {
		this.builder = builder;
		this.environment = environment;
	}

	public TreeComponent getEnvironment() {
		return environment;
	}

	public abstract ValueComponent transform(ValueComponent builder, Object target, Object type);

	public abstract SessionController getDialogPanel();

	public abstract SessionController getButtonPanel();

	public abstract SessionController getTextPanel();

	public abstract SessionController getListPanel();

	public abstract SessionController getHeaderPanel();

	public abstract SessionController getFooterPanel();

	public abstract SessionController getStatusPanel();

	public abstract SessionController getMenuPanel();

	public abstract SessionController getToolPanel();

	public abstract SessionController getSidePanel();

	public abstract SessionController getScrollPanel();

	/**
	 * Runs the given task. If called in the event queue thread, the task is
	 * executed in a new thread; otherwise it is executed synchronously.
	 * @param target  the task to execute
	 * @param key  passed on to the new thread
	 * @param flag  passed on to the new thread
	 * @return  true, if an async thread was started, false otherwise
	 */
	protected static boolean startAsync(Runnable target, Object key, boolean[] flag) {
		if (WindowSupport.getInstance().isEventQueueThread(true)) {
			// Here the method returns at once while the task still runs, so the caller must not
			// assume target has finished.
			new AsyncExecThread(target, key, flag).start();
			return true;
		}
		target.run();
		return false;
	}

	// Runs a queued action; param[0] holds the lock, the result or error is reported back through param.
	public void execute(int action, Object arg) {
		// Slot 0 holds the caller's lock key, slots 1 and 2 are reserved for error and result, and
		// the action's arguments start at slot 3 in the order the matching helper below stored
		// them.
		Object[] param = (Object[])arg;
		try {
			switch (action) {
			case 0:
				// Action 0 comes from openSocket, whose slots 3 to 8 are handler, socket, host,
				// id, component and callback.
				IoUtil.completeWithValue(param,
					((ConnectionManager)param[3]).wrapWithSsl((Socket)param[4],
						(String)param[5], (String)param[6],
						(BaseComponent)param[7], (ActionCallback)param[8]));
				break;
			case 1:
				// Action 1 comes from runSession, and the SOCKS result code is boxed so it can
				// travel in slot 2 like any other result.
				int res = SocksHandshaker.doSocksHandshaking((InputStream)param[3],
					(OutputStream)param[4], (String)param[5], (String)param[6],
					(CredentialCallback)param[7], (String)param[8],
					(Integer)param[9], (Integer)param[10],
					(String)param[11], (Hashtable)param[12]);
				IoUtil.completeWithValue(param, new Integer(res));
				break;
			case 2:
				// Action 2 comes from executeRequest, which boxes the port in slot 7, so it is
				// unboxed here.
				res = ConnectionManager.negotiateProxy((RdpSettings2)param[3],
					(InputStream)param[4], (OutputStream)param[5], (String)param[6],
					((Integer)param[7]).intValue(), (String)param[8],
					(CredentialCallback)param[9]);
				IoUtil.completeWithValue(param, new Integer(res));
				break;
			case 3:
				// Action 3 comes from computeValue, with mode in slot 5 and timeout in slot 6.
				res = RdpSession.negotiateTimeout((RdpSettings2)param[3],
					(ProtocolLayer)param[4],
					((Integer)param[5]).intValue(), ((Integer)param[6]).intValue());
				IoUtil.completeWithValue(param, new Integer(res));
				break;
			case 4:
				// Action 4 comes from connectRemote, and the newSession flag arrives boxed as a
				// Boolean in slot 11.
				IoUtil.completeWithValue(param,
					((SslProvider)param[3]).connect((String)param[4],
					((Integer)param[5]).intValue(), (Socket)param[6],
					(String[])param[7], (RdpSettings2)param[8],
					(BaseComponent)param[9], (ActionCallback)param[10],
					((Boolean)param[11]).booleanValue()));
				break;
			case 5:
				IoUtil.completeWithValue(param,
					JvmSupport.getInstance().openSocket((String)param[3],
					((Integer)param[4]).intValue(), (String)param[5],
					((Integer)param[6]).intValue(), (boolean[])param[7]));
				break;
			case 6:
				((ChannelFactory2)param[3]).closeChannel((ProtocolLayer)param[4],
					(SocketConnection)param[5]);
				// Action 6 has no return value, but it still completes with null so that the
				// waiting attachListener caller is released.
				IoUtil.completeWithValue(param, null);
				break;
			case 7:
				IoUtil.completeWithValue(param, IoUtil.getInstance().connect((InetAddress)param[3],
					((Integer)param[4]).intValue(), ((Integer)param[5]).intValue(),
					((Integer)param[6]).intValue()));
				break;
			default:
				// An unknown action number ends up in the catch below and is reported as an error,
				// so the waiting caller receives it instead of blocking.
				throw new IllegalArgumentException("undefined action "+action);
			}
		} catch (Throwable excpt) {
			// Catching Throwable means every failure, including errors, is handed back through
			// param, so no dispatched action leaves its caller waiting forever.
			IoUtil.completeWithError(param, excpt);
		}
	}

	private static void addVersionInfo(ValueHolder parent, Insets insets) {
		WidgetFactory factory = parent.getFactory();
		Object layout = factory.readDefault();
		ValueComponent group = factory.createContainer(parent, RdpConstants.versionGroup, layout, insets);
		factory.createField(group, factory.createLayoutCell(
				0, 0, 0, 1,
				0d, 0d,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(10, 10, 10, 10)),
			"/hob/hltc/jwt33_128.raw");
		factory.createLabel(group, factory.createLayoutCell(0, 1, 0, 1, GridBagConstraints.WEST), "Version 3.3.0669");
		int rep = Calendar.getInstance().get(Calendar.YEAR);
		if (rep < 2010) {
			rep = 2010;
		}
		factory.createLabel(group, factory.createLayoutCell(0, 2, 0, 1, GridBagConstraints.WEST),
			"Copyright 1998-"+rep+" Example Software Ltd.");
	}

	private static void addAboutInfo(ValueHolder parent, Insets insets, String config, URL baseUrl) {
		WidgetFactory factory = parent.getFactory();
		Object layout = factory.readDefault();
		ValueComponent group = factory.createContainer(parent, RdpConstants.systemInfoGroup, layout, insets);
		// The report is shown in this component after unmasking, and it is filled once at the end
		// with the full text.
		PasswordComponent scroll = factory.createSpinner(group, "Center", 10, 20, 4);
		scroll.setMasked(false);
		// Each entry follows the pattern "  - label   value\n" under a heading, so for example a
		// vendor line reads "  - <vendor label>   <vendor>".
		StringBuffer inputStruct = new StringBuffer(256);
		String val = RdpConstants.javaInfoLabel;
		inputStruct.append(val);
		inputStruct.append('\n');
		val = RdpConstants.javaVendorLabel;
		inputStruct.append("  - ");
		inputStruct.append(val);
		inputStruct.append("   ");
		inputStruct.append(PlatformInfo.getJavaVendor());
		inputStruct.append('\n');
		val = RdpConstants.javaVersionLabel;
		inputStruct.append("  - ");
		inputStruct.append(val);
		inputStruct.append("   ");
		inputStruct.append(PlatformInfo.getJavaVersion());
		inputStruct.append('\n');

		val = PlatformInfo.getVmName();
		if (val != null) {
			String dataModel = RdpConstants.vmNameLabel;
			inputStruct.append("  - ");
			inputStruct.append(dataModel);
			inputStruct.append("   ");
			inputStruct.append(PlatformInfo.getVmName());
			inputStruct.append('\n');
		}

		val = PlatformInfo.getOsArch();
		if (val != null) {
			String dataModel = PlatformInfo.getDataModel();
			if (dataModel != null) {
				// For example, an architecture of "x86" with data model "32" becomes "x86 (32
				// bit)", and when the data model is unknown only the architecture is shown.
				val = new StringBuffer().append(val).append(" (").append(dataModel).append(" bit)").toString();
			}
			dataModel = RdpConstants.osArchLabel;
			inputStruct.append("  - ");
			inputStruct.append(dataModel);
			inputStruct.append("   ");
			inputStruct.append(val);
			inputStruct.append('\n');
		}

		String usedMem = RdpConstants.usedMemoryLabel;
		// The collection request comes first so the used-memory figure leaves out garbage that can
		// already be freed.
		System.gc();
		// Used heap is allocated minus free, so with 64 MiB total and 40 MiB free the figure is 24
		// MiB, passed to humanReadableSize with 3 as its second argument.
		long totalMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		val = CoreUtils.humanReadableSize(totalMem, 3);
		inputStruct.append("  - ");
		inputStruct.append(usedMem);
		inputStruct.append("   ");
		inputStruct.append(val);
		inputStruct.append('\n');

		long storage = IoUtil.getInstance().getAvailableSpace();
		// A value of zero or below hides the line, and Long.MAX_VALUE is shown as the word
		// "unlimited" instead of a size.
		if (storage > 0L) {
			String freeStorage = RdpConstants.availableSpaceLabel;
			inputStruct.append("  - ");
			inputStruct.append(freeStorage);
			inputStruct.append("   ");
			if (storage == Long.MAX_VALUE) {
				val = "unlimited";
			} else {
				val = CoreUtils.humanReadableSize(storage, 3);
			}
			inputStruct.append(val);
			inputStruct.append('\n');
		}

		int cpus = IoUtil.getInstance().getProcessorCount();
		// The processor line appears only for a positive count.
		if (cpus > 0) {
			String procInfo = RdpConstants.processorCountLabel;
			inputStruct.append("  - ");
			inputStruct.append(procInfo);
			inputStruct.append("   ");
			inputStruct.append(cpus);
			inputStruct.append('\n');
		}

		inputStruct.append('\n');
		String domain = RdpConstants.configLabel;
		inputStruct.append(domain);
		inputStruct.append(' ');
		inputStruct.append(config);
		inputStruct.append('\n');
		inputStruct.append('\n');

		String domainPath = RdpConstants.workingDirLabel;
		inputStruct.append(domainPath);
		inputStruct.append(' ');
		inputStruct.append(PlatformInfo.getWorkingDir());
		inputStruct.append('\n');

		String infoComp = RdpConstants.trialInfoLabel;
		int primaryKey = 92;
		String domainLabel = "Testversion";
		String baseIndex = "/lib/";
		// Only slots 2 and 4 of the returned array are used, and a null array or a null slot 2
		// leaves the trial section out.
		String[] newData = TrialChecker.evaluate(primaryKey, domainLabel, baseUrl, baseIndex, new NullEventListener());
		if (newData != null) {
			val = newData[2];
			if (val != null) {
				String dataType = newData[4];
				if (dataType != null) {
					// When slot 4 is present, the two values are shown together, as in "value2 /
					// value4".
					val = new StringBuffer().append(val).append(" / ").append(dataType).toString();
				}
				inputStruct.append('\n');
				inputStruct.append(infoComp);
				inputStruct.append(' ');
				inputStruct.append(val);
				inputStruct.append('\n');
			}
		}

		try {
			// Both calls that can throw PrintException come before any text is appended, so on
			// failure the report just lacks the SSL section instead of holding half of it.
			SslProvider item = SslProvider.create();
			String[] description = item.getSupportedProtocols();
			String protocolDomain = RdpConstants.sslProtocolsLabel;
			inputStruct.append('\n');
			inputStruct.append(protocolDomain);
			inputStruct.append('\n');
			// The first protocol sits on its own line under the heading, and each later one gets
			// the "  - " list prefix.
			inputStruct.append(description[0]);
			inputStruct.append('\n');
			int numDescs = description.length;
			for (int i = 1; i < numDescs; i++) {
				inputStruct.append("  - ");
				inputStruct.append(description[i]);
				inputStruct.append('\n');
			}
		} catch (PrintException exc) {
		}

		scroll.setText(inputStruct.toString());
	}

	private static void appendField(StringBuffer output, String label, String value) {
		output.append(label);
		// Each entry takes two lines, for example label "Mode" with value "High" becomes "Mode:\n
		// High\n".
		output.append(":\n   ");
		output.append(value);
		output.append('\n');
	}

	private static String levelLabel(int level) {
		switch (level) {
		case 1:
			return RdpConstants.level1Label;
		case 2:
			return RdpConstants.level2Label;
		case 3:
			return RdpConstants.level3Label;
		default:
			// Any level other than 1, 2 or 3, including 0 and negative values, falls back to the
			// level-0 label.
			return RdpConstants.level0Label;
		}
	}

	private static void addDetails(ValueHolder parent, Insets insets, RdpSettings2 settings) {
		WidgetFactory factory = parent.getFactory();
		Object layout = factory.readDefault();
		ValueComponent group = factory.createContainer(parent, RdpConstants.detailsGroup, layout, insets);
		PasswordComponent scroll = factory.createSpinner(group, "Center", 10, 20, 4);
		scroll.setMasked(false);
		StringBuffer inputStruct = new StringBuffer(256);
		// Feature indexes 0 through 9 each produce one entry, in index order.
		appendField(inputStruct, RdpConstants.feature0Label, levelLabel(settings.getFeature(0)));
		appendField(inputStruct, RdpConstants.feature1Label, levelLabel(settings.getFeature(1)));
		appendField(inputStruct, RdpConstants.feature2Label, levelLabel(settings.getFeature(2)));
		appendField(inputStruct, RdpConstants.feature3Label, levelLabel(settings.getFeature(3)));
		appendField(inputStruct, RdpConstants.feature4Label, levelLabel(settings.getFeature(4)));
		appendField(inputStruct, RdpConstants.feature5Label, levelLabel(settings.getFeature(5)));
		appendField(inputStruct, RdpConstants.feature6Label, levelLabel(settings.getFeature(6)));
		appendField(inputStruct, RdpConstants.feature7Label, levelLabel(settings.getFeature(7)));
		appendField(inputStruct, RdpConstants.feature8Label, levelLabel(settings.getFeature(8)));
		appendField(inputStruct, RdpConstants.feature9Label, levelLabel(settings.getFeature(9)));
		String defValue = settings.getExtraInfo();
		// The extra-info entry appears only when settings return non-null text.
		if (defValue != null) {
			appendField(inputStruct, RdpConstants.extraInfoLabel, defValue);
		}
		scroll.setText(inputStruct.toString());
	}

	public static IndexedTree buildAboutDialog(TreeContainer parent, String configFile, URL baseUrl) {
		WidgetFactory factory = parent.getFactory();
		ValueComponent[] view = new ValueComponent[1];
		String title = RdpConstants.aboutTitle;
		String[] options = { RdpConstants.okButton };
		// The frame writes its content container into view[0] as an out-parameter, which the next
		// line reads.
		IndexedTree dialog = factory.createFrame(parent, 0, title, options, 0, view);
		ValueHolder group = factory.createGroup(view[0], "Center", 2);
		Insets insets = new Insets(5, 25, 5, 25);
		// The version block gets wider side insets (25) than the information block (5).
		addVersionInfo(group, insets);
		insets = new Insets(5, 5, 5, 5);
		// The about dialog takes its config name and base URL as arguments, while
		// buildDetailsDialog reads both from the settings.
		addAboutInfo(group, insets, configFile, baseUrl);
		return dialog;
	}

	public static IndexedTree buildDetailsDialog(TreeContainer parent, RdpSettings2 settings) {
		WidgetFactory factory = parent.getFactory();
		ValueComponent[] view = new ValueComponent[1];
		String title = RdpConstants.aboutTitle;
		String[] options = { RdpConstants.okButton };
		IndexedTree dialog = factory.createFrame(parent, 0, title, options, 0, view);
		ValueHolder group = factory.createGroup(view[0], "Center", 2);
		Insets insets = new Insets(5, 5, 5, 5);
		// This dialog adds a details block after the same version and system blocks, and it reuses
		// the about title and the single OK button.
		addVersionInfo(group, new Insets(5, 25, 5, 25));
		addAboutInfo(group, insets, settings.getConfigName(), settings.getBaseUrl());
		addDetails(group, insets, settings);
		return dialog;
	}

	public static String joinParams(int count, String[] keys, int[] values, String[] mapping) {
		// The count must not exceed the length of keys or values, and entries whose key maps to
		// null are dropped, so fill can end up below count.
		String[] params = new String[count];
		int fill = 0;
		for (int i = 0; i < count; i++) {
			String key = keys[i];
			if (mapping != null) {
				key = CoreUtils.lookupKey(mapping, key);
			}
			if (key != null) {
				// For example, keys {"a","b"} with values {1,2} and no mapping give "a=1" and
				// "b=2", which are joined with ',' through joinQuotedRange.
				params[fill++] = key+'='+values[i];
			}
		}
		return CoreUtils.joinQuotedRange(params, 0, fill, ',');
	}

	public static KeyValuePair parseParams(String text, String[] mapping) {
		String[] fields = CoreUtils.split(text, ',');
		// Results are compacted into the same arrays, which works because fill never passes i, so
		// no field is overwritten before it is read.
		int[] values = new int[fields.length];
		int fill = 0;
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			int ix = field.indexOf('=');
			if (ix < 0) {
				continue;
			}
			String key = field.substring(0, ix);
			if (mapping != null) {
				// This is the reverse of joinParams, mapping the external key back, and a key with
				// no match drops the whole field.
				key = CoreUtils.lookupValue(mapping, key);
				if (key == null) {
					continue;
				}
			}
			try {
				fields[fill] = key;
				// Only the value is trimmed, not the key, and when parsing fails fill is not
				// advanced, so the key just written is overwritten later or cut off.
				values[fill] = Integer.parseInt(field.substring(ix+1).trim());
				fill++;
			} catch (NumberFormatException excpt) {
			}
		}
		if (fill != fields.length) {
			// For example, "x=1,y,z=abc,w= 3" keeps only x=1 and w=3, and the arrays are cut to
			// length 2.
			fields = CoreUtils.copyOfRangeStrings(fields, 0, fill);
			values = CoreUtils.copyOfRangeInts(values, 0, fill);
		}
		return new KeyValuePair(fields, values);
	}

	public static RemoteSupport create(TreeComponent environment) {
		// Returns ComponentFactory, the concrete subclass, for the given environment.
		return new ComponentFactory(environment);
	}

	static Socket openSocket(WorkHandler target, Object key, ConnectionManager handler, Socket socket, String host, String id, BaseComponent component, ActionCallback callback) throws PrintException {
		try {
			// Slots 1 and 2 stay empty for the error and result, and the array size has to cover
			// the highest slot that action 0 reads, which is 8.
			Object[] param = new Object[9];
			param[0] = key;
			param[3] = handler;
			param[4] = socket;
			param[5] = host;
			param[6] = id;
			param[7] = component;
			param[8] = callback;
			WorkDispatcher.dispatch(target, 0, param);
			synchronized (key) {
				// Testing slot 0 in a loop under the lock catches a completion that happened
				// before this point, provided it cleared slot 0 while holding key, and it also
				// absorbs spurious wakeups.
				while (param[0] != null) {
					key.wait();
				}
				if (param[1] != null) {
					// The failure from the worker is rethrown on this thread, and the catch below
					// passes it on without wrapping.
					throw (Throwable)param[1];
				}
				return (Socket)param[2];
			}
		} catch (Throwable excpt) {
			// The InterruptedException from wait also goes this way, so the caller sees the
			// original throwable type.
			throw rethrowUnchecked(excpt);
		}
	}

	static int runSession(WorkHandler target, Object key, InputStream input, OutputStream output, String host, String user, CredentialCallback handler, String account, int port, int socket, String domain, Hashtable component) {
		try {
			// Slots 9 and 10 hold boxed Integers, which execute passes on as Integer objects
			// without unboxing them.
			Object[] param = new Object[13];
			param[0] = key;
			param[3] = input;
			param[4] = output;
			param[5] = host;
			param[6] = user;
			param[7] = handler;
			param[8] = account;
			param[9] = new Integer(port);
			param[10] = new Integer(socket);
			param[11] = domain;
			param[12] = component;
			WorkDispatcher.dispatch(target, 1, param);
			synchronized (key) {
				while (param[0] != null) {
					key.wait();
				}
				if (param[1] != null) {
					throw (Throwable)param[1];
				}
				return ((Integer)param[2]).intValue();
			}
		} catch (Throwable excpt) {
			throw rethrowUnchecked(excpt);
		}
	}

	static int executeRequest(WorkHandler target, Object key, RdpSettings2 settings, InputStream input, OutputStream output, String host, int port, String user, CredentialCallback handler) {
		try {
			// Slots 3 to 9 must match the order that action 2 in execute reads them.
			Object[] param = new Object[10];
			param[0] = key;
			param[3] = settings;
			param[4] = input;
			param[5] = output;
			param[6] = host;
			param[7] = new Integer(port);
			param[8] = user;
			param[9] = handler;
			WorkDispatcher.dispatch(target, 2, param);
			synchronized (key) {
				while (param[0] != null) {
					key.wait();
				}
				if (param[1] != null) {
					throw (Throwable)param[1];
				}
				return ((Integer)param[2]).intValue();
			}
		} catch (Throwable excpt) {
			throw rethrowUnchecked(excpt);
		}
	}

	static Socket openConnection(WorkHandler target, Object key, String host, int port, String id, int index, boolean[] total) {
		try {
			// Slot 7 is the boolean[] that action 5 passes unchanged to JvmSupport.openSocket.
			Object[] param = new Object[8];
			param[0] = key;
			param[3] = host;
			param[4] = new Integer(port);
			param[5] = id;
			param[6] = new Integer(index);
			param[7] = total;
			WorkDispatcher.dispatch(target, 5, param);
			synchronized (key) {
				while (param[0] != null) {
					key.wait();
				}
				if (param[1] != null) {
					throw (Throwable)param[1];
				}
				return (Socket)param[2];
			}
		} catch (Throwable excpt) {
			throw rethrowUnchecked(excpt);
		}
	}

	static int computeValue(WorkHandler target, Object key, RdpSettings2 settings, ProtocolLayer handler, int mode, int timeout) {
		try {
			// The worker's int result comes back boxed in slot 2 and is unboxed after the wait.
			Object[] param = new Object[7];
			param[0] = key;
			param[3] = settings;
			param[4] = handler;
			param[5] = new Integer(mode);
			param[6] = new Integer(timeout);
			WorkDispatcher.dispatch(target, 3, param);
			synchronized (key) {
				while (param[0] != null) {
					key.wait();
				}
				if (param[1] != null) {
					throw (Throwable)param[1];
				}
				return ((Integer)param[2]).intValue();
			}
		} catch (Throwable excpt) {
			throw rethrowUnchecked(excpt);
		}
	}

	static void attachListener(WorkHandler target, Object key, ChannelFactory2 factory, ProtocolLayer transport, SocketConnection callback) throws app.io.ProtoException, hob.rdp.CodedException, java.io.IOException, CloneNotSupportedException {
		try {
			// With no result to read, this call only waits for completion and rethrows any error
			// that was reported.
			Object[] param = new Object[6];
			param[0] = key;
			param[3] = factory;
			param[4] = transport;
			param[5] = callback;
			WorkDispatcher.dispatch(target, 6, param);
			synchronized (key) {
				while (param[0] != null) {
					key.wait();
				}
				if (param[1] != null) {
					throw (Throwable)param[1];
				}
			}
		} catch (Throwable excpt) {
			throw rethrowUnchecked(excpt);
		}
	}

	static Socket connectRemote(WorkHandler target, Object key, SslProvider provider, String host, int token, Socket socket, String[] params, RdpSettings2 settings, BaseComponent component, ActionCallback callback, boolean newSession) {
		try {
			// The newSession flag is boxed into slot 11 because the param array holds only
			// objects.
			Object[] param = new Object[12];
			param[0] = key;
			param[3] = provider;
			param[4] = host;
			param[5] = new Integer(token);
			param[6] = socket;
			param[7] = params;
			param[8] = settings;
			param[9] = component;
			param[10] = callback;
			param[11] = new Boolean(newSession);
			WorkDispatcher.dispatch(target, 4, param);
			synchronized (key) {
				while (param[0] != null) {
					key.wait();
				}
				if (param[1] != null) {
					throw (Throwable)param[1];
				}
				return (Socket)param[2];
			}
		} catch (Throwable excpt) {
			throw rethrowUnchecked(excpt);
		}
	}

	static Socket connectToAddress(WorkHandler target, Object key, InetAddress addr, int mode, int port, int backlog) throws java.io.InterruptedIOException {
		try {
			// Mode, port and backlog are boxed into slots 4 to 6 in the order that action 7
			// unpacks them.
			Object[] param = new Object[7];
			param[0] = key;
			param[3] = addr;
			param[4] = new Integer(mode);
			param[5] = new Integer(port);
			param[6] = new Integer(backlog);
			WorkDispatcher.dispatch(target, 7, param);
			synchronized (key) {
				while (param[0] != null) {
					key.wait();
				}
				if (param[1] != null) {
					throw (Throwable)param[1];
				}
				return (Socket)param[2];
			}
		} catch (Throwable excpt) {
			throw rethrowUnchecked(excpt);
		}
	}

	// Rethrows any throwable, also checked ones, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// At the call sites T is inferred as an unchecked type, so checked throwables get through
		// without being declared, and the RuntimeException return type lets callers write "throw"
		// so the compiler knows the call never returns normally.
		throw (T)thrown;
	}
}
