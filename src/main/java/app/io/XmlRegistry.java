package app.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.Hashtable;

/**
 * Registry backed by one XML file; keys are element nodes and values are elements carrying a
 * "type" attribute, with names passed through encodeName before lookup.
 */
public class XmlRegistry extends BaseRegistry {
  /* ---------- shared state of all opened files ---------- */
  static final Hashtable openFiles = new Hashtable();

  /**
   * Counts constructors waiting on openFiles, so close only calls notifyAll when someone is
   * waiting.
   */
  static volatile int waiters;

  /* ---------- private constants ---------- */
  private static int majorVersion = 1;
  private static int minorVersion = 2;

  /* ---------- public constants ---------- */
  /** the supported file format version */
  public static final String VERSION = majorVersion+"."+minorVersion;

  /* ---------- private data ---------- */
  private XmlNode root;

  private XmlRegistryKey rootKey;

  private File file;

  private RandomAccessFile raf;

  private File lockFile;

  private Object lockHandle;

  private int fileMajor;

  private int fileMinor;

  /* ---------- private methods ---------- */

  private boolean acquireLock() {
    try {
      lockFile = new File(file.getAbsolutePath()+".lock");
      // A null handle means the lock file could not be taken, which the constructor reports as a
      // write-open elsewhere.
      lockHandle = IoUtil.getInstance().openOutputWithBackup(lockFile,".renamed",-1);
      if ( lockHandle == null )
        return(false);
      return(true);
    } catch (Exception e) {
      e.printStackTrace();
      return(false);
    }
  }

