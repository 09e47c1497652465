package mellevex.dcprocessing;

import java.util.Arrays;

/** A derived file held in the study's blob (or just read to be written into it): where its bytes are. */
public class BlobEntry
{
  private final byte[] m_data;
  private final int m_offset;
  private final int m_size;

  /** The entry at offset in the blob the Herpa has read. */
  public BlobEntry(Herpa herpa, int offset, int size)
  {
    this(herpa.blobBuffer.array(), offset, size);
  }

  BlobEntry(byte[] data, int offset, int size)
  {
    m_data = data;
    m_offset = offset;
    m_size = size;
  }

  byte[] getData()
  {
    return Arrays.copyOfRange(m_data, m_offset, m_offset + m_size);
  }
}
