package mellevex.imtables.studygrouper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Groups studies of a patient into the studies of one day (the same study date), in the order of the rows. */
public class StudyGrouper
{
  /** The studies of one group. */
  public static class IMLinkedHashSet<T> extends LinkedHashSet<T>
  {
    private static final long serialVersionUID = 1L;
  }

  private static final StudyGrouper GROUPER = new StudyGrouper();

  public static StudyGrouper getStudyGrouper()
  {
    return GROUPER;
  }

  /** The groups of the rows' studies (column syuiIndex) by their date (column dateIndex); empty without rows. */
  public List<IMLinkedHashSet<String>> getStudyGroups(String[][] rows, int syuiIndex, int dateIndex)
  {
    Map<String, IMLinkedHashSet<String>> groups = new LinkedHashMap<String, IMLinkedHashSet<String>>();
    for (int i = 0; rows != null && i < rows.length; i++) {
      String date = rows[i][dateIndex];
      if (!groups.containsKey(date))
        groups.put(date, new IMLinkedHashSet<String>());
      groups.get(date).add(rows[i][syuiIndex]);
    }
    return new ArrayList<IMLinkedHashSet<String>>(groups.values());
  }
}
