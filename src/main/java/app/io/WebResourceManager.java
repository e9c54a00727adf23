package app.io;

import crypto.sec.ProtocolBuffer;
import app.tools.AppHelper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Webres XML file manager.
 *
 * <p>
 * The root section of the XML file is <code>webres</code>. Its
 * <code>libraries</code> section contains nested sections whose
 * <code>type</code> attribute (<code>os</code>, <code>subos</code>,
 * <code>arch</code>, <code>deps</code>) selects the platform. A section of
 * type <code>key</code> describes one library with the entries
 * <code>file</code>, <code>resource.zip</code>, <code>resource.name</code>,
 * <code>resource.md5</code> and <code>dependencies</code>.
 **/
public class WebResourceManager {
    /** The log tag. */
    private static String logTag = "c_webresdl_mgr";
    /** The webresource file header magic. */
    static final byte[] header = {104, 111, 98, 119, 101, 98, 114, 115};
    /** The hash digests of installed libraries. */
    private final Hashtable installedHashes = new Hashtable();
    /** The file paths of installed libraries. */
    private final Hashtable libraryPaths = new Hashtable();
    /** The operating system (win, linux, ...). */
    private final String osName;
    /** The list of variants for the current operating system (winvista, winnt, win9x), from most specific to least specific. */
    private final String[] osVariants;
    /** The architecture (x86, ...). */
    private final String archName;
    /** The base path of the web resources. */
    private final String basePath;
    /** The install directory. */
    private final File installDir;
    /** The base URL (or <code>null</code> is run locally). */
    private final URL baseUrl;
    /** The hash factory. */
    private final ProtocolBuffer hashFactory;
    /** A map from library keys to library descriptor entries. */
    private final Hashtable libraryDescriptors;
    /** The list of available libraries. */
    private final Vector libraryList;
    /** The cached library directories. */
    private File[] libraryDirs;
    /** The filter rules. */
    private String[] filters;

    /**
     * Returns whether the passed UnsatisfiedLinkError signals that the library
     * was already loaded.
     *
     * @param e the unsatisfied link error
     * @return <code>true</code> if the library is already loaded, <code>false</code>
     *         if the library could not properly be installed
     */
    private static boolean isAlreadyLoaded(UnsatisfiedLinkError e) {
        String msg = e.getMessage();
        // Matches the JVM message for a native library already loaded by another class loader.
        // Every other link failure counts as not loaded.
        return msg.indexOf("already loaded in another classloader") >= 0;
    }

    /**
     * Loads the system library with the given name from the path.
     *
     * @param path the path
     */
    public static void loadLibrary(String path) {
        // System.load requires an absolute path, which is why callers pass getAbsolutePath().
        System.load(path);
    }

    /**
     * Create a new WebResourceManager instance.
     */
    public WebResourceManager(URL baseUrl, String basePath,
                              File installDir, ProtocolBuffer hashFactory) {
        // A null installDir means the current working directory.
        if (installDir == null) {
            installDir = new File(".");
        }
        this.installDir = installDir;
        this.baseUrl = baseUrl;
        this.basePath = basePath;
        this.hashFactory = hashFactory;
        libraryList = new Vector();
        libraryDescriptors = new Hashtable();

        String buildStr = System.getProperty("os.version");
        String osNameCode = "unknown";
        String[] osVariants = { "unknown" };
        String archNameCode = "unknown";

        // Determine the operating system and its variants
        String s = buildStr.toLowerCase();
        // osVariants is ordered from most to least specific. checkLibraryDescriptor uses the array
        // index as a rank, so the order matters.
        if (PlatformInfo.isWindows()) {
            osNameCode = "win";
            if (PlatformInfo.isWinVistaOrLater())
                osVariants = new String[] { "winvista", "winnt", "win9x" };
            else if (PlatformInfo.isWinNtFamily())
                osVariants = new String[] { "winnt", "win9x" };
            else if (PlatformInfo.isWin9x())
                osVariants = new String[] { "win9x" };
        } else if (PlatformInfo.isLinux()) {
            osNameCode = "linux";
            int code = PlatformInfo.parseVersion(s);
            // Thresholds assume the major version in bits 24 and up and the minor in bits 16–23.
            // 2.6 is (2<<24)+(6<<16) = 33947648 and 2.4 is 33816576. An older or unparsed version
            // keeps {"unknown"}.
            if (code >= (2 << 24) + (6 << 16))
                osVariants = new String[] { "linux26", "linux24" };
            else if (code >= (2 << 24) + (4 << 16))
                osVariants = new String[] { "linux24" };
        } else if (PlatformInfo.isMac()) {
            osNameCode = "mac";
            int code = PlatformInfo.parseVersion(s);
            // 10<<24 = 167772160, 9<<24 = 150994944.
            if (code >= (10 << 24))
                osVariants = new String[] { "macos10", "macos9" };
            else if (code >= (9 << 24))
                osVariants = new String[] { "macos9" };
        } else if (PlatformInfo.isAix()) {
            osNameCode = "aix";
        } else if (PlatformInfo.isSolaris()) {
            osNameCode = "solaris";
            int code = PlatformInfo.parseVersion(s);
            // 5.10 is 84541440 and 5.9 is 84475904.
            if (code >= (5 << 24) + (10 << 16))
                osVariants = new String[] { "solaris10", "solaris9" };
            else if (code >= (5 << 24) + (9 << 16))
                osVariants = new String[] { "solaris9" };
        } else if (PlatformInfo.isHpux()) {
            osNameCode = "hpux";
        } else if (PlatformInfo.isFreeBsd()) {
            osNameCode = "freebsd";
        }

        // The first matching check wins. With no match the arch stays "unknown" and only
        // descriptors naming "unknown" can match.
        if (PlatformInfo.is32BitOs()) {
            archNameCode = "x86";
        } else if (PlatformInfo.is64BitOs()) {
            archNameCode = "x64";
        } else if (PlatformInfo.isIa64()) {
            archNameCode = "ia64";
        } else if (PlatformInfo.isSparc()) {
            archNameCode = "sparc";
        } else if (PlatformInfo.isSparc64()) {
            archNameCode = "sparc64";
        } else if (PlatformInfo.isPowerPc()) {
            archNameCode = "ppc";
        } else if (PlatformInfo.isPpc64()) {
            archNameCode = "ppc64";
        } else if (PlatformInfo.isParisc32()) {
            archNameCode = "parisc";
        } else if (PlatformInfo.isParisc64()) {
            archNameCode = "parisc64";
        }

        this.osName = osNameCode;
        this.osVariants = osVariants;
        this.archName = archNameCode;
    }

