package mellevex.tables;

import java.util.Properties;

/** What a table shows: its fields, filters (field code to filter text), sort and page, as the page sets them. */
public class TableParams
{
  private String[] m_fields;
  private Properties m_filters = new Properties();
  private String[] m_sort;
  private int m_page = 1;
  private int m_pageSize = -1;
  private boolean m_calcOnDemand = false;

  public void setDefaultFields(String[] fields)
  {
    m_fields = fields;
  }

  public void setDefaultFilters(Properties filters)
  {
    m_filters = filters == null ? new Properties() : filters;
  }

  /** The sorts, "a_CODE" ascending or "d_CODE" descending, the first deciding first. */
  public void setDefaultSort(String[] sort)
  {
    m_sort = sort;
  }

  /** The page shown, from 1. */
  public void setDefaultPage(int page)
  {
    m_page = page;
  }

  /** The rows of a page; -1 shows all rows. */
  public void setDefaultPageSize(int pageSize)
  {
    m_pageSize = pageSize;
  }

  /** Calculated fields are calculated when a row's value is read, not by the query. */
  public void setCalcOnDemand()
  {
    m_calcOnDemand = true;
  }

  public String[] getFields()
  {
    return m_fields;
  }

  public Properties getFilters()
  {
    return m_filters;
  }

  public String[] getSort()
  {
    return m_sort;
  }

  public int getPage()
  {
    return m_page;
  }

  public int getPageSize()
  {
    return m_pageSize;
  }

  public boolean isCalcOnDemand()
  {
    return m_calcOnDemand;
  }
}
