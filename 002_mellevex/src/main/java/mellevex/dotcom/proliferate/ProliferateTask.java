package mellevex.dotcom.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A proliferation item waiting in the task queue to be sent to one device. The task daemon runs it: the item is restored
 * from the task file with its context (or, for an item created without one, the system context of user @system) and sent.
 */
public class ProliferateTask extends IMScript
{
  /** Sends the item of the task to its peer; the result of the peer is the task's exit value. */
  public int run(String[] args, Properties scriptProps) throws Exception
  {
    ProliferateItem item = (ProliferateItem) Class.forName(scriptProps.getProperty("item")).getDeclaredConstructor().newInstance();
    Properties params = new Properties();
    ProliferateItem.decodeParameters(scriptProps.getProperty("params"), params);
    for (String key : params.stringPropertyNames())
      item.setParameter(key, params.getProperty(key));
    RMIContext context = item.getRmiContext();
    return item.sendProliferateItem(context != null ? context : new RMIContext(new RmiSessionInfo("@system", null)), new Properties(), 0, null);
  }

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
