package mellevex.dicom;

import mellevex.util.Cache;
import mellevex.util.Helper;
import mellevex.util.MemoizationCache;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.SQLException;

/**
 * Wrapper class for the {@link Helper#readValueFromDicom(String, String, String, String, String)} method
 * to provide memoizing behaviour.
 * This class saves the results of the actual read process and only reruns this
 * process if the underlying data have been modified, according to the time stamp of the
 * files.
 */
public class ReadDicomCache extends MemoizationCache<String> {
	public static final Cache<String,ReadDicomCache> DICOMCACHE = new Cache<String,ReadDicomCache>(100,600000);
    private static final String STUDYCOLID_SEPARATOR = "_";
	private String m_study=null;
	private String m_colid=null;
	private String m_pbrName=null;
	private String m_minsopuiName=null;
	private long m_pbrTime=0L;
	private long m_minsopuiTime=0L;
	
	/**
	 * Compose study name and series id into one string.
	 * @param study name of study
	 * @param colid series id
	 * @return string for instance variable
	 */
	public static String compose(String study, String colid) {
		return study + STUDYCOLID_SEPARATOR + colid;
	}
	
	/**
	 * Split study and series id.
	 * @param studyAndColid string composed with compose() method
	 * @return string array with study name and series id
	 */
	private String[] decompose(String studyAndColid) {
		// lastIndexOf lets the study name contain '_', but the series id must not:
		// compose("A_B","7") gives "A_B_7", which splits into "A_B" and "7".
		int pos = studyAndColid.lastIndexOf(STUDYCOLID_SEPARATOR);
		if (pos==-1) {
			Helper.ERRORLOG("No separator in: "+studyAndColid);
			return null;
		}
		String[] composite = new String[2];
		composite[0]=studyAndColid.substring(0,pos);
		composite[1]=studyAndColid.substring(pos+STUDYCOLID_SEPARATOR.length());
		Helper.DEBUG("studyAndColid separated:"+Helper.toString(composite));
		return composite;
	}
	
	/**
	 * Generate cache instance for specific study and series id.
	 * @param studyAndColid string composed with compose() method
	 */
	public ReadDicomCache(String studyAndColid) {
		super(0);
		String[] composite = decompose(studyAndColid);
		// Without a separator both fields stay null, so calculate() returns null and
		// checkAndDoInvalidate() always returns false.
		if (composite != null) {
		    m_study=composite[0];
		    m_colid=composite[1];
		}
		try {
			m_pbrName=Helper.getPbrFileName(m_study);
			m_minsopuiName=Helper.getMinsopuiFileName(m_study);
		} catch (SQLException sqle) {
			Helper.defaultCatch(sqle);
		}
		String loc = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
		if (m_pbrName != null) {
			File pbrFile = new File(loc+"/"+m_pbrName);
			// A missing file is recorded as time 0, so its later appearance counts as a change.
			if (pbrFile.exists()) m_pbrTime=pbrFile.lastModified();
		}
		if (m_minsopuiName != null) {
			File minsopuiFile = new File(loc+"/"+m_minsopuiName);
			if (minsopuiFile.exists()) m_minsopuiTime=minsopuiFile.lastModified();
		}
	}
	
	@Override
	protected String calculate() throws SQLException {
		Helper.DEBUG("readdicom - Reading from Dicom starts, study:"+m_study+" colid:"+m_colid);
		// Without both study and series id nothing is read and the result is null.
		if (m_study!=null && m_colid!=null) {
		    String data = RepositoryHandler.getLocation(RepositoryHandler.DATA,m_study);
	        String fullvalue = null;
	        if (data != null) {
	        	fullvalue = Helper.readValueFromDicom(m_study,m_colid,m_pbrName,m_minsopuiName,data);
	        }
	        Helper.DEBUG("readdicom - Reading from Dicom ends, fullvalue:"+fullvalue);
			return fullvalue;
		}
	    // wrong study ID and/or colid
	    return null;
	}
	
	/**
	 * Checks if anything has changed in the underlying files.
	 * @return true if invalidateResult() has been done, false otherwise
	 */
	public boolean checkAndDoInvalidate() {
		// same checks again, as in constructor
		if (m_study==null) return false;
		String loc = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
		if (loc==null) return false;
		long pbrTimeCheck=0;
		if (m_pbrName != null) {
			File pbrFile = new File(loc+"/"+m_pbrName);
			if (pbrFile.exists()) pbrTimeCheck=pbrFile.lastModified();
		}
		long minsopuiTimeCheck=0;
		if (m_minsopuiName != null) {
			File minsopuiFile = new File(loc+"/"+m_minsopuiName);
			if (minsopuiFile.exists()) minsopuiTimeCheck=minsopuiFile.lastModified();
		}
		// Any difference counts, including a file vanishing (time back to 0) or an older
		// timestamp.
		if (pbrTimeCheck==m_pbrTime && minsopuiTimeCheck==m_minsopuiTime) return false;
		// we only arrive here if the files have been changed since cache is set up
		m_pbrTime=pbrTimeCheck;
		m_minsopuiTime=minsopuiTimeCheck;
		this.invalidateResult(true);
		return true;
	}
}
