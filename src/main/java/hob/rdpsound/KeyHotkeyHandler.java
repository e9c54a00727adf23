package hob.rdpsound;

import app.io.BaseRegistry;
import app.io.Node;
import app.io.PlatformInfo;
import app.io.ProtoOutput;
import app.io.RegistryAccessException;
import app.io.RegistryException;
import app.io.TraceWriter;
import app.io.c_winjni;
import hob.rdp.Endpoint;
import hob.rdp.FrameEncoder;
import hob.ui.WindowSupport;

import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.Vector;

/**
 * A keyboard hotkey handler.
 *
 */
abstract class KeyHotkeyHandler {
	private final String name;
	private final boolean extended;
	private boolean suspended;
	
	// Derived modifier states.
	protected boolean leftCtrlDown;
	protected boolean rightCtrlDown;
	protected boolean ctrlDown;
	protected boolean altDown;
	protected boolean leftAltDown;
	protected boolean rightAltDown;
	protected boolean shiftDown;
	protected boolean leftShiftDown;
	protected boolean rightShiftDown;
	protected boolean scrollLockDown;
	protected boolean capsLockDown;
	
	/**
	 * The reference to the connection logic.
	 */
	private FrameEncoder stateStore;
	protected boolean hasNativeState;
	
	protected boolean disableAltGr;
	protected boolean extraFlag;
	
	/**
	 * The registered hotkeys
	 */
	protected int [] hotkeyTable;
	
	/**
	 * The native key state access.
	 */
	protected c_winjni nativeKeys;
	
	/**
	 * The reference to the user interface.
	 */
	protected SessionWindow2 host;
	protected boolean altGrSeen;
	
	protected boolean hasPending;
	private int [] pendingKeys;
	private int pendingCount;
	private int pendingKey;
	private boolean pendingChord;
	
	private boolean keypadMode;
	
	/**
	 * The initialization flag.
	 */
	private boolean ready;
	private final TraceWriter traceLog;
	private byte [] traceBuffer;
	private final int traceId;
        
	/**
	 * Initializes all class members.
	 * 
	 * @param stateStoreLocal the reference to the connection logic.
	 */
	protected KeyHotkeyHandler(String name, SessionWindow2 local, FrameEncoder stateStoreLocal, int traceKeyCode, boolean extended) {
		this.pendingKeys = new int[4];
		this.pendingCount = 0;
		this.pendingKey = -1;
		this.pendingChord = false;
		this.name = name;
		host = local;
		stateStore = stateStoreLocal;
		this.extended = extended;
		RdpSettings2 config = host.getSettings();
		nativeKeys = config.getWinJni();
		hasNativeState = (nativeKeys != null);
		// Applies the ACTIVATENUMLOCK setting only when it is explicitly set or cleared; otherwise
		// the current state is left unchanged.
		if (config.isYesOption("ACTIVATENUMLOCK"))
			WindowSupport.getInstance().getModifierStateFor(1, 1);
		else
			if (config.isNoOption("ACTIVATENUMLOCK"))
				WindowSupport.getInstance().getModifierStateFor(1, 0);
		disableAltGr = config.isYesOption("DISABLEALTGR");
		ready = true;
		keypadMode = config.isYesOption("ENABLEKEYPAD");
                int repetitionModifiers;
                
                hotkeyTable = loadKeyCombinations();		
		// User overrides replace a default pair only when at least one value of the pair is
		// nonzero; an all-zero pair keeps the default from KEYCOMBINATIONS.
		if (keypadMode) {
			int [] keynums = parseHexList(config.getOrDefault("_USERHOTKEYS", ""),',',28,0);
			for (int n = 0; n < 28; n+= 2) {
				int code = keynums[n];
				repetitionModifiers = keynums[n +1];
				if ((code != 0) || (repetitionModifiers != 0)) {
					hotkeyTable[n] = code;
					hotkeyTable[n +1] = repetitionModifiers;
				}
			}
		}

		TraceWriter hotTrace = null;
		if (config.isYesOption("TRACEKEYBOARD")) {
			hotTrace = config.getTraceLogger();
			// Sixteen bytes fit the tag byte plus three varints of at most five bytes each.
			traceBuffer = new byte[16];
		} 
		traceLog = hotTrace;
		traceId = traceKeyCode;
	}
	
