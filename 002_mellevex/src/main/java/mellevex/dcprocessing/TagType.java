package mellevex.dcprocessing;

/** Which tag the names of a Herpa stream carry: none, or one per object (its acquisition date and time). */
public enum TagType
{
  NONE, OBJECT
}
