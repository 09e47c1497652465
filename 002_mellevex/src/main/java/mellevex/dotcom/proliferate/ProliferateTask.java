package mellevex.dotcom.proliferate;

import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/** A proliferation item waiting in the task queue to be sent to one device. */
public class ProliferateTask
{
  /** Writes the task that sends the item to the target device into the global task queue. */
  public static void createTask(ProliferateItem item, String target) throws IOException
  {
    Properties params = new Properties();
    item.getParametersTo(params);
    params.setProperty(ProliferateItem.PEER, target);
    Properties task = new Properties();
    task.setProperty("command", ProliferateTask.class.getName());
    task.setProperty("item", item.getClass().getName());
    task.setProperty("params", ProliferateItem.encodeParameters(params));
    task.setProperty("duplicateid", item.getCallName() + ":" + target + ":" + item.getDuplicateID());
    String name = "0050." + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".J" + Helper.handleGeneratedNumber("RMIJOB", 1)
        + ".S0.T1.R0.ProliferateTask.class";
    File tmp = new File(IMEnvBase.getEnv("TMP"), name);
    OutputStream out = new FileOutputStream(tmp);
    try {
      task.store(out, item.getCallName() + " toward " + target);
    }
    finally {
      out.close();
    }
    if (!Helper.renameTo(tmp, new File(IMEnvBase.getEnv("TASKD_GLOBALQUEUE"), name)))
      throw new IOException("cannot queue " + name);
  }
}
