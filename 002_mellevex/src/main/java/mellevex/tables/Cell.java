package mellevex.tables;

/** A cell of a table page, whose id is "<row>_<column>". */
public class Cell
{
  public static int id2Row(String cellID)
  {
    return Integer.parseInt(cellID.substring(0, cellID.indexOf('_')));
  }
}
