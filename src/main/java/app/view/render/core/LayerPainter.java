/*
 * Callback that repaints one clip region of a layer through a Graphics.
 */
package app.view.render.core;

import app.view.render.Region;

import java.awt.Graphics;

public interface LayerPainter {
    void paintLayer(Graphics g, Region clipRegion);
}
