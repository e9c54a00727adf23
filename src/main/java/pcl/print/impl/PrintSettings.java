package pcl.print.impl;

/**
 * Mutable set of job, font, graphics, raster, connection and device settings with defaults. Every
 * field is primitive, so a copy made by the second constructor shares no state with its source.
 */
public class PrintSettings
{
	// Generic Features
	public int copies=1;
	public int leftMargin=0;
	public int resolution=300;
	public int topMargin=0;
	/**
	 * Written in hex; the default is 26.
	 */
	public int linesPerPage=0x1a;
	public int rotation=0;
	public int duplex=1;
	public int colorMode=0;
	/**
	 * Fields without an initializer start at zero or false until they are assigned.
	 */
	public int paperWidth;
	public int paperHeight;
	public int printableX;
	public int printableY;
	public int pageCount;
	public int bitsPerPixel;
	public boolean collate=true;
	public int paperSource=0;
	public int outputBin;
	public boolean landscape = false;
	
	// Font Features
	public float fontPointSize=10;
	/**
	 * The line spacings are floats, but symbolSpacing is an int.
	 */
	public float lineSpacing=12;
	public byte fontStyle=0;
	public byte fontWeight=0;
	public int fontFamily=3;
	public int fontIndex;
	public boolean underline=false;
	public float symbolPointSize=10;
	public int symbolSpacing=12;
	public byte symbolStyle=0;
	public byte symbolWeight=0;
	public int symbolFamily=3;
	/**
	 * symbolSet is the only setting whose default is negative.
	 */
	public int symbolSet=-1;
	public int charset=0;
	public int stroke=0;
	public byte style=0;
	public int clipping;
	public float symbolLineSpacing=12;
	public int fontSpacing;
	
	// Graphics Features
	public int dither=3;
	public int shading=0;
	public int density=75;
	public int gamma=0;
	public int contrast=0;
	public int brightness=0;
	public int tint=0;
	public int saturation=0;
	public int hue=0;
	public int sharpness=0;

	// Raster and pattern area
	public int rasterWidth;
	public int rasterHeight;
	public int presentation;
	public int anchorX;
	public int anchorY;
	public int pointA;
	public int pointB;
	public int areaA;
	public int areaB;
	public boolean clipping2;

	// Communication
	public boolean enabled=true;
	public int timeout=0;
	public int retries=0;
	public int bufferSize=0;
	
	
	// HP specific Features
	public int mediaType;
	public int inputTray;
	public int outputTray;
	public int staple;
	public int punch;
	public int fold;
	public int printQuality=0;
	public boolean monochrome=false;


	public PrintSettings(){}

	/**
	 * Copies every field of ps one by one, and ps must not be null. A field added to the class
	 * must be added here too, or copies fall back to its default.
	 */
	public PrintSettings(PrintSettings ps)
	{
		// Generic Features
		copies=ps.copies;
		leftMargin=ps.leftMargin;
		resolution=ps.resolution;
		topMargin=ps.topMargin;
		linesPerPage=ps.linesPerPage;
		rotation=ps.rotation;
		duplex=ps.duplex;
		colorMode=ps.colorMode;
		paperWidth=ps.paperWidth;
		paperHeight=ps.paperHeight;
		printableX=ps.printableX;
		printableY=ps.printableY;
		pageCount=ps.pageCount;
		bitsPerPixel=ps.bitsPerPixel;
		collate=ps.collate;
		paperSource=ps.paperSource;
		outputBin=ps.outputBin;
		landscape = ps.landscape;

		// Font Features
		fontPointSize=ps.fontPointSize;
		lineSpacing=ps.lineSpacing;
		fontStyle=ps.fontStyle;
		fontWeight=ps.fontWeight;
		fontFamily=ps.fontFamily;
		fontIndex=ps.fontIndex;
		underline=ps.underline;
		symbolPointSize=ps.symbolPointSize;
		symbolSpacing=ps.symbolSpacing;
		symbolStyle=ps.symbolStyle;
		symbolWeight=ps.symbolWeight;
		symbolFamily=ps.symbolFamily;
		symbolSet=ps.symbolSet;
		charset=ps.charset;
		stroke=ps.stroke;
		style=ps.style;
		clipping=ps.clipping;
		symbolLineSpacing=ps.symbolLineSpacing;
		fontSpacing=ps.fontSpacing;
	
		// Graphics Features
		dither=ps.dither;
		shading=ps.shading;
		density=ps.density;
		gamma=ps.gamma;
		contrast=ps.contrast;
		brightness=ps.brightness;
		tint=ps.tint;
		saturation=ps.saturation;
		hue=ps.hue;
		sharpness=ps.sharpness;
		rasterWidth=ps.rasterWidth;
		rasterHeight=ps.rasterHeight;
		presentation=ps.presentation;
		anchorX=ps.anchorX;
		anchorY=ps.anchorY;
		pointA=ps.pointA;
		pointB=ps.pointB;
		areaA=ps.areaA;
		areaB=ps.areaB;
		clipping2=ps.clipping2;

		// Communication
		enabled=ps.enabled;
		timeout=ps.timeout;
		retries=ps.retries;
		bufferSize=ps.bufferSize;
		
		
		// HP specific Features
		printQuality=ps.printQuality;
		monochrome=ps.monochrome;
		mediaType=ps.mediaType;
		inputTray=ps.inputTray;
		outputTray=ps.outputTray;
		staple=ps.staple;
		punch=ps.punch;
		fold=ps.fold;
	}

}
