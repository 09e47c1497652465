/*
 * Writes a study's viewer package to an output stream: first an optional thumbnail section, then
 * processed-file sections, which can be deflate-compressed. Each item is queued as a reader job on
 * a QueueManager. Items come either from individual processed files or from one per-study blob
 * file. The blob is append-only, and each record in it is a 2-byte little-endian name length, the
 * name, a 4-byte little-endian size and the payload. Deletions are appended as marked names with
 * size zero. readBlob parses the blob into blobMap. writeBlob rewrites it through the same writeTo
 * path with Target.BLOB. Every blob read and rewrite runs between lockBlob and unlockBlob, which
 * take a per-study Lock.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Helper;
import mellevex.util.Lock;
import mellevex.util.RepositoryHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class Herpa {

  /**
   * Static counter that gives each debug log a distinct file name; it is only incremented when
   * DO_DEBUG is on, because the ++ sits inside the conditional in writeTo.
   */
  private static int DEBUGCNT = 0;
  private BufferedWriter m_debugWriter = null;
  private final static String HERPA_CONF = IMEnv.ENV_CONF + "/herpa.cfg";
  /**
   * Debugging is on only when the doDebug property is exactly the string "true"; any other value,
   * or no value, leaves it off.
   */
  private final boolean DO_DEBUG = "true".equals( IMEnv.getConfigProperty( HERPA_CONF , "doDebug" , "false" ) );
  /**
   * Read through getIntFromCfg, so values such as "8" or "1k" are accepted; falls back to 4.
   */
  final int THREAD_LIMIT = getIntFromCfg( "thread_limit" , 4 );
  /**
   * Buffer for Target.HERPA output (64 KiB by default); writeTo picks this or m_blobBufferSize
   * depending on the target.
   */
  private final int m_outputBufferSize = getIntFromCfg( "buffer_size" , 64 * 1024 );
  /**
   * Larger buffer (4 MiB by default) used when the target is the blob file.
   */
  private final int m_blobBufferSize = getIntFromCfg( "blob_buffer_size" , 4 * 1024 * 1024 );
  /**
   * Static and read once when the class loads, so every instance and every static helper agrees on
   * whether blob mode is active.
   */
  private static boolean m_useBlob = "true".equals( IMEnv.getConfigProperty( HERPA_CONF , "useBlob" , "false" ) );
  public static final TagMode m_tagMode = TagMode.fromConf();
  private static final String HERPATAG = "herpaTag";
  public static final String CACHETAG = "CacheTag";
  private int FRTCNT = 0;
  private int FROCNT = 0;

  public static boolean useBlob() { return m_useBlob; }

  /**
   * Parses an integer property, where a trailing lowercase "k" multiplies by 1024 and an uppercase
   * "M" by 1048576: "64k" gives 65536 and "4M" gives 4194304. The suffixes are case-sensitive, so
   * "64K" fails to parse. A parse failure is logged and the default is returned, as is a missing
   * key.
   */
  private int getIntFromCfg( final String key , final int def ) {
    String sVal = IMEnv.getConfigProperty( HERPA_CONF , key );
    if ( sVal != null ) {
      try {
        int mult = 1;
        if ( sVal.endsWith( "k" ) ) {
          mult = 1024;
          sVal = sVal.substring( 0 , sVal.length() - 1 );
        }
        else if ( sVal.endsWith( "M" ) ) {
          mult = 1024 * 1024;
          sVal = sVal.substring( 0 , sVal.length() - 1 );
        }
        return Integer.parseInt( sVal ) * mult;
      }
      catch ( Throwable T ) {
        Helper.defaultCatch( T );
      }
    }
    return def;
  }

  /**
   * Formats epoch milliseconds as local HH:mm:ss.SSS with zero padding, for example 13:05:07.042;
   * any failure gives an empty string, so a debug line is never lost over a timestamp.
   */
  private static String longToTime( final long T ) {
    try {
      Date D = new Date( T );
      GregorianCalendar G = new GregorianCalendar();
      G.setTime( D );
      StringBuffer S = new StringBuffer();
      S.append( Helper.getIntWithZeros( G.get( GregorianCalendar.HOUR_OF_DAY ) , 2 ) );
      S.append( ":" );
      S.append( Helper.getIntWithZeros( G.get( GregorianCalendar.MINUTE ) , 2 ) );
      S.append( ":" );
      S.append( Helper.getIntWithZeros( G.get( GregorianCalendar.SECOND ) , 2 ) );
      S.append( "." );
      S.append( Helper.getIntWithZeros( G.get( GregorianCalendar.MILLISECOND ) , 3 ) );
      return S.toString();
    }
    catch ( Throwable D ) {
      return "";
    }
  }

  /**
   * Removes the "-t…" tag segment added by getTagPart, up to but not including the next
   * underscore. "abc-t1f2e_3.128x128t.cw1" becomes "abc_3.128x128t.cw1", and "abc-t1f2e" with no
   * later underscore becomes "abc". Only the first "-t" is looked at, and a name without one comes
   * back unchanged.
   */
  public static String stripTag( final String in ) {
    int loc = in.indexOf( "-t" );
    if ( 0 <= loc ) {
      int loc2 = in.indexOf( '_' , loc );
      if ( loc2 < 0 )
        return in.substring( 0 , loc );
      else
        return in.substring( 0 , loc ) + in.substring( loc2 );
    }
    return in;
  }

  /**
   * Synchronized so lines from concurrent callers do not interleave in the shared writer. With
   * debugging on, m_debugWriter exists only while writeTo runs, so this must be called during
   * writeTo.
   */
  synchronized void doDebug( final String head , final String msg ) {
    if ( !DO_DEBUG ) return;
    try {
      m_debugWriter.write( "\n" + longToTime( System.currentTimeMillis() ) + " : " + ( head == null ? "" : ( head + " : " ) ) + msg );
    }
    catch ( IOException T ) {
      Helper.defaultCatch( T );
    }
  }

  /**
   * 0 writes every thumbnail under marker 'T'. In mode 1, images for which SeriesInfo.needImage
   * returns 2 get transform key 10. In mode 2, images for which it returns 1 are skipped, and
   * writeTo stops after the thumbnail section.
   */
  int nPartMode = 0;

  public void setPartMode( int nMode ) {
    // Values outside 0..2 are ignored and the previous mode is kept; writeBlob forces the mode
    // back to 0.
    if ( nMode >= 0 && nMode <= 2 )
      nPartMode = nMode;
  }

  private String m_procDir = null;
  /**
   * Resolved through RepositoryHandler on first use and cached for the life of the instance.
   */
  private String getProcDir() {
    if ( m_procDir == null )
      m_procDir = RepositoryHandler.createDirectory( RepositoryHandler.PROCESSED , m_study , false );
    return m_procDir;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////

  final String m_study;
  /**
   * Null means every file is included; otherwise isFileIncluded admits only names in this
   * collection.
   */
  Collection<String> m_objects;
  boolean m_addThumbnails;
  boolean m_includePbR;
  boolean m_includeMammoSR;
  boolean m_separateAttachments;
  boolean m_includeRegistrationClasses;
  /**
   * These three are set by applyChangesFrom; the temp directory is removed by cleanupTempDir.
   */
  File m_blPbrFile;
  File m_blCoercionFile;
  File m_blTempDir;

  private boolean m_bEncodeThumbNames = false;

  boolean isFileIncluded( String fileName ) {
    return m_objects == null ? true : m_objects.contains( fileName );
  }

  /**
   * Emits the low byte first and shifts right 8 bits per step: N=0x0102 with 2 bytes gives
   * {0x02,0x01}. Bits beyond numbytes*8 are dropped, and since the shift is arithmetic, negative
   * values fill with 0xFF.
   */
  static byte[] numberToLittleEndian( long N , int numbytes ) {
    byte[] data = new byte[numbytes];
    for ( int i = 0 ; i < numbytes ; i++ ) {
      data[i] = (byte)( N & 255 );
      N = N >> 8;
    }
    return data;
  }

  static byte[] shortToLittleEndian( short N ) {
    return numberToLittleEndian( N , 2 );
  }

  /**
   * Reads two bytes at offset as a signed little-endian short, so {0x02,0x01} gives 258. Values of
   * 32768 or more come back negative. ByteBuffer.wrap throws if fewer than two bytes remain.
   */
  static int littleEndianToShort( byte[] data , int offset ) {
    ByteBuffer W = ByteBuffer.wrap( data , offset , 2 );
    W = W.order( ByteOrder.LITTLE_ENDIAN );
    return (int)W.getShort();
  }

  static byte[] intToLittleEndian( int N ) {
    return numberToLittleEndian( N , 4 );
  }

  /**
   * Reads four bytes at offset as a signed little-endian int; throws if the array holds fewer than
   * four bytes from offset.
   */
  static int littleEndianToInt( byte[] data , int offset ) {
    ByteBuffer W = ByteBuffer.wrap( data , offset , 4 );
    W = W.order( ByteOrder.LITTLE_ENDIAN );
    return W.getInt();
  }

  /**
   * Reads a 2-byte length and then decodes that many bytes after it as UTF-8; the length counts
   * bytes, not characters.
   */
  static String littleEndianToStringUTF8( byte[] data , int offset ) {
    int len = littleEndianToShort( data , offset );
    return new String( Arrays.copyOfRange( data , offset + 2 , offset + 2 + len ) , Charset.forName( "UTF-8" ) );
  }

  public void SetEncodeThumbNames( boolean bVal ) {
    m_bEncodeThumbNames = bVal;
  }

  /**
   * Baseline for streamStringDelta; it is stored by reference, so callers must not change an array
   * after streaming it.
   */
  byte[] m_lastString = null;
  /**
   * Encodes toStream against the previous string. Each run of matching bytes becomes one control
   * byte 128|count; a full run of 127 emits 255 and restarts the count. Each mismatched byte is
   * copied literally, and the tail past the shorter string is copied raw. With last "ABCDE" and
   * new "ABXDEF", the output is 0x82, 'X', 0x82, 'F'. The first call writes everything raw.
   * Synchronized because m_lastString is shared between calls.
   */
  synchronized void streamStringDelta( OutputStream out , byte[] toStream ) throws IOException {
    // figure out how much to prod out the stream...
    int pos = 0;
    if ( m_lastString != null ) {
      int lim = Math.min( m_lastString.length , toStream.length );
      while ( pos < lim ) {
        int numHit = 0;
        while ( pos < lim && m_lastString[pos] == toStream[pos] ) {
          pos++;
          numHit++;
          if ( numHit == 127 ) {
            out.write( (byte)( 255 ) );
            numHit = 0;
          }
        }
        if ( numHit > 0 ) out.write( (byte)( 128 | numHit ) );
        if ( pos == lim ) break;
        out.write( toStream[pos] );
        pos++;
      }
    }
    // now just stream the rest...
    if ( pos < toStream.length )
      out.write( toStream , pos , toStream.length - pos );

    m_lastString = toStream;
  }

  /**
   * Every optional section starts enabled and no blueline files are set; setViewerVersion and
   * applyChangesFrom adjust this before writeTo.
   */
  public Herpa( String study , Collection<String> objects , boolean addThumbnails ) {
    m_study = study;
    m_objects = objects;
    m_addThumbnails = addThumbnails;
    m_includePbR = true;
    m_includeMammoSR = true;
    m_separateAttachments = true;
    m_includeRegistrationClasses = true;
    m_blPbrFile = null;
    m_blCoercionFile = null;
    m_blTempDir = null;
  }

  public Herpa( String study , boolean addThumbnails ) {
    this( study , null , addThumbnails );
  }

  /**
   * The temp directory name combines the TMP environment path, the current millis and
   * Helper.getCounter(), so repeated calls get distinct names. When both files are null, the
   * directory is not created and m_blTempDir keeps any earlier value.
   */
  public void applyChangesFrom( File PRFile , File CoercionFile ) {
    m_blPbrFile = PRFile;
    m_blCoercionFile = CoercionFile;
    if ( m_blPbrFile != null || m_blCoercionFile != null ) {
      m_blTempDir = new File( IMEnv.getEnv( "TMP" ) + "/blueline." + System.currentTimeMillis() + "." + Helper.getCounter() );
      m_blTempDir.mkdir();
    }
  }

  /**
   * Does nothing unless applyChangesFrom created the directory and it still exists.
   */
  public void cleanupTempDir() {
    if ( m_blTempDir != null && m_blTempDir.exists() )
      Helper.removeDirectoryRecursively( m_blTempDir.getAbsolutePath() );
  }

  public void setViewerVersion( String sViewerVers ) {
    if ( sViewerVers != null ) {
      m_includePbR = sViewerVers.compareTo( "05.00.01.05" ) > 0;
      m_includeMammoSR = m_includePbR;  // now tied to PbR...
      m_separateAttachments = sViewerVers.compareTo( "07.00.00.00" ) > 0;
      m_includeRegistrationClasses = sViewerVers.compareTo( "07.02.101.00" ) > 0;
    }
    else {
      m_includePbR = false;
      m_includeMammoSR = false;
      m_separateAttachments = false;
      m_includeRegistrationClasses = false;
    }
  }

  /**
   * Name prefix that marks a deletion record in the blob; such records carry size zero.
   */
  private static String DELPREFIX = "ERDELETE";
  /**
   * Sizes from the text index file, keyed by file name; readBlobEntry uses them when a blob
   * record's own size field is zero.
   */
  HashMap<String , Integer> indexMap = new HashMap<String , Integer>();
  /**
   * Two-level map: the object id (the text before the first '_') maps to file names, and each file
   * name maps to its BlobEntry. Grouping by id lets one deletion record drop all of an object's
   * files.
   */
  HashMap<String , Map<String , BlobEntry>> blobMap = new HashMap<String , Map<String , BlobEntry>>();
  RandomAccessFile blobRAF = null;
  FileChannel blobFileChannel = null;
  ByteBuffer blobBuffer = null;
  private static String BLOB_NAME = "processed.blob";
  private static String BLOB_INDEX_NAME = "processed.index";
  /**
   * Set by readBlob when it meets a deletion or a record that replaces an earlier one with the
   * same name, meaning the blob holds stale bytes worth rewriting.
   */
  boolean needBlobUpdate = false;

  /**
   * Close errors are ignored and both fields are nulled, so the next readBlob opens fresh.
   * blobBuffer is kept, because BlobEntry offsets are positions in its backing array.
   */
  private void closeBlobFileChannel() {
    if ( blobFileChannel != null ) {
      try {
        blobFileChannel.close();
      }
      catch ( IOException E ) {
      }
    }
    blobFileChannel = null;
    if ( blobRAF != null ) {
      try {
        blobRAF.close();
      }
      catch ( IOException E ) {
      }
    }
    blobRAF = null;
  }

  /**
   * Parses one record at offset and returns its total length, 2 + FNAME.length() + 4 + FSize. For
   * "abc_1" with size 100 at offset 0, the payload starts at 11 and 111 is returned. A deletion
   * record removes the blobMap group whose key is the name after the prefix. Records are applied
   * in file order, so a later record replaces an earlier one with the same name.
   */
  private int readBlobEntry( byte[] data , int offset ) {
    String FNAME = littleEndianToStringUTF8( data , offset );
    if ( FNAME.startsWith( DELPREFIX ) ) {
      String delName = FNAME.substring( DELPREFIX.length() );
      blobMap.remove( delName );
      needBlobUpdate = true;
    }
    int FSize = littleEndianToInt( data , offset + 2 + FNAME.length() );
    // A zero size can be filled in from the index file; if the index has no entry for the name,
    // the record is treated as having no payload.
    if ( FSize == 0 && indexMap.containsKey( FNAME ) ) {
      FSize = indexMap.get( FNAME );
    }
    if ( FSize != 0 ) {
      BlobEntry E = new BlobEntry( this , offset + 2 + FNAME.length() + 4 , FSize );
      if ( putBlobEntry( FNAME , E ) ) {
        needBlobUpdate = true;
      }
    }
    return 2 + FNAME.length() + 4 + FSize;
  }

  /**
   * Text before the first underscore: "1.2.3_1.128x128t.cw1" gives "1.2.3", and a name without an
   * underscore is its own id.
   */
  private String getObjectId( String fname ) {
    String objectId = fname;
    int barLoc = objectId.indexOf( "_" );
    if ( barLoc != -1 )
      objectId = fname.substring( 0 , barLoc );
    return objectId;
  }

  /**
   * A missing object group makes the chained get throw NullPointerException, which is turned into
   * a null result, the same as a missing file name.
   */
  BlobEntry findBlobEntry( String fname ) {
    try {
      return blobMap.get( getObjectId( fname ) ).get( fname );
    }
    catch ( NullPointerException NPexc ) {
      return null;
    }
  }

  /**
   * Creates the object's group on first use; returns true when an entry with the same file name
   * was already present and has been replaced.
   */
  boolean putBlobEntry( String fname , BlobEntry BE ) {
    Map<String , BlobEntry> fileMap = blobMap.get( getObjectId( fname ) );
    if ( fileMap == null ) {
      fileMap = new HashMap<String , BlobEntry>();
      blobMap.put( getObjectId( fname ) , fileMap );
    }
    return ( null != fileMap.put( fname , BE ) );
  }

  public String getBlobName() {
    return getProcDir() + "/" + BLOB_NAME;
  }

  public String getBlobIndexName() {
    return getProcDir() + "/" + BLOB_INDEX_NAME;
  }

  /**
   * Rebuilds both maps from scratch. First it loads "name size" lines from the index, ignoring any
   * line that does not split into exactly two tokens on single spaces. Then it reads the whole
   * blob into memory and walks it record by record. A missing index is ignored. A truncated or
   * unreadable blob stops the walk, and the entries parsed so far are kept.
   */
  private void readBlob() {
    if ( !m_useBlob ) return;
    indexMap.clear();
    blobMap.clear();
    String blobName = getBlobName();
    String blobIndex = getBlobIndexName();
    File f = new File( blobIndex );
    BufferedReader br = null;
    try {
      br = new BufferedReader( new FileReader( f ) );
      String line = null;
      while ( ( line = br.readLine() ) != null ) {
        String tokens[] = line.split( " " );
        if ( tokens.length == 2 ) {
          String fname = tokens[0];
          int ssize = Integer.parseInt( tokens[1] );
          indexMap.put( fname , ssize );
        }
      }
    }
    catch ( FileNotFoundException FNFexc ) {
      // a missing index file is ignored
    }
    catch ( IOException E ) {
    }
    finally {
      try {
        // br is still null when the index file is missing; the resulting NullPointerException is
        // absorbed by the catch below.
        br.close();
      }
      catch ( Throwable T ) {
      }
    }
    closeBlobFileChannel();
    try {
      File f2 = new File( blobName );
      blobRAF = new RandomAccessFile( f2 , "r" );
      blobFileChannel = blobRAF.getChannel();
      long len = blobFileChannel.size();
      // The whole blob is held on the heap, and the size is cast to int, so the file must fit in
      // one Java array.
      blobBuffer = ByteBuffer.allocate( (int)len );
      blobFileChannel.read( blobBuffer );
      blobBuffer.flip();
      // data is the buffer's full backing array, so record offsets are positions from the start of
      // the file.
      byte[] data = blobBuffer.array();
      int offset = 0;
      while ( offset < len ) {
        offset += readBlobEntry( data , offset );
      }
    }
    catch ( Exception E ) {
      // an unreadable blob leaves the entries read so far
    }
    finally {
      closeBlobFileChannel();
    }
  }

  /**
   * Held from lockBlob until unlockBlob; each instance tracks only its own lock.
   */
  Lock blobLock = null;

  /**
   * The lock name is built from a fixed prefix and the study id, so all blob operations for the
   * same study contend for one lock; 30000 is passed as the wait limit.
   */
  public void lockBlob() {
    String fname = m_study;
    fname = "processed_blob_" + fname;
    blobLock = new Lock( fname , "HerpaBlobRead" );
    blobLock.lock( 30000l );
  }

  /**
   * Clears the field even when no lock was taken, so it can run unconditionally in finally blocks.
   */
  public void unlockBlob() {
    if ( blobLock != null )
      blobLock.unlock();
    blobLock = null;
  }

  /**
   * Streams the current blobMap through writeTo with Target.BLOB and Source.BLOBENTRY into
   * "processed.blob.new", then moves it over the live blob with Helper.renameTo. On any write
   * failure the partial .new file is deleted and the old blob is left as it was. Callers are
   * expected to hold the blob lock, as compactBlob and writeTo do.
   */
  public void writeBlob() throws FileNotFoundException {
    if ( !m_useBlob ) return;
    FileOutputStream FOS = null;
    String newBlobName = getBlobName() + ".new";
    try {
      FOS = new FileOutputStream( new File( newBlobName ) );
      // Forces full mode so that the rewritten blob holds every thumbnail, not a partial selection
      // left over from an earlier call.
      nPartMode = 0;
      writeTo( FOS , false , Target.BLOB , Source.BLOBENTRY , TagType.NONE );
      FOS.close();
    }
    catch ( Exception E ) {
      Helper.defaultCatch( E );
      try {
        if ( FOS != null ) FOS.close();
      }
      catch ( IOException IOEx ) {
      }
      new File( newBlobName ).delete();
      return;
    }
    File newF = new File( newBlobName );
    File realF = new File( getBlobName() );
    try {
      Helper.renameTo( newF , realF );
    }
    catch ( IOException IOEx ) {
      IOEx.printStackTrace();
    }
  }

  /**
   * Rewrites the blob only when readBlob saw stale records; failures are logged, and the lock is
   * always released.
   */
  public void compactBlob() {
    if ( !m_useBlob ) return;
    lockBlob();
    try {
      needBlobUpdate = false;
      readBlob();
      if ( needBlobUpdate ) {
        writeBlob();
      }
    }
    catch ( Exception E ) {
      Helper.defaultCatch( E );
    }
    finally {
      unlockBlob();
    }
  }

  static public void compactBlob( String study ) {
    Herpa H = new Herpa( study , true );
    H.compactBlob();
  }

  /**
   * Appends deletion records instead of rewriting the blob: a short length, "ERDELETE" plus the
   * name, and a zero int. readBlob later drops the matching object group, and the bytes are
   * reclaimed only when the blob is rewritten. Null names are skipped. Returns false if blob mode
   * is off, if study is null, or if any write or close fails.
   */
  static public boolean removeDerivedFilesFromBlob( String study , Collection<String> removedFiles ) {
    if ( !Herpa.useBlob() ) return false;
    if ( study == null ) return false;
    Herpa H = new Herpa( study , null , false );
    H.lockBlob();
    boolean success = true;
    FileOutputStream out = null;
    try {
      String outName = H.getBlobName();
      out = new FileOutputStream( new File( outName ) , true ); // append to this file

      Iterator<String> i = removedFiles.iterator();
      while ( i.hasNext() ) { // insert delete entries
        String removedName = i.next();
        if ( removedName == null ) continue;
        String delName = DELPREFIX + removedName;
        Helper.DEBUG( "Removing objects from blob " + H.getBlobName() + " for " + removedName );
        out.write( Herpa.shortToLittleEndian( (short)( delName.length() ) ) );
        out.write( delName.getBytes() );
        out.write( Herpa.intToLittleEndian( 0 ) );
      }
    }
    catch ( Exception e ) {
      Helper.ERRORLOG( "Herpa.removeDerivedFilesFromBlob" , "Error removing objects from blob " + H.getBlobName() + " Exception: " + e.getMessage() );
      success = false;
    }

    try {
      if ( out != null ) out.close();
    }
    catch ( IOException e ) {
      Helper.ERRORLOG( "Herpa.removeDerivedFilesFromBlob" , "Error closing blob " + H.getBlobName() + " Exception: " + e.getMessage() );
      success = false;
    }
    H.unlockBlob();
    return success;
  }

  /**
   * Appends each file in the temp directory as a blob record (name length, name, size, contents),
   * except ".desc" files, which are moved into the processed directory. A failure on one file
   * marks the result false and moves on to the next. A directory that cannot be listed returns
   * true with nothing appended. Appended records supersede earlier ones with the same name on the
   * next readBlob.
   */
  static public boolean appendTempsToBlob( String tempDirPath , String study ) {
    if ( !Herpa.useBlob() ) return false;
    if ( study == null ) return false;
    boolean success = true;
    File tempDir = new File( tempDirPath );
    Herpa H = new Herpa( study , null , false );
    H.lockBlob();
    try {
      File[] tempFiles = tempDir.listFiles();
      if ( tempFiles == null ) {
        H.unlockBlob();
        return success;
      }
      String outName = H.getBlobName();
      FileOutputStream out = new FileOutputStream( new File( outName ) , true ); // append to this file
      for ( File temp : tempFiles ) {
        String FNAME = temp.getName();
        if ( FNAME.endsWith( ".desc" ) ) { // leave desc files in directory
          File toPath = null;
          try {
            toPath = new File( H.getProcDir() , FNAME );
          }
          catch ( Exception FSExc ) {
            success = false;
            Helper.ERRORLOG( "Herpa.appendTempsToBlob" , "The desc Path object cannot be constructed ( " + H.getProcDir() + "/" + FNAME + " ): " + Helper.toString( FSExc ) );
            continue;
          }
          try {
            Helper.renameTo( temp , toPath , false );
          }
          catch ( IOException IOexc ) {
            success = false;
            Helper.ERRORLOG( "Herpa.appendTempsToBlob" , "Moving " + temp.getAbsolutePath() + " to " + toPath.getAbsolutePath() + " failed: " + Helper.toString( IOexc ) );
          }
        }
        else {
          try { // write to out stream
            RandomAccessFile raf = new RandomAccessFile( temp , "r" );
            FileChannel src = raf.getChannel();
            // Each temp file is read whole into memory, and its size is cast to int.
            int len = (int)src.size();
            ByteBuffer bb = ByteBuffer.allocate( len );
            src.read( bb );
            bb.flip();
            src.close();
            raf.close();
            out.write( Herpa.shortToLittleEndian( (short)( FNAME.length() ) ) );
            out.write( FNAME.getBytes() );
            out.write( Herpa.intToLittleEndian( len ) );
            out.write( bb.array() );
          }
          catch ( Exception E1 ) {
            success = false;
            E1.printStackTrace();
            Helper.ERRORLOG( "Herpa.appendTempsToBlob" , "Exception appending file " + FNAME + " " + Helper.toString( E1 ) );
          }
        }
      }
      out.close();
    }
    catch ( Exception E ) {
      E.printStackTrace();
    }
    H.unlockBlob();
    return success;
  }

  /**
   * Extra columns that getTagPart reads; getFields adds them only for TagType.OBJECT.
   */
  private final static List<String> TAGFIELDS = Arrays.asList( "PBACQDATE" , "PBACQTIME" , "ICOLUMNS" , "IROWS" );

  /**
   * In blob mode it takes the lock, loads the blob, streams from blob entries, and rewrites the
   * blob if stale records were found; the lock is released in finally. Otherwise it streams
   * straight from the processed files with no locking.
   */
  public void writeTo( OutputStream out , boolean compress , TagType type ) throws IOException , SQLException {
    if ( m_useBlob ) {
      try {
        lockBlob();
        needBlobUpdate = false;
        readBlob();
        writeTo( out , compress , Target.HERPA , Source.BLOBENTRY , type );
        if ( needBlobUpdate )
          writeBlob();
      }
      finally {
        unlockBlob();
      }
    }
    else
      writeTo( out , compress , Target.HERPA , Source.FILE , type );
  }

  /**
   * For Target.HERPA the stream holds, in order, an optional thumbnail section and then, unless
   * nPartMode is 2, an optional "DEF" marker followed by processed items. Those items are queued
   * as a PbR report 'R', processed files 'F', mammo SR 'P', SC attachments 'a', PDF attachments
   * 'p' and registration objects 'B'. With Target.BLOB, the thumbnail markers and the PbR report
   * are left out.
   */
  public void writeTo( OutputStream out , boolean compress , Target target , Source source , TagType type ) throws IOException , SQLException {
    m_debugWriter = DO_DEBUG ? new BufferedWriter( new FileWriter( "/tmp/HerpaDebug" + DEBUGCNT++ + ".log" ) ) : null;
    try {
      BufferedOutputStream BOS = new BufferedOutputStream( out , target == Target.BLOB ? m_blobBufferSize : m_outputBufferSize );
      StringBuilder SB = new StringBuilder( 256 );
      // we are doing thumbnails...
      SB.append( "SELECT " + getFields( new String[] { "FNAME" , "SERIUID" , "NOOFFRAMES" } , type ) + " FROM " ).append( IMEnvBase.getEnv( "OBJECTTBL" ) ).append( " WHERE " ).append( "STYIUID=?" ).append( " AND IROWS<>0 AND ICOLUMNS<>0" ).append( " ORDER BY SERIUID,IMNUMBER" );
      if ( m_addThumbnails ) {
        ResultSet RS = null;
        try {
          RS = queryForStudy( SB.toString() );

          String lastSer = "";
          int sCount = 0;
          int sTot = 0;
          final List<SeriesInfo> seriesList = new ArrayList<SeriesInfo>();
          seriesList.clear();
          // First pass: counts frames per series, starting a new SeriesInfo whenever SERIUID
          // changes. Rows A(2 frames), A(1), B(3) produce counts 3 and 3 and a total of 6.
          // Excluded files do not count.
          while ( RS.next() ) {
            String CFile = RS.getString( "FNAME" );
            if ( !isFileIncluded( CFile ) ) continue;
            String SerName = RS.getString( "SERIUID" );
            if ( !SerName.equals( lastSer ) ) {
              if ( sCount > 0 ) {
                seriesList.add( new SeriesInfo( this , sCount ) );
              }
              lastSer = SerName;
              sCount = 0;
            }
            int cnt = RS.getInt( "NOOFFRAMES" );
            sCount += cnt;
            sTot += cnt;
          }
          if ( sCount > 0 ) {
            seriesList.add( new SeriesInfo( this , sCount ) );
          }
          int nToShow = sTot;
          // In mode 2, the announced count is the sum of each series' relevant images instead of
          // all frames.
          if ( nPartMode == 2 ) {
            nToShow = 0;
            for ( int n = 0 ; n < seriesList.size() ; n++ )
              nToShow += seriesList.get( n ).getNumRelevant( nPartMode );
          }
          int thumbCnt = nToShow;
          // Rewinds for the second pass, which queues the actual thumbnails in the same order.
          RS.beforeFirst();
          if ( target == Target.HERPA ) {
            // Marker 't' means a partial thumbnail set, and 'T' a full one; it is followed by a
            // 2-byte count.
            BOS.write( nPartMode > 0 ? 't' : 'T' );
            BOS.write( shortToLittleEndian( (short)thumbCnt ) );
          }
          // Thumbnail jobs write to BOS directly, before any deflater is set up, so thumbnails are
          // never compressed.
          QueueManager Q = new QueueManager( this , BOS , null );
          String dirName = getProcDir();
          int imCnt = 0;
          final Iterator<SeriesInfo> seriesIterator = seriesList.iterator();
          SeriesInfo THISSERIES = null;
          try {
            THISSERIES = seriesIterator.next();
          }
          catch ( Throwable NSE ) {
            THISSERIES = null;
          }
          while ( RS.next() ) {
            String CFile = RS.getString( "FNAME" );
            if ( !isFileIncluded( CFile ) ) continue;
            String tagStuff = getTagPart( type , RS );
            int cnt = RS.getInt( "NOOFFRAMES" );
            for ( int i = 1 ; i <= cnt ; i++ ) {
              int xformKey = -1;
              if ( nPartMode != 0 && THISSERIES != null ) {
                // imCnt counts frames within the current series; when it reaches nImages, the next
                // SeriesInfo is taken and the count restarts at 0. A 3-frame series consumes imCnt
                // 0, 1 and 2.
                if ( imCnt >= THISSERIES.nImages ) {
                  try {
                    THISSERIES = seriesIterator.next();
                  }
                  catch ( Throwable NSE ) {
                    THISSERIES = null;
                  }
                  imCnt = 0;
                }
                if ( nPartMode == 1 && THISSERIES.needImage( imCnt ) == 2 ) {
                  xformKey = 10;
                }
                if ( nPartMode == 2 && THISSERIES.needImage( imCnt ) == 1 ) {
                  // A skipped frame still advances imCnt, so series boundaries stay aligned with
                  // the first pass.
                  imCnt++;
                  continue;
                }
              }
              imCnt++;
              // The source name carries the tag and the 1-based frame number, as in
              // "obj-t1a2b_1.128x128t.cw1"; the output name in the processed directory has no tag.
              String InName = m_study + "/" + CFile + tagStuff + "_" + Integer.toString( i ) + ".128x128t.cw1";
              String OutName = dirName + "/" + CFile + "_" + Integer.toString( i ) + ".128x128t.cw1";
              Helper.DEBUG( "Adding Thumbnail: " + InName );
              Q.addJob( new ThumbnailReaderObj( this , new File( OutName ) , InName , new ThumbFileCreator( this , InName ) , target , source , xformKey ) );
            }
          }
          Q.finish();
          // Four zero bytes end the thumbnail section in HERPA output.
          if ( target == Target.HERPA )
            BOS.write( intToLittleEndian( 0 ) );
        }
        catch ( Throwable T ) {
          Helper.defaultCatch( T );
          // Every failure is logged and rethrown unchecked, including SQLException and
          // IOException, so it escapes the checked throws clause.
          throw new RuntimeException( T );
        }
        finally {
          if ( RS != null ) RS.close();
        }
      }

      // Mode 2 sends only thumbnails; both streams are flushed, and the finally block still closes
      // the debug log.
      if ( nPartMode == 2 ) {
        BOS.flush();
        out.flush();
        return;
      }

      DeflaterOutputStream deflate = null;
      if ( compress ) {
        // The "DEF" marker is written uncompressed, before the deflater wraps BOS with a 1 MiB
        // buffer.
        BOS.write( "DEF".getBytes() );
        deflate = new DeflaterOutputStream( BOS , new Deflater() , 1048576 );
      }
      QueueManager Q = new QueueManager( this , deflate == null ? BOS : deflate , null );
      // do pbreport...
      if ( target == Target.HERPA && m_includePbR ) {
        ResultSet RS2 = null;
        try {
          RS2 = queryForStudy( "SELECT FNAME FROM Dcobject WHERE STYIUID=? AND SOPCLUID='" + IMEnvBase.getEnv( "PBREPORT_SOPCLASS" ) + "'" );
          if ( RS2.next() ) {
            String CFile = RS2.getString( "FNAME" );
            String InName = m_study + "/" + CFile;
            String OutName = RepositoryHandler.getLocation( RepositoryHandler.DATA , m_study ) + "/" + CFile;
            Q.addJob( new ProcFileReaderObj( this , new File( OutName ) , 'R' , InName , null , target , Source.FILE ) );
          }
        }
        finally {
          if ( RS2 != null ) RS2.close();
        }
      }

      // This replaces the thumbnail query with one that excludes attachments. Without separate
      // attachments, the earlier ordered query is reused, so attachments go out as 'F' items.
      if ( m_separateAttachments ) {
        SB = new StringBuilder( 256 );
        SB.append( "SELECT " + getFields( new String[] { "FNAME" , "SERIUID" , "NOOFFRAMES" } , type ) + " FROM " ).append( IMEnvBase.getEnv( "OBJECTTBL" ) ).append( " WHERE " ).append( "STYIUID=?" ).append( " AND IROWS<>0 AND ICOLUMNS<>0" ).append( " AND NOT " ).append( IMTypeATNM.isAttachmentClause() );
      }
      ResultSet RS = null;
      try {
        RS = queryForStudy( SB.toString() );
        writeProcessedFilesFromResult( Q , 'F' , RS , target , source , type );
      }
      finally {
        if ( RS != null ) RS.close();
      }
      if ( m_includeMammoSR ) {
        String SQL = "SELECT " + getFields( new String[] { "FNAME" } , type ) + " from Dcobject where ( SOPCLUID='1.2.840.10008.5.1.4.1.1.11.1' OR SOPCLUID='1.2.840.10008.5.1.4.1.1.88.50'" +
            " ) AND STYIUID=?";
        ResultSet RS2 = null;
        try {
          RS2 = queryForStudy( SQL );
          writeProcessedFilesFromResult( Q , 'P' , RS2 , target , source , type );
        }
        finally {
          if ( RS2 != null ) RS2.close();
        }
      }
      if ( m_separateAttachments ) {
        String SQL = "SELECT " + getFields( new String[] { "FNAME" } , type ) + " from " + IMEnvBase.getEnv( "OBJECTTBL" ) + " where " + " STYIUID=?" + " AND " +
            IMTypeATNM.isSCAttachmentClause();
        ResultSet RS2 = null;
        try {
          RS2 = queryForStudy( SQL );
          writeProcessedFilesFromResult( Q , 'a' , RS2 , target , source , type );
        }
        finally {
          if ( RS2 != null ) RS2.close();
        }
        // PDF attachments are not stored in the blob and are always read from files, even when the
        // source is the blob.
        if ( target != Target.BLOB ) {
          SQL = "SELECT " + getFields( new String[] { "FNAME" } , type ) + " from " + IMEnvBase.getEnv( "OBJECTTBL" ) + " where " + " STYIUID=?" + " AND " +
              IMTypeATNM.isPDFAttachmentClause();
          RS2 = null;
          try {
            RS2 = queryForStudy( SQL );
            writeProcessedFilesFromResult( Q , 'p' , RS2 , target , Source.FILE , type );
          }
          finally {
            if ( RS2 != null ) RS2.close();
          }
        }
      }
      if ( m_includeRegistrationClasses ) {
        String SQL = "SELECT " + getFields( new String[] { "FNAME" } , type ) + " from " + IMEnvBase.getEnv( "OBJECTTBL" ) + " where " + " STYIUID=?" +
            " AND SOPCLUID IN ( '1.2.840.10008.5.1.4.1.1.66.1', '1.2.840.10008.5.1.4.1.1.66.2', '1.2.840.10008.5.1.4.1.1.66.3' )";
        ResultSet RS3 = null;
        try {
          RS3 = queryForStudy( SQL );
          writeProcessedFilesFromResult( Q , 'B' , RS3 , target , source , type );
        }
        finally {
          if ( RS3 != null ) RS3.close();
        }
      }
      // The queue is finished before the deflater writes its trailer, so all queued output is
      // inside the compressed stream. finish() does not close out, which stays with the caller.
      Q.finish();
      if ( deflate != null ) {
        deflate.finish();
        deflate.flush();
      }
      BOS.flush();
      out.flush();
    }
    finally {
      if ( DO_DEBUG )
        m_debugWriter.close();
    }
  }

  // runs a query whose only parameter is the study uid
  private ResultSet queryForStudy( final String sql ) throws SQLException {
    // closeOnCompletion ties the statement to its ResultSet, so the callers' RS.close() in finally
    // releases both.
    PreparedStatement PS = IMEnv.getDB().prepareStatement( sql );
    PS.setString( 1 , m_study );
    PS.closeOnCompletion();
    return PS.executeQuery();
  }

  /**
   * Joins the columns with commas. Because a HashSet is used, duplicates merge and column order is
   * arbitrary, which is harmless since columns are read by name.
   */
  private String getFields( String[] def , final TagType type ) {
    final Set<String> tokens = new HashSet<String>( Arrays.asList( def ) );
    if ( type == TagType.OBJECT ) {
      tokens.addAll( TAGFIELDS );
    }
    final StringBuilder FIELDS = new StringBuilder();
    for ( final String F : tokens ) {
      FIELDS.append( "," ).append( F );
    }
    return FIELDS.substring( 1 );
  }

  /**
   * For OBJECT rows with positive IROWS and ICOLUMNS, returns "-t" plus the lowercase hex CRC32 of
   * the acquisition date and time joined by '_'. Null values take part as the text "null".
   * Unparsable dimensions or other tag types give an empty string. stripTag removes this segment
   * again.
   */
  private String getTagPart( final TagType type , final ResultSet RS ) throws SQLException {
    String tagStuff = "";
    if ( type == TagType.OBJECT ) {
      boolean hasTag = false;
      try {
        int nRow = Integer.parseInt( RS.getString( "IROWS" ) );
        int nCol = Integer.parseInt( RS.getString( "ICOLUMNS" ) );
        hasTag = nRow > 0 && nCol > 0;
      }
      catch ( Throwable T ) {
        hasTag = false;
      }
      if ( hasTag ) {
        String acqDate = RS.getString( "PBACQDATE" );
        String acqTime = RS.getString( "PBACQTIME" );
        String sVal = acqDate + "_" + acqTime;
        Checksum sum = new CRC32();
        byte[] dupBytes = sVal.getBytes();
        sum.update( dupBytes , 0 , dupBytes.length );
        tagStuff = "-t" + Long.toHexString( sum.getValue() );
      }
    }
    return tagStuff;
  }

  /**
   * Queues one reader job per included row, tagged with ftype. The source name adds the tag to
   * study/FNAME, and the output name sits untagged in the processed directory.
   */
  private void writeProcessedFilesFromResult( QueueManager Q , char ftype , ResultSet RS ,
                                              Target target , Source source , TagType type ) throws SQLException , IOException {
    String dirName = getProcDir();
    while ( RS.next() ) {
      String CFile = RS.getString( "FNAME" );
      if ( !isFileIncluded( CFile ) ) continue;
      String tagStuff = getTagPart( type , RS );
      String InName = m_study + "/" + CFile + tagStuff;
      String OutName = dirName + "/" + CFile;
      Helper.DEBUG( "Adding Proc file: " + InName );
      Q.addJob( new ProcFileReaderObj( this , new File( OutName ) , ftype , InName , new ProcFileCreator( this , m_study , CFile ) , target , source ) );
    }
  }

  /**
   * Writes the package to the study's cache as "herpa-<TYPE>.bin", deleting any old copy first.
   * Returns 0 on success, -1 if the file cannot be opened, and -2 on any other error. After a
   * failure a partial file may remain.
   */
  static public int cacheHerpa( String study , boolean addThumb , boolean compress , TagType type ) {
    String cacheName = RepositoryHandler.createLocation( RepositoryHandler.CACHE , study , false ) + "/" + "herpa-" + type.name() + ".bin";
    File CF = new File( cacheName );
    if ( CF.exists() )
      CF.delete();
    Herpa H = new Herpa( study , null , addThumb );
    OutputStream out = null;
    try {
      out = new FileOutputStream( CF );
      H.writeTo( out , compress , type );
      out.close();
      return 0;
    }
    catch ( FileNotFoundException FNFE ) {
      FNFE.printStackTrace();
      return -1;
    }
    catch ( Exception E ) {
      Helper.defaultCatch( E );
      return -2;
    }
    finally {
      try {
        if ( out != null ) out.close();
      }
      catch ( IOException IOEx ) {
      }
    }
  }

}
