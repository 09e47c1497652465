package mellevex.taskd;

/** Info lines read from a queue directory, with the number of lines read so far. */
public class InfoResultObject
{
  private String m_content;
  private int m_lineCou;

  public InfoResultObject(String content, int lineCou)
  {
    m_content = content;
    m_lineCou = lineCou;
  }

  public String getContent()
  {
    return m_content;
  }

  public void setContent(String content)
  {
    m_content = content;
  }

  public int getLineCou()
  {
    return m_lineCou;
  }

  public void setLineCou(int lineCou)
  {
    m_lineCou = lineCou;
  }
}
