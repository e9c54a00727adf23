/*
 * Forms a tree of volume nodes in which each node's effective left, right and mute values combine
 * its own settings with its parent's effective values. Volumes run from 0 to 65535 and combine by
 * multiplication, while mute is the OR of the node's own flag and its ancestors'. A change to a
 * node's own setting recomputes its effective values and pushes them to its children and to its
 * registered VolumeListeners, stopping at nodes whose effective values did not change.
 */
package hob.rdpsound;

import java.util.Vector;

class VolumeControl {
    /**
     * Own settings at full scale 0xFFFF; the effective fields hold the combined values last pushed
     * to children and listeners.
     */
    int leftVolume = 0xFFFF;
    int rightVolume = 0xFFFF;
    boolean muted = false;
    int effectiveLeft = 0xFFFF;
    int effectiveRight = 0xFFFF;
    boolean effectiveMuted = false;
    private VolumeControl parent;
    private Vector children;
    private Vector listeners;
    protected String label;

    
    /**
     * A non-null parent registers this node as its child, which at once applies the parent's
     * effective levels.
     */
    protected VolumeControl(VolumeControl parent) {
        this.label = "";
        this.children = new Vector();
        this.listeners = new Vector();
        this.parent = parent;
        if (this.parent != null) {
            this.parent.addChild(this);
        }

    }
    
    /**
     * Duplicates are ignored; a new child immediately takes this node's effective levels.
     */
    protected void addChild(VolumeControl child) {
        if (!this.children.contains(child)) {
            this.children.addElement(child);
            child.applyVolume(this.effectiveLeft, this.effectiveRight);
            child.applyMute(this.effectiveMuted);
        }

    }
    
    protected void removeChild(VolumeControl child) {
        this.children.removeElement(child);
    }
    
    protected void addListener(VolumeListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }

    }
    
    protected void removeListener(VolumeListener listener) {
        this.listeners.removeElement(listener);
    }
    
    protected int getLeftVolume() {
        // Recomputes the combined level up the parent chain instead of reading effectiveLeft.
        return this.parent != null?this.scaleVolume(this.parent.getLeftVolume(), this.leftVolume):this.leftVolume;
    }
    
    protected int getRightVolume() {
        return this.parent != null?this.scaleVolume(this.parent.getRightVolume(), this.rightVolume):this.rightVolume;
    }
    
    protected boolean isMuted() {
        return this.parent != null?this.parent.isMuted() || this.muted:this.muted;
    }
    
    /**
     * Scales own by parent as a fraction of full scale: 32768 under 32768 gives 32768*32768/65535,
     * truncated to 16384, and own 65535 passes parent through unchanged.
     */
    private int scaleVolume(int parent, int own) {
        return (int)((double)parent * (double)own / (double)65535);
    }
    
    protected boolean applyVolume(int left, int right) {
        this.propagateVolume(this.scaleVolume(left, this.leftVolume), this.scaleVolume(right, this.rightVolume));
        return true;
    }
    
    protected void applyMute(boolean mute) {
        this.propagateMute(mute || this.muted);
    }
    
    /**
     * Clamps left into 0..65535 and returns false when nothing changed; otherwise it stores the
     * settings and pushes the recomputed effective levels.
     */
    public boolean setVolume(int left, int right) {
        if (left < 0) {
            left = 0;
        } else if (left > '\uffff') {
            left = '\uffff';
        }

        if (this.leftVolume == left && this.rightVolume == right) {
            return false;
        } else {
            this.leftVolume = left;
            this.rightVolume = right;
            this.propagateVolume(this.getLeftVolume(), this.getRightVolume());
            return true;
        }
    }
    
    public boolean setMute(boolean val) {
        if (this.muted == val) {
            return false;
        } else {
            this.muted = val;
            return this.propagateMute(this.isMuted());
        }
    }
    
    /**
     * Always returns true; children and listeners are notified only when the effective flag
     * actually flips.
     */
    private boolean propagateMute(boolean val) {
        if (val != this.effectiveMuted) {
            this.effectiveMuted = val;

            for (int i = 0; i < this.children.size(); ++i) {
                ((VolumeControl)this.children.elementAt(i)).applyMute(val);
            }

            for (int i = 0; i < this.listeners.size(); ++i) {
                ((VolumeListener)this.listeners.elementAt(i)).onMuteChanged(val);
            }
            return true;
        } else {
            return true;
        }
    }
    
    private boolean propagateVolume(int left, int right) {
        // Returning without notifying when nothing changed ends the recursion down unchanged
        // branches.
        if (left == this.effectiveLeft && right == this.effectiveRight) {
            return false;
        } else {
            this.effectiveLeft = left;
            this.effectiveRight = right;

            for (int i = 0; i < this.children.size(); ++i) {
                ((VolumeControl)this.children.elementAt(i)).applyVolume(left, right);
            }

            for (int i = 0; i < this.listeners.size(); ++i) {
                ((VolumeListener)this.listeners.elementAt(i)).onVolumeChanged(left, right);
            }
            return true;
        }
    }
}