	protected final void setActive(boolean enabled) {
		suspended = enabled;
	}
	
	protected final boolean isActive() {
		return suspended;
	}
	
	protected final TraceWriter getTraceLog() {
		return traceLog;
	}

	/**
	 * Writes one tag byte followed by varint-encoded values; traceBuffer exists only when
	 * TRACEKEYBOARD is set, so callers must check getTraceLog() first.
	 */
	protected void traceEvent(byte repetitionModifiers, int hscrollAmount) {
		byte[] array = traceBuffer;
		int l = 0;
		array[l++] = repetitionModifiers;
		l = l + ProtoOutput.writeVarint32Loop(array, l, hscrollAmount);
		traceLog.writeStreamBytes(traceId, array, 0, l);
	}
	
	protected void traceEvent(byte repetitionModifiers, int hscrollAmount, int vscrollAmount) {
		byte[] array = traceBuffer;
		int l = 0;
		array[l++] = repetitionModifiers;
		l = l + ProtoOutput.writeVarint32Loop(array, l, hscrollAmount );
		l = l + ProtoOutput.writeVarint32Loop(array, l, vscrollAmount );
		traceLog.writeStreamBytes(traceId, array, 0, l);
	}
	
	protected void traceEvent(byte repetitionModifiers, int hscrollAmount, int originalPosition, int vscrollAmount) {
		byte[] array = traceBuffer;
		int l = 0;
		array[l++] = repetitionModifiers;
		l = l + ProtoOutput.writeVarint32Loop(array, l, hscrollAmount );
		l = l + ProtoOutput.writeVarint32Loop(array, l, originalPosition );
		l = l + ProtoOutput.writeVarint32Loop(array, l, vscrollAmount );
		traceLog.writeStreamBytes(traceId, array, 0, l);
	}
	
	protected boolean resync(boolean modifierKeys) {
		if (modifierKeys) {
			try {
				pollAsyncKeys();
			} catch (IOException e ) {
				
				//Ignore
			}
		}
		
		return true;
	}
	
	protected String getName() {
		return name;
	}
	
	protected RdpSettings2 getConfig() {
		return host.getSettings();
	}
	
	protected boolean isHostActive() {
		return host.isWindowed();
	}
	
	protected Endpoint getLayout() {
		return host.getInputSurface();
	}
	
	protected FrameEncoder getStateStore() {
		return stateStore;
	}
	
	protected boolean isStateFlagSet() {
		return (stateStore.getState() & 4) != 0;
	}
	
	/**
	 * Copies the specification from another keyboard event encoder.
	 * 
	 * @param source the reference to take the spec from.
	 */
	void copyFrom(KeyHotkeyHandler source) {
		if (this != source) {
			// Shares the arrays rather than copying them, so both handlers see later edits to the
			// table and pending keys.
			this.hotkeyTable = source.hotkeyTable;
			this.hasPending = source.hasPending;
			this.pendingKeys = source.pendingKeys;
			this.pendingCount = source.pendingCount;
			this.pendingKey = source.pendingKey;
			this.pendingChord = source.pendingChord;
		}
	}
	
