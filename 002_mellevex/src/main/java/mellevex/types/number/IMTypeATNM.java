package mellevex.types.number;

import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;

/** The attachments of a study (secondary captures and encapsulated PDFs): their clauses over the object table. */
public class IMTypeATNM extends IMType
{
  private static final String SC = "1.2.840.10008.5.1.4.1.1.7";
  public static final String PDF = "1.2.840.10008.5.1.4.1.1.104.1";

  public static String isAttachmentClause()
  {
    return clause("'" + SC + "','" + PDF + "'");
  }

  public static String isSCAttachmentClause()
  {
    return clause("'" + SC + "'");
  }

  public static String isPDFAttachmentClause()
  {
    return clause("'" + PDF + "'");
  }

  private static String clause(String classes)
  {
    return "(" + IMEnvBase.getEnv("OBJECTTBL") + ".SOPCLUID IN (" + classes + "))";
  }
}
