package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;

/** The tag the device's viewer streams carry, as herpa.cfg sets it (key tagMode). */
public enum TagMode
{
  NONE, OBJECT;

  public static TagMode fromConf()
  {
    return valueOf(IMEnv.getConfigProperty(IMEnv.ENV_CONF + "/herpa.cfg", "tagMode", "NONE"));
  }
}
