package image.raster;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RasterOpsTest {

    // Operand bits that run through every combination: bit i of the result is then bit i of the
    // operation code, which is how the ROP tables define each code.
    private static final int DEST = 0xAA;
    private static final int SRC = 0xCC;
    private static final int PAT = 0xF0;

    @Test
    public void binaryAndTernaryRopsFollowTheirTruthTables() {
        for (int rop2 = 0; rop2 < 16; rop2++) {
            // 0xA and 0xC list all four destination and source bit pairs, so each binary code
            // returns itself in the low 4 bits.
            assertEquals("rop2 " + rop2, rop2, RasterOps.binaryRop(rop2, 0xA, 0xC) & 0xf);
        }
        for (int rop3 = 0; rop3 < 256; rop3++) {
            assertEquals("rop3 " + rop3, rop3, RasterOps.ternaryRop(rop3, DEST, SRC, PAT) & 0xff);
        }
        // pattern inversion and source copy on whole pixels
        assertEquals(0x123456 ^ 0xABCDEF, RasterOps.ternaryRop(0x5A, 0x123456, 0, 0xABCDEF));
        // 0xCC copies the source alone.
        assertEquals(0x00FF00, RasterOps.ternaryRop(0xCC, 0x123456, 0x00FF00, 0xABCDEF));
    }
}
