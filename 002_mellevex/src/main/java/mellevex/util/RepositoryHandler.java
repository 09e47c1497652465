package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/** The repositories (DATA, PROCESSED, CACHE roots) and the place of each resource, such as a study, in them. */
public class RepositoryHandler
{
  public static final String DATA = IMEnvBase.getEnv("DATA");
  public static final String PROCESSED = IMEnvBase.getEnv("PROCESSED");
  public static final String CACHE = IMEnvBase.getEnv("CACHE");

  /** The place of the resource, whether it exists or not; null without a repository. */
  public static String getLocation(String repository, String resource)
  {
    if (repository == null || resource == null)
      return null;
    return repository + "/" + resource;
  }

  /** Creates the place of the resource (only its parent for a file) and returns it. */
  public static String createLocation(String repository, String resource, boolean isFile)
  {
    String location = getLocation(repository, resource);
    File f = new File(location);
    (isFile ? f.getParentFile() : f).mkdirs();
    return location;
  }

  public static String createDirectory(String repository, String resource, boolean isFile)
  {
    return createLocation(repository, resource, isFile);
  }

  /** Removes the resource; 0 when it is gone. */
  public static int removeResource(String repository, String resource)
  {
    String location = getLocation(repository, resource);
    if (location == null)
      return 1;
    Helper.removeDirectoryRecursively(location);
    return new File(location).exists() ? 1 : 0;
  }
}
