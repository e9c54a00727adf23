package pcl.print.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Vector;

import javax.print.PrintService;

/**
 * The JIPrt page interface in Java: each page the driver hands over is painted into an image, and
 * the finished job is printed on the given print service through the JDK.
 */
class PageImagePrinter extends JIPrt implements Printable {

	/* paper sizes in 1/100 mm by the names the driver uses */
	private static final String[] paperNames = { "executive", "letter", "legal", "ledger", "a4", "a3",
		"env_monarch", "env_10", "env_dl", "env_c5", "b5" };
	private static final int[][] paperSizes = { { 18415, 26670 }, { 21590, 27940 }, { 21590, 35560 },
		{ 27940, 43180 }, { 21000, 29700 }, { 29700, 42000 }, { 9843, 19050 }, { 10478, 24130 },
		{ 11000, 22000 }, { 16200, 22900 }, { 18200, 25700 } };

	private final PrintService service;
	private final String[] options = new String[16];
	private final Vector pages = new Vector();
	private String jobName;
	private BufferedImage page;
	private Font font;
	private int error;

	/** @param service where the pages are printed; with null the job fails on Close */
	PageImagePrinter(PrintService service) {
		this.service = service;
	}

	/** The finished pages of the job. */
	BufferedImage[] getPages() {
		BufferedImage[] result = new BufferedImage[pages.size()];
		pages.copyInto(result);
		return result;
	}

	public int GetError() {
		return error;
	}

	public void setstringproperty(int key, String value) {
		if (key >= 0 && key < options.length)
			options[key] = value;
	}

	public boolean Open(String driver, String[] opts) {
		// Options beyond the 16 slots are dropped, and slots opts does not reach keep their
		// earlier values.
		for (int i = 0; i < options.length && i < opts.length; i++)
			options[i] = opts[i];
		jobName = driver;
		pages.removeAllElements();
		page = null;
		error = 0;
		return true;
	}

	private int option(int key, int defaultValue) {
		try {
			return options[key] == null ? defaultValue : Integer.parseInt(options[key].trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean StartPage() {
		int resX = option(10, 300);
		int resY = option(11, resX);
		int width = option(7, 0);
		int height = option(6, 0);
		// A named paper overrides the explicit sizes in options 7 and 6.
		for (int i = 0; i < paperNames.length; i++) {
			if (paperNames[i].equals(options[1])) {
				width = paperSizes[i][0];
				height = paperSizes[i][1];
			}
		}
		// Unknown or missing sizes fall back to letter.
		if (width <= 0 || height <= 0) {
			width = paperSizes[1][0];
			height = paperSizes[1][1];
		}
		if ("landscape".equals(options[3])) {
			int w = width;
			width = height;
			height = w;
		}
		// Sizes are in 1/100 mm and 2540 of them make an inch, so letter at 300 dpi is 21590 * 300
		// / 2540 = 2550 by 3300 pixels. At least one pixel keeps the image constructor from
		// failing on a tiny size or resolution.
		page = new BufferedImage(Math.max(1, width * resX / 2540), Math.max(1, height * resY / 2540),
			BufferedImage.TYPE_INT_RGB);
		Graphics g = page.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());
		g.dispose();
		return true;
	}

	public boolean FormFeed() {
		// A form feed with nothing drawn still emits a blank page.
		if (page == null)
			StartPage();
		pages.addElement(page);
		page = null;
		return true;
	}

	public boolean Close() {
		if (page != null)
			FormFeed();
		// An empty job returns true without touching the service, so a null service fails only
		// when pages exist.
		if (pages.isEmpty())
			return true;
		try {
			if (service == null)
				throw new PrinterException("no print service");
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(service);
			if (jobName != null)
				job.setJobName(jobName);
			Book book = new Book();
			for (int i = 0; i < pages.size(); i++) {
				BufferedImage image = (BufferedImage) pages.elementAt(i);
				Paper paper = new Paper();
				// Converts pixels back to points with the same resolution options StartPage used
				// (2550 * 72 / 300 = 612 points). Changing options 10 or 11 between pages makes
				// the paper size differ from the page's true size.
				paper.setSize(image.getWidth() * 72.0 / option(10, 300), image.getHeight() * 72.0 / option(11, option(10, 300)));
				paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
				PageFormat format = new PageFormat();
				format.setPaper(paper);
				book.append(this, format);
			}
			job.setPageable(book);
			job.print();
			return true;
		} catch (PrinterException e) {
			System.out.println("page printing failed: " + e);
			error = 1;
			return false;
		}
	}

	/** Prints one page image into the imageable area of its paper, which is the whole sheet: at 1:1. */
	public int print(Graphics graphics, PageFormat format, int index) {
		if (index >= pages.size())
			return NO_SUCH_PAGE;
		BufferedImage image = (BufferedImage) pages.elementAt(index);
		// The imageable area is in points and the image in pixels, so this scale is 72 over the
		// resolution (612 / 2550 = 0.24).
		double scale = Math.min(format.getImageableWidth() / image.getWidth(),
			format.getImageableHeight() / image.getHeight());
		Graphics2D g = (Graphics2D) graphics;
		g.translate(format.getImageableX(), format.getImageableY());
		g.scale(scale, scale);
		g.drawImage(image, 0, 0, null);
		return PAGE_EXISTS;
	}

	/** Paints palette indexed pixels, three palette bytes (red, green, blue) per index. */
	public boolean drawBitMap(int x, int y, int width, int height, byte[] bits, byte[] palette) {
		if (page == null)
			StartPage();
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// The palette needs three bytes for every index that occurs in bits.
				int p = (bits[row * width + col] & 0xff) * 3;
				setPixel(x + col, y + row, (palette[p] & 0xff) << 16 | (palette[p + 1] & 0xff) << 8 | palette[p + 2] & 0xff);
			}
		}
		return true;
	}

