/*
 * Runs a dispatcher thread that reads int event records from the peer it extends, through
 * m_00_0007, and routes each one by its first slot. Paint records go back to the current raster;
 * key, motion, mouse, wheel and focus records go to the FrameEncoder; types 6 to 8 go to the
 * HobChannel. setRaster must be called before startDispatcher, because the loop returns as soon as
 * it sees a null raster. stop clears the raster and, if the thread was started, calls m_00_0001,
 * so the loop ends after the next record. An IOException from the read also ends the thread.
 */
package hob.hltc.compress;

import app.io.ActionCallback;
import hob.rdpsound.JSSEWIC1;
import hob.rdpsound.RdpSettings2;
import hob.rdpsound.HobChannel;
import hob.rdp.FrameEncoder;

import java.io.IOException;

class EventPump extends JSSEWIC1 implements Runnable {

	private final RdpSettings2 options;
	private final HobChannel inputSink;
	private final FrameEncoder eventSink;
	private final ActionCallback listener;
	/**
	 * Read once per record by the dispatcher thread; when it is null, run returns.
	 */
	private TrueWindowsRaster currentRaster;
	/**
	 * Set by startDispatcher and never cleared; TrueWindowsSurface.createDisplay checks it so that
	 * a second thread is not started.
	 */
	private boolean running;

	/**
	 * Creates a new EventPump object.
	 */
	EventPump(RdpSettings2 options, HobChannel rdpc, FrameEncoder frameEncoder, ActionCallback listener) {
		this.options   = options;
		this.inputSink = rdpc;
		this.eventSink = frameEncoder;
		this.listener  = listener;
	}

	void setRaster(TrueWindowsRaster raster) {
		currentRaster = raster;
	}
	
	void startDispatcher() {
		running = true;
		new Thread(this, "TrueWindows event dispatcher").start();
	}

