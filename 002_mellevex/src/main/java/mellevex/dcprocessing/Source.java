package mellevex.dcprocessing;

/** Where Herpa reads a derived file from: its file in the processed directory, or its entry in the blob. */
public enum Source
{
  FILE, BLOBENTRY
}
