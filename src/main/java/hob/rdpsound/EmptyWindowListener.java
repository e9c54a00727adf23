/*
 * A window listener in which every callback is the inherited no-op.
 */
package hob.rdpsound;

import java.awt.event.WindowAdapter;

class EmptyWindowListener extends WindowAdapter
{
}