	void stop() {
		currentRaster = null;
		if (running) {
			m_00_0001();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// 256 ints reused for every record; each case reads only its leading slots, and case 8
		// passes the whole array on.
		int[] eventBuf = new int[64 * 4];
		final RdpSettings2 options = this.options;
		final FrameEncoder eventSink = this.eventSink;
		final HobChannel inputSink = this.inputSink;
		// Set from the last button-1 record seen while the raster was active: true when slot 4 was
		// 0. While it is true and the raster is active, case 3 motion records are dropped.
		boolean absMotion = false;
		try {
			do {
				m_00_0007(eventBuf);
				// The field is copied once so that a concurrent stop cannot null it between the
				// check and its use below.
				TrueWindowsRaster raster = currentRaster; 
				if (raster == null) {
					break;
				}
				switch (eventBuf[0]) {
				case -1:
					break;
				case 1: // paint
					// Uses the raster's own monitor, which its flush, clearClips and handleOrder's
					// batch block also hold, so a repaint cannot interleave with them.
					synchronized (raster) {
						raster.putRegion(eventBuf[1], eventBuf[2], eventBuf[3], eventBuf[4]);
					}
					break;
				case 2: // key state
					// The millisecond clock is cast to int, which keeps its low 32 bits.
					int ts = (int) System.currentTimeMillis();
					boolean ignore = false;
					switch (eventBuf[1]) {
					// Code 69 first sends 541, recorded when slot 3 is 0 and cleared otherwise,
					// and then reaches the common path that sends 69 itself. Code 325 is rewritten
					// to 69 and sent only once. Codes 347 and 348 send nothing.
					case 69:
                        if (eventBuf[3] == 0) {
                            eventSink.recordByte(ts, 541);
	                	} else {
                            eventSink.clearByte(ts, 541);
	                	}
	                	break;
					case 325:
						eventBuf[1] = 69;
						break;
                    case 347: case 348:
                        ignore = true;
					}
					if (!ignore) {
						if (eventBuf[3] == 0) {
                            eventSink.recordByte(ts, eventBuf[1]);
                        } else {
                            eventSink.clearByte(ts, eventBuf[1]);
                        }
					}
					break;
				case 3:
					if (!raster.isActive() || !absMotion) {
						ts = (int) System.currentTimeMillis();
						eventSink.writeSimple(ts, eventBuf[1], eventBuf[2]);
					}
					break;
				case 4: // mouse event
					ts = (int) System.currentTimeMillis();
					int type = eventBuf[3];
					int control;
					// The bits of slot 3 are tested in the order 1, 2, 0x10, then 0x20/0x40, and
					// the first set bit wins; for example, type 3 gives control 4096.
					if ((type & 1) != 0) {
						control = 4096;
						if (raster.isActive()) {
							absMotion = eventBuf[4] == 0;
						}
					} else if ((type & 2) != 0) {
						control = 8192;
					} else if ((type & 0x10) != 0) {
						control = 16384;
					} else if ((type & 0x20) != 0 || (type & 0x40) != 0) {
						// 0x20 maps to 1, otherwise 2. These go to writeMarker or writeFlagged,
						// and continue skips the common write below.
						control = (type & 0x20) != 0 ? 1 : 2;
						if (eventBuf[4] == 0) {
							eventSink.writeMarker(ts, eventBuf[1], eventBuf[2], control);
						} else {
							eventSink.writeFlagged(ts, eventBuf[1], eventBuf[2], control);
						}
						continue;
					} else {
						// A record with none of the tested bits set is dropped.
						continue;
					}
					if (eventBuf[4] == 0) {
						eventSink.writeWithFlags(ts, eventBuf[1], eventBuf[2], control);
					} else {
						eventSink.writeAndFlush(ts, eventBuf[1], eventBuf[2], control);
					}
					break;
				case 5:
					ts = (int) System.currentTimeMillis();
					type = eventBuf[3];
					// A negative slot 3 goes to writeSigned; zero or positive goes to
					// writePositive.
					if (type < 0) {
						eventSink.writeSigned(ts, eventBuf[1], eventBuf[2], type);
					} else {
						eventSink.writePositive(ts, eventBuf[1], eventBuf[2], type);
					}
					break;
				case 6:
					inputSink.sendTimeout(eventBuf[1], eventBuf[2], eventBuf[3]);
					break;
				case 7:
					inputSink.sendLimits(eventBuf[1], eventBuf[2], eventBuf[3], eventBuf[4], eventBuf[5]);
					break;
				case 8:
					inputSink.sendArray(eventBuf);
					break;
				case 9: // focus
					ts = (int) System.currentTimeMillis();
					ActionCallback listener = this.listener;
					// Slot 1 equal to 1 means focus gained. Slot 2 is a mask whose bits 0x01 to
					// 0x20 each record or clear one key code. For example, mask 5 records 42 and
					// 29 and clears 54, 285, 56 and 312; slot 3 then goes to writeLevel.
					if (eventBuf[1] == 1) {
						if (listener != null) {
							listener.accept("FocusGained", null);
						}
						// modifier key states
						if ((eventBuf[2] & 1) != 0) {
	                        eventSink.recordByte(ts, 42);
	                    } else {
                            eventSink.clearByte(ts, 42);
	                    }
						if ((eventBuf[2] & 2) != 0) {
	                        eventSink.recordByte(ts, 54);
	                    } else {
                            eventSink.clearByte(ts, 54);
	                    }
						if ((eventBuf[2] & 4) != 0) {
	                        eventSink.recordByte(ts, 29);
	                    } else {
                            eventSink.clearByte(ts, 29);
	                    }
						if ((eventBuf[2] & 8) != 0) {
	                        eventSink.recordByte(ts, 285);
	                    } else {
                            eventSink.clearByte(ts, 285);
	                    }
						if ((eventBuf[2] & 0x10) != 0) {
	                        eventSink.recordByte(ts, 56);
	                    } else {
	                        eventSink.clearByte(ts, 56);
	                    }
						if ((eventBuf[2] & 0x20) != 0) {
	                        eventSink.recordByte(ts, 312);
	                    } else {
	                        eventSink.clearByte(ts, 312);
	                    }
						eventSink.writeLevel(ts, eventBuf[3]);
					} else if (listener != null) {
						listener.accept("FocusLost", null);
					}
					break;
				default:
					// Unknown types are reported, and the loop keeps reading.
					options.reportError("TrueWindows - unknown event message " + eventBuf[0]);
				}
			} while (true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public boolean isRunning() {
		return running;
	}

}
