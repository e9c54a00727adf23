/*
 * Marker extending AWT's ActiveEvent, so implementers supply its dispatch method.
 */
package a.events;

import java.awt.ActiveEvent;

public interface ActiveEventTask extends ActiveEvent {}
