package mellevex.http.rmi;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.call.singlestudy.StudyAttributesCall;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;
import mellevex.taskd.IMScript;
import mellevex.util.Helper;

import java.io.File;
import java.util.Properties;

/**
 * The task doArchiveGet queues for a study of an archive, with the arguments {@code <rsrc> <S> [<target>]}: getscu retrieves S from
 * the DICOM Q/R node rsrc (a row of the devices table with SCHEME dicom) into $TMP, each object is uploaded to the target
 * (here when it is empty or this device) as doUploadStudy stores it, and the device that stored them sets RETRIEVED.
 * 0 done, >0 (retry) when the node does not answer, <0 when it has no such study or rsrc is not a Q/R node.
 */
public class ArchiveGet extends IMScript
{
  public int run(String[] args, Properties scriptProps) throws Exception
  {
    String rsrc = args[0], study = args[1], target = args.length > 2 ? args[2] : null;
    if (!DotcomConfig.getConfig().getQRDevices(true).contains(rsrc))
      return -1;
    HttpSettings node = new HttpSettings(rsrc);
    File dir = new File(IMEnvBase.getEnv("TMP"), "archiveget." + System.nanoTime());
    try {
      dir.mkdirs();
      String[] getscu = {IMEnvBase.getEnv("DCMTK_HOME") + "/bin/getscu", "-S", "-aec", rsrc, "-k", "QueryRetrieveLevel=STUDY",
          "-k", "StudyInstanceUID=" + study, "-od", dir.getPath(), node.getHost(), "" + node.getPort()};
      if (Helper.runCommandEx(getscu, null).getExitCode() != 0)
        return 1;
      File[] objects = dir.listFiles();
      if (objects.length == 0)
        return -1;
      for (File object : objects) {
        int stored = DotcomToolbox.doUpload(study, dir.getPath(), object.getName(), target, null);
        if (stored != 0)
          return stored;
      }
      StudyAttributesCall.Attributes retrieved = new StudyAttributesCall.Attributes();
      retrieved.setRetrievedFlag(true);
      RMISubstituteCore.invokeThere(new RMIContext(new RmiSessionInfo("@system", null)), target == null || target.equals(DotcomConfig.selfId()) ? null : target,
          new StudyAttributesCall(study, null, retrieved, new StudyAttributesCall.Controls()));
      return 0;
    }
    finally {
      Helper.removeDirectoryRecursively(dir.getPath());
    }
  }
}
