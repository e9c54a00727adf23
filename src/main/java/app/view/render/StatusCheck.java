/*
 * Exposes one boolean readiness query, isReady.
 */
package app.view.render;

public interface StatusCheck {
   boolean isReady();
}
