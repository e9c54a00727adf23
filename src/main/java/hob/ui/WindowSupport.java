/*
 * A single shared WindowSupport, reached through getInstance, gives AWT windowing helpers. Static
 * geometry methods merge rectangles, pick the monitor that best fits a window and center a window
 * inside an area, which getCenteredLocation chains together. Instance methods wrap toolkit calls
 * for cursors, color models, pixel grabbing and wheel listeners. Many focus, window and event
 * hooks return fixed defaults. Lock-key state is read or changed through the native window when
 * one is set, otherwise through jsLin. Handler and native-window state are set and used under the
 * instance lock.
 */
package hob.ui;

import com.ms.awt.peer.ComponentPeerX;

import app.io.ActionCallback;
import app.io.CoreUtils;
import app.io.JSLinJni;
import app.io.c_winjni;

import hob.log.LogFactory;
import hob.tabscroll.BaseDialog;
import hob.tabscroll.BaseWindow;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class WindowSupport
{
	protected static final Rectangle monitorBounds[]=null; 
	protected static final Insets monitorInsets[]=null; 
	
	private static String logCategory="c_tools";
	
	static final LogFactory log=LogFactory.getLog("hob.awt");
	
	/**
	 * Merges two rectangles into one. Overlapping or touching ones give the larger of a strip
	 * spanning the union's width over their shared rows or one spanning its height over their
	 * shared columns, or an input already that large; others give the larger input. Example:
	 * (0,0,10,10) and (5,0,10,10) give u1=15*10=150 and u2=5*10=50, and neither input reaches 150,
	 * so the result is (0,0,15,10).
	 */
	public static Rectangle mergeRectangles(Rectangle rc1,Rectangle rc2)
	{
		Rectangle rcc=rc1.union(rc2);
		
		// Summed widths and heights at least the union's mean the two overlap or abut on both
		// axes.
		if(rc1.width+rc2.width>=rcc.width && rc1.height+rc2.height>=rcc.height) {
			int x0=rcc.x;
			int x1=rcc.x+rcc.width;
			int y0=Math.max(rc1.y,rc2.y);
			int y1=Math.min(rc1.y+rc1.height,rc2.y+rc2.height);
			int u1=(x1-x0)*(y1-y0);
			
			int x0b=Math.max(rc1.x,rc2.x);
			int x1b=Math.min(rc1.x+rc1.width,rc2.x+rc2.width);
			int y0b=rcc.y;
			int y1b=rcc.y+rcc.height;
			int u2=(x1b-x0b)*(y1b-y0b);
			
			if(u1>=u2) {
				if(rc1.width*rc1.height>=u1) {
					return rc1;
				} else if(rc2.width*rc2.height>=u1) {
					return rc2;
				} else {
					return new Rectangle(x0,y0,x1-x0,y1-y0);
				}
			} else {
				if(rc1.width*rc1.height>=u2) {
					return rc1;
				} else if(rc2.width*rc2.height>=u2) {
					return rc2;
				} else {
					return new Rectangle(x0b,y0b,x1b-x0b,y1b-y0b);
				}
			}
		} else if(rc1.width*rc1.height>=rc2.width*rc2.height) {
			return rc1;
		} else {
			return rc2;
		}
	}
	
	public static Rectangle insetRectangle(Rectangle rc,Insets ins)
	{
		return insetRectangle(rc,ins,null);
	}
	
	/**
	 * rcDst may be rc itself, because the bounds are copied before the insets are applied.
	 * Example: (10,10,100,50) with all insets 5 gives (15,15,90,40).
	 */
	public static Rectangle insetRectangle(Rectangle rc,Insets ins,Rectangle rcDst)
	{
		if(rcDst==null) rcDst=new Rectangle();
		rcDst.setBounds(rc); 
		// A null insets leaves rcDst as an exact copy of rc.
		if(ins==null) return rcDst;
		int left=ins.left; 
		int top=ins.top; 
		rcDst.x+=left; 
		rcDst.y+=top; 
		rcDst.width-=left+ins.right; 
		rcDst.height-=top+ins.bottom;
		return rcDst;
	}
	
	public static int getComponentX(Component cp) { return cp.getLocation().x; }
	public static int getComponentY(Component cp) { return cp.getLocation().y; }
	public static int getComponentWidth(Component cp) { return cp.getSize().width; }
	public static int getComponentHeight(Component cp) { return cp.getSize().height; }
	
	public static WindowSupport getInstance() { return instance; }
	
	/**
	 * Built during class initialization and never replaced, because the constructor is private.
	 */
	private static final WindowSupport instance=createInstance();
	
	private static WindowSupport createInstance()
	{
		WindowSupport wnd=new WindowSupport();
		return wnd;
	}
	
	private WindowSupport()
	{
	}
	
	private int flags;
	private boolean pinned;
	private WindowCommandHandler windowHandler;
	private c_winjni nativeWindow;
	private JSLinJni jsLin;
	
	/**
	 * Returns the previous handler so a caller can restore it.
	 */
	public synchronized WindowCommandHandler setWindowHandler(WindowCommandHandler wh)
	{
		WindowCommandHandler swh=windowHandler;
		windowHandler=wh;
		// 0x20: a window handler is installed
		if(wh!=null) {
			flags|=0x20;
		} else if(!pinned) {
			flags&=~0x20;
		}
		return swh;
	}
	
	public synchronized void setNativeWindow(c_winjni wnd)
	{
		nativeWindow=wnd;
		if(wnd!=null) flags|=0x60000;
	}
	
	/**
	 * Reports a single monitor: the default toolkit screen size placed at the origin.
	 */
	public Rectangle[] getMonitorBounds()
	{
		Rectangle tmpBounds[]=new Rectangle[1]; 
		tmpBounds[0]=new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()); 
		return tmpBounds;
	}
	
	/**
	 * num is not consulted, so every index gives the same full-screen rectangle.
	 */
	public Rectangle getScreenBounds(int num) 
	{ 
		return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()); 
	}
	
	public Insets getMonitorInsets(int num,Rectangle mboxes[]) { return null; }
	
	/**
	 * With no insets for the monitor it returns null, and getMonitorInsets here returns null, so
	 * callers fall back to the monitor box.
	 */
	public Rectangle getWorkArea(int num,Rectangle mboxes[]) 
	{
		Rectangle mbox=mboxes[num]; 
		if(mbox==null) return null;
		Insets ins=getMonitorInsets(num,mboxes); 
		if(ins==null) return null;
		int x0=mbox.x; 
		int y0=mbox.y; 
		return mbox.intersection(new Rectangle(x0+ins.left,y0+ins.top,x0+mbox.width-ins.right,y0+mbox.height-ins.bottom));
	}
	
	public Rectangle getPrimaryScreenBounds() { return getScreenBounds(0); }
	
	public static Rectangle getBestMonitorBounds(Rectangle rc,Rectangle mboxes[])
	{
		return mboxes[getBestMonitorIndex(rc,mboxes)];
	}
	
	/**
	 * mboxes must have at least one entry. The first pass picks the monitor with the largest
	 * intersection, and ties keep the lower index. Example: rc (0,0,100,100), monitors
	 * (0,0,1920,1080) and (1920,0,1920,1080) give areas 10000 and 0, so index 0.
	 */
	public static int getBestMonitorIndex(Rectangle rc,Rectangle mboxes[])
	{
		int bestIdx=0;
		
		Rectangle ra=rc.intersection(mboxes[bestIdx]);
		int amc=(ra.isEmpty())?(0):(ra.width*ra.height);
        for(int idx=1;idx<mboxes.length;idx++) {
            ra=rc.intersection(mboxes[idx]);
            if(!ra.isEmpty()) {
                int ma=ra.width*ra.height;
                if(ma>amc) {
                    amc=ma;
                    bestIdx=idx;
                }
            }
        }
		if(amc>0) return bestIdx;
		
		// No monitor overlaps rc, so the one whose union with rc adds the least area beyond the
		// monitor itself is chosen, with rc's width plus height subtracted equally from each
		// score.
		bestIdx=0;
		int amin=rc.width+rc.height; 
		
		ra=rc.union(mboxes[bestIdx]); 
		int amc2=ra.width*ra.height-amin-mboxes[bestIdx].width*mboxes[bestIdx].height; 
		for(int idx=1;idx<mboxes.length;idx++) {
			ra=rc.union(mboxes[idx]); 
			int am=ra.width*ra.height-amin-mboxes[idx].width*mboxes[idx].height; 
			if(am<amc2) {
				amc2=am;
				bestIdx=idx;
			}
		}
		
		return bestIdx;
	}
	
	public Point getCenteredLocation(Rectangle rcWnd,Dimension szNew)
	{
		Rectangle mboxes[]=getMonitorBounds();
		int idx=getBestMonitorIndex(rcWnd,mboxes);
		
		// If no work area is known, the whole monitor box bounds the placement.
		Rectangle rc=getWorkArea(idx,mboxes);
		if(rc==null) rc=mboxes[idx];
		return getCenteredLocation(rcWnd,szNew,rc);
	}
	
	/**
	 * Centers szNew on rcWnd. If the result lies fully inside rc it is returned as is, otherwise
	 * it is shifted on each axis. Example: rc (0,0,1000,800), rcWnd (900,100,200,200), size
	 * 300x300 gives (850,50). Its right edge 1149 passes 999, so dx becomes -150 and the result is
	 * (700,50).
	 */
	public static Point getCenteredLocation(Rectangle rcWnd,Dimension szNew,Rectangle rc)
	{
		// The shift by 1 floors the halved difference, so an odd or negative difference rounds
		// down.
		Rectangle rcNew=new Rectangle(
			rcWnd.x+((rcWnd.width-szNew.width)>>1), 
			rcWnd.y+((rcWnd.height-szNew.height)>>1), 
			szNew.width,szNew.height);
		
		int x=rcNew.x;
		int y=rcNew.y;
		
		// An empty size never takes this early return and goes through the shifting below.
		if(!rcNew.isEmpty() && 
			rc.contains(x,y) && 
			rc.contains(x+rcNew.width-1,y+rcNew.height-1)) 
		{
			return rcNew.getLocation();
		}
 		
		int ox0=rcNew.x;
		int ox1=ox0+rcNew.width-1;
		int oy0=rcNew.y;
		int oy1=oy0+rcNew.height-1;
		
		int wx0=rc.x;
		int wx1=wx0+rc.width-1;
		int wy0=rc.y;
		int wy1=wy0+rc.height-1;
		
		int tx,ty,dx,dy;
		
		// use the larger of the two shifts needed to move the window into the area
		dx=wx0-ox0; if(dx<0) dx=0;
		// tx is the shift, zero or negative, that brings the right edge back inside; dx is the
		// shift, zero or positive, that brings the left edge inside. On a tie the move toward the
		// left wins.
		tx=wx1-ox1; if(tx>0) tx=0; 
		if(dx<=-tx) dx=tx;
		
		dy=wy0-oy0; if(dy<0) dy=0;
		ty=wy1-oy1; if(ty>0) ty=0; 
		if(dy<=-ty) dy=ty;
		
		return new Point(rcNew.x+dx, rcNew.y+dy);
	}
	
	public BaseDialog createWindowWrapper(Window wnd,String name,boolean modal) { return new BaseDialog(SwingUtils.frameOf(wnd),name,modal); }
	
	public BaseWindow createWindowContext(Window wnd) { return new BaseWindow(SwingUtils.frameOf(wnd)); }
	
	@SuppressWarnings("deprecation") public Cursor createCursor(int idxx,int idxy,int w,int h,int cdata[],ColorModel cm) 
	{
		// The toolkit scales a cursor image to its best size; the image is padded to it instead
		// (transparent), so the hot spot stays. No best size as large: no native cursor.
		try {
			Toolkit tk=Toolkit.getDefaultToolkit();
			Dimension d=tk.getBestCursorSize(w,h);
			// cdata must hold at least w*h pixels, row-major with stride w.
			if(d.width<w || d.height<h || d.width<=0 || d.height<=0) return null;
			int data[]=new int[d.width*d.height];
			// Each source row is copied to the padded stride d.width, and the unfilled cells stay
			// zero.
			for(int y=0;y<h;y++) System.arraycopy(cdata,y*w,data,y*d.width,w);
			return tk.createCustomCursor(tk.createImage(new MemoryImageSource(d.width,d.height,cm,data,0,d.width)),new Point(idxx,idxy),"remote");
		} catch(Exception e) { return null; }
	}
	
	public void setComponentFocus(Component cp,boolean fGlobal) {}
	public void clearComponentFocus(Component cp,boolean fGlobal) {}
	/**
	 * Always returns true, whether or not focus is actually granted.
	 */
	public boolean requestComponentFocus(Component cp,boolean fActive)
	{
		cp.requestFocus();
		return true;
	}
	public int getDragState(Component cp) { return -1; }
	
	public boolean isNativeSupported() { return false; }
	
	public boolean tryRequestFocus(Component cp,boolean fActive) { return false; }
	public boolean enableInputMethods(Component cp,boolean enable) { cp.enableInputMethods(enable); return true; }
	
	public int getFrameState(Frame frm) { return -1; }
	
	/**
	 * The handler runs while this instance's lock is held, so it must not wait on a thread that
	 * needs this object.
	 */
	public synchronized boolean handleFrameCommand(Frame frm,int cmd)
	{
		if(windowHandler!=null) {
			return windowHandler.handleCommand(frm,cmd);
		} else { 
			return false;
		}
	}
	public synchronized boolean handleDialogCommand(Dialog dlg,int cmd)
	{
		if(windowHandler!=null) {
			return windowHandler.handleCommand(dlg,cmd);
		} else { 
			return false;
		}
	}
	
	public boolean setFrameBounds(Frame frm,Rectangle rc) { return false; }
	public boolean setFrameFlag(Frame frm,boolean fGlobal) { return false; }
	
	/**
	 * Decided only by the current thread's name prefix.
	 */
	public boolean isEventQueueThread(boolean applet) 
	{
		String name=Thread.currentThread().getName(); 
		if(name!=null && name.startsWith("AWT-EventQueue-")) return true;
		return false;
	}
	
	public void postEvent2(AWTEvent ev) { Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev); }
	
	public int mapValue(int i) { return i; }
	
	public DirectColorModel createDirectColorModel(int bitsPerPixel,int mr,int mg,int mb,int ma,boolean lpack,int format) 
	{ 
		return new DirectColorModel(
			bitsPerPixel,mr,mg,mb,ma); 
	}
	
	/**
	 * Each cmap entry from offset on is split as bits 16-23 red, 8-15 green, 0-7 blue, and 24-31
	 * alpha when hasAlpha. Without alpha, trans is passed as the transparent pixel index. cmap
	 * needs at least offset+size entries.
	 */
	public IndexColorModel createIndexColorModel(int bitsPerPixel,int size,int cmap[],int offset,boolean hasAlpha,int trans,int format)
	{
		byte cr[]=new byte[size];
		byte cg[]=new byte[size];
		byte cb[]=new byte[size];
		byte ca[]=(hasAlpha)?(new byte[size]):(null);
		for(int i=0;i<size;i++) {
			int rgb=cmap[i+offset];
			cr[i]=(byte)(rgb>>16);
			cg[i]=(byte)(rgb>>8);
			cb[i]=(byte)(rgb);
			if(hasAlpha) ca[i]=(byte)(rgb>>24);
		}
		if(hasAlpha) { 
			return new IndexColorModel(bitsPerPixel,size,cr,cg,cb,ca);
		} else {
			return new IndexColorModel(bitsPerPixel,size,cr,cg,cb,trans);
		}
	}
	
	/**
	 * dst must hold getMapSize entries, each filled as a default-RGB int.
	 */
	public void copyColorMap(IndexColorModel cm,int dst[])
	{
		int count=cm.getMapSize();
		for(int i=0;i<count;i++) {
			dst[i]=cm.getRGB(i);
		}
	}
	
	public Object invokeWindowCallback(Window wnd,ActionCallback cb,Object arg) { return null; }
	
	public void setWindowData(Window wnd,Object data) {}
	
	public Object invokeComponentCallback(Component cp,final ActionCallback cb,final Object arg) {
		// The wheel events of cp go to cb as (event, arg); the listener is the handle to remove it.
		MouseWheelListener l=new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent ev) { cb.accept(ev,arg); }
		};
		cp.addMouseWheelListener(l);
		return l;
	}
	
	/**
	 * Passing the listener returned by invokeComponentCallback removes it, and any other data is
	 * ignored.
	 */
	public void setComponentData(Component wnd,Object data) { if(data instanceof MouseWheelListener) wnd.removeMouseWheelListener((MouseWheelListener)data); }
	
	public boolean addWindowListener(Window wnd,WindowAdapter l) { return false; }
	public boolean hasWindowListener(Window wnd,WindowAdapter l) { return false; }
	
	public Object invokeClipboardCallback(Clipboard cb,ActionCallback acb,Object arg) { return null; }
	public void setClipboardData(Clipboard cb,Object data) {}
	
	public int getWindowEventCode(WindowEvent ev) { return -1; }
	public int getKeyEventCode(KeyEvent ev) { return -1; }
	public int getKeyEventFlags(KeyEvent ev) { return 0; }
	
	public int getInputEventCode(InputEvent ev) { return -1; }
	public int getMouseEventCode(MouseEvent mev) 
	{ 
		// Wheel events give their rotation in notches, and every other mouse event gives 0.
		return (mev instanceof MouseWheelEvent) ? ((MouseWheelEvent)mev).getWheelRotation() : 0; 
	}
	public double getMouseEventScale(MouseEvent mev) { return 0.0; }
	
	/**
	 * The native window is checked first, and jsLin is tried only without one. With neither, no
	 * bits are reported.
	 */
	public int getModifierState(int mask) {
		if(nativeWindow!=null) return getLockKeyState(nativeWindow,mask);
		if(jsLin!=null) return getLockKeyStateJsLin(jsLin,mask);
		return 0;
	}
	
	// result bits 1/2/4/8: NumLock, CapsLock, ScrollLock, Kana are on;
	// bits 0x10000..0x80000: the matching key state was queried
	private static int getLockKeyState(c_winjni wnd,int mask)
	{
		int state=0;
		if((mask&1)!=0) { 
			if((wnd.getKeyState(0x90)&1)!=0) state|=1;
			state|=0x10000;
		} 
		if((mask&2)!=0) { 
			if((wnd.getKeyState(0x14)&1)!=0) state|=2;
			state|=0x20000;
		}
		if((mask&4)!=0) { 
			if((wnd.getKeyState(0x91)&1)!=0) state|=4;
			state|=0x40000;
		}
		if((mask&8)!=0) { 
			if((wnd.getKeyState(0x15)&1)!=0) state|=8;
			state|=0x80000;
		}
		return state;
	}
	
	/**
	 * The context opened here is closed in the finally block on every path, including the early
	 * zero returns. Only the first three lock bits are handled. A key whose mask entry is zero is
	 * left out entirely, so its 0x10000-range bit stays clear.
	 */
	private static int getLockKeyStateJsLin(JSLinJni jc,int mask)
	{
		if(!jc.isAvailable()) return 0;
		
		long ctx=jc.openContext();
		try {
			int ti=jc.queryDevice(ctx);
			ti=jc.resolveDevice(ctx,ti);
			
			int alm=jc.queryLockState(ctx,ti);
			if(alm<0) return 0;
			
			int lmask[]=jc.getLockMasks(ctx);
			if(lmask==null) return 0;
			
			int state=0;
			int mval=lmask[7];
			if((mask&1)!=0 && mval!=0) { 
				if((alm&mval)!=0) state|=1;
				state|=0x10000;
			} 
			// Two mask entries are ORed, so either one being set in the lock state counts as on.
			mval=lmask[5]|lmask[6];
			if((mask&2)!=0 && mval!=0) { 
				if((alm&mval)!=0) state|=2;
				state|=0x20000;
			}
			mval=lmask[8];
			if((mask&4)!=0 && mval!=0) { 
				if((alm&mval)!=0) state|=4;
				state|=0x40000;
			}
			
			return state;
		} finally {
			jc.closeContext(ctx);
		}
	}
	
	// toggles the key by pressing and releasing it when its state differs
	private static boolean setLockKeyState(c_winjni wnd,int vk,boolean state)
	{
		boolean curState=(wnd.getKeyState(vk)&1)!=0;
		if(curState==state) return false;
		wnd.keybdEvent(vk,1);
		wnd.keybdEvent(vk,3);
		return true;
	}
	
	/**
	 * A low bit is set only when that key was actually toggled. The high bit marks that the key
	 * was handled, so a key already in the wanted state reports only its high bit.
	 */
	private static int applyLockKeyState(c_winjni wnd,int mask,int state)
	{
		int out_flags=0;
		if((mask&1)!=0) { 
			if(setLockKeyState(wnd,0x90,(state&1)!=0)) out_flags|=1;
			out_flags|=0x10000;
		} 
		if((mask&2)!=0) { 
			if(setLockKeyState(wnd,0x14,(state&2)!=0)) out_flags|=2;
			out_flags|=0x20000;
		} 
		if((mask&4)!=0) { 
			if(setLockKeyState(wnd,0x91,(state&4)!=0)) out_flags|=4;
			out_flags|=0x40000;
		} 
		if((mask&8)!=0) { 
			if(setLockKeyState(wnd,0x15,(state&8)!=0)) out_flags|=8;
			out_flags|=0x80000;
		} 
		return out_flags;
	}
	
	/**
	 * The requested keys are combined into one mask and value and applied with a single ioctl
	 * call. On success only the high handled bits are returned, never the low toggled bits, and on
	 * any failure 0 is returned.
	 */
	private static int applyLockKeyStateJsLin(JSLinJni jc,int mask,int state)
	{
		if(jc==null) return 0;
		
		if(!jc.isAvailable()) return 0;
		
		long ctx=jc.openContext();
		try {
			int ti=jc.queryDevice(ctx);
			ti=jc.resolveDevice(ctx,ti);
			
			int alm=jc.queryLockState(ctx,ti);
			if(alm<0) return 0;
			
			int lmask[]=jc.getLockMasks(ctx);
			if(lmask==null) return 0;
			
			int lm_mask=0;
			int lm_value=0;
			int state_mask=0;
			
			int mval=lmask[7];
			if((mask&1)!=0 && mval!=0) { 
				lm_mask|=mval;
				if((state&1)!=0) lm_value|=mval;
				state_mask|=0x10000;
			} 
			mval=lmask[8];
			if((mask&4)!=0 && mval!=0) { 
				lm_mask|=mval;
				if((state&4)!=0) lm_value|=mval;
				state_mask|=0x40000;
			} 
			mval=lmask[5]|lmask[6];
			if((mask&2)!=0 && mval!=0) { 
				lm_mask|=mval;
				if((state&2)!=0) lm_value|=mval;
				state_mask|=0x20000;
			}
			
			if(jc.ioctl(ctx,256,lm_mask,lm_value)) return state_mask;
			return 0;
		} finally {
			jc.closeContext(ctx);
		}
	}
	
	/**
	 * As with getModifierState, the native window takes priority over jsLin.
	 */
	public int getModifierStateFor(int mask,int state) { 
		if(nativeWindow!=null) return applyLockKeyState(nativeWindow,mask,state);
		if(jsLin!=null) return applyLockKeyStateJsLin(jsLin,mask,state);
		return 0;
	}
	
	public boolean setCursorPosition(int x,int y) { 
		if(nativeWindow!=null) return nativeWindow.setCursorPos(x,y);
		return false;
	}
	
	@SuppressWarnings("deprecation")
	public Font deriveFont(Font fnt,int flags) {
		return new Font(fnt.getName(),flags,fnt.getSize());
	}
	
	public long getWin32Hwnd(Component cp) {
		// Component.getPeer() is gone from the JDK, so no peer can be asked for its handle.
		Object peer=null;
		if(peer==null) return 0;
		try {
			Class<?> peerClass=Class.forName("com.ms.awt.peer.ComponentPeerX");
			if(!peerClass.isAssignableFrom(peer.getClass())) return 0;
			// Masking with a long keeps the handle's low 32 bits as an unsigned value.
			return ((ComponentPeerX)peer).gethwnd() & 0xffffffffL;
		} catch(Throwable ex) {
			CoreUtils.rethrowIfThreadDeath(ex);
			if(log.isEnabled()) log.logThrowable(logCategory,"get_win32_hwnd","failed",ex);
		}
		return 0;
	}
	
	/**
	 * cm needs room for at least one entry. With forceRGB false the grabber keeps the image's own
	 * model, so the returned pixels may be int[] or byte[] and cm[0] says how to read them. Both a
	 * failed grab and any throwable give null.
	 */
	public Object grabPixels(Image img,ColorModel cm[]) {
		int w=img.getWidth(null);
		int h=img.getHeight(null);
		try {
			PixelGrabber gb=new PixelGrabber(img,0,0,w,h,false);
			if(!gb.grabPixels()) return null;
			cm[0]=gb.getColorModel();
			return gb.getPixels();
		} catch(Throwable t) { 
			CoreUtils.rethrowIfThreadDeath(t);
			return null;
		}
	}
}
