/*
 * Renders long-text field values as HTML. A value over 32 characters is cut and wrapped in a
 * JavaScript link that reveals the full text: an alert for collected-log rows, otherwise a popup
 * page keyed by a row ID and field code. The row ID comes from the study UID of an ordinary result
 * or from a wrapped log result. inputField prefills an editable textarea and prefers a value read
 * through the shared DICOM cache when the layout names a study. createModFileTag stores a value in
 * a temporary file and returns an argument fragment that refers to it.
 */
package mellevex.types.string;

import mellevex.dicom.ReadDicomCache;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.CollectedLogsResult;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.DBLogsResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

public class IMTypeLT extends IMTypeString
{
    /**
     * If the field-value is longer than 32 chars it will be truncated and shown as a JavaScript
     * link: an alert with the full text for a {@link CollectedLogsResult},
     * otherwise a popup showing the long value.
     */
    @Override
    public String displayField(String fieldName,
                              String fieldCode,
                              Result res,
                              Properties layout,
                              IMSession session) {
      Result result = res;
      String appendix = "";
      String rowID = "";
      if (result instanceof CollectedLogsResult)
      {
         String val = displayFieldText(fieldName, null, result, layout);
         if (val != null && val.length() > 32)
         {
             // Single quotes are escaped before HTML encoding so the full text can sit inside the
             // quoted alert argument.
             String shortVal = val.substring(0, 32);
             Helper.DEBUG("newversion");
             return
                    "<A href=\"javascript:void alert('"
                    + Helper.htmlEncode(Helper.replace(val, "'", "\\'"))
                    + "');"
                    + "\">" + Helper.htmlEncode(shortVal) + "</A>";


         }
         return Helper.htmlEncode(val);

      }
      else if (!(result instanceof DBLogsResult) &&
               !(result instanceof DBLDSWrapperSqlResult))
      {
         String studyUid = null, empty = "";
         FieldManager fm = null;
         if (result != null)
         {
             studyUid = result.getValue( "SYUI" );
             fm = result.getFieldManager();
         }
         // Without a study UID and an IMFieldManager there is no row for the popup to open, so
         // plain superclass rendering is used, and an empty result is shown as "-".
         if (studyUid == null || fm == null || !(fm instanceof IMFieldManager))
         {
             String s = super.displayField(fieldName, fieldCode, result, layout, session);
             if (empty.equals(s))
                 return "-";
             return s;
         }
         rowID = studyUid;
      }
      else
      {
         if (result instanceof DBLogsResult)
            result = ((DBLogsResult) result).getActualChildResult();
         if (result instanceof DBLDSWrapperSqlResult)
         {
             DBLDSWrapperSqlResult wr = (DBLDSWrapperSqlResult)result;
             rowID = wr.getRowID();
             appendix = "&cLayoutType="+wr.getLayoutType();
         }
      }
      String val = displayFieldText(fieldName, null, result, layout);
      if (val != null && val.length() > 32)
      {
         // For example, a 40-character value shows its first 32 characters followed by "[...]" as
         // the link text.
         String txt = Helper.htmlEncode(val.substring(0, 32) + "[...]");
         if ("".equals(txt))
             txt = "-";
         // Spaces in the field's UI name become underscores to form the popup window name.
         String win = Helper.replace(IMBaseFieldManager.staticGetUiName(fieldCode), " ", "_");
         return
                 "<A href=\"javascript:void IMpopup('/cases/displayLongValue.jsp?cRowID="
                 + rowID + "&cField="+fieldCode+appendix
                 + "', '" + win + "');"
                 + "\">" + txt + "</A>";
      }
      return Helper.htmlEncode(val);
    }
    /**
     * Writes the value to a temporary file and returns the modification tag
     * referring to that file, or an empty string if any argument is null.
     * @param tag
     * @param row
     * @param val content
     * @return
     */
    protected String createModFileTag(String tag, String row, String val) {
        if (tag == null
             || row == null
             || val == null) {
          return "";
        }
        // The file name under the TMP directory joins the current time in milliseconds and a
        // counter from Helper.
        String fname = IMEnvBase.getEnv("TMP")
                         + "/multilinetext_mod."
                         + System.currentTimeMillis()
                         + "." + Helper.getCounter();
        Helper.writeTextFile(fname, val);
        return "-t \"(" + tag + ")\" -r "+row+" -b \"" + fname + "\"\n";
    }

    public String inputField(String fieldName,
                            String val,
                            Properties layout,
                            IMBaseFieldManager fm,
                            boolean showOldValueLabel,
                             IMSession session) throws IOException
    {
        /**
         * take the value from the DICOM cache
         */
        String studyUid = layout.getProperty("StudyInstanceUID");
        String output = val;
        if (studyUid != null && studyUid.length() > 0) {
            String key = ReadDicomCache.compose(studyUid, fieldName);
            ReadDicomCache cache;
            // Lookup and insertion share one lock on DICOMCACHE, so two calls here cannot create
            // separate caches for the same study/field key; a new cache starts collecting before
            // it is put in the map.
            synchronized (ReadDicomCache.DICOMCACHE) {
                cache = ReadDicomCache.DICOMCACHE.get(key);
                if (cache == null) {
                    cache = new ReadDicomCache(key);
                    cache.startCollect();
                    ReadDicomCache.DICOMCACHE.put(key, cache);
                } else {
                    cache.checkAndDoInvalidate();
                }
            }
            // getResult runs outside the map lock, so waiting for a value does not hold up other
            // keys; on an exception or a null value the passed-in val is kept.
            try {
                String dicomValue = cache.getResult();
                output = dicomValue != null ? dicomValue : val;
            } catch (Exception e) {
                Helper.defaultCatch(e);
            }
        }

        String s = "";
        // The old-value part is added only when showOldValueLabel is false, and whether the layout
        // contains EmptyInit is passed along as a flag.
        if (!showOldValueLabel)
        {
            s += inputOldValue(fieldName, output, layout.containsKey("EmptyInit"));
        }

        // The textarea defaults to 5 rows and 20 columns when the layout gives none.
        String rows = layout.getProperty("rows", "5");
        String cols = layout.getProperty("cols", "20");

        s += "<TEXTAREA NAME=\"qe_" + fieldName +
                             "\" id=\"qe_" + fieldName +
                             "\" WRAP=\"SOFT\" rows=" + rows + " cols=" + cols + ">" +
                Helper.htmlEncode(output) + "</TEXTAREA>";

        return s;
    }
}