  private void releaseFile() {
    try {
      if (lockHandle != null) {
        IoUtil.getInstance().closeStream(lockHandle);
        lockHandle = null;
        lockFile.delete();
      }
      if (raf != null) {
        raf.close();
        raf = null;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Accepts "major.minor"; only major 1 is accepted. A missing dot or a non-numeric part throws
   * IllegalArgumentException or NumberFormatException rather than RegistryException.
   */
  private void parseVersion (String version) throws RegistryException
  {
    if (version == null || version.length()==0) {
      throw new IllegalArgumentException();
    }

    int dot = version.indexOf('.');
    if (dot < 0) {
      throw new IllegalArgumentException("version string ('" + version
          + "') is invalid!");
    }

    fileMajor = Integer.parseInt(version.substring(0,dot));
    fileMinor = Integer.parseInt(version.substring(dot+1));

    switch (fileMajor) {
      case 0:
        throw new RegistryException("the file version is at this position 0.X");
      case 1:
        break;
      default:
          throw new RegistryException(
          "the file version is to high for the current c_registry_xml class");
    }
  }

  /* ---------- public methods ---------- */

  /**
   * Create c_registry_xml object and open or create an XML file.
   *
   * @param file With this file standing XML file will be opened. An empty file is only accepted
   * with write access and gets a header block.
   *
   * @param access Access and create flags. The IM_FLAG_VIEW_* flags are not supported.
   *
   * @param userScope specifies the USER key of the returned c_registry tree: 0 selects "local/user",
   * every other value the key of the current user below "local/users".
   *
   * @param path the remaining path of the last root key below the private root key.
   *
   * @exception RegistryException This occurrense will be returned when a access or c_registry_xml error was happen.
   *
   * @exception IOException
   *
   * @exception InterruptedException
   */
  public XmlRegistry(File file,int access,int userScope,String path) throws IOException, InterruptedException {
    super(access);

	/* invalide access parameter? */
    if (access == 0) {
      throw new RegistryException("No access right flag!");
    }

    // filterFlags with false strips the view flags, so any difference means view flags were
    // passed.
    if (access != maskFlags(access,false))
      throw new RegistryAccessException("c_registry_xml don't support the IM_FLAG_VIEW_* flags.");

    this.file = file;

    fileMajor = 1;
    fileMinor = 0;
    // keys caches opened root keys lazily in getRootKey; keyNames holds their paths below the XML
    // root.
    children = new XmlRegistryKey[ROOT_KEY_COUNT];
    keyNames = new String[ROOT_KEY_COUNT];

    long startTime = System.currentTimeMillis();
    // Retry window of 2000 ms for opening a file held by another instance.
    long endTime =  startTime + 1000*2;
    long[] file_status = null;
    byte[] fileData;

    // Opening is serialized per JVM on openFiles so the lock, the status table and the waiters
    // counter change together.
    synchronized (openFiles) {
      file_status = (long[])openFiles.get(file);
      while(true) {
        try {
          String mode = "r";
          if (canWrite()) {
            if (!acquireLock()) {
              throw new RegistryException("Couldn't not open this xml file because it is already opened with write access!");
            }
            mode = "rw";
          }
          this.raf = new RandomAccessFile(this.file,mode);
          fileData = IoUtil.readAll(raf);
          break;
        } catch (IOException e) {
          releaseFile();
          // A vanished file is a real error and is rethrown, never retried.
          if (!file.exists()) {
            throw e;
          }

          // Retries while the file's size or time differ from the last recorded failure; once the
          // same state fails past the deadline it is recorded and later opens of that unchanged
          // file fail at once.
          if (file_status == null || file.lastModified() != file_status[0] || file.length() != file_status[1]) {
            file_status = null;
            if (System.currentTimeMillis() <= endTime) {
              waiters++;
              try {
                // Waits at most 100 ms per round, or less when close notifies.
                openFiles.wait(100);
              }
              finally {
                waiters--;
              }
              continue;
            }
            file_status = new long[2];
            file_status[0] = file.lastModified();
            file_status[1] = file.length();
            openFiles.put(file,file_status);
          }
          throw new RegistryException("the XML file is already opened");
        }
      }
    }

    try {
      // Parsing happens outside the lock; the file data is already fully read.
      root = XmlNode.parse(fileData,true);
    } catch (ParseException ex) {
      releaseFile();
      throw new RegistryException("corrupted XML file "+ex.getMessage());
    }
    root.setName("registry");

	/* create an c_registry_xml root key item */
    rootKey = new XmlRegistryKey(null,root,"");
    rootKey.setAccessFlags(access);

    String rootName = root.getName();
    /* version control of the opened XML file */
    if (root.getChildCount() == 0) {
      if (!canWrite()) {
        releaseFile();
        throw new RegistryAccessException("The XML registry file is empty! Will break because it is opened with read access right.");
      }
      // Sets fileMajor/fileMinor to this class's version so the root key layout below uses the 1.2
      // format.
      parseVersion(VERSION);
      //the file is empty. => We create the header block.
      XmlNode header = DomXmlObject.resolvePath(root,new String[]{"header"},1,true);
      XmlNode version = new XmlNode("version");
      version.setAttribute("type","S");
      version.setContent(VERSION);
      header.addChild(version);

      /* mark the XML document as modified */
      markModified();
    } else {
      if (!root.getName().equals("registry")) {
        releaseFile();
        throw new RegistryException("Invalid XML root element ('"+rootName+"')");
      }
      XmlNode versionNode = null;
      XmlNode header = root.findChild("header");
      // A file without header or version keeps the defaults 1.0 from above and thus uses the old
      // root key layout.
      if (header != null) {
        versionNode = header.findChild("version");
        if (versionNode != null) {
          String versionType = versionNode.getAttribute("type");
          if (versionType != null && versionType.equals("S")) {
            try {
              parseVersion(versionNode.getContent());
            } catch (RegistryException | RuntimeException ex) {
              releaseFile();
              throw ex;
            }
          } else {
            releaseFile();
            throw new RegistryException("XML file version value invalid! " + "Details: " + "No attribute found");
          }
        }
      }
    }

	/* Parse and set the root keys. If the file version is 1.2 or higher we use the new file format
	   otherwise we use the old format */
    String privateRootKeyName;
    int curRootKey = 0;
    // Only minor versions above 1 select the new layout; with VERSION "1.2" a new file gives 1.2,
    // while 1.0 and 1.1 use rootNames.
    if (fileMajor >= 1 && fileMinor > 1) {
      String localUserRootKeyName;
      if (userScope == 0) {
        localUserRootKeyName = "local/user";
      } else {
        String userName = PlatformInfo.getUserName();
        // The user name is inserted without encoding; its path segments are encoded later when the
        // key is opened.
        localUserRootKeyName = "local/users/" + userName;
      }
      privateRootKeyName = localUserRootKeyName+"/Software/HOBSoftware";

	  	/* left root keys */
      keyNames[curRootKey++] = "local/machine/SOFTWARE/Classes";
      keyNames[curRootKey++] = "local/machine/SYSTEM/CurrentControlSet/Hardware Profiles/Current";
      keyNames[curRootKey++] = localUserRootKeyName;
      keyNames[curRootKey++] = "local/machine";
      keyNames[curRootKey++] = "local/users";
      keyNames[curRootKey++] = "local/machine/SOFTWARE/HOBSoftware";
    } else {
      privateRootKeyName = "HOB";
      // The old layout copies the first six entries of rootNames; the new layout also fills six,
      // so both leave the private root at index 6 and the path key at 7.
      for (; curRootKey < 6; curRootKey++) {
        keyNames[curRootKey] = ROOT_KEY_NAMES[curRootKey];
      }
    }
	/* private root key */
    keyNames[curRootKey++] = privateRootKeyName;
    // With path "a/b" the last root key is "HOB/a/b" in the old layout.
    keyNames[curRootKey] = privateRootKeyName+"/"+path;
  }

  protected Node openSubKeyPath (Node key,String[] path,int flags) throws RegistryAccessException
  {
    // After filtering, bit 4 requests create, bit 2 write and 0x10 exclusive creation on the last
    // segment.
    flags = maskFlags(flags,true);
    XmlRegistryKey cur = (XmlRegistryKey)key;
    int acces_flags = cur.getAccessFlags();
    boolean create = (flags&4) == 4;
    boolean write = (flags&2) == 2;

    // Create or write is refused unless the start key is writable, before any node is touched.
    if (!cur.isWritable() && (write || create))
      throw new RegistryAccessException("access denied");

    XmlNode curNode = cur.getNode();

    int pathLength = path.length;
    for (int i = 0; i < pathLength; i++) {
      boolean laststep = (i==pathLength-1);

      String newName = encodeName((String)path[i]);

      XmlNode oldNode = cur.getValueNode(newName);

      if (oldNode == null) {
        if (!create) {
          // Returns null instead of throwing when a segment is missing and create is not set;
          // nodes created for earlier segments stay in the tree.
          return(null);
        }
        oldNode = new XmlNode(newName);
		curNode.addChild(oldNode);
        markModified();
      } else {
        if (((flags&0x10) != 0) && laststep && create) {
          throw new RegistryAccessException("the key exists already");
        }
      }
      curNode = oldNode;
      // Each segment gets a new key object with the given, unencoded name as display name.
      cur = new XmlRegistryKey(cur,curNode,(String)path[i]);

      if (laststep) {
		  /* the new key only get the desired writable value. */
        cur.setAccessFlags(flags&3);
      } else {
		  /* for all other key segments of the path return the access rights of the parent. */
        cur.setAccessFlags(acces_flags);
      }
    }
    // Bits 8 and 2 together clear every child of the final key, subkeys and values alike.
    if ((flags&0xa) == 0xa) {
      curNode.removeAllChildren();
      markModified();
    }

    return(cur);
  }

  /**
   * Return the values of the given key.
   * @param[in] key This key points to the from you want to get the asked value (valName) of.
   *
   * @param[in] valName Name of the value.
   *
   * @exception RegistryAccessException
   *
   * @return Return the value, or null if the key has no such value.
   */
  public RegistryValue findValue (Node key,String valName) throws RegistryAccessException
  {
    XmlNode value = ((XmlRegistryKey)key).getChildNode(encodeName(valName));
    if (value == null) {
      return(null);
    }
    String typeName = value.getAttribute("type");

    try {
      // An unknown type name throws IllegalArgumentException from valueTypeCode before the default
      // case is reached; a missing type attribute fails too.
      switch(valueTypeCode(typeName)) {
        default:
          throw new RegistryAccessException ("Unknown value type!");
        case 0:
          return (new RegistryValue(0,null));
        case 1: {
            byte[] data = CoreUtils.hexToBytes(value.getContent());
            return (new RegistryValue (1,data,0,data.length));
          }
        case 2: {
            Integer intVal = new Integer (Integer.parseInt(value.getContent()));
            return (new RegistryValue (2,intVal));
          }
        case 3: {
            Long longVal = Long.valueOf (value.getContent());
            return (new RegistryValue (3,longVal));
          }
        case 5:
        // "Se" values are read back as type 4, so the distinction is lost on read.
        case 4: {
            String data = value.getContent().toString();
            return (new RegistryValue (4,data,0,data.length()));
          }
        case 6: {
            String[] array = CoreUtils.split(value.getContent(),',');
            return (new RegistryValue (6,array));
          }
      }
    } catch (NumberFormatException e) {
      // Malformed numbers for types 2 and 3 are reported as having no data.
      throw new RegistryAccessException ("The value '" + valName + "' has no data.");
    }
  }
  /**
   * Delete a current key value.
   * @param[in] key This key points to the from you want to delete the asked value (name) of.
   *
   * @param[in] name Name of the value.
   *
   * @return true if the value existed and was deleted.
   */
  public boolean deleteValue (Node key,String name) throws RegistryAccessException
  {
    XmlRegistryKey cur = (XmlRegistryKey)key;
    cur.checkWritable();

    name = encodeName(name);

    // Looks up value nodes only, so a subkey with the same name is never removed here.
    int i = cur.indexOfSubkey(name);
    if (i < 0) {
      return(false);
    }
    cur.removeChild(i);
    markModified();

    return(true);
  }

  protected boolean performDelete (Node key) throws RegistryAccessException
  {
    XmlRegistryKey cur = (XmlRegistryKey)key;

    cur.checkWritable();
    XmlRegistryKey parentKey = (XmlRegistryKey)cur.getParent();
    // Looks up subkey nodes only by the encoded node name.
    int i = parentKey.indexOfValue(cur.getNodeName());
    if (i < 0) {
      return(false);
    }
    parentKey.removeChild(i);

    markModified();
    return(true);
  }

  /**
   * Set and create a sub-key value.
   * @param[in] key This key points to the from you want to get the asked value (name) for set the value level.
   *
   * @param[in] name Name of the value.
   *
   * @param[in] value The new value with its type.
   */
  public void setValue (Node key,String name,RegistryValue value) throws RegistryException, RegistryAccessException
  {
    XmlRegistryKey cur = (XmlRegistryKey)key;
    cur.checkWritable();

    name = encodeName(name);
    XmlNode curVal = cur.getChildNode(name);
    boolean changed = false;
    if (curVal == null) {
      curVal = new XmlNode(name);
      changed = true;
    }

    // A new node starts with its default content; comparisons below need it non-null.
    String oldContent = curVal.getContent();

    switch((value.getType())) {
      case 0:
        curVal.setAttribute("type","None");
        curVal.setContent("");
        break;
      case 1: {
            curVal.setAttribute("type","B");
            // A negative length means the whole array from the offset.
            int length = value.getLength();
            if (length < 0) {
              length = ((byte[])value.getData()).length;
            }

            String newContent = CoreUtils.toHexStringRange((byte[])value.getData(),value.getOffset(),length);
            /* changed only if old value is not the same */
            if (!oldContent.equals(newContent))
              markModified();
            curVal.setContent(newContent);
          }
          break;
        case 2: {
          if (!oldContent.equals(value.getData().toString()))
            markModified();
          curVal.setAttribute("type","I");
          curVal.setContent(value.getData().toString());
          break;
        }
        case 3: {
          String newContent = value.getData().toString();
          /* changed only if old value is not the same */
          if (!oldContent.equals(newContent))
            markModified();
          curVal.setAttribute("type","L");
          curVal.setContent(newContent);
          break;
        }
        case 4: {
            curVal.setAttribute("type","S");

            String newValue = (String)value.getData();
            /* changed only if old value is not the same */
            if (!oldContent.equals(newValue))
              markModified();

            int length = value.getLength();
            if (length < 0) {
              length = newValue.length();
            }

            curVal.setContent(newValue);
            break;
          }
        case 5: {
          curVal.setAttribute("type","Se");

          String newContent = (String)value.getData();
          /* changed only if old value is not the same */
          if (!oldContent.equals(newContent))
            markModified();

          int length = value.getLength();
          if (length < 0) {
            length = newContent.length();
          }

          // Here length is used as the end index of substring, so an offset of 2 with length 5
          // keeps characters 2 to 4.
          curVal.setContent(newContent.substring(value.getOffset(),length));
          break;
        }
        case 6: {
          /* changed only if old value is not the same */
          if (!oldContent.equals(value.getData()))
            markModified();
          curVal.setAttribute("type","S[");

          String[] array = (String[])value.getData();
          String newContent = CoreUtils.joinQuoted(array,',');

          curVal.setContent(newContent);
          break;
        }
        default:
          throw new RegistryException ("Value type unsupported!");
      }

    // A new value node is attached only after its content is set, and always marks the file
    // modified.
    if (changed) {
      cur.addChild(curVal);
      markModified();
    }
  }

  public void close() throws IOException {
    synchronized (openFiles) {
      try {
        if (lockHandle != null) {
          IoUtil.getInstance().closeStream(lockHandle);
          lockFile.delete();
        }
        raf.close();
      } finally {
        // Only writers remove the recorded status; read-only instances leave it in place.
        if (canWrite()) {
          openFiles.remove(file);
        }
        if (waiters > 0) {
          openFiles.notifyAll();
        }
      }
    }
  }

  public void flush() throws IOException {
    //** We can leave if nothing is modified. */
    if (!dirty)
      return;
    if (!canWrite()) {
      throw new RegistryException("Can't write, because the XML file is opened with read access.");
    }

    byte[] data = root.toBytes(0);
    File backupFile = new File(file.getPath()+".tmp");

    // Writes to a ".tmp" sibling first and then moves it over the file, so the file on disk is
    // replaced in one step.
    FileOutputStream out = new FileOutputStream(backupFile);
    try {
      out.write(data);
      out.close();

      if (dirty) {
        IoUtil.moveFile(backupFile,file);
      }
    } finally {
      out.close();
    }
  }

  public void closeKey (Node key)
  {
  }

  public Node getRootKey(int pos) throws RegistryException, RegistryAccessException
  {
    Node rootKey = children[pos];
    if (rootKey != null)
      return rootKey;

    String rootKeyName = keyNames[pos];

    XmlRegistryKey newKey;
    try {
      // Opens or creates the root key path with the registry's open flags; failure is reported
      // with the public root name.
      newKey = (XmlRegistryKey)getSubKey (this.rootKey,rootKeyName,this.options);
    } catch (RegistryAccessException e) {
      throw new RegistryAccessException ("Can't opet the root key '" + ROOT_KEY_NAMES[pos]
                                         + "'. Maybe don't exist and no IM_FLAG_CREATE | IM_FLAG_WRITE flag given.");
    }

    // The key is shown by its public root name while its path keeps the stored location.
    newKey.setName(ROOT_KEY_NAMES[pos]);
    newKey.setCachedName(rootKeyName);
    children[pos] = newKey;
    return (newKey);
  }


  private static int valueTypeCode (Object typeName)
  {
    if (typeName.equals("I"))
      return(2);
    if (typeName.equals("S"))
      return(4);
    if (typeName.equals("B"))
      return(1);
    if (typeName.equals("S["))
      return(6);
    if (typeName.equals("L"))
      return(3);
    if (typeName.equals("Se"))
      return(5);
    if (typeName.equals("None"))
      return(0);
    throw new IllegalArgumentException("Unknown value type '"+typeName+"'.");
  }

  /**
   * Return a list of existing subkeys to the delivered key.
   *
   * @param[in] key This key name was opened before.
   *
   * @return Return a string array of all subkeys names.
   */
  public String[] listSubKeys (Node key)
  {
    XmlRegistryKey cur = (XmlRegistryKey)key;
    return(cur.getSubkeyNames());
  }

  protected boolean hasSubKeys (Node key)
  {
    XmlRegistryKey cur = (XmlRegistryKey)key;
    return(cur.hasSubKeys());
  }

  protected boolean hasValues (Node key)
  {
    XmlRegistryKey cur = (XmlRegistryKey)key;
    return(cur.hasValues());
  }

  public int getSupportedFlags()
  {
    /* xml does not support the view flags */
    return(getBaseFlags()^0x70000);
  }

  public boolean isRemote()
  {
    return(false);
  }

  /** Encodes a name so that it is a valid element name of XML version 1.0. */
  public static String encodeName (String name)
  {
    if (name.length() == 0) {
      return("");
    }

    StringBuffer buffer = new StringBuffer();
    char firstChar = name.charAt(0);

    if (XmlNode.isNameStartChar(firstChar,"1.0")) {
      buffer.append(firstChar);
    } else {
      // A character not allowed here becomes "_-_" plus its hex code, e.g. a leading '1' becomes
      // "_-_31". Codes above 0xff give more than two hex digits, which decodeName does not read
      // back.
      buffer.append("_-_");
      buffer.append(Integer.toString((int)firstChar,16));
    }

    int l = name.length();
    for (int i=1; i<l; i++) {
      char ch = name.charAt(i);

      if (XmlNode.isNameChar(ch,"1.0")) {
        buffer.append(ch);
      } else {
        buffer.append("_-_");
        buffer.append(Integer.toString((int)ch,16));
      }
    }
    return(buffer.toString());
  }

  /** Decodes the escape sequences of encodeName, starting the search at the given index. */
  public static String decodeName (String newName, int index)
  {
    if (newName.length() == 0) {
      return("");
    }

    String searchStr = newName.substring(index);

    int i = searchStr.indexOf("_-_");
    if (i < 0) {
      return(newName);
    }
    StringBuffer buffer = new StringBuffer();
    buffer.append(newName.substring(0,index+i));
    // Reads exactly two hex digits after the marker.
    char newChar = (char)Integer.parseInt(searchStr.substring(i+3,i+3+2),16);
    buffer.append(newChar);
    buffer.append(searchStr.substring(i+3+2,searchStr.length()));

    // Continues after the decoded character so a decoded '_' is not read again as part of a
    // marker.
    return(decodeName(buffer.toString(),index+i+1));
  }
}
