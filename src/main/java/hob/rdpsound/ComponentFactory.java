/*
 * Supplies the page objects for a session interface: each getter builds a new SessionController of
 * one concrete page type on every call. transform wraps a component in a container with 5-pixel
 * insets on each side. The no-argument constructor passes a null factory and parent to
 * RemoteSupport, and the node constructor takes its factory from the node itself.
 */
package hob.rdpsound;

import java.awt.Insets;

import hob.ui.TreeComponent;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;

class ComponentFactory
extends RemoteSupport
{
//
   public ComponentFactory()
   {
      super(null, null);
   }
   public ComponentFactory(WidgetFactory factory, TreeComponent parent)
   {
      super(factory, parent);
   }
   public ComponentFactory(TreeComponent node)
   {
      this(node.getFactory(), node);
   }
//
   public ValueComponent transform(ValueComponent model, Object constraint, Object contents)
   {
      // The container comes from the model's own factory, so it belongs to the same widget set as
      // the model it wraps.
      return model.getFactory().createContainer(model, constraint, contents, new Insets(5, 5, 5, 5), 0);
   }
   public SessionController getHeaderPanel()
   {
      return new LogonPage();
   }
   public SessionController getFooterPanel()
   {
      return new LoadBalancePage();
   }
   public SessionController getStatusPanel()
   {
      return new LoadBalanceWaitPage();
   }
   public SessionController getDialogPanel()
   {
      // The dialog and button panels both use ProxyPage and differ only in the first constructor
      // flag, false here and true below.
      return new ProxyPage(false, false);
   }
   public SessionController getButtonPanel()
   {
      return new ProxyPage(true, false);
   }
   public SessionController getTextPanel()
   {
      return new WspSocksPage();
   }
   public SessionController getListPanel()
   {
      return new WspConnectPage();
   }
   public SessionController getMenuPanel()
   {
      return new ServerPage();
   }
   public SessionController getToolPanel()
   {
      return new StartOptionsPage();
   }
   public SessionController getSidePanel()
   {
      return new RdpConnection();
   }
   public SessionController getScrollPanel()
   {
      return new TryoutPage();
   }
}
