/*
 * Single method accepting a base widget passed as the visitor.
 */
package hob.ui;

public interface Visitable {
    public void accept(BaseComponent visitor);
}
