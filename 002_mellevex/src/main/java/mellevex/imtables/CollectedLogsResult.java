package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The DB log rows collected from the devices (GetDBLogsCollector): each device's TSV, a header line
 * of the field codes and one line per row, its values encoded with {@link Helper#encodeProcessable}.
 */
public class CollectedLogsResult extends Result
{
  private final Map<String, String> m_logs;

  public CollectedLogsResult(FieldManager fm, Map<String, String> logsByDevice)
  {
    super(fm);
    m_logs = logsByDevice;
  }

  public boolean generateResult()
  {
    if (m_rows == null) {
      m_rows = new ArrayList<Map<String, String>>();
      for (String tsv : m_logs.values()) {
        String[] lines = tsv.split("\n");
        String[] fields = lines[0].split("\t", -1);
        for (int i = 1; i < lines.length; i++) {
          String[] values = lines[i].split("\t", -1);
          Map<String, String> row = new HashMap<String, String>();
          for (int j = 0; j < fields.length && j < values.length; j++)
            row.put(fields[j], Helper.decodeProcessable(values[j]));
          m_rows.add(row);
        }
      }
    }
    return true;
  }
}