	/** Paints pixels whose red, green and blue bits the three masks select. */
	public boolean drawBitMap32(int x, int y, int width, int height, int[] pixels, int[] masks) {
		if (page == null)
			StartPage();
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int v = pixels[row * width + col];
				setPixel(x + col, y + row, channel(v, masks[0]) << 16 | channel(v, masks[1]) << 8 | channel(v, masks[2]));
			}
		}
		return true;
	}

	private static int channel(int value, int mask) {
		if (mask == 0)
			return 0;
		int shift = Integer.numberOfTrailingZeros(mask);
		int max = mask >>> shift;
		// Stretches the masked field to 0..255, so with a 5-bit mask 0x1F the value 31 gives 255
		// and 16 gives 131.
		return ((value & mask) >>> shift) * 255 / max;
	}

	private void setPixel(int x, int y, int rgb) {
		// Pixels off the page are skipped, not clipped with an error.
		if (x >= 0 && y >= 0 && x < page.getWidth() && y < page.getHeight())
			page.setRGB(x, y, rgb);
	}

	/** The driver has already filled the area into its page buffer. */
	public boolean m_fillrect(int x, int y, int width, int height, int cs_id, int color, int intensity,
		int gradient_type, int effect) {
		return true;
	}

	/**
	 * Selects the font for resident text: 3 Courier, 5 Times, others Univers-like, size in points.
	 * Returns 0, so the text is spaced by the PCL pitch.
	 */
	public int m_updateresidentfont(int typeface, int size, byte weight, byte style, boolean fixed) {
		String name = typeface == 3 ? Font.MONOSPACED : typeface == 5 ? Font.SERIF : Font.SANS_SERIF;
		int resolution = option(11, option(10, 300));
		int awtStyle = (weight > 0 ? Font.BOLD : 0) | (style != 0 ? Font.ITALIC : 0);
		// Points become pixels, so 12 points at 300 dpi is 50.
		font = new Font(name, awtStyle, Math.max(1, size * resolution / 72));
		return 0;
	}

	/** Draws resident text with its baseline at y and returns its width. */
	public int m_drawresidentchars(String text, int x, int y, int color) {
		if (page == null)
			StartPage();
		Graphics g = page.getGraphics();
		if (font != null)
			g.setFont(font);
		g.setColor(Color.black);
		g.drawString(text, x, y);
		int width = g.getFontMetrics().stringWidth(text);
		g.dispose();
		return width;
	}
}
