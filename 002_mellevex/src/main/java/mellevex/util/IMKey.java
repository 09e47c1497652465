package mellevex.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Keys that tie a request to a session. */
public class IMKey
{
  /** The key of the study for the session: the MD5 of both, in hex. */
  public static String genStudyKey(String study, String sessionId)
  {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest((study + "/" + sessionId).getBytes());
      return String.format("%032x", new BigInteger(1, digest));
    }
    catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }
}
