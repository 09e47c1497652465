package mellevex.dcprocessing;

import mellevex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * A reader job: reads one thumbnail (from its blob entry or its file, made when missing) and returns its record,
 * the blob's record layout: name length (2), name, size (4), data, little-endian. In the stream the name is the
 * viewer's name (study, file, tag); in the blob it is the entry's, the file name.
 */
public class ThumbnailReaderObj implements Callable<byte[]>
{
  private final Herpa m_herpa;
  private final File m_file;
  private final String m_name;
  private final ThumbFileCreator m_creator;
  final Target m_target;
  private final Source m_source;
  private final int m_xformKey;

  /** xformKey 10: the viewer has the thumbnail from the relevant part (part mode 2), the record carries no data. */
  public ThumbnailReaderObj(Herpa herpa, File file, String name, ThumbFileCreator creator, Target target, Source source, int xformKey)
  {
    m_herpa = herpa;
    m_file = file;
    m_name = name;
    m_creator = creator;
    m_target = target;
    m_source = source;
    m_xformKey = xformKey;
  }

  public byte[] call() throws IOException
  {
    return record(m_xformKey == 10 ? new byte[0] : read());
  }

  boolean create(File file)
  {
    return m_creator.create(file);
  }

  byte[] record(byte[] data) throws IOException
  {
    String name = m_target == Target.BLOB ? m_file.getName() : m_name;
    ByteArrayOutputStream out = new ByteArrayOutputStream(name.length() + data.length + 6);
    out.write(Herpa.shortToLittleEndian((short) name.length()));
    out.write(name.getBytes());
    out.write(Herpa.intToLittleEndian(data.length));
    out.write(data);
    return out.toByteArray();
  }

  /** The data; a file read for the blob becomes its entry (the blob is then rewritten) and leaves the directory. */
  byte[] read() throws IOException
  {
    String entry = m_file.getName();
    if (m_source == Source.BLOBENTRY) {
      synchronized (m_herpa) {
        BlobEntry E = m_herpa.findBlobEntry(entry);
        if (E != null)
          return E.getData();
      }
    }
    if (!m_file.exists() && !create(m_file)) {
      Helper.ERRORLOG("ThumbnailReaderObj", "No " + m_file + " for " + m_name);
      return new byte[0];
    }
    byte[] data = Files.readAllBytes(m_file.toPath());
    m_herpa.doDebug(m_name, data.length + " bytes from " + m_file);
    if (m_source == Source.BLOBENTRY) {
      synchronized (m_herpa) {
        m_herpa.putBlobEntry(entry, new BlobEntry(data, 0, data.length));
        m_herpa.needBlobUpdate = true;
      }
      m_file.delete();
    }
    return data;
  }
}
