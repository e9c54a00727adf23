/*
 * Key listener that hands each key event to two multicaster groups, calling every primary listener
 * before any secondary one. Adding is synchronised and ignores null. At dispatch, each group is
 * read into a local just before it is called.
 */
package gui.awt.wrap;

import java.awt.AWTEventMulticaster;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class KeyListenerChain implements KeyListener {
	private KeyListener primaryListener, secondaryListener;
    /**
     * Listeners here run first; ComponentBase.addKeyListener2 uses this group.
     */
    public synchronized void addFirst(KeyListener l) {
        if (l == null)
            return;
        primaryListener = AWTEventMulticaster.add(primaryListener, l);
    }
    /**
     * Listeners here run after the whole primary group.
     */
    public synchronized void addSecond(KeyListener l) {
        if (l == null)
            return;
        secondaryListener = AWTEventMulticaster.add(secondaryListener, l);
    }
    public void keyPressed(KeyEvent e) {
		KeyListener kl = primaryListener;
		if (kl != null)
			kl.keyPressed(e);
		kl = secondaryListener;
		if (kl != null)
			kl.keyPressed(e);
    }
    public void keyReleased(KeyEvent e) {
		KeyListener kl = primaryListener;
		if (kl != null)
			kl.keyReleased(e);
		kl = secondaryListener;
		if (kl != null)
			kl.keyReleased(e);
    }
    public void keyTyped(KeyEvent e) {
		KeyListener kl = primaryListener;
		if (kl != null)
			kl.keyTyped(e);
		kl = secondaryListener;
		if (kl != null)
			kl.keyTyped(e);
    }
}
