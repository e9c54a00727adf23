/*
 * Abstract widget factory: subclasses build frames, containers, fields, labels, spinners,
 * checkboxes and lists. The many overloads here only fill in default arguments and forward to the
 * abstract versions. There are static helpers that find enclosing containers and fill list
 * components. Images are loaded from URLs or class resources, including a raw format decoded by
 * RawImageProducer, and each load blocks until the image is ready.
 */
package hob.ui;

import app.io.CoreUtils;
import app.io.IoUtil;
import app.tools.ImageDecoder;
import app.tools.TintFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class WidgetFactory {

	protected NamedNode layout;

	private int type;

	private String name;

	protected static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

	public static Rectangle rectangleOf(TreeComponent c) {
		return new Rectangle(c.getLocation(), c.getSize());
	}

	public static Rectangle rectangleOf(BaseComponent c) {
		return new Rectangle(c.getOrigin(), c.getSize());
	}

	/**
	 * Walks up parent links to the nearest TreeContainer. If none is found, it falls back to the
	 * factory's layout, so p must be non-null.
	 */
	public static TreeContainer findContainer(BaseComponent p) {
		BaseComponent current = p;
		while (current != null) {
			if (current instanceof TreeContainer) return (TreeContainer) current;
			current = current.getParentComponent();
		}
		return p.getFactory().getLayout();
	}

	/**
	 * Adds l items starting at s[i] and stepping by stride. For example, i=1, l=3, stride=2 adds
	 * s[1], s[3] and s[5]. A zero or negative l adds nothing.
	 */
	public static void appendStrings(ComboComponent list, String[] s, int i, int l, int stride) {
		while (l > 0) {
			list.addItem2(s[i]);
			i += stride;
			--l;
		}
	}

	public static void appendStrings(ComboComponent list, String[] s, int i, int l) {
		appendStrings(list, s, i, l, 1);
	}

	public static void appendStrings(ComboComponent list, String[] s) {
		appendStrings(list, s, 0, s.length);
	}

	protected WidgetFactory(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public final int getType() {
		return type;
	}

	public NamedNode getLayout() {
		return layout;
	}

	private Component createPanel() {
		return new Panel();
	}

	public abstract Object createObject(int flags);

	public abstract FilterableTree createSelector(ValueComponent owner, Object layoutCell, boolean choice);

	public abstract TreeComponent createWidget(TreeContainer parent, int flags, String text);

	protected abstract NodeContainer createNode(IndexedTree frame, int flags, String[] s, int i, ValueComponent[] children);

	protected abstract NodeContainer createNode(IndexedTree frame, String name, int flags, String[] s, int i, ValueComponent[] children);

	protected abstract NodeContainer createNode(IndexedTree frame, int flags, String[] s, int i, String[] c1, int n1);

	public abstract IndexedTree createFrame(TreeContainer parent, String name);

	public IndexedTree createFrame(TreeContainer parent, int flags, String name, String[] s, int i, ValueComponent[] children) {
		IndexedTree frame = createFrame(parent, name);
		createNode(frame, flags, s, i, children);
		return frame;
	}

	/**
	 * Unlike the neighbouring overloads, text names the frame and name goes to the node.
	 */
	public IndexedTree createFrame(TreeContainer parent, String name, int flags, String text, String[] c, int n, ValueComponent[] children) {
		IndexedTree frame = createFrame(parent, text);
		createNode(frame, name, flags, c, n, children);
		return frame;
	}

	public IndexedTree createFrame(TreeContainer parent, int flags, String name, String[] s, int i, String[] c1, int n1) {
		IndexedTree frame = createFrame(parent, name);
		createNode(frame, flags, s, i, c1, n1);
		return frame;
	}

	/**
	 * StringTokenizer skips empty tokens, so blank lines are dropped. For example, "a\n\nb" yields
	 * the two items "a" and "b".
	 */
	public IndexedTree createFrameFromText(TreeContainer parent, int flags, String name, String text, String[] c, int n) {
		Vector lines = new Vector();
		for (StringTokenizer lexer = new StringTokenizer(text, "\n"); lexer.hasMoreTokens();) {
			lines.addElement(lexer.nextToken());
		}
		String[] items = CoreUtils.toStringArray(lines);
		return createFrame(parent, flags, name, items, 0, c, n);
	}

	public IndexedTree createFrameFromText(TreeContainer parent, int flags, String name, String text, String[] c) {
		// A count of -1 is the default passed on to the abstract createNode.
		return createFrameFromText(parent, flags, name, text, c, -1);
	}

	public IndexedTree createFrameFromText(TreeContainer parent, String name, String text, String[] c) {
		return createFrameFromText(parent, 0, name, text, c, -1);
	}

	public abstract Object readValue(int flags);

	public Object getDefault() {
		return readValue(36);
	}

	public abstract Object createValue(int width, int height);

	public abstract Object readValue(int width, int height);

	public abstract Object createEmpty();

	public abstract Object createLayoutCell(int row, int col, int width, int height, double weightX, double weightY, int padX, int padY, Insets insets, int haps, int fill);

	public Object createLayoutCell(int row, int col, int width, int height, double weightX, double weightY, int padX, int padY, Insets insets) {
		return createLayoutCell(row, col, width, height, weightX, weightY, padX, padY, insets, 0, 0);
	}

	public Object createLayoutCell(int row, int col, int width, int height, double weightX, double weightY, int padX, int padY) {
		return createLayoutCell(row, col, width, height, weightX, weightY, padX, padY, null, 0, 0);
	}

	public Object createLayoutCell(int row, int col, int width, int height, int padX, int padY) {
		return createLayoutCell(row, col, width, height, 0, 0, padX, padY, null, 0, 0);
	}

	public Object createLayoutCell(int row, int col, int width, int height, int fill) {
		return createLayoutCell(row, col, width, height, 0, 0, fill, 0, null, 0, 0);
	}

	public Object createLayoutCell(int row, int col, int width, int height, int fill, Insets haps) {
		return createLayoutCell(row, col, width, height, 0, 0, fill, 0, haps, 0, 0);
	}

	public abstract Object createValue(int width, int height, int cellhaps);

	public Object createDefault() {
		return createValue(0, 0);
	}

	public Object readDefault() {
		return readValue(0, 0);
	}

	/**
	 * The index is the first argument, with zeros for the other two.
	 */
	public Object createIndexedCell(int index) {
		return createValue(index, 0, 0);
	}

	public abstract Object createGrid(Cell[] s_cols, Cell[] s_rows);

	public abstract void setText(ValueComponent owner, String text);

	public abstract void setSize(ValueComponent owner, int width, int height);

	public abstract ValueHolder createGroup(ValueComponent owner, Object layoutCell, int fill);

	public ValueHolder createGroup(ValueComponent owner, Object layoutCell) {
		return createGroup(owner, layoutCell, 0);
	}

	public abstract ValueComponent createContainer(ValueHolder scroll, String text, Object layoutCell, Insets insets, boolean choice);

	public ValueComponent createContainer(ValueHolder scroll, String text, Object layoutCell, Insets insets) {
		return createContainer(scroll, text, layoutCell, insets, false);
	}

	public abstract ValueComponent createContainer(ValueComponent owner, Object layoutCell, int flags, int insets, boolean haps);

	public ValueComponent createContainer(ValueComponent owner, Object layoutCell, int flags, int insets) {
		return createContainer(owner, layoutCell, flags, insets, false);
	}

	public ValueComponent createContainer(ValueComponent owner, Object layoutCell, int flags) {
		return createContainer(owner, layoutCell, flags, 36, false);
	}

	public abstract ValueComponent createContainer(ValueComponent owner, Object layoutCell, Object content, Insets insets, int flags, boolean haps, Object colors);

	public ValueComponent createContainer(ValueComponent owner, Object layoutCell, Object content, Insets insets, int flags, boolean haps) {
		return createContainer(owner, layoutCell, content, insets, flags, haps, null);
	}

	public ValueComponent createContainer(ValueComponent owner, Object layoutCell, Object content, Insets insets, int flags) {
		return createContainer(owner, layoutCell, content, insets, flags, false);
	}

	public ValueComponent createContainer(ValueComponent owner, Object layoutCell, Object content) {
		return createContainer(owner, layoutCell, content, null, 0);
	}

	public ValueComponent createContainer(ValueComponent owner, Object layoutCell, Object content, Object colors) {
		return createContainer(owner, layoutCell, content, null, 0, false, colors);
	}

	public abstract ValueComponent createContainer(ValueComponent owner, Object layoutCell, Object content, String text, int flags, int insets, boolean haps);

	public ValueComponent createContainer(ValueComponent owner, Object layoutCell, Object content, String text, int flags, int insets) {
		return createContainer(owner, layoutCell, content, text, flags, insets, false);
	}

	public abstract TitledComponent createField(ValueComponent owner, Object layoutCell, String name, int flags, Dimension insets);

	public TitledComponent createField(ValueComponent owner, Object layoutCell, String name) {
		return createField(owner, layoutCell, name, 9, null);
	}

	public abstract TitledComponent createField(ValueComponent owner, Object layoutCell, String text, Insets insets, int flags, Dimension name);

	public abstract Tooltipped createLabel(ValueComponent owner, Object layoutCell, String name, int flags, int insets, int cellhaps);

	public abstract Tooltipped createLabel(ValueComponent owner, Object layoutCell, String name);

	public Tooltipped createDefaultLabel(ValueComponent owner, Object layoutCell, String name) {
		return createLabel(owner, layoutCell, name, 0, 0, 0);
	}

	public abstract TextLabel createButton(ValueComponent owner, Object layoutCell, String name);

	public abstract TextLabel createTextField(ValueComponent owner, Object layoutCell, String name);

	protected abstract PasswordComponent createSpinner(ValueComponent owner, Object layoutCell, int insets, char name, int flags);

	public PasswordComponent createSpinner(ValueComponent owner, Object layoutCell, int insets, int flags) {
		// Masks with '*' and forwards the caller's flags value.
		return createSpinner(owner, layoutCell, insets, '*', flags);
	}

	// '\0' disables echo masking
	public PasswordComponent createUnmaskedSpinner(ValueComponent owner, Object layoutCell, int insets, int flags) {
		return createSpinner(owner, layoutCell, insets, '\0', flags);
	}

	/**
	 * The final cell argument defaults to 0.
	 */
	public PasswordComponent createSpinner(ValueComponent owner, Object layoutCell, int insets, int flags, int l) {
		return createSpinner(owner, layoutCell, insets, flags, l, 0);
	}

	public abstract CheckComponent createCheckbox(ValueComponent owner, Object layoutCell, String name, boolean flags);

	public CheckComponent createCheckbox(ValueComponent owner, Object layoutCell, String name) {
		return createCheckbox(owner, layoutCell, name, false);
	}

	public abstract Object getSelectionValue();

	public abstract Object getSelection();

	public abstract CheckComponent createCheckbox(ValueComponent owner, Object layoutCell, String name, Object c1, boolean cellhaps);

	public CheckComponent createCheckbox(ValueComponent owner, Object layoutCell, String name, Object c1) {
		return createCheckbox(owner, layoutCell, name, c1, false);
	}

	public abstract ComboComponent createStringSink(ValueComponent owner, Object layoutCell, boolean flags);

	public ComboComponent createStringSink(ValueComponent owner, Object layoutCell) {
		return createStringSink(owner, layoutCell, false);
	}

	public abstract ListComponent createSeparator(ValueComponent owner, Object layoutCell, int insets);

	public ListComponent createSeparator(ValueComponent owner, Object layoutCell) {
		return createSeparator(owner, layoutCell, 0);
	}

	public abstract PasswordComponent createSpinner(ValueComponent owner, Object layoutCell, int insets, int flags, int l, int cellHaps);

	public abstract GridComponent createListBox(ValueComponent owner, Object layoutCell, String[] s, int flags, int l, Dimension insets);

	public GridComponent createListBox(ValueComponent owner, Object layoutCell, String[] s, int flags, int l) {
		return createListBox(owner, layoutCell, s, flags, l, null);
	}

	// with items a string sink is built (a null first item selects the other sink kind), otherwise an unmasked field
	public TextComponent2 createInput(ValueComponent owner, Object layoutCell, int width, String[] items, int flags) {
		// For example, {null, "a", "b"} builds the true kind of sink holding "a" and "b". An empty
		// array builds the false kind with no items.
		if (items != null) {
			if (items.length >= 1 && items[0] == null) {
				ComboComponent list = createStringSink(owner, layoutCell, true);
				appendStrings(list, items, 1, items.length - 1);
				return list;
			}
			ComboComponent list = createStringSink(owner, layoutCell, false);
			appendStrings(list, items);
			return list;
		}
		return createUnmaskedSpinner(owner, layoutCell, width, flags);
	}

	public abstract ActionComponent createBinding(ActionComponent owner, String flags);

	public abstract Activatable createHandle(ActionComponent owner, String key);

	public abstract ToggleComponent createHandle(ActionComponent owner, String key, boolean c1);

	public abstract ActionComponent createModel(NamedNode defaultRoot);

	public abstract Object readCell(int n1, int n2);

	/**
	 * A path containing "://" is opened as a URL; any other path is a resource looked up relative
	 * to the class obj. Every failure returns null. A malformed URL also prints a message, while
	 * I/O errors are silent.
	 */
	public Image loadImage(Class obj, String pathname) {
		InputStream s;
		int index = pathname.indexOf("://");

		if (index >= 0) {
			try {
				s = (new URL(pathname)).openStream();
			}
			catch (MalformedURLException e) {
				System.err.println("invalid URL " + e.getMessage());
				return null;
			}
			catch (IOException e) {
				return null;
			}
		}
		else {
			s = obj.getResourceAsStream(pathname);
			if (s == null) {
				return null;
			}
		}
		try {
			byte[] buffer = IoUtil.readAndClose(s);
			Image image;
			// Raw data is parsed right away, so any error thrown by a bad header or index is
			// logged here and turned into null. Other formats go to the Toolkit decoder.
			if (pathname.endsWith(".raw")) {
				RawImageProducer producer;
				try {
					producer = new RawImageProducer(buffer, 0, buffer.length);
				}
				catch (Throwable e) {
					CoreUtils.logError(e);
					return null;
				}
				image = Toolkit.getDefaultToolkit().createImage(producer);
			}
			else {
				image = Toolkit.getDefaultToolkit().createImage(buffer);
			}
			// Toolkit images load asynchronously. Waiting here means the caller gets a fully
			// loaded image, unless the wait is interrupted, and the interrupt is then swallowed.
			// The throwaway panel only serves as the tracker's component.
			MediaTracker tracker = new MediaTracker(createPanel());
			tracker.addImage(image, 0);
			try {
				tracker.waitForAll();
			}
			catch (InterruptedException interruptedexception) {}
			tracker.removeImage(image);
			return image;
		}
		catch (IOException ioexception) {
			return null;
		}
	}

	public Image loadImage(String pathname) {
		// Uses the runtime class, so relative resource paths resolve against the concrete
		// subclass's package.
		return loadImage(this.getClass(), pathname);
	}

	/**
	 * Same as loadImage, but null becomes a FileNotFoundException naming the path.
	 */
	public Image requireImage(Class obj, String pathname) throws FileNotFoundException {
		Image image = loadImage(obj, pathname);
		if (image == null) {
			throw new FileNotFoundException("Unable to get resource " + pathname);
		}
		return image;
	}

	/**
	 * Needs a layout whose value is a Component, since that component creates every image here.
	 * When the decoder sets the flag in its one-element array, the first image comes back as it is
	 * and gifIs is never read.
	 */
	public Image createMaskedImage(InputStream jpgIs, InputStream gifIs) throws IOException {
		Component component = ((Component) getLayout().getValue());

		boolean jpgIsRectangle[] = { false };
		Image img1 = component.createImage(ImageDecoder.readImage(jpgIs, jpgIsRectangle));
		if (jpgIsRectangle[0]) {
			return img1;
		}
		Image img2 = component.createImage(ImageDecoder.readImage(gifIs));
		TintFilter filter = new TintFilter(img2, Color.white);
		// Filters the first image through a TintFilter built from the second image and white, then
		// waits for the result to load.
		Image img = component.createImage(new FilteredImageSource(img1.getSource(), filter));

		MediaTracker tracker = new MediaTracker(component);
		tracker.addImage(img, 0);
		try {
			tracker.waitForAll();
		}
		catch (InterruptedException interruptedexception) {}

		tracker.removeImage(img);

		// The filtered image is complete once the wait ends, so both source images can release
		// their resources.
		img1.flush();
		img2.flush();

		return img;
	}
}
