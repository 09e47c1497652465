package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.text.Format;
import java.text.MessageFormat;
import java.util.Properties;

/** The texts of the pages, by key: $CASES_HOME/cfg/messages.properties, where $CONF/messages.properties may override keys. */
public class LocalizedMessage
{
  private static Properties m_messages;

  private static synchronized Properties messages()
  {
    if (m_messages == null) {
      m_messages = IMEnv.getConfigProperties(IMEnvBase.getEnv("CASES_HOME") + "/cfg/messages.properties", null);
      m_messages.putAll(IMEnv.getConfigProperties(IMEnvBase.getEnv("CONF") + "/messages.properties", null));
    }
    return m_messages;
  }

  /** The text of the key; the key itself when there is none. */
  public static String getSimpleMessage(String key)
  {
    return messages().getProperty(key, key);
  }

  /** The text of the key with its {n} placeholders filled from the arguments, each shown by its format (null: the default). */
  public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean htmlEncode)
  {
    MessageFormat mf = new MessageFormat(getSimpleMessage(key));
    mf.setFormats(formats);
    String text = mf.format(args);
    return htmlEncode ? Helper.htmlEncode(text) : text;
  }
}
