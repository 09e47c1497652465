package mellevex.util;

/** Checks a password against an old Unix crypt(3) hash. */
public class UnixCrypt
{
  public static boolean matches(String encrypted, String plain)
  {
    return encrypted.length() >= 2 && org.apache.commons.codec.digest.UnixCrypt.crypt(plain, encrypted.substring(0, 2)).equals(encrypted);
  }
}
