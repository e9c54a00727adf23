package image.raster;

import app.io.ActionCallback;
import hob.rdp.ImageSurface;
import hob.ui.BaseComponent;
import hob.ui.CallbackEvent;
import hob.ui.ComponentFilter;
import hob.ui.FilterableTree;
import hob.ui.ScrollListener;
import hob.ui.TreeContainer;
import hob.ui.WindowSupport;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 *  An AWT panel that shows the rendered display.  This component
 *  implements various callback interfaces that allow it to cooperate
 *  with the calling container.
 */

public class HostPanel extends Panel
        implements ComponentFilter, ScrollListener, ActionCallback, ImageSurface
{
    private int width;
    private int height;
    private RenderSurface renderer;
    private TreeContainer listener;
    private boolean active;
    private boolean deferred;
    private Image buffer;
    int pendingCount;
    private boolean focused;
    private boolean blocked;
    private final Object lock;



    public HostPanel()
    {
        super( null );

        // Focus, mouse and key events are enabled here so they reach processFocusEvent,
        // processMouseEvent and processKeyEvent without registered listeners.
        enableEvents( AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK );

        WindowSupport.getInstance().setComponentFocus( this, true );
        WindowSupport.getInstance().clearComponentFocus( this, false );

        this.setBackground( Color.black );
        this.setForeground( Color.black );

        this.lock = new Object();
    }


    /**
     * Synchronized on the panel, whereas painting locks the renderer itself.
     */
    synchronized void setRenderer( RenderSurface r )
    {
        this.renderer = r;
    }


    public void setBlocking( boolean blocking )
    {
        this.deferred = blocking;
    }


    public void setPosition( int newWidth, int newHeight )
    {
        this.width = newWidth;
        this.height = newHeight;

        this.invalidate();
    }


    /**
     *  Get the size of the panel.
     */

    public Dimension getPreferredSize()
    {
        return new Dimension( this.width, this.height );
    }


    /**
     *  Receives all focus events directed at this component and
     *  tracks whether it currently has the focus.
     */

    protected void processFocusEvent( FocusEvent keyEvent )
    {
        switch ( keyEvent.getID() )
        {
            case FocusEvent.FOCUS_GAINED:
                this.focused = true;
                break;

            case FocusEvent.FOCUS_LOST:
                this.focused = false;
                break;
        }

        super.processFocusEvent( keyEvent );
    }


    /**
     *  Receives all mouse events directed at this component.
     */

    protected void processMouseEvent( MouseEvent mouseEvent )
    {
        super.processMouseEvent( mouseEvent );

        if ( mouseEvent.getID() == MouseEvent.MOUSE_PRESSED && ! this.focused )
            WindowSupport.getInstance().requestComponentFocus( this, true );
    }


    /**
     *  Receives all keyboard events directed at this component.
     */

    protected void processKeyEvent( KeyEvent keyEvent )
    {
        super.processKeyEvent( keyEvent );
    }


    /**
     *  Called to see if this component will request focus if a
     *  Tab key is received.
     */

    public boolean isFocusTraversable()
    {
        return true;
    }


    public void update( Graphics g )
    {
        // The field is read once so a concurrent setRenderer cannot change it between the null
        // check and use.
        RenderSurface renderer = this.renderer;

        if ( renderer != null )
        {
            synchronized ( renderer )
            {
                if ( renderer.hasConsumer() )
                {
                    // Painting straight over the old contents skips the background clear of the
                    // default update while a consumer is attached, avoiding flicker.
                    this.paint( g );

                    return;
                }
            }
        }

        super.update( g );
    }


    public void paint( Graphics g )
    {
        Rectangle clip = g.getClipBounds();

        if ( clip == null )
            clip = new Rectangle( this.getSize() );

        int x = clip.x;
        int y = clip.y;
        int w = clip.width;
        int h = clip.height;

        // A clip reaching past the top or left edge is trimmed so the rectangle starts at 0 and
        // loses the same amount of width or height.
        if ( x < 0 )
        {
            w += x;
            x = 0;
        }

        if ( y < 0 )
        {
            h += y;
            y = 0;
        }

        Image image = this.buffer;

        // While a snapshot exists (taken when scrolling starts) it is shown in place of live
        // rendering.
        if ( image != null )
        {
            g.drawImage( image, 0, 0, null );

            return;
        }

        RenderSurface renderer = this.renderer;

        if ( renderer != null )
        {
            synchronized ( renderer )
            {
                if ( renderer.hasConsumer() )
                {
                    // The rectangle is clipped to the renderer's size; an empty or negative result
                    // paints nothing but still skips the default paint.
                    if ( x + w > renderer.width )
                        w = renderer.width - x;
                    if ( y + h > renderer.height )
                        h = renderer.height - y;

                    if ( w > 0 && h > 0 )
                        renderer.paintRegion( g, x, y, w, h );

                    return;
                }
            }
        }

        super.paint( g );
    }


    /*
     *  Endpoint interface.
     */


    public void send( TreeContainer component )
    {
        this.listener = component;

        // A filterable container gets this panel as its filter and starts disabled, being enabled
        // only when scrolling begins.
        if ( component instanceof FilterableTree )
        {
            FilterableTree p = (FilterableTree)component;

            p.setFilter( (ComponentFilter)this );
            p.setEnabled( false );
        }

        component.setScrollListener( this );
    }


    public TreeContainer receive()
    {
        return this.listener;
    }


    /*
     *  ComponentFilter interface.
     */


    /**
     *  Test the graphics context and drawn image.  Return true if
     *  the normal display respository (which will receive the
     *  image) should be updated.
     *
     *  @param wrapper  the wrapper component that encapsulates this one
     *  @param context  the graphics object on which the image will
     *                  be displayed (if necessary)
     */

    public boolean matches( BaseComponent wrapper, Object context )
    {
        // While a scroll transition is pending, the container's display is not updated.
        if ( this.blocked )
            return false;

        Graphics contextGraphics = (Graphics)context;
        Rectangle clip = contextGraphics.getClipBounds();

        if ( clip == null )
            clip = new Rectangle( ( (Component)wrapper.getValue() ).getSize() );

        Image image = this.buffer;

        if ( image != null )
        {
            contextGraphics.drawImage( image, 0, 0, null );
        }

        return true;
    }


    public void repaint( long tm, int x, int y, int width, int height )
    {
        // Repaints are dropped until the posted callback clears the blocked flag.
        if ( this.blocked )
            return;

        super.repaint( tm, x, y, width, height );
    }


    /*
     *  ScrollListener interface.
     */


    /**
     *  Called to notify this component when it is about to be scrolled in 
     *  the enclosing pane, and when it has finished scrolling.
     */

    public void onScroll( int id, int mode )
    {
        BaseComponent wrapper = this.listener;

        // Id 0 with mode 1 begins scrolling and id 1 with mode 0 ends it; other combinations are
        // ignored.
        if ( id == 0 )
        {
            if ( mode != 1 )
                return;

            this.active = true;
            // Blocks painting until onCallback runs on the posted event, so no frame is drawn
            // mid-transition.
            this.blocked = true;

            RenderSurface renderer = this.renderer;

            // In deferred (blocking) mode no snapshot is taken, so paint falls back to the live
            // renderer.
            if ( renderer != null && ! this.deferred )
            {
                this.buffer = renderer.createSnapshot();
            }

            if ( wrapper instanceof FilterableTree )
            {
                wrapper.setSize( this.getSize() );
                wrapper.setEnabled( true );
                wrapper.requestFocus();
            }

            WindowSupport.getInstance().clearComponentFocus( this, true );
            WindowSupport.getInstance().postEvent2(
                              new CallbackEvent( this.lock, this, new Integer( id ) ) );
        }
        else if ( id == 1 )
        {
            if ( mode != 0 )
                return;

            this.active = false;
            this.blocked = true;

            if ( wrapper instanceof FilterableTree )
                wrapper.setEnabled( false );

            // The snapshot's resources are released and the field cleared so paint returns to live
            // rendering.
            Image image = this.buffer;
            if ( image != null )
                image.flush();
            this.buffer = null;

            WindowSupport.getInstance().clearComponentFocus( this, false );
            WindowSupport.getInstance().postEvent2(
                              new CallbackEvent( this.lock, this, new Integer( id ) ) );
            WindowSupport.getInstance().requestComponentFocus( this, false );
        }
    }


    /*
     *  ActionCallback interface.
     */


    public void accept( Object source, Object value )
    {
        // Runs from the callback posted by onScroll, unblocking painting and then repainting the
        // side that is now showing.
        this.blocked = false;

        // The value is the scroll id posted in onScroll, so 0 means scrolling has begun.
        int code = ( (Integer)value ).intValue();
        BaseComponent wrapper = this.listener;

        if ( code == 0 && wrapper instanceof FilterableTree )
        {
            ( (Component)wrapper.getValue() ).repaint();
        }
        else
        {
            this.repaint();
        }
    }


    public boolean isOpen()
    {
        // A drag state of 1 counts as open even without focus.
        if ( WindowSupport.getInstance().getDragState( this ) == 1 )
        {
            return true;
        }

        return this.focused;
    }


    public boolean isReady()
    {
        return this.pendingCount != 0;
    }
}
