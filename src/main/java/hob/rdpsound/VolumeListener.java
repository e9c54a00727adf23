/*
 * Callbacks that receive a VolumeControl node's effective volume and mute whenever they change.
 */
package hob.rdpsound;

interface VolumeListener {
    void onVolumeChanged(int left, int right);

    void onMuteChanged(boolean muted);
}