	/**
	 * Checks for any matching key combination and performs an action.
	 * 
	 * @param keyCode the key to check for
	 * @param ctrlActive the CTRL modifier
	 * @param shiftActive the SHIFT modifier
	 * @param altActive the ALT modifier
	 * @return 0 if no hotkey matches, 1 if a key sequence was sent,
	 *         2 if a local action was performed.
	 */
	protected int matchHotkey(int keyCode, boolean ctrlActive, boolean shiftActive, boolean altActive) {
		if (ready) {
			int n = 0;
			int readpos = 0;
			int count = 0;
			// The table holds pairs: even index is the modifier mask (8 ALT, 2 CTRL, 1 SHIFT), odd
			// index the key code; a pair with mask 0 or below never matches.
			int total = hotkeyTable.length / 2;
			for (readpos = 0; readpos < total; readpos++) {
				boolean ctrlPressed = false, altPressed = false, shiftPressed = false; 
				n = hotkeyTable[readpos * 2];
				if (n > 0) {
					if ((n & 8) != 0)
						altPressed = true;
					if ((n & 2) != 0)
						ctrlPressed = true;
					if ((n & 1) != 0)
						shiftPressed = true;
					// The non-short-circuit & is deliberate only in that all three XOR tests
					// evaluate; each modifier must match exactly, so CTRL+ALT+key does not match a
					// CTRL+key entry.
					if ((hotkeyTable[readpos * 2 +1] == keyCode) &&
						!(ctrlPressed ^ ctrlActive) &
						!(shiftPressed ^ shiftActive) &
						!(altPressed ^ altActive))
					// Determines the associated action.
					{
						// Modifiers pressed here only to build the sequence are recorded so they
						// can be released again in reverse order after the key.
						int[] evts = new int[3];
						// The slot position in the table selects the action, so reordering entries
						// changes which action a combination triggers.
						switch (readpos) {
							case 0:
							if (altDown)
								sendKey(56, true);
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							if (!ctrlDown) {
								sendKey(29, false);
								evts[count++] = 29;
							}
							sendKey(1, false);
							sendKey(1, true);
							break;
							
							case 1:
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							if (!ctrlDown) {
								sendKey(29, false);
								evts[count++] = 29;
							}
							if (!altDown) {
								sendKey(56, false);
								evts[count++] = 56;
							}
							sendKey(339, false);
							sendKey(339, true);
							break;
							
							case 2:
							// Slots 2 and 3 keep ALT held after the sequence, so the chord stays
							// open until the triggering key is released or ESC ends it.
							pendingChord = true;
							pendingKey = keyCode;
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							if (leftCtrlDown)
								sendKey(29, true);
							if (rightCtrlDown)
								sendKey(285, true);
							if (!altDown)
								sendKey(56, false);
							sendKey(15, false);
							sendKey(15, true);
							break;
							
							case 3:
							pendingChord = true;
							pendingKey = keyCode;
							if (leftCtrlDown)
								sendKey(29, true);
							if (rightCtrlDown)
								sendKey(285, true);
							if (!altDown)
								sendKey(56, false);
							if (rightShiftDown)
								sendKey(54, true);
							if (!leftShiftDown) {
								sendKey(42, false);
								evts[count++] = 42;
							}
							sendKey(15, false);
							sendKey(15, true);
							break;
							
							case 4:
							if (leftCtrlDown)
								sendKey(29, true);
							if (rightCtrlDown)
								sendKey(285, true);
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							if (!altDown) {
								sendKey(56, false);
								evts[count++] = 56;
							}
							sendKey(1, false);
							sendKey(1, true);
							break;
							
							case 5:
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							if (leftCtrlDown)
								sendKey(29, true);
							if (rightCtrlDown)
								sendKey(285, true);
							if (!altDown) {
								sendKey(56, false);
								evts[count++] = 56;
							}
							sendKey(57, false);
							sendKey(57, true);
							break;
							
							case 6:
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							if (leftCtrlDown)
								sendKey(29, true);
							if (rightCtrlDown)
								sendKey(285, true);
							if (altDown)
								sendKey(56, true);
							sendKey(311, false);
							sendKey(311, true);
							break;
							
							case 7:
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							if (leftCtrlDown)
								sendKey(29, true);
							if (rightCtrlDown)
								sendKey(285, true);
							if (!altDown) {
								sendKey(56, false);
								evts[count++] = 56;
							}
							sendKey(311, false);
							sendKey(311, true);
							break;
							
							case 8:
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							if (leftCtrlDown)
								sendKey(29, true);
							if (rightCtrlDown)
								sendKey(285, true);
							if (!altDown) {
								sendKey(56, false);
								evts[count++] = 56;
							}
							sendKey(62, false);
							sendKey(62, true);
							break;
							
							case 9:
							if (altDown)
								sendKey(56, true);
							if (rightCtrlDown)
								sendKey(285, true);
							if (leftCtrlDown)
								sendKey(29, true);
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							host.toggleFullScreen();
							return 2;
							
							case 10:
							// Slot 10 only acts when ENABLEKEYPAD was set; otherwise the
							// combination passes through as a normal key.
							if (!keypadMode)
								return 0;
							if (altDown)
								sendKey(56, true);
							if (leftCtrlDown)
								sendKey(29, true);
							if (rightCtrlDown)
								sendKey(285, true);
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							host.showKeypad();
							return 2;
							
							case 11:
							if (altDown)
								sendKey(56, true);
							if (leftCtrlDown)
								sendKey(29, true);
							if (rightCtrlDown)
								sendKey(285, true);
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							host.showRemoteSupport();
							return 2;
							
							case 12: {
							ConnectionBar desktop = host.currentConnectionBar();
							if (desktop != null && desktop.isActive()) {
								if (altDown)
									sendKey(56, true);
								if (leftCtrlDown)
									sendKey(29, true);
								if (rightCtrlDown)
									sendKey(285, true);
								if (leftShiftDown)
									sendKey(42, true);
								if (rightShiftDown)
									sendKey(54, true);
								host.showConnectionBar();
								return 2;
							}
							return 0;
							}
							
							case 13:
							if (altDown)
								sendKey(56, true);
							if (leftCtrlDown)
								sendKey(29, true);
							if (rightCtrlDown)
								sendKey(285, true);
							if (leftShiftDown)
								sendKey(42, true);
							if (rightShiftDown)
								sendKey(54, true);
							host.minimizeWindow();
							return 2;
							
							default:
							return 0;
						}
						// Releases the temporarily pressed modifiers last-in first-out, matching
						// the press order above.
						while (--count >= 0) { 
							sendKey(evts[count],
								true);
						}
						// Remember the keys of the combination until they are released.
						int pos = 0;
						// Holds at most four codes: up to three modifier codes plus the key, so
						// pendingKeys needs length 4.
						int[] keys = pendingKeys;
						if (altPressed)
							keys[pos++] = 18;
						if (ctrlPressed)
							keys[pos++] = 17;
						if (shiftPressed)
							keys[pos++] = 16;
						keys[pos++] = keyCode;
						pendingCount = pos;
						hasPending = true;
						return 1; 
					}
				} 
			} 
		} 
		return 0;
	}
	
