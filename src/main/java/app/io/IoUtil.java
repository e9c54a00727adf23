/*
 * Gathers static helpers for paths, file copying and moving, whole-stream reads, stream
 * comparison, wildcard file search and percent-encoded URLs. Alongside them sits a singleton whose
 * public instance methods give platform answers, several returning -1, null or false by default.
 * Random bytes come from AesPrng, which initRandom starts once before use; mixEntropy and
 * mixTimestamp hash gathered values through an EntropyPool into a 32-byte seed. A timed connect
 * hands a five-slot Object array to WorkDispatcher, and execute opens the socket and fills the
 * slots. Whichever side first clears the lock held in slot 0, while holding that lock, decides the
 * outcome.
 */
package app.io;

import com.ms.vm.WeakReference;

import app.crypto.AesPrng;
import app.crypto.EntropyPool;
import app.tools.AppHelper;
import a.collections.BiComparator;
import crypto.sec.IntStateDigest16;
import crypto.sec.IntStateDigest16Alt;
import crypto.sec.IntStateDigest20;
import crypto.sec.MessageDigestHash;
import crypto.sec.ProtocolBuffer;
import hob.task.WorkDispatcher;
import hob.task.WorkHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * Implementing WorkHandler lets connect pass this object to WorkDispatcher.dispatch and receive
 * the work back in execute.
 */
public class IoUtil implements WorkHandler
{
    public static final ObjectComparator objectComparator
        = new ObjectComparator();

    public static final NegatedComparator stringSorter
        = new NegatedComparator( objectComparator );

    /**
     * Declared before byteOrder because static fields initialize in text order, so instance is
     * already set when byteOrder calls getByteOrder on it.
     */
    private static final IoUtil instance = newInstance();

    /**
     * 1 for little-endian, 0 for big-endian, -1 when getByteOrder cannot tell.
     */
    public static final int byteOrder = instance.getByteOrder();

    /**
     * Falls back to the absolute path, which does not resolve symlinks or '..', when
     * canonicalization throws.
     */
    public static String canonicalPath( File f )
    {
        try
        {
            return f.getCanonicalPath();
        }
        catch( IOException x )
        {
            return f.getAbsolutePath();
        }
    }

    /**
     * Returns the top of f's path: the \\server\share\ prefix for a UNC name, otherwise everything
     * up to and including the first separator, or null when neither can be found.
     */
    public static File getRoot( File f )
    {
        String name;

        try
        {
            name = f.getCanonicalPath();
        }
        catch( IOException x )
        {
            name = f.getAbsolutePath();
        }

        // Example: \\srv\sh\d finds the backslash after srv at 5, then the one after sh at 8,
        // giving \\srv\sh\; with no backslash after the share the whole name is kept.
        if( name.startsWith( "\\\\" ) )
        {
            int index = name.indexOf( '\\', 2 );

            // -1 means no backslash follows the server name and 2 means the server name is empty;
            // both give null.
            if( index <= 2 )
                return null;

            int fromIndex = index + 1;
            index = name.indexOf( '\\', fromIndex );

            if( index < 0 )
                index = name.length() - 1;

            return new File( name.substring( 0, index + 1 ) );
        }

        // On Unix /usr/bin gives /, on Windows C:\x gives C:\.
        int index = name.indexOf( File.separatorChar );

        if( index < 0 )
            return null;

        return new File( name.substring( 0, index + 1 ) );
    }