    /**
     * Sets the filters to use.
     *
     * @param filters the filter rules
     */
    public void setFilters(String[] filters) {
        this.filters = filters;
    }

    /**
     * Checks whether the passed name should be loaded from a ZIP file.
     *
     * @param name the resource name
     * @return <code>true</code> if a ZIP file should be used, <code>false</code> if not
     */
    public boolean matchesFilter(String name) {
        // No filters set means nothing is read from a JAR.
        String[] checkFilters = this.filters;
        if (checkFilters == null)
            return false;
        for (int i = 0; i < checkFilters.length; i++) {
            if (IoUtil.matchWildcard(name, checkFilters[i], 1))
                return true;
        }
        return false;
    }

    /**
     * Opens the named resource from the class path or relative to the given URL.
     *
     * @param zipUrl the base URL to open from
     * @param name the resource name
     * @return the input stream
     * @throws IOException on IO errors
     */
    private InputStream openUrlStream(URL zipUrl, String name) throws IOException {
        // Null or the manager's own base URL: the class path is tried first, except under Web
        // Start, and then baseUrl. Any other URL is opened directly.
        if (zipUrl == null || zipUrl.equals(this.baseUrl)) {
            if (!AppHelper.webStart) {
                InputStream stream = getClass().getResourceAsStream("/" + name);
                if (stream != null)
                    return stream;
                if (baseUrl == null)
                    throw new FileNotFoundException("failed to load resource /" + name);
            } else if (baseUrl == null) {
                throw new IOException("JWS without URL, failed to load resource /" + name);
            }
            zipUrl = baseUrl;
        }
        URL zipResUrl = IoUtil.getInstance().withSuffix(zipUrl, name);

        try {
            return zipResUrl.openStream();
        } catch (IOException e) {
            // Open failures are reported as FileNotFoundException with the original message. The
            // original exception is not attached.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Opens and returns an input stream for the passed entry name.
     * If a ZIP file is used, the ZIP archive is automatically unzipped.
     * It is assumed that the ZIP archive contains only one entry.
     *
     * @param baseUrl the base URL to use or <code>null</code> for default
     * @param entryName the entry name (relative resource name without any leading prefix)
     * @return the input stream on the entry
     * @throws IOException on IO errors
     */
    public InputStream openEntry(URL baseUrl, String entryName) throws IOException {
        // Filters are matched against the name with a leading "/". Filtered entries are read from
        // "<entryName>.jar".
        if (matchesFilter("/" + entryName)) {
            // Load subordinate resource from the ZIP file
            String entryZipName = entryName + ".jar";
            InputStream zipFileStream = openUrlStream(baseUrl, entryZipName);
            ZipInputStream zipStream = new ZipInputStream(zipFileStream);
            // Entries are matched on their last path component only, so directories inside the JAR
            // are ignored.
            String entryShortName = CoreUtils.nthFieldFromEnd(entryName, '/', 0);

            // Find the requested entry
            for (;;) {
                ZipEntry zipEntry = zipStream.getNextEntry();
                if (zipEntry == null) {
                    throw new IOException("missing entry '" + entryShortName + "' in JAR file '"
                                          + entryZipName + "'");
                }
                String name = zipEntry.getName();
                name = CoreUtils.nthFieldFromEnd(name, '/', 0);
                if (name.equals(entryShortName)) {
                    // The ZipInputStream is returned positioned on the entry. Reads end at that
                    // entry's end, and the caller must close it.
                    return zipStream;
                }
            }
        }
        return openUrlStream(baseUrl, entryName);
    }

    /**
     * Opens and returns an input stream for the passed entry name.
     * If a ZIP file is used, the ZIP archive is automatically unzipped.
     * It is assumed that the ZIP archive contains only one entry.
     *
     * @param entryName the entry name (relative resource name without any leading prefix)
     * @return the input stream on the entry
     * @throws IOException on IO errors
     */
    public InputStream openResource(String entryName) throws IOException {
        return openEntry((URL) null, entryName);
    }

    /**
     * Loads a resource and catches all exceptions.
     *
     * @param name the resource name
     * @return the resource input stream or <code>null</code> on error
     */
    private InputStream loadResourceQuietly(String name) {
        try {
            return openResource(name);
        } catch (Exception e) {
            if (PlatformInfo.logger.isEnabled())
                PlatformInfo.logger.logThrowable(logTag, "load_resource", "failed to load resource " + name, e);
            return null;
        }
    }

    /**
     * Loads the given XML file from the resources. The file name is formed
     * by concatenating the 'basePath' with the supplied fileName, with a '/'
     * inserted in between.
     *
     * @param fileName the file name
     * @throws FileNotFoundException if the XML file could not be loaded
     */
    public void loadXml(String fileName) throws FileNotFoundException {
        // The cause of a load failure is only logged. The caller sees FileNotFoundException.
        InputStream xmlStream = loadResourceQuietly(basePath + "/" + fileName);
        if (xmlStream == null)
            throw new FileNotFoundException("Could not load XML file '" + fileName + "'");
        parseXml(xmlStream);
    }

    /**
     * Returns the path of the installed library.
     *
     * @param libraryKey the library key
     * @return the path or <code>null</code>
     */
    public final String getLibraryPath(String libraryKey) {
        return (String) libraryPaths.get(libraryKey);
    }

    /**
     * Installs the library with the given key (if needed).
     *
     * @param libraryKey the library key
     * @param alternate <code>true</code> to use an alternate file name if the current name is in use
     * @return the path of the installed library or <code>null</code> on error
     * @see #getLibraryPath
     */
    public String installLibrary(String libraryKey, boolean alternate) {
        try {
            return installLibraryChecked(libraryKey, alternate);
        } catch(IOException e) {
            if(PlatformInfo.logger.isEnabled())
                PlatformInfo.logger.logThrowable(logTag, "install_lib", "failed to install library (key=" + libraryKey + ")", e);
        }
        // Null covers both an IOException and a key with no descriptor.
        return null;
    }

    /**
     * Installs the library with the given key (if needed).
     * In contrast to installLibrary this method isn't catching
     * IOException's
     *
     * @param libraryKey the library key
     * @param alternate <code>true</code> to use an alternate file name if the current name is in use
     * @return the path of the installed library
     * @throws IOException on IO errors
     * @see #getLibraryPath
     */
    public String installLibraryChecked(String libraryKey, boolean alternate) throws IOException  {
            // Returns null, without an exception, when the key has no descriptor or no name could
            // be used.
            return doInstallLibrary(libraryKey, alternate, false);
    }

    /**
     * Installs and loads the library with the given key (if needed).
     * It is assumed that the method is only called if the library is not
     * already loaded. To check whether the library is already loaded,
     * the method {@link #isAlreadyLoaded(UnsatisfiedLinkError)} is called.
     *
     * @param libraryKey the library key
     * @param alternate <code>true</code> to use an alternate file name if the current name is in use
     * @return the path of the installed library
     * @throws IOException on IO errors
     * @see #getLibraryPath
     */
    public String installAndLoadLibrary(String libraryKey, boolean alternate) throws IOException  {
            // An UnsatisfiedLinkError other than the already-loaded case propagates to the caller.
            return doInstallLibrary(libraryKey, alternate, true);
    }

    /**
     * Installs the library with the given key (if needed).
     * In contrast to installLibrary this method isn't catching
     * IOException's
     *
     * @param libraryKey the library key
     * @param alternate <code>true</code> to use an alternate file name if the current name is in use
     * @param load if true, the library will be installed AND loaded
     * @return the path of the installed library or <code>null</code> on error
     * @throws IOException on IO errors
     *
     * @see #getLibraryPath
     */
    private String doInstallLibrary(String libraryKey, boolean alternate, boolean load)
                throws IOException {
        String[] desc = (String[]) libraryDescriptors.get(libraryKey);
        if (desc == null)
            return null;
        InputStream libStream;
        ByteArrayBuffer zipContentsBuf = null;

        /*
         * Determine the target file and check if the library is already installed
         */
        File resFile;
        // desc[8] is resource.name, a path relative to installDir. Its canonical form must start
        // with the canonical installDir, otherwise only its last component is used.
        if (desc[8] != null) {
            // Relative file path below the install directory
            File relFile = new File(desc[8]);
            String installDir = this.installDir.getCanonicalPath();
            resFile = new File(this.installDir, desc[8]);
            String resDir = resFile.getCanonicalPath().toString();
            if (!resDir.startsWith(installDir)) {
                // Outside of the install directory: use the plain file name instead
                if (PlatformInfo.logger.isEnabled())
                    PlatformInfo.logger.logMessage(logTag, "install_library", "the directory for file '" + resDir
                                   + "' is forbidden");
                resFile = new File(this.installDir, relFile.getName());
            }
        } else {
            // Only the file name of the library path is used
            File absFile = new File(desc[6].replace('/', File.separatorChar));
            // desc[6] is the file element. Any directories in it are dropped, so the library lands
            // directly in installDir.
            resFile = new File(this.installDir, absFile.getName());
        }
        String libPath = resFile.getAbsolutePath();
        // An existing file whose digest matches resource.md5 is reused without opening the
        // resource.
        File existingFile = findInstalledLibrary(desc, libPath, load);
        if (existingFile != null) {
            String filePath = existingFile.getAbsolutePath();
            libraryPaths.put(libraryKey, filePath);
            return filePath;
        }

        /*
         * Load the contents from the first working resource
         */
        String[] zipEntryNames = new String[1];
        zipEntryNames[0] = desc[7];
        String zipEntryName = null;
        String zipResLocation = null;

        byte[] resHashDigest = null;
        for (int i = 0; i < zipEntryNames.length; i++) {
            zipEntryName = zipEntryNames[0];
            if (zipEntryName == null || zipEntryName.equals(""))
                continue;
            // Resources live at <basePath>/libraries/<resource.zip>, e.g. "webres" and "foo.bin"
            // give "webres/libraries/foo.bin".
            zipResLocation = basePath + "/" + "libraries" + "/" + zipEntryName;
            libStream = loadResourceQuietly(zipResLocation);
            if (libStream != null) {
                try {
                    ByteArrayBuffer zipContentsBuf2 = new ByteArrayBuffer();
                    resHashDigest = copyVerifiedResource(libStream, zipContentsBuf2, hashFactory.copy());
                    zipContentsBuf = zipContentsBuf2;
                    break;
                } catch (IOException e) {
                    if (PlatformInfo.logger.isEnabled())
                        PlatformInfo.logger.logThrowable(logTag, "install_library", "download of resource '" + zipResLocation + "' failed", e);
                    libStream.close();
                }
            }
        }
        // Reached when resource.zip is missing or empty, or when every attempt failed to load or
        // verify.
        if (zipContentsBuf == null)
            throw new FileNotFoundException("No resource available");

       // Apply the filename to the installation directory

        String prefix;
        String tail;
        String fileName = resFile.getName();
        int delimPos = libPath.lastIndexOf(".");

        // The split uses the last dot in the whole path, but only when the file name itself
        // contains a dot. A dot in a directory name such as "/opt/x.d/libfoo" therefore gives
        // "/opt/x.d/libfoo2" rather than splitting inside the directory.
        if (fileName != null && delimPos != -1 && fileName.lastIndexOf(".") != -1) {
            prefix = libPath.substring(0, delimPos);
            tail = libPath.substring(delimPos);
        } else {
            prefix = libPath;
            tail = "";
        }

        // Up to 10 names. A name is usable if the existing file has identical bytes or its
        // recorded digest matches. Otherwise the file is overwritten. Without alternate only the
        // first name is tried, except after a write failure.
        for (int i = 0; i < 10; i++) {
            boolean usable = false;
            if (i > 0) {
                libPath = prefix + (i + 1) + tail;
                resFile = new File(libPath);
            }
            if (resFile.exists()) {
                try {
                    // Compare to an already existing file
                    FileInputStream fis = new FileInputStream(resFile);
                    ByteArrayInputStream bais = new ByteArrayInputStream(zipContentsBuf.toBytes(), 0, zipContentsBuf.size());

                    try {
                        if (IoUtil.contentEquals(fis, bais))
                            usable = true;
                    } finally {
                        fis.close();
                        bais.close();
                    }
                } catch (IOException e) {
                    if (PlatformInfo.logger.isEnabled())
                        PlatformInfo.logger.logThrowable(logTag, "install_library", "file compare failed " +
                                       "(existing='" + resFile + "')", e);
                }
            }

            byte[] existingHashDigest = (byte[]) installedHashes.get(libPath);
            if ((existingHashDigest != null) && (resHashDigest != null) &&
                    (existingHashDigest.length == resHashDigest.length)) {
                int ok = CoreUtils.compareBytesFrom(existingHashDigest, 0, existingHashDigest.length,
                                                    resHashDigest, 0, resHashDigest.length);
                if (ok == -1)
                    usable = true;
            }

            if (!usable) {
                // Install the file to that location.
                File parentDir = resFile.getParentFile();
                if (parentDir != null)
                    parentDir.mkdirs();
                try {
                    FileOutputStream os = new FileOutputStream(resFile);
                    zipContentsBuf.writeTo(os);
                    os.close();
                    usable = true;
                } catch (IOException e) {
                    if (PlatformInfo.logger.isEnabled())
                        PlatformInfo.logger.logThrowable(logTag, "install_library", "could not install file to '"
                                       + resFile + "'", e);
                    // A write failure moves on to the next name even when alternate is false.
                    continue;
                }
            }

            if (usable) {
                if (load) {
                    try {
                        loadLibrary(resFile.getAbsolutePath());
                    } catch (UnsatisfiedLinkError ule) {
                        // Only the already-loaded case is handled. With alternate set, another
                        // name is tried so the JVM sees a different path.
                        if (!isAlreadyLoaded(ule))
                            throw ule;
                        // Loaded by another class loader: try the next alternate name
                        if (!alternate)
                            break;
                        continue;
                    }
                }
                if (libPath != null) {
                    if (resHashDigest != null)
                        installedHashes.put(libPath, resHashDigest);
                    libraryPaths.put(libraryKey, libPath);
                }
                return libPath;
            }
            if (!alternate)
                break;
        }
        return null;
    }

    /**
     * Finds the path of library for the given library key.
     * If <code>load</code> is set, the returned file has been successfully
     * loaded with <code>System.load(file.getAbsolutePath())</code>.
     *
     * @param desc the library descriptor entry
     * @param libPath the path of the library file
     * @param load if true, the found library is loaded
     * @return the library file or <code>null</code>
     */
    private File findInstalledLibrary(String[] desc, String libPath, boolean load) {
        File resFile;
        String prefix;
        String tail;
        byte[] existingHash;
        byte[] resHashDigest;

        // desc[9] is the resource.md5 content. Without it an existing file is never reused here,
        // and doInstallLibrary goes on to unpack the resource.
        if (desc[9] == null)
            return null;
        resFile = new File(libPath);
        String fileName = resFile.getName();
        int delimPos = libPath.lastIndexOf(".");

        if (fileName != null && delimPos != -1 && fileName.lastIndexOf(".") != -1) {
            prefix = libPath.substring(0, delimPos);
            tail = libPath.substring(delimPos);
        } else {
            prefix = libPath;
            tail = "";
        }

        byte[] urlBytes;
        try {
            urlBytes = CoreUtils.hexToBytes(desc[9]);
            if (urlBytes.length != hashFactory.size()) {
                // Clearing desc[9] changes the shared descriptor stored in libraryDescriptors.
                // Later calls skip the reuse check without parsing the hex again.
                desc[9] = null;
                return null;
            }
        } catch (IllegalArgumentException iae) {
            if (PlatformInfo.logger.isEnabled())
                PlatformInfo.logger.logThrowable(logTag, "find_installed_library", "bad hash format '"
                               + desc[9] + "'", iae);
            desc[9] = null;
            return null;
        }

        ProtocolBuffer hashFactory2 = this.hashFactory.copy();
        // Candidate names: index 0 is libPath itself, and later indices insert i+1 before the
        // extension. For "/d/libfoo.so" that gives "/d/libfoo2.so" up to "/d/libfoo10.so"; no "1"
        // suffix is ever used.
        for (int i = 0; i < 10; i++) {
            if (i > 0) {
                libPath = prefix + (i + 1) + tail;
                resFile = new File(libPath);
            }
            if (resFile.exists()) {
                // A digest cached per path is used without reading the file again. Only uncached
                // files are hashed, and their result is then cached.
                existingHash = (byte[]) installedHashes.get(libPath);
                if (existingHash == null) {
                    try {
                        FileInputStream fis = new FileInputStream(resFile);
                        try {
                            hashFactory2.reset();
                            hashFactory2.readFrom(fis);
                            existingHash = hashFactory2.toBytes();
                        } finally {
                            fis.close();
                        }
                    } catch (IOException e) {
                        if (PlatformInfo.logger.isEnabled())
                            PlatformInfo.logger.logThrowable(logTag, "find_installed_library",
                                           "failed to build hash from file '" + resFile + "'", e);
                        continue;
                    }
                    installedHashes.put(libPath, existingHash);
                }

                resHashDigest = urlBytes;
                int mismatchIndex = CoreUtils.mismatchIndex(existingHash, 0,
                                        resHashDigest, 0, existingHash.length);
                if (mismatchIndex == -1) {
                    if (load) {
                        try {
                            loadLibrary(resFile.getAbsolutePath());
                        } catch (UnsatisfiedLinkError ule) {
                            // A copy already loaded in another class loader makes that name
                            // unusable, so the next candidate name is tried. Any other link error
                            // reaches the caller.
                            if (isAlreadyLoaded(ule))
                                continue;
                            throw ule;
                        }
                    }
                    return resFile;
                }
            }
        }
        return null;
    }

    /**
     * Creates and returns a canonical absolute {@link File} from the possibly
     * relative directory path.
     *
     * @param path the possibly relative directory path
     * @return the absolute file, or <code>null</code> on error
     */
    private static File toCanonicalDir(String path) {
        // Missing paths and files that are not directories give null, as do canonicalisation
        // failures.
        File dir = new File(path.trim());
        if (dir.isDirectory()) {
            try {
                return new File(dir.getCanonicalPath());
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Adds the existing directories from the colon-separated path to the
     * set of directories.
     *
     * @param systemPath the colon-separated path, e.g., the value of <code>LD_LIBRARY_PATH</code>
     * @param dirs the vector to which to add, containing only {@link File} objects corresponding to directories
     */
    private static void addPathEntries(String systemPath, Vector dirs) {
        if (systemPath == null)
            return;
        // Canonical paths make duplicate spellings of one directory compare equal, so each is
        // added once.
        StringTokenizer tokenizer = new StringTokenizer(systemPath, ":");
        while (tokenizer.hasMoreTokens()) {
            File path = toCanonicalDir(tokenizer.nextToken());
            if (path != null) {
                if (!dirs.contains(path))
                    dirs.addElement(path);
            }
        }
    }

    /**
     * Adds the contents of the given <code>/etc/ld.so.conf</code> to the set
     * of directories.
     *
     * @param ldSoConf the file <code>/etc/ld.so.conf</code>
     * @param dirs the vector to which to add
     * @param alreadySeen a map already containing the {@link File}s that are
     *                    already processed, or empty during the first call
     */
    private static void addLdConfEntries(File ldSoConf, Vector dirs, Hashtable alreadySeen) {
        // alreadySeen keys files that were already read, so an include cycle stops instead of
        // recursing forever.
        if (!ldSoConf.isFile())
            return;

        // Keep track of which files were already processed
        if (alreadySeen.put(ldSoConf, Boolean.TRUE) != null)
            return;

        try {
            byte[] fileContents = IoUtil.readFileBytes(ldSoConf);
            String fileContentsStr = new String(fileContents);
            StringTokenizer lines = new StringTokenizer(fileContentsStr, "\r\n");
            while (lines.hasMoreTokens()) {
                String line = lines.nextToken();
                // Comments
                if (line.startsWith("#"))
                    continue;
                // Includes
                if (line.startsWith("include ")) {
                    // Include patterns are resolved against the directory of the file that
                    // contains them.
                    String pattern = line.substring(8).trim();
                    File confDir = new File(ldSoConf.getParent());
                    Vector files = new Vector();
                    IoUtil.collectFiles(confDir, pattern, files);
                    int count = files.size();
                    for (int i = 0; i < count; i++) {
                        File included = (File) files.elementAt(i);
                        addLdConfEntries(included, dirs, alreadySeen);
                    }
                    continue;
                }
                // Normal lines
                File path = toCanonicalDir(line);
                if (path != null) {
                    if (!dirs.contains(path))
                        dirs.addElement(path);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the default system library directories.
     *
     * @return the system library directories
     */
    private synchronized File[] getLibraryDirs() {
        // Computed once and cached. Later changes to the environment or to ld.so.conf are not
        // seen.
        if (libraryDirs != null)
            return libraryDirs;
        Vector allDirs = new Vector();
        if (PlatformInfo.isUnixLike()) {
            File dir;
            dir = toCanonicalDir("/lib");
            if (dir != null)
                allDirs.addElement(dir);
            dir = toCanonicalDir("/usr/lib");
            if (dir != null)
                allDirs.addElement(dir);
            dir = toCanonicalDir("/usr/local/lib");
            if (dir != null)
                allDirs.addElement(dir);
            // Any failure while reading the environment is swallowed, so the remaining sources are
            // still added.
            try {
                addPathEntries(System.getenv("LD_LIBRARY_PATH"), allDirs);
            } catch (Throwable e) {
                CoreUtils.rethrowIfThreadDeath(e);
            }
            addPathEntries(System.getProperty("java.library.path"), allDirs);
            if (osName.equals("linux"))
                addLdConfEntries(new File("/etc/ld.so.conf"), allDirs, new Hashtable());
        }
        // On systems that are not Unix-like the list is empty, so only absolute dependency paths
        // can be found.
        File[] dirs;
        dirs = new File[allDirs.size()];
        allDirs.copyInto(dirs);
        libraryDirs = dirs;
        return dirs;
    }

    /**
     * Joins the container with the new component. If <code>part</code> is not
     * <code>null</code>, it is added to the container path in a way such that a
     * '/' separator results between the container and the new component if the
     * container is no empty string.
     *
     * @param container the current container
     * @param part the new component
     * @return a new String with the new component and the old container path
     */
    private static String joinPath(String container, String part) {
        if (part == null)
            return container;
        // Examples: ("", "a") gives "a", ("a", "b") gives "a/b", ("a/", "b") gives "a/b". A null
        // part leaves the container unchanged.
        if (container.length() > 0 && !container.endsWith("/"))
            container = container + "/";
        return container + part;
    }

    /**
     * Returns a string report on the given library descriptor entry.
     *
     * @param desc the library descriptor entry
     * @return a key description
     */
    private static String describeLibrary(String[] desc) {
        String path = "";
        // With os "linux", no subos, arch "x86" and key "foo" this gives "foo(linux/x86)".
        path = joinPath(path, desc[0]);
        path = joinPath(path, desc[1]);
        path = joinPath(path, desc[2]);
        path = joinPath(path, desc[3]);
        return desc[5] + "(" + path + ")";
    }

    /**
     * Checks the library descriptor (of type {@link String}[10]) and returns
     * whether it should be taken into consideration.
     *
     * @param desc the library descriptor entry
     * @param isLeaf <code>true</code> to describe the library by its key and path in messages
     * @return <code>true</code> if it should be taken into consideration,
     *         <code>false</code> if it should be ignored
     */
    private boolean checkLibraryDescriptor(String[] desc, boolean isLeaf) {
        // An entry needs a key, an os equal to osName and an arch equal to archName. Any missing
        // value rejects it.
        String libraryKey = desc[5];
        if (desc[5] == null) {
            return false;
        }

        // Filter on OS
        if (desc[0] == null)
            return false;
        if (!desc[0].equals(this.osName)) {
            return false;
        }

        // Get level of OS
        int osCode;
        if (desc[1] == null) {
            osCode = 1;
        } else {
            // Variant rank: with variants {"winvista", "winnt", "win9x"}, "winvista" gives 0,
            // "winnt" gives 2 and "win9x" gives 4, while an entry without subos gets 1. A lower
            // code is more specific, so a generic entry outranks every variant except the most
            // specific one. A subos that is not in osVariants rejects the entry.
            int index = CoreUtils.indexOf(osVariants, desc[1]);
            if (index < 0) {
                return false;
            }
            osCode = index << 1;
        }

        // Filter on architecture
        if (desc[2] == null)
            return false;
        if (!desc[2].equals(this.archName))
            return false;

        // Check system library dependencies (if possible)
        String dependencies = desc[4];
        // desc[4] is a comma-separated list. Blank items are skipped, and every other item must be
        // found or the entry is rejected.
        if (dependencies != null) {
            String[] libs = CoreUtils.split(dependencies, ',');
            File[] systemLibDirs = getLibraryDirs();
            for (int i = 0; i < libs.length; i++) {
                String libName = libs[i].trim();
                if (libName.length() != 0) {
                    // Search for the system library in the system path
                    boolean found = false;
                    // A name starting with the separator is checked as an absolute file. Other
                    // names are looked up in each library directory.
                    if (libName.startsWith(File.separator)) {
                        // Absolute
                        if (new File(libName).isFile())
                            found = true;
                    } else {
                        // Relative
                        for (int j = 0; j < systemLibDirs.length; j++) {
                            File file = systemLibDirs[j];
                            if (file.isFile()) {
                                // Not a dir, but a file: not counted as a match
                                if (file.equals(new File(libName))) {
                                }
                            } else {
                                File systemLibFile = new File(file, libName);
                                if (systemLibFile.isFile())
                                    found = true;
                            }
                            if (found)
                                break;
                        }
                    }
                    if (!found) {
                        String fileDesc = isLeaf ? describeLibrary(desc) : desc[6];
                        System.out.println("Unresolved dependencies for library " + fileDesc
                                           + " (system library " + libName + " could not be found).");
                        return false;
                    }
                }
            }
        }

        // Skip the entry if one for a more specific OS variant is already stored
        String[] leaf2 = (String[]) libraryDescriptors.get(libraryKey);
        // The stored array is the same one kept in libraryList, not a copy.
        if (leaf2 != null) {
            String subos2 = leaf2[1];
            int osCode2;
            if (subos2 == null) {
                osCode2 = 1;
            } else {
                // The stored entry passed the same variant check when it was stored, so its subos
                // is in osVariants. If it has a strictly lower code it is kept and the new one is
                // dropped. On equal codes the later entry replaces the earlier one.
                osCode2 = CoreUtils.indexOfOrDefault(osVariants, subos2, Integer.MAX_VALUE) << 1;
            }
            if (osCode2 < osCode) {
                return false;
            }
        }

        // Store the new entry including the operating system
        libraryDescriptors.put(libraryKey, desc);
        return true;
    }

    /**
     * Process a library section (of type "key") of the "libraries" section.
     *
     * @param section the library section
     * @param desc the library descriptor entry
     */
    private void parseLibrary(XmlNode section, String[] desc) {
        // Get all directly attached branches, and handle files
        int children = section.getChildCount();
        for (int i = 0; i < children; i++) {
            XmlNode child = section.getChild(i);
            String childName = child.getName();
            if (childName.equals("file")) {
                desc[6] = child.getContent();
            } else if (childName.equals("resource.zip")) {
                desc[7] = child.getContent();
            } else if (childName.equals("resource.name")) {
                desc[8] = child.getContent();
            } else if (childName.equals("dependencies")) {
                desc[4] = child.getContent();
            } else if (childName.equals("resource.md5")) {
                desc[9] = child.getContent();
            }
        }
        // Remember the leaf entry
        libraryList.addElement(desc);
        // Every leaf is listed, but it becomes the active descriptor for its key only if the
        // checks pass.
        checkLibraryDescriptor(desc, true);
    }

    /**
     * Process a sub-section of the "libraries" section.
     *
     * @param section the sub-section
     * @param desc the library descriptor entry
     */
    private void parseLibraryAttributes(XmlNode section, String[] desc)
            throws CloneNotSupportedException {
        // Get all directly attached branches, and handle files
        int children = section.getChildCount();
        for (int i = 0; i < children; i++) {
            XmlNode child = section.getChild(i);
            String type = child.getAttributeOrDefault("type", "");
            String sectionName = child.getName();
            // Each child works on its own clone, so attributes set in one branch do not leak to
            // its siblings.
            String[] childDesc = (String[]) desc.clone();
            // Fill in data
            if (type.equals("os")) {
                childDesc[0] = sectionName;
            } else if (type.equals("subos")) {
                childDesc[1] = sectionName;
            } else if (type.equals("arch")) {
                childDesc[2] = sectionName;
            } else if (type.equals("deps")) {
                childDesc[3] = sectionName;
            } else if (type.equals("key")) {
                // A key section ends the recursion. Sections with an unknown or absent type pass
                // the attributes on unchanged.
                childDesc[5] = sectionName;
                parseLibrary(child, childDesc);
                continue;
            }
            // All sections except library sections are processed recursively
            parseLibraryAttributes(child, childDesc);
        }
    }   

    /**
     * Loads and validates this Webres instance.
     * Errors are rethrown without being wrapped.
     *
     * @param xmlStream the XML stream
     */
    public void parseXml(InputStream xmlStream) {
        try {
        DomXmlObject root = new DomXmlObject();
        root.load(xmlStream);
        XmlNode rootSection = root.getRoot();

        // Check root section
        String rootName = rootSection.getName();
        if (!"webres".equals(rootName))
            throw new Exception("wrong root section '"
                                 + rootName + "'");

        // Parse sections
        int children = rootSection.getChildCount();
        // Descriptor slots: 0 os, 1 subos, 2 arch, 3 deps, 4 dependencies, 5 key, 6 file, 7
        // resource.zip, 8 resource.name, 9 resource.md5.
        String[] tmpDesc = new String[10];
        for (int i = 0; i < children; i++) {
            XmlNode child = rootSection.getChild(i);
            String name = child.getName();
            if ("libraries".equals(name)) {
                parseLibraryAttributes(child, tmpDesc);
            } else {
                // Other sections are only logged
                if(PlatformInfo.logger.isEnabled())
                    PlatformInfo.logger.logMessage(logTag, "parse_xml", "unsupported section " + name);
            }
        }
        } catch(Throwable e) {
            // Checked exceptions escape undeclared and unwrapped. Descriptors stored before the
            // failure stay registered.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the contents of the input stream, decodes the contents, checks the
     * integrity of the file, and stores the resulting contents into the output
     * stream.
     *
     * @param in the input stream of the {@link WebResourceManager} file
     * @param out the destination for the unpacked entry contents
     * @param hashFactory the hash factory
     * @return the contents digest
     * @throws FileNotFoundException if there is no entry in the webres file
     * @throws IOException if an error occurs when reading or writing data
     */
    static byte[] copyVerifiedResource(InputStream in, OutputStream out,
                                       ProtocolBuffer hashFactory) throws IOException {
        byte[] buffer = new byte[1024];
        ZipInputStream zis;
        InputStream zipEntryContents;
        int len, pos;

        // Layout: the 8-byte header magic; an 8-byte block with format at offset 0, version at 2
        // and digest length at 6 (bytes 4–5 are not read); the digest bytes; a 4-byte ZIP length;
        // then the ZIP data.
        IoUtil.readFully(in, buffer, 0, header.length);
        // compareBytesFrom returning -1 is treated as "all bytes equal", here and in
        // doInstallLibrary.
        pos = CoreUtils.compareBytesFrom(buffer, 0, header.length,
                                         header, 0, header.length);
        if (pos != -1)
            throw new IOException("wrong header name");

        IoUtil.readFully(in, buffer, 0, 8);
        int format = ByteReader.readUint16LE(buffer, 0, 8);
        int version = ByteReader.readUint16LE(buffer, 2, 8);
        int hashLength = ByteReader.readUint16LE(buffer, 6, 8);

        if (format != 0)
            throw new IOException("unsupported file format");
        if (version > 256)
            throw new IOException("unsupported file version");

        byte[] passedHashDigest = new byte[hashLength];
        IoUtil.readFully(in, passedHashDigest, 0, hashLength);

        IoUtil.readFully(in, buffer, 0, 4);
        int zipLen = ByteReader.readInt32LE(buffer, 0, 4);
        if (zipLen < 0)
            throw new IOException("invalid zip length");

        // Read the ZIP data into memory unless exactly the ZIP data remains
        InputStream inBuf;
        // When the declared length equals what the stream reports as available, the stream is
        // handed to the ZIP reader directly. Otherwise exactly zipLen bytes are copied, so the ZIP
        // reader never reads past the declared length.
        if (zipLen != in.available()) {
            // Initial capacity is capped at 1024, so a large declared length does not allocate up
            // front. Fewer than zipLen bytes ends in EOFException.
            ByteArrayOutputStream zipBytes = new ByteArrayOutputStream(Math.min(zipLen, buffer.length));
            int remaining = zipLen;
            while (remaining > 0) {
                int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
                if (n < 0)
                    throw new EOFException("unexpected end of zip data");
                zipBytes.write(buffer, 0, n);
                remaining -= n;
            }
            inBuf = new ByteArrayInputStream(zipBytes.toByteArray());
        } else {
            inBuf = in;
        }

        zis = new ZipInputStream(inBuf);

        // Only the first ZIP entry is unpacked and hashed. Any further entries are ignored.
        ZipEntry entry = zis.getNextEntry();
        if (entry == null) {
            zis.close();
            throw new FileNotFoundException("no entry in zip file");
        }
        zipEntryContents = zis;

        hashFactory.reset();

        byte[] hashByte;

        // Every chunk is written to out before the digest is checked. A "wrong hash" failure
        // therefore leaves out already filled, and the caller must discard it.
        for (;;) {
            len = zipEntryContents.read(buffer, 0, 1024);
            if (len < 0) {
                hashByte = hashFactory.toBytes();
                break;
            }
            if (len > 0)
                hashFactory.append(buffer, 0, len);
            out.write(buffer, 0, len);
        }

        // The lengths must match first because the comparison below runs over hashLength bytes of
        // both arrays.
        if (hashByte.length != passedHashDigest.length) {
            throw new IOException("the hashes have a different length");
        }

        int mismatchIndex = CoreUtils.mismatchIndex(hashByte, 0, passedHashDigest,
                                                    0, hashLength);
        if (mismatchIndex != -1) {
            throw new IOException("wrong hash");
        }

        if (zipEntryContents != in)
            in.close();

        return hashByte;
    }

    /**
     * Throws the given throwable without declaring it.
     *
     * @param thrown the throwable to throw
     * @return never returns
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the cast is unchecked and the
        // original throwable propagates. The return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
