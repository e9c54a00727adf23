package pcl.print.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hob.print.PrintOutput;
import hob.print.PrintStateListener;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PrintOutputTest {

    /** Hands buffers to an output one at a time, as the printer channel does. */
    static class Job implements PrintStateListener {
        final Semaphore ready = new Semaphore(0);
        final Semaphore closed = new Semaphore(0);
        int end;

        public void notifyState(int state) {
            if (state == 0)
                ready.release();
            else if (state == 1 || state == 3) {
                end = state;
                closed.release();
            }
        }

        void print(PrintOutput out, byte[][] chunks) throws InterruptedException {
            out.start();
            for (byte[] chunk : chunks) {
                out.write(chunk, 0, chunk.length);
                assertTrue(ready.tryAcquire(10, TimeUnit.SECONDS));
            }
            out.write(new byte[0], 0, 0);
            assertTrue(closed.tryAcquire(10, TimeUnit.SECONDS));
        }
    }

    private static final byte[][] PAGE = { "\u001bE Hello".getBytes(), " printer\f\u001bE".getBytes() };

    @Test
    public void fileJobWritesAllData() throws Exception {
        File file = File.createTempFile("job", ".prn");
        file.deleteOnExit();
        Job job = new Job();
        FilePrinter printer = new FilePrinter(job, null);
        printer.setProperty(22, "FILE:" + file.getPath());
        job.print(printer, PAGE);
        assertEquals("\u001bE Hello printer\f\u001bE", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void lpdJobReachesQueue() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final String[] received = new String[3];
        Thread lpd = new Thread() {
            public void run() {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    received[0] = line(in);                 // receive job: \2queue
                    out.write(0);
                    for (int i = 1; i <= 2; i++) {
                        String cmd = line(in);              // \2size cfA... or \3size dfA...
                        out.write(0);
                        int size = Integer.parseInt(cmd.substring(1, cmd.indexOf(' ')));
                        byte[] data = new byte[size];
                        in.readFully(data);
                        if (in.read() != 0)
                            throw new java.io.IOException("no end mark");
                        out.write(0);
                        received[i] = cmd.charAt(0) + new String(data);
                    }
                } catch (Exception e) {
                    received[0] = e.toString();
                }
            }
        };
        lpd.start();
        Job job = new Job();
        LpdPrinter printer = new LpdPrinter(job, null);
        printer.setProperty(42, "127.0.0.1");
        printer.setProperty(44, Integer.valueOf(server.getLocalPort()));
        printer.setProperty(43, "raw");
        job.print(printer, PAGE);
        lpd.join(10000);
        server.close();
        assertEquals("\u0002raw", received[0]);
        assertTrue(received[1], received[1].startsWith("\u0002PLPR-USER\n") && received[1].contains("ldfA001LPR-CLIENT\n"));
        assertArrayEquals("\u0003\u001bE Hello printer\f\u001bE".getBytes(), received[2].getBytes());
    }

    /**
     * A raster block (16 x 8 bits at 75 dpi) and a line of text, rendered to one A4 page at 300 dpi;
     * with no print service to take the page the job ends as failed (state 3).
     */
    @Test
    public void pclJobRendersPageImage() throws Exception {
        StringBuilder pcl = new StringBuilder("\033E\033*p300x300Y\033*t75R\033*r1A");
        for (int i = 0; i < 8; i++)
            pcl.append("\033*b2W\u00ff\u00ff");
        pcl.append("\033*rB\033*p300x900YHello\f\033E");
        Job job = new Job();
        EasyPrinter printer = new EasyPrinter(job, null);
        PageImagePrinter pages = new PageImagePrinter(null);
        printer.setProperty(65536, pages);
        job.print(printer, new byte[][] { pcl.toString().getBytes("ISO-8859-1") });
        assertEquals(3, job.end);
        BufferedImage[] images = pages.getPages();
        assertEquals(1, images.length);
        BufferedImage page = images[0];
        assertEquals(2480, page.getWidth());
        assertEquals(3507, page.getHeight());
        Rectangle block = null;
        int dark = 0;
        for (int y = 0; y < page.getHeight(); y++)
            for (int x = 0; x < page.getWidth(); x++)
                if ((page.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    if (y < 700)
                        block = block == null ? new Rectangle(x, y, 1, 1) : block.union(new Rectangle(x, y, 1, 1));
                    else
                        dark++;
                }
        // every raster bit is 4 x 4 page pixels, all black
        assertEquals(64, block.width);
        assertEquals(32, block.height);
        assertTrue(block.x >= 300 && block.y >= 300);
        for (int y = block.y; y < block.y + 32; y++)
            for (int x = block.x; x < block.x + 64; x++)
                assertEquals(0, page.getRGB(x, y) & 0xffffff);
        assertTrue("text drawn", dark > 100);
    }

    @Test
    public void fileJobWithoutNameStillEnds() throws Exception {
        Job job = new Job();
        job.print(new FilePrinter(job, null), PAGE);
        assertEquals(1, job.end);
    }

    @Test
    public void pclJobDrawsTextOfCalledMacro() throws Exception {
        String pcl = "\033E\033*p300x300YA\033&f1Y\033&f0X\033*p300x900YHello\033&f1X\033&f3X\f\033E";
        Job job = new Job();
        EasyPrinter printer = new EasyPrinter(job, null);
        PageImagePrinter pages = new PageImagePrinter(null);
        printer.setProperty(65536, pages);
        job.print(printer, new byte[][] { pcl.getBytes("ISO-8859-1") });
        BufferedImage[] images = pages.getPages();
        assertEquals(1, images.length);
        int dark = 0;
        for (int y = 700; y < images[0].getHeight(); y++)
            for (int x = 0; x < images[0].getWidth(); x++)
                if ((images[0].getRGB(x, y) & 0xffffff) != 0xffffff)
                    dark++;
        assertTrue("macro text drawn", dark > 100);
    }

    @Test
    public void settingsCopyKeepsDuplex() {
        PrintSettings settings = new PrintSettings();
        settings.duplex = 2;
        assertEquals(2, new PrintSettings(settings).duplex);
    }

    /** A job rendered to a raster file opens in file mode and keeps it when a page's settings are sent. */
    @Test
    public void rasterFileJobStaysInFileMode() {
        final String[] slot2 = new String[2];
        JIPrt recorder = new JIPrt() {
            public boolean Open(String driver, String[] opts) {
                slot2[0] = opts[2];
                return false;
            }
            public int GetError() {
                return 0;
            }
            public void setstringproperty(int key, String value) {
                if (key == 2)
                    slot2[1] = value;
            }
        };
        JIPrtDriver driver = new JIPrtDriver(new EasyPrinter(new Job(), null), null, recorder);
        assertEquals(1, driver.renderText(0, "lp", "page.ras", new PrintSettings(), 2480, 3507, false, "job"));
        driver.drawRaster(new PrintSettings(), 2480, 3507, false);
        assertArrayEquals(new String[] { "file", null }, slot2);
    }

    private static String line(DataInputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n' && c >= 0)
            b.write(c);
        return b.toString("ISO-8859-1");
    }
}