    /**
     * Picks a sibling named after f plus .tmp; unless force is set, an existing one is skipped by
     * trying .tmp0, .tmp1 and so on until a name is free. No file is created here.
     */
    public static File getTempFile( File f, boolean force )
    {
        File result = new File( f.getParent(), f.getName() + ".tmp" );

        if( force || !result.exists() )
            return result;

        int counter = 0;

        for( ; ; counter++ )
        {
            result = new File( f.getParent(),
                               f.getName() + ".tmp" + counter );

            if( !result.exists() )
                break;
        }

        return result;
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or less; neither stream is flushed or
     * closed, which stays the caller's job.
     */
    public static void copyStream( InputStream source, OutputStream sink )
        throws IOException
    {
        byte[] buf = new byte[ 1024 ];

        for( ; ; )
        {
            int count = source.read( buf );

            if( count <= 0 )
                break;

            sink.write( buf, 0, count );
        }
    }

    /**
     * Each overload swallows the IOException from close, so a close failure inside a finally block
     * does not replace an exception already in flight.
     */
    public static void closeQuietly( InputStream s )
    {
        try {
            s.close();
        } catch( IOException x ) {}
    }

    public static void closeQuietly( OutputStream s )
    {
        try {
            s.close();
        } catch( IOException x ) {}
    }

    public static void closeQuietly( Reader r )
    {
        try {
            r.close();
        } catch( IOException x ) {}
    }

    /**
     * Overwrites destFile with a byte copy of sourceFile.
     */
    public static void copyFile( File sourceFile, File destFile )
        throws IOException
    {
        // Opened before the try so a failure here leaves nothing to close; sink stays null if the
        // FileOutputStream constructor throws, which the finally checks.
        InputStream source = new FileInputStream( sourceFile );
        OutputStream sink = null;

        try
        {
            sink = new FileOutputStream( destFile );
            copyStream( source, sink );
        }
        finally
        {
            if( sink != null )
                closeQuietly( sink );

            closeQuietly( source );
        }
    }

    /**
     * Tries a rename first; if the target exists it deletes the target and renames again, and if
     * the target cannot be deleted it copies over it. The result is whether the source could be
     * deleted afterwards, so false can mean the data was copied but the source remains. Copy
     * failures propagate as IOException.
     */
    public static boolean moveFile( File sourceFile, File destFile )
        throws IOException
    {
        if( sourceFile.renameTo( destFile ) )
            return true;

        if( destFile.exists() )
        {
            // An undeletable target is still overwritten by copying, since FileOutputStream
            // truncates it on open.
            if( !destFile.delete() )
            {
                // fall back to copying data

                copyFile( sourceFile, destFile );
                return sourceFile.delete();
            }

            if( sourceFile.renameTo( destFile ) )
                return true;
        }

        // fall back to copying data

        copyFile( sourceFile, destFile );
        return sourceFile.delete();
    }

    /**
     * available() only sets the starting capacity; copyStream keeps writing into the buffer until
     * end of stream, and the buffer with its count goes to truncateBytes to form the result.
     */
    public static byte[] readAll( InputStream source ) throws IOException
    {
        int estimate = source.available();
        ByteArrayBuffer sink;

        sink = new ByteArrayBuffer( estimate );

        copyStream( source, sink );

        return CoreUtils.truncateBytes( sink.getBuffer(), sink.getCount() );
    }

    /**
     * Reads from the file's current pointer to the end; the file length, cast to int, only sizes
     * the initial buffer.
     */
    public static byte[] readAll( RandomAccessFile source ) throws IOException
    {
        ByteArrayBuffer sink;

        sink = new ByteArrayBuffer( (int) source.length() );

        byte[] buf = new byte[ 1024 ];

        for( ; ; )
        {
            int count = source.read( buf );

            if( count <= 0 )
                break;

            sink.write( buf, 0, count );
        }

        return CoreUtils.truncateBytes( sink.getBuffer(), sink.getCount() );
    }

    /**
     * Reads all available data from a stream up to end-of-stream,
     * then closes the stream.
     */
    public static byte[] readAndClose( InputStream source )
        throws IOException
    {
        byte[] result;

        try
        {
            result = IoUtil.readAll( source );
        }
        finally
        {
            // Closed in finally so the stream is released even when reading throws.
            source.close();
        }

        return result;
    }

    public static byte[] readFileBytes( File file ) throws IOException
    {
        byte[] result;
        // Stays null when the file cannot be opened, so the finally skips close and the
        // FileNotFoundException propagates.
        FileInputStream in = null;

        try
        {
            in = new FileInputStream( file );
            result = IoUtil.readAll( in );
        }
        finally
        {
            if( in != null )
                in.close();
        }

        return result;
    }

    /**
     * Loops until exactly length bytes fill buffer from offset on; reaching end of stream first
     * throws IOException and leaves the buffer partly filled.
     */
    public static void readFully( InputStream in, byte[] buffer, int offset, int length )
        throws IOException
    {
        int count;
        int n;

        count = length;

        for( ; ; )
        {
            n = in.read( buffer, offset, count );

            if( n < 0 )
                throw new IOException( "incomplete data" );

            offset += n;
            count -= n;

            if( count <= 0 )
                break;
        }
    }

    /**
     * Returns true only if both streams end after the same number of bytes with equal content.
     * Each block read from in1 is matched by reading in2 until the same total has arrived, and
     * then the blocks are compared.
     */
    public static boolean contentEquals( InputStream in1, InputStream in2 )
        throws IOException
    {
        final int chunkSize = 1024;
        final byte[] buf1 = new byte[ chunkSize ];
        final byte[] buf2 = new byte[ chunkSize ];
        int total1 = 0;
        int total2 = 0;

        for( ; ; )
        {
            int n1 = in1.read( buf1, 0, chunkSize );
            int n2;

            if( n1 > 0 )
            {
                total1 += n1;
                n2 = n1;
            }
            else
            {
                // Once in1 has ended, one probe byte is requested from in2: if in2 is also at end
                // the totals match, otherwise the extra byte makes them differ. Example: 3 bytes
                // against 4 gives totals 3 and 4, so false.
                n2 = 1;
            }

            // Read from the second stream until both totals line up

            int off = 0;

            for( ; ; )
            {
                n2 = in2.read( buf2, off, n2 );

                if( n2 > 0 )
                    total2 += n2;

                // End of either stream decides by length alone, because every earlier block
                // already compared equal.
                if( n1 < 0 || n2 < 0 )
                    return total1 == total2;

                // Inner reads only compare when the totals align; a short read on the second
                // stream leaves totals unequal and loops to read the rest into buf2 after it.
                if( total1 == total2 )
                {
                    // Any result other than -1 from compareBytesFrom is treated as a mismatch
                    // within the first n1 bytes.
                    int i = CoreUtils.compareBytesFrom( buf1, 0, n1,
                                                        buf2, 0, n1 );

                    if( i != -1 )
                        return false;

                    break;
                }

                off += n2;
                n2 = n1 - off;
            }
        }
    }

    /**
     * Writes straight into the system property table and returns the previous value or null; a
     * null value makes Hashtable.put throw NullPointerException.
     */
    public static String setSystemProperty( String name, String value )
    {
        Hashtable env = System.getProperties();

        return (String) env.put( name, value );
    }

    // Message digests

    public static ProtocolBuffer createDigest( int type )
    {
        // Prefers MessageDigestHash for the type. Only when its constructor throws
        // NoSuchAlgorithmException does it fall back to a built-in implementation for types 1 to
        // 3, and any other type then raises IllegalArgumentException.
        try
        {
            return new MessageDigestHash( type );
        }
        catch( NoSuchAlgorithmException x )
        {
            switch( type )
            {
            case 1:
                return new IntStateDigest16Alt();

            case 2:
                return new IntStateDigest20();

            case 3:
                return new IntStateDigest16();
            }

            throw new IllegalArgumentException( "unsupported algorithm" );
        }
    }

    // Random number generation

    private static boolean randomInitialized;

    /**
     * Runs AesPrng.initialize at most once; the flag is set only after success, so a failed start
     * throws Error and the next caller tries again. Static synchronized methods share the
     * IoUtil.class monitor, so seedRandom cannot run during initRandom.
     */
    private synchronized static void initRandom()
    {
        if( randomInitialized )
            return;

        int status = AesPrng.initialize();

        if( status <= 0 )
            throw new Error( "random generator initialization failed "
                    + status );

        randomInitialized = true;
    }

    private synchronized static void seedRandom( byte[] buf )
    {
        AesPrng.addEntropy( buf );
    }

    /**
     * Reseeds the generator from the clock, the caller's value, the current directory's timestamp
     * and size, and info's bytes in the platform charset, all hashed through a 27-int EntropyPool
     * state into one key.
     */
    public static void mixEntropy( String info, int value )
    {
        initRandom();

        int[] pool = new int[ 27 ];
        // One 8-byte scratch buffer is reused; a 32-bit value fills only its first 4 bytes, and
        // only those are hashed.
        byte[] buf = new byte[ 8 ];

        EntropyPool.init( pool );

        // Mix in time of day

        long millis = System.currentTimeMillis();

        ProtoOutput.writeLE64( buf, 0, millis );
        EntropyPool.update( pool, buf, 0, 8 );

        // Mix in hint

        ProtoOutput.writeLE32( buf, 0, value );
        EntropyPool.update( pool, buf, 0, 4 );

        // Mix in timestamp and size of current directory

        File dir = new File( "." );

        ProtoOutput.writeLE64( buf, 0, dir.lastModified() );
        EntropyPool.update( pool, buf, 0, 8 );

        // The base getFileLength returns -1, which skips this input.
        long size = getInstance().getFileLength( dir );

        if( size != -1 )
        {
            ProtoOutput.writeLE64( buf, 0, size );
            EntropyPool.update( pool, buf, 0, 8 );
        }

        // Mix in arbitrary string

        if( info != null )
        {
            byte[] bytes = info.getBytes();
            EntropyPool.update( pool, bytes, 0, bytes.length );
        }

        // Collect entropy

        int poolLength = 256 / 8;
        // 256 bits, that is 32 bytes, of hashed output become the seed.
        byte[] key = new byte[ poolLength ];
        EntropyPool.finish( pool, key, 0 );

        seedRandom( key );

        // Wiped after seeding so the key bytes do not linger in the heap.
        ProtoOutput.zeroFill( key, 0, key.length );
    }

    /**
     * Seeds from a single 64-bit value; execute passes the time a connect took.
     */
    public static void mixTimestamp( long millis )
    {
        initRandom();

        int[] pool = new int[ 27 ];
        byte[] buf = new byte[ 8 ];

        EntropyPool.init( pool );

        // Mix in time of day

        ProtoOutput.writeLE64( buf, 0, millis );
        EntropyPool.update( pool, buf, 0, 8 );

        // Collect entropy

        int poolLength = 256 / 8;
        byte[] key = new byte[ poolLength ];
        EntropyPool.finish( pool, key, 0 );

        seedRandom( key );

        ProtoOutput.zeroFill( key, 0, key.length );
    }

    /**
     * Fills a byte buffer with random data.
     */
    public static void fillRandom( byte[] buf, int offset, int length )
    {
        // AesPrng reports success as status 0; anything else becomes an Error instead of letting
        // the caller continue.
        initRandom();

        int status = AesPrng.fillRandom( buf, offset, length );

        if( status != 0 )
            throw new Error( "failed to get random bytes " + status );
    }

    /**
     * Slot 0 holds the lock while the operation is pending, and clearing it marks completion, so
     * only the first of completeWithValue, completeWithError or a giving-up waiter wins. Returns
     * false when the slot was already cleared, letting the caller dispose of the value.
     */
    public static boolean completeWithValue( Object[] attachment, Object value )
    {
        Object lock = attachment[ 0 ];

        if( lock == null )
            return false;

        synchronized( lock )
        {
            // Re-checked under the lock because slot 0 may have been cleared between the
            // unsynchronized read and entering the monitor.
            if( attachment[ 0 ] == null )
                return false;

            attachment[ 0 ] = null;
            // Results go in slot 2 and errors in slot 1, matching what connect reads back.
            attachment[ 2 ] = value;

            lock.notifyAll();
        }

        return true;
    }

    public static boolean completeWithError( Object[] attachment, Throwable x )
    {
        Object lock = attachment[ 0 ];

        if( lock == null )
            return false;

        synchronized( lock )
        {
            if( attachment[ 0 ] == null )
                return false;

            // Same completion rule as completeWithValue, storing the Throwable in slot 1 instead.
            attachment[ 0 ] = null;
            attachment[ 1 ] = x;

            lock.notifyAll();
        }

        return true;

    }

    private static IoUtil newInstance()
    {
        return new IoUtil();
    }

    public static IoUtil getInstance()
    {
        return instance;
    }

    /**
     * Protected so subclasses can override the instance methods; newInstance builds the base
     * class.
     */
    protected IoUtil()
    {
    }

    /**
     * The base class returns null here; several instance methods below likewise return -1, null or
     * false as a default.
     */
    public File[] getRoots()
    {
        return null;
    }

    public File absoluteFile( File path )
    {
        return new File( path.getAbsolutePath() );
    }

    public File canonicalFile( File path ) throws IOException
    {
        return new File( path.getCanonicalPath() );
    }

    /**
     * Falls back to the absolute form when canonicalization throws, so no IOException leaves this
     * method.
     */
    public File safeCanonicalFile( File path )
    {
        try
        {
            return canonicalFile( path );
        }
        catch( IOException x )
        {
        }

        return absoluteFile( path );
    }

    /**
     * Scales nextDouble's [0,1) value by max and truncates; a product that reaches max is drawn
     * again.
     */
    public int nextIntBelow( Random rng, int max )
    {
        for( ; ; )
        {
            int d = (int) ( rng.nextDouble() * max );

            if( d < max )
                return d;
        }
    }

    /**
     * Builds a random version-4 UUID string as in RFC 4122: byte 6 gets high nibble 4, byte 8 gets
     * top bits 10, and the 16 bytes print as 8-4-4-4-12 hex digits.
     */
    public String randomUUID()
    {
        byte[] buf;

        buf = new byte[ 16 ];

        fillRandom( buf, 0, 16 );

        buf[ 6 ] &= 0x0F;
        buf[ 6 ] |= 0x40;

        buf[ 8 ] &= 0x3F;
        buf[ 8 ] |= (byte) 0x80;

        // Bytes 0 to 7 and 8 to 15 are read as two 64-bit values; the shifts cut them into groups
        // of 4, 2, 2, 2 and 6 bytes.
        long high = ByteReader.readInt64BE( buf, 0, 8 );
        long low = ByteReader.readInt64BE( buf, 8, 16 );

        return CoreUtils.toPaddedHex( (int) ( high >> 32 ) & 0xFFFFFFFF, 8 )
            + "-" + CoreUtils.toPaddedHex( (int) ( high >> 16 ) & 0xFFFF, 4 )
            + "-" + CoreUtils.toPaddedHex( (int) high & 0xFFFF, 4 )
            + "-" + CoreUtils.toPaddedHex( (int) ( low >> 48 ) & 0xFFFF, 4 )
            + "-" + CoreUtils.toPaddedHexLong( low & 0xFFFFFFFFFFFFL, 12 );
    }

    // Sockets

    public Socket connect( InetAddress targetAddress, int targetPort, int timeout, int socketHint )
        throws IOException
    {
        // The blocking Socket constructor runs in execute through WorkDispatcher while this thread
        // waits on lock for up to timeout milliseconds, where 0 waits without limit as with
        // Object.wait. Slots hold 0 the lock while pending, 1 an error, 2 the socket, 3 the
        // address, 4 the port.
        WorkHandler wh = this;
        Object lock = new Object();
        Object[] array = new Object[ 5 ];
        array[ 0 ] = lock;
        array[ 3 ] = targetAddress;
        array[ 4 ] = new Integer( targetPort );
        WorkDispatcher.dispatch( wh, 0, array );
        Socket s;

        // Checking slot 0 under the same lock that the completion methods take means a completion
        // that came before the wait is seen, not missed.
        synchronized( lock )
        {
            if( array[ 0 ] != null )
            {
                try
                {
                    // A single wait; waking with slot 0 still set counts as a timeout.
                    lock.wait( timeout );

                    if( array[ 0 ] != null )
                    {
                        // Clearing slot 0 makes a later completeWithValue return false, so execute
                        // closes the socket it opened.
                        array[ 0 ] = null;

                        throw new InterruptedIOException( "connect timed out" );
                    }
                }
                catch( InterruptedException x )
                {
                    array[ 0 ] = null;

                    throw new IOException( "operation interrupted" );
                }
            }

            // An error wins over the socket; a non-IOException is rewrapped keeping only its
            // message.
            Throwable x = (Throwable) array[ 1 ];

            if( array[ 1 ] != null )
            {
                if( x instanceof IOException )
                    throw (IOException) x;

                throw new IOException( x.getMessage() );
            }

            s = (Socket) array[ 2 ];

            // A positive hint goes to configureSocket, which does nothing in the base class.
            if( socketHint > 0 )
                configureSocket( s, socketHint );
        }

        return s;
    }

    /**
     * Event 0 opens the socket and reports it through the slot array. Every Throwable, including
     * the IllegalArgumentException for unknown events, goes to completeWithError, which drops it
     * if the waiter has already given up.
     */
    public final void execute( int eventType, Object attachment )
    {
        Object[] array = (Object[]) attachment;

        try
        {
            Socket s;

            switch( eventType )
            {
            case 0:
            {
                // The base nanoTime is milliseconds times 1,000,000, so the measured duration has
                // millisecond resolution.
                long t1 = nanoTime();
                s = new Socket( (InetAddress) array[ 3 ],
                                ( (Integer) array[ 4 ] ).intValue() );

                // Mix in time spent connecting

                mixTimestamp( nanoTime() - t1 );

                // False means connect already timed out or was interrupted; nobody will take the
                // socket, so it is closed here.
                if( !completeWithValue( array, s ) )
                    s.close();

                break;
            }

            default:
                throw new IllegalArgumentException(
                        "undefined action " + eventType );
            }
        }
        catch( Throwable e )
        {
            completeWithError( array, e );
        }
    }

    public int getSocketHint( Socket s )
    {
        return -1;
    }

    public boolean configureSocket( Socket s, int hint )
    {
        return false;
    }

    public boolean configureDatagramSocket( DatagramSocket s, int hint )
    {
        return false;
    }

    /**
     * Both address checks answer false in the base class.
     */
    public boolean isAllowed( InetAddress address )
    {
        return false;
    }

    public boolean isBlocked( InetAddress address )
    {
        return false;
    }

    public InetAddress lookupAddress( String host, byte[] ip )
    {
        return null;
    }

    public Object[] getAttachment()
    {
        return null;
    }

    public InetAddress[] resolveAddresses( Object attachment )
    {
        return null;
    }

    // Files

    public boolean isSeekable( RandomAccessFile raf, long length )
    {
        return false;
    }

    /**
     * Sorts the whole array with objectComparator, which orders strings by String.compareTo; the
     * Locale overload delegates to AppHelper instead.
     */
    public final void sortStrings( String[] elements )
    {
        sortObjects( elements, 0, elements.length, objectComparator );
    }


    public final void sortStrings( String[] elements, Locale locale )
    {
        AppHelper.sortStrings( elements, locale );
    }

    /**
     * Bubble sort of a[offset .. offset+length-1] with an early exit when a pass makes no swaps.
     * The inner bound m is computed from offset + length.
     */
    public void sortInts( int[] a, int offset, int length )
    {
        int k = offset + length - 1;
        int m = k;
        int i = offset;

        while( i <= k )
        {
            int j = offset;
            boolean flag = false;

            while( j < m )
            {
                if( a[ j ] > a[ j + 1 ] )
                {
                    int tmp = a[ j ];
                    a[ j ] = a[ j + 1 ];
                    a[ j + 1 ] = tmp;
                    flag = true;
                }

                j++;
            }

            if( !flag )
                return;

            // Each pass leaves the largest remaining value at index m, so the next pass can stop
            // one earlier. Example [3,1,2]: pass one yields [1,2,3], pass two swaps nothing and
            // returns.
            m--;
            i++;
        }
    }

    /**
     * Delegates to CoreUtils.bubbleSort with the same range and comparator.
     */
    public void sortObjects( Object[] elements, int offset, int length, BiComparator comparator )
    {
        CoreUtils.bubbleSort( elements, offset, length, comparator );
    }

    /**
     * Only file URLs with an empty host map to a File; percent escapes are decoded, and if
     * decoding fails the raw path is kept. Slashes become the platform separator, so
     * file:/tmp/x.txt gives \tmp\x.txt on Windows. Other URLs return null.
     */
    public File urlToFile( URL url )
    {
        if( url.getProtocol().equals( "file" )
            && url.getHost().equals( "" ) )
        {
            String name = url.getFile();

            // Unescape legal characters

            String s = decodeUri( name );

            if( s == null )
                s = name;

            return new File( s.replace( '/', File.separatorChar ) );
        }

        return null;
    }

    public URL withSuffix( URL baseUrl, String suffix )
        throws MalformedURLException
    {
        String path;

        // The base file part is reduced to CoreUtils.fieldAt's field 0 around '?'; URL.getFile
        // never includes the fragment, so neither is carried over.
        path = CoreUtils.fieldAt( baseUrl.getFile(),
                                   '?', 0 );

        if( !path.endsWith( "/" ) )
            path += "/";

        // The suffix is percent-encoded with the two bit masks that encodeUri tests, so it lands
        // as one more path segment after the added '/'.
        suffix = encodeUri( suffix,
                3458764316252045313L,
                5188146764422578175L );

        path += suffix;

        String protocol = baseUrl.getProtocol();
        String host = baseUrl.getHost();
        int port = baseUrl.getPort();

        // Protocol, host and port are kept; a port of -1 keeps the protocol default.
        return new URL( protocol, host, port, path );
    }

    /**
     * Local file URLs are opened directly as files; everything else goes through URL.openStream.
     */
    public InputStream openUrlStream( URL url ) throws IOException
    {
        File file = urlToFile( url );

        if( file != null )
            return new FileInputStream( file );

        return url.openStream();
    }

    public String getQuery( URL baseUrl )
    {
        String href = baseUrl.toString();

        int q = href.indexOf( '?' );

        if( q < 0 )
            return null;

        int end = href.indexOf( '#', q + 1 );

        if( end < 0 )
            return href.substring( q );

        return href.substring( q, end );
    }

    public long lastModified( File path )
    {
        return -1;
    }

    public long getFileLength( File f )
    {
        return -1;
    }

    public long getAvailableSpace()
    {
        return -1;
    }

    public int getProcessorCount()
    {
        return -1;
    }

    /**
     * Derived from the wall clock in milliseconds, so values move in steps of 1,000,000 and follow
     * any change to the system clock.
     */
    public long nanoTime()
    {
        return System.currentTimeMillis() * 1000000;
    }

    /**
     * Reads the sun.cpu.endian property case-insensitively first, then tries PlatformInfo checks
     * in order with the first match winning, and returns -1 when nothing matches.
     */
    public int getByteOrder()
    {
        final String BIG = "big";
        final String LITTLE = "little";
        String endianness = System.getProperty( "sun.cpu.endian" );

        if( endianness != null )
        {
            endianness = endianness.toLowerCase();

            if( endianness.equals( LITTLE ) )
                return 1;
            else if( endianness.equals( BIG ) )
                return 0;
        }

        // Check additional ABIs

        // Intel

        final int I386_LITTLE_ENDIAN = 1;

        if( PlatformInfo.is32BitOs() || PlatformInfo.is64BitOs() )
            return I386_LITTLE_ENDIAN;

        // IBM RISC

        final int POWERPC_BIG_ENDIAN = 0;

        if( PlatformInfo.isPowerPc() || PlatformInfo.isPpc64() )
            return POWERPC_BIG_ENDIAN;

        // Sun SPARC

        final int SPARC_BIG_ENDIAN = 0;

        if( PlatformInfo.isSparc()
            || PlatformInfo.isSparc64() )
                return SPARC_BIG_ENDIAN;

        // HP PA-RISC

        final int HPPA_BIG_ENDIAN = 0;

        if( PlatformInfo.isParisc32()
            || PlatformInfo.isParisc64() )
                return HPPA_BIG_ENDIAN;

        return -1;
    }

    /**
     * Wraps in com.ms.vm.WeakReference; dereference expects an object made here and casts it back
     * to read the referent.
     */
    public Object createWeakReference( Object referent )
    {
        return new WeakReference( referent );
    }

    public Object dereference( Object referent )
    {
        return ( (WeakReference) referent ).getReferent();
    };

    // Internet addresses

    public static InetAddress[] resolveHost( String hostname )
        throws UnknownHostException
    {
        // A name that parseIpv4 accepts is first offered to lookupAddress, which returns null in
        // the base class; a ParseException is ignored, and both cases fall back to
        // InetAddress.getAllByName.
        try
        {
            byte[] ip = CoreUtils.parseIpv4( hostname );
            InetAddress addr;

            addr = getInstance().lookupAddress( hostname, ip );

            if( addr != null )
                return new InetAddress[] { addr };
        }
        catch( ParseException x )
        {
        }

        return InetAddress.getAllByName( hostname );
    }

    /**
     * Builds six 0xFF bytes followed by 16 back-to-back copies of contents: for 2 bytes the result
     * is 6 + 16 * 2 = 38 bytes. An empty array gives just the six 0xFF bytes.
     */
    public static byte[] padBuffer( byte[] contents )
    {
        byte[] result;
        int size = contents.length;

        result = new byte[ 6 + ( 1 + 15 ) * size ];
        CoreUtils.fillBytes( result, 0, 6, (byte) 0xFF );

        for( int i = 6; i < result.length; i += size )
            System.arraycopy( contents, 0, result, i, size );

        return result;
    }

    // File replacement

    public Object openOutputWithBackup( File file,
                                        String backupSuffix,
                                        int timeout )
        throws FileNotFoundException, InterruptedIOException
    {
        // An existing file is renamed to its name plus backupSuffix and that backup is then
        // deleted, after first deleting any stale backup; null means the stale backup or the
        // rename could not be handled. A negative timeout makes one open attempt; otherwise
        // opening is retried until the deadline.
        if( !file.exists() )
            return new FileOutputStream( file );

        File backup;

        backup = new File( file.getPath() + backupSuffix );

        if( backup.exists() )
        {
            if( !backup.delete() )
                return null;
        }

        if( !file.renameTo( backup ) )
            return null;

        backup.delete();

        if( timeout < 0 )
            return new FileOutputStream( file );

        long deadline = System.currentTimeMillis() + timeout;

        // Retries immediately without sleeping; past the deadline InterruptedIOException carries
        // the last error message.
        for( ; ; )
        {
            try
            {
                return new FileOutputStream( file );
            }
            catch( FileNotFoundException x )
            {
                String message = x.getMessage();

                if( System.currentTimeMillis() > deadline )
                {
                    throw new InterruptedIOException( "operation timed out ("
                            + message + ")" );
                }
            }
        }
    }

    /**
     * Expects the FileOutputStream returned by openOutputWithBackup.
     */
    public void closeStream( Object stream )
    {
        IoUtil.closeQuietly( (FileOutputStream) stream );
    }

    // Wildcard matching

    public static boolean matchWildcard( String string, int iSubject, int endSubject,
            String pattern, int iPattern, int endPattern, int flags )
    {
        // Matches a range of string against a range of pattern: '*' matches any run including
        // none, '?' matches one character, and '.' matches '?' only when flags bit 2 is set. Equal
        // characters are accepted first, so a '*' or '?' in the subject matches itself.
        for( ; iSubject < endSubject; iSubject++, iPattern++ )
        {
            char c = string.charAt( iSubject );

            if( iPattern >= endPattern )
                return false;

            char d = pattern.charAt( iPattern );

            if( c == d )
                continue;

            // Example: a.txt against *.txt skips the star run to '.', then tries each subject
            // start recursively; starting at index 1 matches .txt.
            if( d == '*' )
            {
                // Skip consecutive asterisks, then try every remaining suffix

                do
                {
                    if( ++iPattern == endPattern )
                        return true;
                }
                while( pattern.charAt( iPattern ) == '*' );

                for( ; iSubject < endSubject; iSubject++ )
                    if( matchWildcard( string, iSubject, endSubject,
                            pattern, iPattern, endPattern, flags ) )
                        return true;

                return false;
            }

            if( d != '?' )
                return false;

            if( c == '.' && ( flags & 2 ) == 0 )
                return false;

            continue;
        }

        // Subject used up: the match holds only if the rest of the pattern is all stars, so abc
        // matches abc* but not abc?.
        for( ; iPattern < endPattern; iPattern++ )
            if( pattern.charAt( iPattern ) != '*' )
                return false;

        return true;
    }

    public static boolean matchWildcard( String string, String pattern, int flags )
    {
        // Flag bit 1 lowercases both strings in the default locale for case-insensitive matching.
        if( ( flags & 1 ) != 0 )
        {
            string = string.toLowerCase();
            pattern = pattern.toLowerCase();
        }

        return matchWildcard( string, 0, string.length(),
                pattern, 0, pattern.length(), flags );
    }

    /**
     * Walks parts from iPart as path segments below start. Empty segments are skipped, literal
     * segments must exist, and a wildcard segment lists start and recurses for every matching
     * name. Returns false when a literal segment is missing or start cannot be listed; a wildcard
     * segment returns true even when nothing matched.
     */
    public static boolean collectMatches( File start, String[] parts, int iPart, int flags, Vector result )
    {
        for( ; ; )
        {
            if( iPart == parts.length )
            {
                // contains uses File.equals, so the same path is added to result only once.
                if( !result.contains( start ) )
                    result.addElement( start );

                return true;
            }

            String part = parts[ iPart ];

            if( part.length() != 0 )
            {
                if( part.indexOf( '*' ) >= 0
                        || part.indexOf( '?' ) >= 0 )
                {
                    String[] list = start.list();

                    if( list == null )
                        return false;

                    for( int i = 0; i < list.length; i++ )
                    {
                        String name = list[ i ];

                        if( !matchWildcard( name, part, flags ) )
                            continue;

                        File file = new File( start, name );

                        collectMatches( file, parts, iPart + 1, flags, result );
                    }

                    return true;
                }
                else
                {
                    start = new File( start, part );

                    if( !start.exists() )
                        return false;
                }
            }

            iPart++;
        }
    }

    public static boolean collectFiles( File baseDir, String pattern, Vector result )
    {
        // 1: case-insensitive matching, 2: '?' may also match '.'
        int flags = 2;

        if( PlatformInfo.isWindows() )
        {
            if( pattern.startsWith( "\\\\" ) )
            {
                int index = pattern.indexOf( '\\', 2 );

                if( index <= 2 )
                    return false;

                int fromIndex = index + 1;
                index = pattern.indexOf( '\\', fromIndex );

                if( index < 0 )
                    index = pattern.length() - 1;

                String root = pattern.substring( 0, index + 1 );
                baseDir = new File( root );
                pattern = pattern.substring( index + 1 ).replace( '\\', '/' );
            }
            else
            {
                pattern = pattern.replace( '\\', '/' );

                if( pattern.startsWith( "/" ) )
                {
                    pattern = pattern.substring( 1 );
                    baseDir = new File( "/" );
                }
                else
                {
                    int index = pattern.indexOf( ":/" );

                    if( index >= 0 )
                    {
                        // A pattern starting with :/ has no drive letter and is refused.
                        if( index == 0 )
                            return false;

                        baseDir = new File( pattern.substring( 0, index + 2 ) );
                        pattern = pattern.substring( index + 2 );
                    }
                }
            }

            flags = 1;
        }
        else if( pattern.startsWith( "/" ) )
        {
            pattern = pattern.substring( 1 );
            baseDir = new File( "/" );
        }

        // A missing base directory gives false; once collecting starts the result is true even if
        // nothing matched.
        if( !baseDir.exists() )
            return false;

        collectMatches( baseDir,
                        CoreUtils.split( pattern, '/' ),
                        0, flags, result );

        return true;
    }

    // URLs

    private static String encodeUri( String s, long flags0, long flags1 )
    {
        // Percent-encodes s with two 64-bit masks: a character c below 64 is kept when bit c of
        // flags0 is set, one from 64 to 127 when bit c - 64 of flags1 is set, so a space tests bit
        // 32. Bit 0 of flags0 also turns on escaping of non-ASCII space and control characters as
        // UTF-8 bytes; other non-ASCII characters pass through. s comes back unchanged when
        // nothing needs escaping.
        int length = s.length();
        StringBuffer sb = null;
        boolean isKeepSpace = ( flags0 & 1L ) != 0;
        byte[] buf = null;

        for( int i = 0; i < length; i++ )
        {
            char c = s.charAt( i );

            if( c < 0x80 )
            {
                // A set bit keeps the character, a clear bit escapes it

                boolean keep;

                if( c < 64 )
                    keep = ( ( flags0 >> c ) & 1 ) != 0;
                else
                    keep = ( ( flags1 >> ( c - 64 ) ) & 1 ) != 0;

                if( !keep )
                {
                    // The buffer is created on the first escape, copying the untouched prefix
                    // before index i.
                    if( sb == null )
                    {
                        sb = new StringBuffer( length );
                        sb.append( s.substring( 0, i ) );
                    }

                    sb.append( '%' );
                    sb.append( CoreUtils.hexDigitChar( (int) ( c >> 4 ) ) );
                    sb.append( CoreUtils.hexDigitChar( (int) c ) );

                    continue;
                }
            }
            else if( isKeepSpace
                && ( Character.isSpaceChar( c ) || Character.isISOControl( c ) ) )
            {
                if( sb == null )
                {
                    sb = new StringBuffer( length );
                    sb.append( s.substring( 0, i ) );
                }

                if( buf == null )
                    buf = new byte[ 3 ];

                int len = ProtoOutput.writeUtf8( buf, 0, String.valueOf( c ) );

                for( int j = 0; j < len; j++ )
                {
                    c = (char) buf[ j ];
                    sb.append( '%' );
                    sb.append( CoreUtils.hexDigitChar( (int) ( c >> 4 ) ) );
                    sb.append( CoreUtils.hexDigitChar( (int) c ) );
                }

                continue;
            }

            if( sb != null )
                sb.append( c );
        }

        return sb == null ? s : sb.toString();
    }

    /**
     * Decodes %XX escapes as UTF-8: bitLengthOfByte of the lead byte sets how many escapes form
     * one character, each continuation must also be %XX, and readUtf8 turns the bytes into text.
     * Returns s itself without any '%', and null for bad hex digits or a cut-short sequence, which
     * urlToFile treats as undecodable.
     */
    public static String decodeUri( String s )
    {
        int index = s.indexOf( '%' );

        if( index < 0 )
            return s;

        int length = s.length();
        StringBuffer sb;

        sb = new StringBuffer( s.length() );

        int from = 0;
        byte[] buf = new byte[ 7 ];

        loop:
        for( ; ; )
        {
            sb.append( s.substring( from, index ) );
            index++;

            char c;

            c = s.charAt( index++ );
            int d = CoreUtils.hexDigitValue( c );

            c = s.charAt( index++ );
            int e = CoreUtils.hexDigitValue( c );

            if( d < 0 || e < 0 )
                return null;

            byte b0 = (byte) ( ( d << 4 ) | e );

            int nBytes = CoreUtils.bitLengthOfByte( b0 );

            buf[ 0 ] = b0;

            for( int i = 1; i < nBytes; i++ )
            {
                // Three more characters are needed for the next %XX; fewer means the sequence is
                // incomplete.
                if( index + 3 > length )
                    return null;

                c = s.charAt( index++ );

                if( c != '%' )
                    return null;

                c = s.charAt( index++ );
                d = CoreUtils.hexDigitValue( c );

                c = s.charAt( index++ );
                e = CoreUtils.hexDigitValue( c );

                if( d < 0 || e < 0 )
                    return null;

                buf[ i ] = (byte) ( ( d << 4 ) | e );
            }

            String ss = ByteReader.readUtf8( buf, 0, nBytes );

            sb.append( ss );
            from = index;
            index = s.indexOf( '%', from );

            if( index < 0 )
                break;
        }

        // Copies the tail after the last escape.
        if( from < length )
            sb.append( s.substring( from ) );

        return sb.toString();
    }

    /**
     * Splits at the first backslash: ab\cd puts cd in output[0] and ab in output[1] and returns
     * true. Without a backslash output[0] gets s and false is returned; null leaves output
     * untouched.
     */
    public static boolean splitOnBackslash( String s, String[] output )
    {
        if( s == null )
            return false;

        int index = s.indexOf( '\\' );

        if( index < 0 )
        {
            output[ 0 ] = s;

            return false;
        }

        output[ 0 ] = s.substring( index + 1 );
        output[ 1 ] = s.substring( 0, index );

        return true;
    }
}