	int getStateBits() {
		return stateStore.getState();
	}
	
	int updateState() {
		FrameEncoder localStore = stateStore;
		int state = FrameEncoder.transformFlags(getStateBits(),
			localStore.queryDefaults());
		try
		{
			localStore.writeLevel((int)System.currentTimeMillis(), state);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return state;
	}

	boolean setModifierState(int index, boolean direction) {
		int modifier = 0;
		switch (index) {
			case 1:
			modifier = 4;
			break;
			
			case 2:
			modifier = 1;
			break;
			
			case 4:
			modifier = 2;
			break;

			default:
			return false;
		}
		int state = getStateBits();
		FrameEncoder localStore = stateStore;
		state = FrameEncoder.transformFlags(state, localStore.queryDefaults());
		if (localStore.lookupFlags(modifier, direction ? modifier : 0) == 0)
			return false;
		if (direction)
			state |= index;
		else
			state &= ~index;
		try
		{
			localStore.writeLevel((int)System.currentTimeMillis(),
				state);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return true;
	}
	
	int takeState(int value) throws IOException {
		// The upper 16 bits of the transformed state are returned to the caller; the full value is
		// written to the store.
		int realstate = FrameEncoder.transformFlags(2, value);
		int result = realstate >> 16;
		stateStore.writeLevel((int)System.currentTimeMillis(),
			realstate);
		return result;
	}
	
	/**
	 * Polls the asynchronous key state.
	 */
	int pollAsyncKeys() throws IOException {
		int resultstate = takeState(stateStore.queryDefaults());
		updateModifiers(false, false, false, false, false);
		if (nativeKeys != null) {
			// Native async state is negative while the key is held; any mismatch with the tracked
			// flag resends the key to resynchronize.
			if (leftShiftDown != (nativeKeys.getAsyncKeyState(160) < 0))
				sendKeyMapped(42, !leftShiftDown,
					0);
			if (rightShiftDown != (nativeKeys.getAsyncKeyState(161) < 0))
				sendKeyMapped(54, !rightShiftDown,
					1);
			// Left CTRL is only resynced when AltGr was seen or right ALT is down, since AltGr
			// reports as a left CTRL plus right ALT pair.
			if (leftCtrlDown != (nativeKeys.getAsyncKeyState(162) < 0)) {
				if (altGrSeen)
					sendKeyMapped(29, !leftCtrlDown,
						3);
				else
					if (nativeKeys.getAsyncKeyState(165) < 0)
						sendKeyMapped(29,
							!leftCtrlDown,
							3);
			}
			if (rightCtrlDown != (nativeKeys.getAsyncKeyState(163) < 0))
				sendKeyMapped(285, !rightCtrlDown,
					4);
			if (leftAltDown != (nativeKeys.getAsyncKeyState(164) < 0))
				sendKeyMapped(56, !leftAltDown,
					5);
			if (rightAltDown != (nativeKeys.getAsyncKeyState(165) < 0)) {
				if (!altGrSeen && leftCtrlDown && nativeKeys.getAsyncKeyState(162) < 0)
					sendKeyMapped(29, true,
						3);
				sendKeyMapped(312, !rightAltDown,
					6);
			}
		}
		return resultstate;
	}
	
	void applyEvent(InputEvent event) {
		applyModifiers(event.isShiftDown(),
			event.isControlDown(), event.isAltDown(),
			event.isMetaDown());
	}
	
	void applyModifiers(boolean shiftDown, boolean ctrlDown, boolean altDown, boolean metaDown) {
		updateModifiers(shiftDown, ctrlDown,
			altDown, metaDown,
			hasNativeState);
	}
	
	/**
	 * Updates the state of all supported modifiers.
	 * 
	 * @param shiftDown the state of the SHIFT modifier
	 * @param ctrlDown the state of the CTRL modifier
	 * @param altDown the state of the ALT modifier
	 * @param metaDown the state of the META modifier
	 * @param ebarMode true to check the native key state
	 */
	protected void updateModifiers(boolean shiftDown, boolean ctrlDown, boolean altDown, boolean metaDown, boolean ebarMode) {
		// Without native state, a simultaneous drop of CTRL and ALT is ignored and the modifiers
		// stay held.
		if (!ebarMode && this.ctrlDown && !ctrlDown && this.altDown && !altDown)
			return;
			
		// If the ALT state has changed, the ALT key needs to be reported.
		if (altDown != this.altDown) {
			if (this.altDown) {
				if (rightAltDown && !PlatformInfo.isUnixLike()) {
					if (!ebarMode || nativeKeys.getAsyncKeyState(165) > 0) {
						sendKeyMapped(312,
								true, 6);
					}
				}
				
				// If LALT was down, release LALT.
				if (leftAltDown && ebarMode && nativeKeys.getAsyncKeyState(164) > 0) {
					if (!disableAltGr || disableAltGr && nativeKeys.getAsyncKeyState(165) > 0) {
						sendKeyMapped(56, true,
								5);
					}
				}
			} else {
				if (ebarMode && nativeKeys.getAsyncKeyState(164) < 0) {
					sendKeyMapped(56, false, 5);
				}
				
				if (ebarMode && nativeKeys.getAsyncKeyState(165) < 0) {
					sendKeyMapped(312, false, 6);
				}
				
				if (!leftAltDown && !rightAltDown) {
					sendKeyMapped(56, false, 5);
				}
				
			}
		}
		
		// Report the ctrl key if the CTRL modifier has changed.
		if (ctrlDown != this.ctrlDown) {
			if (this.ctrlDown) {
				if (rightCtrlDown && ebarMode && nativeKeys.getAsyncKeyState(163) > 0) {
					sendKeyMapped(285, true, 4);
				}
				if (leftCtrlDown && ebarMode && nativeKeys.getAsyncKeyState(162) > 0) {
					sendKeyMapped(29, true, 3);
				}
			} else {
				boolean ctrlMobile = false;
				if (ebarMode && nativeKeys.getAsyncKeyState(162) < 0) {
					ctrlMobile = true;
					// Left CTRL is not pressed while right ALT is down, so AltGr does not produce
					// an extra CTRL press.
					if (nativeKeys.getAsyncKeyState(165) ==  0) {
						sendKeyMapped(29, false, 3);
					}
				}
				if (ebarMode && nativeKeys.getAsyncKeyState(163) < 0) {
					ctrlMobile = true;
					sendKeyMapped(285, false, 4);
				}
				if (!ctrlMobile) {
					sendKeyMapped(285, false,
						4);
				}
			}
		}
		
		if (shiftDown != this.shiftDown) {
			if (this.shiftDown) {
				if (rightShiftDown) {
					sendKeyMapped(54, true,
						1);
				}
				if (leftShiftDown) {
					sendKeyMapped(42, true,
						0);
				}
			} else {
				if (ebarMode && nativeKeys.getAsyncKeyState(160) < 0) {
					sendKeyMapped(42, false,
						0);
				}
				
				if (ebarMode && nativeKeys.getAsyncKeyState(161) < 0) {
					sendKeyMapped(54, false,
						1);
				}
				
				if (!leftShiftDown && !rightShiftDown) {
					sendKeyMapped(42, false,
						0);
				}
			}
		}
                
                // Fires only when META disagrees with the combined scroll lock and caps lock
                // state.
                if (metaDown != (scrollLockDown || capsLockDown)) {
                    onModifierChange(!metaDown);
                }
	}
        
        public void onModifierChange(boolean state) {
        }
	
	/**
	 * Sends a key and modifies all related states
	 * 
	 * @param code the sigificant key code
	 * @param direction true on key release, false on key press.
	 * @param traceValue the key code to place in the traces.
	 */
	protected void sendKeyMapped(int code, boolean direction, int traceValue) {
		sendKey(code, direction);
	}
	
	/**
	 * Writes a simple key event to the state store.
	 * 
	 * @param code the sigificant key code
	 * @param direction true on key release, false on key press.
	 */
	protected void writeKeyEvent(int code, boolean direction) {
		try {
			if (direction)
				stateStore.clearByte((int)System.currentTimeMillis(), code);
			else
				stateStore.recordByte((int)System.currentTimeMillis(), code);
		} catch (IOException exception) {
			// Ignored.
		}
	}
	
	/**
	 * Updates the key state.
	 * 
	 * @param code the sigificant key code
	 * @param direction true on key release, false on key press.
	 */
	protected void updateKeyState(int code, boolean direction) {
		// Masking with 511 keeps the key code and extended bit; the early returns skip repeated
		// presses or releases so the combined flags stay consistent.
		switch (code & 511) {
			case 29:
			if (leftCtrlDown == !direction)
				return;
			leftCtrlDown = !direction;
			ctrlDown = leftCtrlDown || rightCtrlDown;
			break;
			
			case 42:
			if (leftShiftDown == !direction)
				return;
			leftShiftDown = !direction;
			shiftDown = leftShiftDown || rightShiftDown;
			break;
			
			case 54:
			if (rightShiftDown == !direction)
				return;
			rightShiftDown = !direction;
			shiftDown = leftShiftDown || rightShiftDown;
			break;
			
			case 56:
			if (leftAltDown == !direction)
				return;
			leftAltDown = !direction;
			altDown = leftAltDown || rightAltDown;
			break;
			
			case 285:
			if (rightCtrlDown == !direction)
				return;
			rightCtrlDown = !direction;
			ctrlDown = leftCtrlDown || rightCtrlDown;
			break;
						
			case 312:
			if (rightAltDown == !direction)
				return;
			rightAltDown = !direction;
			altDown = leftAltDown || rightAltDown;
			break;

			case 347:
			scrollLockDown = !direction;
			break;
			
			case 348:
			capsLockDown = !direction;
			break;
			
			default:
			// no value to be adjusted.
		}
	}
	
	protected void sendKey(int code, boolean direction) {
		switch (code) {
			// Lock keys go through consumeFlag first; when it reports the toggle handled, no key
			// event is written.
			case 58: {
				if (stateStore.consumeFlag(1, 2, direction))
					return;
				break;
			}
		
			case 69: {
				if (stateStore.consumeFlag(0, 1, direction))
					return;
				break;
			}
		
			case 70: {
				if (stateStore.consumeFlag(2, 4, direction))
					return;
				break;
			}
			
			case 347:
			case 348:
			case 349:
			// These codes are passed on only by handlers created with extended set.
			if (!extended)
				return;
		}
					
		// Update the key state.
		updateKeyState(code, direction);
		writeKeyEvent(code, direction);
	}
	
	protected boolean consumeKey(int input) {
		if (!hasPending) {
			// If no grouped keys are pending, no work needs to be done.
			return false;
		}
		int[] keys = pendingKeys;
		if (pendingChord) {
			// Input 27 cancels an open chord by sending ESC and clearing all pending keys.
			if (input == 27) {
				pendingCount = 0;
				sendKey(27, false);
				sendKey(27, true);
				hasPending = pendingChord = false;
				return true;
			}
			
			int count = pendingCount;
			// check for releasing of a direct grouped key.
			int grouped = pendingKey;
			// The first release after a chord starts only removes the triggering key, then returns
			// without releasing modifiers.
			if (grouped != -1) 
			{
				int k, size = count;
				for (k = 0; k < size; k++) {
					if (keys[k] == grouped) 
					{
						// Release this grouped key.
						if (k != --count)
							keys[k] = keys[count];
						pendingCount = count;
						break;
					}
				}
				pendingKey = -1;
				return true;
			}
			
			for (int k = 0; k < count; k++) {
				// Removes a released key by moving the last entry into its slot; order in the list
				// does not matter.
				if ((keys[k] == input) && (k != --count))
					keys[k] = keys[count];
			}
			
			// The value of count is now the number of keys still held down.
			// If all keys have been released, release the modifiers.
			pendingCount = count;
			if (count <= 0) {
				if (altDown)
					sendKey(56, true);
				if (shiftDown)
					sendKey(42, true);
				hasPending = pendingChord = false;
			}
		} else {
			int k, size = pendingCount;
			
			// Remove the dropped key from the list of keys pending
			// the event of dropping it.
			for (k = 0; k < size; k++) {
				if ((keys[k] == input) && (k != --size))
					keys[k] = keys[size];
			}
			
			pendingCount = size;
			if (size <= 0) {
				hasPending = pendingChord = false;
			}
			
			switch (input) {
				case 16:
				// A released modifier is passed on only if that modifier is no longer tracked as
				// down, so releases of keys never sent to the remote are swallowed.
				return !shiftDown;
				case 17:
				return !ctrlDown;
				case 18:
				return !altDown;
			}
		}
		return true;
	}
	
	/**
	 * Loads all key combinations from the settings.
	 * 
	 * @return the array of key combinations to load.
	 */
	int [] loadKeyCombinations()
	{
		// get the array of original key combinations from the settings.
		int [] ncp = parseHexList(host.getSettings().getOrDefault("KEYCOMBINATIONS", ""),',',28,-1);
		
		for (int k = 0; k < ncp.length; k+= 2) {
			// A pair whose key code is 0 is disabled by marking both values -1, which never
			// matches since the mask is not positive.
			if (ncp[k +1] == 0) {
				ncp[k] = -1;
				ncp[k +1] = -1;
			}
		}
		return ncp;
	}
	
	/**
	 * Copies the current key combination table and returns it.
	 * 
	 * @return the copy of the current key combination table.
	 */
	int[] copyKeyTable() {
		int [] source = hotkeyTable;
		int [] dest = new int[source.length];
		System.arraycopy(source, 0, dest, 0, source.length);
		return dest;
	}
	
	/**
	 * Gets the string for a certain hotkey.
	 * 
	 * @param id the ID of the hotkey to check.
	 */
	String getKeyLabel(int id) {
		int [] ncp = hotkeyTable;
		int index = id << 1;
		int repetitionModifiers = ncp[index];
		int modifiers = ncp[index +1];
		// Returns null for a slot without a positive key code.
		return (modifiers > 0) ? HotkeyPanel.modifiersText(repetitionModifiers, modifiers) : null;
	}
	
	/**
	 * Assigns the specified key combination to a key.
	 * 
	 * @param id the index of the hotkey to set
	 * @param repetitionModifiers the key to set
	 * @param modifiers the state of clearing the modifiers
	 */
	void setKeyCombination(int id, int repetitionModifiers, int modifiers) {
		int [] ncp = hotkeyTable;
		int index = id << 1;
		ncp[index] = repetitionModifiers;
		ncp[index +1] = modifiers;
		
		// If the user has changed the current key combination for the connection
		// bar, make sure the bar gets the new text.
		if (id == 12) {
			ConnectionBar desktop = host.currentConnectionBar();
			if (desktop != null)
				desktop.setConnectionLabel(getKeyLabel(12));
		}
	}
	
	/**
	 * Reloads the key table and updates any registered bar items accordingly.
	 */
	void reloadKeyTable() {
		int [] backing = loadKeyCombinations();
		int [] table = hotkeyTable;
		int k;
		for (k = 0; k < table.length; k+= 2) {
			setKeyCombination(k >> 1, backing[k], backing[k +1]);
		}
	}
	
	/**
	 * Saves the key table into the registry node of the current configuration.
	 */
	protected void saveKeyTable(BaseRegistry baseKey) throws RegistryException, RegistryAccessException {
		int [] backing = loadKeyCombinations();
		int [] table = hotkeyTable;
		RdpSettings2 config = host.getSettings();
		Node subnode = baseKey.openSubKey(baseKey.getRootKey(7), "config/"+config.getConfigName() + "/keypad");		
		StringBuffer buffer = new StringBuffer();
		int k;
		for (k = 0; k < 28; k+= 2) {
			int repetitionModifiers = table[k];
			int modifiers = table[k +1];
			// Entries equal to the defaults are stored as 0,0 so that only user changes are saved,
			// matching the all-zero check on load.
			if ((repetitionModifiers == backing[k]) &&
				(modifiers == backing[k +1])) {
				repetitionModifiers = modifiers = 0;
			}
			if (k > 0)
				buffer.append(',');
			buffer.append(Integer.toHexString(repetitionModifiers));
			buffer.append(',');
			buffer.append(Integer.toHexString(modifiers));
		}
		baseKey.setString(subnode, "orighotkeys",config.getOrDefault("KEYCOMBINATIONS", ""));
		baseKey.setString(subnode, "userhotkeys",buffer.toString());
		baseKey.closeKey(subnode);
	}
	
	/**
	 * Parses the specified separated string of hex numbers.
	 * 
	 * @param src the string to parse
	 * @param separator the separation value
	 * @param def the minimum number of entries
	 * @param errdef the integer to take on any errors
	 * @return the int array expressing the string.
	 */
	private static int [] parseHexList(final String src, char separator, int def, int errdef) {
		Vector buffer = new Vector(64);
		int sl = src.length();
		int j, k = sl, idx = 0;
		for (j = 0; j < k; j++) {
			int c = src.charAt(j);
			// A field ends at a separator or at the last character; "a,,b" yields the error value
			// for the empty middle field.
			if ((c == separator) || (j == k -1)) {
				try {
					String comp;
					if (j +1 == k)
						comp = src.substring(idx, j +1);
					else
						comp = src.substring(idx, j);
					// Parsing as a long then truncating accepts values up to 32 bits, so
					// "ffffffff" becomes -1.
					buffer.addElement(new Integer((int)Long.parseLong(comp, 16)));
				} catch (NumberFormatException nfe) {
					buffer.addElement(new Integer(errdef));
				} catch (Exception e) {
					e.printStackTrace();
				}
				idx = j +1;
			}
		}
		int [] outbuf;
		// The result is padded to at least def entries with errdef, so callers can index 0 to
		// def-1 even for an empty string.
		if (buffer.size() < def)
			outbuf = new int[def];
		else outbuf = new int[buffer.size()];
		for (j = 0; j < buffer.size(); j++)
			outbuf[j] = ((Integer)buffer.elementAt(j)).intValue();
		// Fill the rest with the error value.
		k = buffer.size();
		while (k < def)
			outbuf[k++] = errdef;
		return outbuf;
	}
}
