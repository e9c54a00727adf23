/*
 * Region subclass that carries a line-drawing order: an inclusive bounding box, a colour and two
 * endpoints. ScreenUpdater.submitLine either recycles a pooled instance through setLine or builds
 * a new one, then queues it. copyWithBounds gives a copy with new bounds that keeps the line's
 * colour and endpoints.
 */
package app.view.render;

import java.awt.Rectangle;

public class LineOrder extends Region {
   public LineOrder(int l, int t, int r, int b, int im_color, int ps_p1x, int ps_p1y, int ps_p2x, int ps_p2y) {
      // Type 4 is the value copyWithBounds checks and the pool kind ScreenUpdater.takeFromPool(4)
      // draws recycled line orders from.
      super(4, l, t, r, b, Region.LINE_COST, 10);
      this.color = im_color;
      this.p1x = ps_p1x;
      this.p1y = ps_p1y;
      this.p2x = ps_p2x;
      this.p2y = ps_p2y;
   }

   /**
    * Reinitialises a pooled instance in place, so submitLine can reuse it without allocating.
    */
   final void setLine(int l, int t, int r, int b, int im_color, int ps_p1x, int ps_p1y, int ps_p2x, int ps_p2y) {
      this.left = l;
      this.top = t;
      this.right = r;
      this.bottom = b;
      // -1 discards the cost cached for the previous bounds.
      this.cachedCost = -1L;
      this.color = im_color;
      this.p1x = ps_p1x;
      this.p1y = ps_p1y;
      this.p2x = ps_p2x;
      this.p2y = ps_p2y;
   }

   /**
    * Writes the new bounds and this line's colour and endpoints into buf, or into a fresh
    * LineOrder when buf is null, then copies the tag. A non-null buf of any type other than 4
    * raises an Error before the downcast could fail.
    */
   protected Region copyWithBounds(Region buf, int l, int t, int r, int b) {
      if(buf == null) {
         buf = new LineOrder(l, t, r, b, this.color, this.p1x, this.p1y, this.p2x, this.p2y);
      } else {
         if(buf.type != 4) {
            throw new Error(new StringBuffer().append("wrong type: ").append(buf.type).toString());
         }

         ((LineOrder)buf).setLine(l, t, r, b, this.color, this.p1x, this.p1y, this.p2x, this.p2y);
      }

      this.copyTagTo(buf);
      return buf;
   }

   /**
    * Always false, so a line order is never treated as the same type as another region, not even
    * another line.
    */
   protected boolean sameType(Region ptr) {
      return false;
   }

   public String toString() {
      return new StringBuffer().append(this.wrapClip("LINE")).append(" l=").append(this.left).append(" t=")
                                .append(this.top).append(" r=").append(this.right).append(" b=")
                                .append(this.bottom).append(" im_color=0x").append(Integer.toHexString(this.color))
                                .append(" p1(").append(this.p1x).append(",").append(this.p1y).append(") p2(")
                                .append(this.p2x).append(",").append(this.p2y).append(") time=")
                                .append(this.getCost()).toString();
   }

   public final int getColor() {
      return this.color;
   }

   public final int getP1x() {
      return this.p1x;
   }

   public final int getP1y() {
      return this.p1y;
   }

   public final int getP2x() {
      return this.p2x;
   }

   public final int getP2y() {
      return this.p2y;
   }

   /**
    * Bounds are inclusive, so width and height add 1; for example l=2, r=5 gives width 4.
    */
   public void fillBounds(Rectangle into) {
      int l = this.left;
      int t = this.top;
      int r = this.right;
      int b = this.bottom;
      into.x = l;
      into.y = t;
      into.width = r - l + 1;
      into.height = b - t + 1;
   }

   private int color;
   private int p1x;
   private int p1y;
   private int p2x;
   private int p2y;
}
