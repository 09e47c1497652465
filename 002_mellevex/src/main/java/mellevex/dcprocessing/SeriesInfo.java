package mellevex.dcprocessing;

/** The images of one series in a partial stream: its first image is the relevant one, sent by the relevant part (mode 2). */
public class SeriesInfo
{
  final int nImages;

  public SeriesInfo(Herpa herpa, int images)
  {
    nImages = images;
  }

  /** 2 for the relevant image, 1 for the others. */
  public int needImage(int image)
  {
    return image == 0 ? 2 : 1;
  }

  /** How many images of the series the part mode sends. */
  public int getNumRelevant(int partMode)
  {
    return partMode == 2 ? 1 : nImages;
  }
}
