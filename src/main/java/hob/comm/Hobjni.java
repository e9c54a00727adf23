/*
 * Loads the hobjni.dll native library at most once per JVM and declares its native methods for
 * printer names, the default printer, proxy settings and the library version. The constructor does
 * nothing unless AppHelper.osId is 0. It builds the path from hobHome plus an optional
 * subdirectory chosen by AppHelper.archId. If the JVM reports the library as already loaded, it
 * copies the file into a numbered subdirectory and loads that copy instead. The static flag and
 * attempt counter are shared by all instances.
 */
package hob.comm;

import app.tools.AppHelper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Loads hobjni.dll and declares its native functions.
 *
 */
public class Hobjni {
    /**
     * Set once the first qualifying constructor finishes its load loop, whether or not loading
     * succeeded; later constructions skip loading entirely.
     */
    private static boolean initialized = false;
    /**
     * Static count of numbered copies made. It caps retries at 10 across all instances and names
     * each copy's subdirectory, e.g. hobHome/1/hobjni.dll, then hobHome/2/hobjni.dll.
     */
    private static int loadAttempts = 0;

    public Hobjni(String hobHome) {
        int version = 0;
        if (AppHelper.osId != 0) {
            return;
        }
        if (!initialized) {
            String fileSep = System.getProperty("file.separator");
            String finalName = hobHome + fileSep;
            // archId 1, 2 and 3 pick a subdirectory; any other value loads hobjni.dll directly
            // from hobHome.
            switch (AppHelper.archId) {
            case 1:
                finalName += "em64t" + fileSep;
                break;

            case 2:
                finalName += "ipf" + fileSep;
                break;

            case 3:
                finalName += "arm" + fileSep;
                break;
            default:
                break;
            }
            finalName += "hobjni.dll";
            String fn = finalName;
            boolean passed = false;
            while ((!passed) && loadAttempts < 10) {
                try {
                    System.load(fn);
                    version = getVersion(fn);
                    passed = true;
                } catch (Throwable t) {
                    // Any other load failure prints the stack trace and ends the loop, leaving
                    // version at 0.
                    if (t.getMessage().indexOf("already loaded") > 0) {
                        // The DLL is already loaded: load a private copy from a numbered subdirectory.
                        loadAttempts++;
                        fn = hobHome + fileSep + loadAttempts + fileSep + "hobjni.dll";
                        try {
                            copy(finalName, fn);
                        } catch (Exception e) {
                            AppHelper.logError(257, e, 0, "HOBJNI: copy(): target dir could not be created: " + fn);
                        }
                    } else {
                        t.printStackTrace();
                        break;
                    }
                }
            }
            // version is still 0 when no load succeeded, so this message also appears after a
            // failed load.
            if (version != 24) {
                System.out.println("HOBJNI: Version 24 required: " + fn + " is Version: " + version);
            }
            initialized = true;
        }
    }

    /**
     * Lets a caller stop later constructors from loading the library at all.
     */
    public static void markInitialized() {
        initialized = true;
    }

    /**
     *
     * Native method declaration. Will show all available printer names.
     *
     */
    public native String[] getPrtList();

    /**
     *
     * Native method declaration. Will show the default printer.
     *
     */
    public native String[] getDefaultPrt();

    /**
     *
     * Native method declaration. Will return the proxy server settings.
     *
     */
    public native String[] getProxyServer(String fn);

    /**
     * Copies file s to t in 1024-byte chunks. The target directory is t up to its last file
     * separator; when mkdirs returns false it logs and returns without copying.
     */
    void copy(String s, String t) throws IOException {
        String fileSep = System.getProperty("file.separator");
        File fs = new File(s);
        File ft = new File(t);
        String targetDirectory = t.substring(0, t.lastIndexOf(fileSep));
        File d = new File(targetDirectory);
        if (!d.mkdirs()) {
            AppHelper.logError(256, null, 0, "HOBJNI: copy(): target dir could not be created: " + targetDirectory);
            return;
        }
        InputStream is = new FileInputStream(fs);
        OutputStream os = new FileOutputStream(ft);
        int length;
        byte[] buf = new byte[1024];
        while ((length = is.read(buf)) > 0) {
            os.write(buf, 0, length);
        }
        is.close();
        os.close();
    }

    /**
     *
     * Native method declaration. Will return the version of the loaded hobjni.dll.
     *
     */
    public native int getVersion(String name);
}
