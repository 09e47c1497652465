package mellevex.dcprocessing;

/** Where Herpa writes: the viewer stream, or the study's processed-file blob. */
public enum Target
{
  HERPA, BLOB
}
