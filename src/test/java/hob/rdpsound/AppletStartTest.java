/*
 * Starts the JHLTCap01 applet inside an AWT frame as a host would, with a stub whose code and
 * document base point at a temporary site that holds a copy of the default profile under configs.
 * The test then polls the showing windows other than the host until it finds a "Next >" and a
 * "Cancel" button, and expects Next to be disabled. Every window is disposed after each test, so
 * dialogs left open by one test cannot be found by another.
 */
package hob.rdpsound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;

/**
 * The applet started as its host starts it, with the shipped default profile beside it: the
 * startup dialog opens on the evaluation page, and without a release file the trial check keeps
 * the way on closed.
 */
public class AppletStartTest {

  private final Frame host = new Frame("host");

  @After
  public void dispose() {
    for (Window w : Window.getWindows()) {
      w.dispose();
    }
  }

  /**
   * Depth-first search through nested containers for a Button whose label matches exactly; returns
   * null when none is present yet, for example before the dialog has added its buttons.
   */
  private static Button find(Container c, String label) {
    for (Component child : c.getComponents()) {
      if (child instanceof Button && label.equals(((Button) child).getLabel())) {
        return (Button) child;
      }
      if (child instanceof Container) {
        Button b = find((Container) child, label);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  @Test(timeout = 60000)
  public void startOpensTheStartupDialogBehindTheTrialCheck() throws Exception {
    File base = Files.createTempDirectory("site").toFile();
    new File(base, "configs").mkdir();
    Files.copy(new File("src/main/jnlp/configs/default.xml").toPath(),
        new File(base, "configs/default.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
    // The temporary directory serves as both code base and document base, so the copied
    // configs/default.xml lies beside the applet.
    final URL codeBase = base.toURI().toURL();

    JHLTCap01 applet = new JHLTCap01();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return codeBase; }
      public URL getCodeBase() { return codeBase; }
      public String getParameter(String name) { return null; }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) {}
    });
    host.add(applet);
    host.setSize(300, 100);
    host.setVisible(true);
    applet.init();
    applet.start();

    Button next = null;
    Button cancel = null;
    // The loop has no bound of its own; the 60 s test timeout ends it if the dialog never appears.
    // Each pass overwrites both buttons from every showing window, so a later window without them
    // sets them back to null.
    while (next == null || cancel == null) {
      Thread.sleep(200);
      for (Window w : Window.getWindows()) {
        if (w != host && w.isShowing()) {
          next = find(w, "Next >");
          cancel = find(w, "Cancel");
        }
      }
    }
    assertNotNull(cancel);
    assertFalse("the trial check lets the dialog go on", next.isEnabled());
  }
}
