/*
 * A Transferable that offers no data flavors, so any request for data throws
 * UnsupportedFlavorException and every flavor check answers false.
 */
package hob.rdpsound;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

class EmptyTransferable implements Transferable {
    private final DataFlavor[] flavors;

    EmptyTransferable() {
        // Zero-length array, so callers that iterate the flavors find nothing to offer.
        this.flavors = new DataFlavor[0];
    }

    /*
     * java.awt.datatransfer.Transferable
     */
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException {
        throw new UnsupportedFlavorException(flavor);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return false;
    }
}
