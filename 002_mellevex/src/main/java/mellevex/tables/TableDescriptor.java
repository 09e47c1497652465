package mellevex.tables;

import java.util.Properties;

/** A table of a page: its properties and the field manager of its fields. */
public class TableDescriptor
{
  private final FieldManager m_fieldManager;
  private final Properties m_tableProperties;

  public TableDescriptor(FieldManager fm, Properties tableProperties)
  {
    m_fieldManager = fm;
    m_tableProperties = tableProperties;
  }

  public Properties getTableProperties()
  {
    return m_tableProperties;
  }

  public FieldManager getFieldManager()
  {
    return m_fieldManager;
  }
}
