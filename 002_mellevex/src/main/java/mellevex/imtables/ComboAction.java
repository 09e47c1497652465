/*
 * Builds the per-row action menu of a table cell, or a batch toolbar, as an HTML SCRIPT fragment
 * that calls a client-side comboWrite function with the rights string, row values and localized
 * labels, mostly packed as JSON. A constructor fixes the type code, and getContent dispatches on
 * it to one private builder per type. The worklist builder does the most work: it gathers image
 * counts, lock owner, editability, access and redirect data for a local study, and hands rows from
 * other sources to a retrieve link action. The rights string, the extra properties and the list
 * type set at construction are shared by every later call.
 */
package mellevex.imtables;

import com.calretro.rmisubstitute.param.RmiLockDescriptor;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.EditToolbox;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.RedirectInfo;
import mellevex.jsputil.RedirectToolbox;
import mellevex.lists.GenericUserList;
import mellevex.tables.Action;
import mellevex.tables.Cell;
import mellevex.tables.LinkAction;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMLock;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Each instance renders one kind of menu: the type is final once constructed, while the rights
 * string can still grow through addRights.
 */
public class ComboAction extends Action {
	/**
	 * Type codes choose the builder in getContent; the batch codes 1, 3 and 9 produce toolbar
	 * markup that needs no row at all.
	 */
	public static final int TYPE_NORMAL 	= 0;
	public static final int TYPE_BATCH   	= 1;
	public static final int TYPE_LIST   	= 2;
	public static final int TYPE_LIST_BATCH = 3;
	public static final int TYPE_FOLDER		= 4;
	public static final int TYPE_QR			= 5;
	public static final int TYPE_MEDIA		= 6;
	public static final int TYPE_ORDERGROUP	= 7;
	public static final int TYPE_TASK		= 8;
	public static final int TYPE_TASK_BATCH	= 9;

	private final int m_type;
	/**
	 * Rights letters are passed verbatim into the client call; getListContent also tests for "G"
	 * and appends "w" or "o" to a per-row copy.
	 */
	private       String m_rights;
	/**
	 * Only the worklist builder reads this: a study is deletable when its parsed STAT is at most
	 * this value.
	 */
	private int  m_maxStat;
	private TableDescriptor m_tableDescriptor;
	/**
	 * Set only by the typed constructors; getOrderGroupContent reads "cBack" from it and the
	 * TYPE_LIST constructor reads "listType".
	 */
	private Properties m_extraPars;
	/**
	 * Built only by the worklist constructor and used for rows whose record source is not "LOCAL";
	 * its templates name the RSRC, SYUI and PANM fields.
	 */
	private Action m_retrieveAction = null;
	/**
	 * Keyed by SYUI. When null, each row's lock is looked up through the proxy ID and a local
	 * lock; when present, only this map is consulted, and a missing key marks the lock as unknown.
	 */
	private Map<String, RmiLockDescriptor> m_lockDescMap;

	
	/**
	 * Worklist constructor: it is the only constructor that sets the table descriptor, the maximum
	 * status and the retrieve action, all of which getWorkListContent needs.
	 */
	public ComboAction(
		TableDescriptor td,
		String title,
		String rights,
		int maxStat,
		boolean isRefreshing,
		Map<String, RmiLockDescriptor> lockDescMap)
	{
		super(td.getTableProperties(), title);
		m_type = TYPE_NORMAL;
		m_rights = rights;
		m_maxStat = maxStat;
		m_tableDescriptor = td;
		m_retrieveAction = new LinkAction(td, "SYUI",
				"/archive/get.jsp?cDevStudy=$$RSRC$$+$$SYUI$$",
				"<script language=\"JavaScript\">" +	"getImage(\"get\", 16, 20, \" alt=\\\"Retrieve $$PANM$$\\\"\");" + "</script>",
				"Retrieve $$PANM$$" );

		// Inherited from Action; passed straight through from the caller.
		m_isRefreshing = isRefreshing;
		m_lockDescMap = lockDescMap;
	}

	/**
	 * Passes a null lock map, so every rendered row resolves its own lock state.
	 */
	public ComboAction(
			TableDescriptor td,
			String title,
			String rights,
			int maxStat,
			boolean isRefreshing)
	{
		this(td,title,rights,maxStat,isRefreshing, null);
	}
	
	/**
	 * Escapes backslashes before quotes so the backslashes added for quotes are not doubled again,
	 * and turns single quotes into backticks. Applied twice to the patient name: a"b becomes a\"b,
	 * then a\\\"b.
	 */
	private String protect(String in)
	{
		String out;
		out = Helper.replace(in, "\\", "\\\\");
		out = Helper.replace(out, "\"", "\\\"");
		out = Helper.replace(out, "'", "`");

		return out;
	}

	/**
	 * Escapes a value for use inside a quoted JavaScript literal; String.valueOf turns a null
	 * input into the text null instead of failing.
	 */
	private static String jsString(String in)
	{
		String s = String.valueOf(in);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"':  sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Read only by getListContent; Integer.parseInt throws NumberFormatException when the
	 * "listType" property is absent or not a number.
	 */
	private int listType; 
	/**
	 * Starts from empty properties, so TYPE_LIST must use the four-argument form, which supplies
	 * "listType".
	 */
	public ComboAction(TableDescriptor td, int type, String rights)
	{
		this(td, type, rights, new Properties());
	}

	/**
	 * Typed constructor: it passes no title and sets neither the maximum status nor the table
	 * descriptor.
	 */
	public ComboAction(TableDescriptor td, int type, String rights, Properties extraPars)
	{
		super(td.getTableProperties(), null);
		m_extraPars = extraPars;
		
		m_type = type;
		m_rights = rights;
		if (TYPE_LIST == type)
			listType = Integer.parseInt(extraPars.getProperty("listType"));
	}
	
	/**
	 * Plain concatenation: a null start simply takes the new letters, and "rw" plus "d" gives
	 * "rwd"; repeated letters are kept.
	 */
	public void addRights(String addrights)
	{
		if ( m_rights == null ) {
			m_rights = addrights;
		} else {
			m_rights += addrights;
		}
	}
	
	/**
	 * The batch types are tested before the null check, so they may be rendered with a null
	 * result; every other type needs a row, and an unknown type code throws.
	 */
	public String getContent(IMSession session, Result result, String cellID) throws IOException
	{
		if ( m_type == TYPE_BATCH ) {
			Map<String,String> msg = new HashMap<String, String>();
			msg.put("strOpenSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_OPEN_SELECTED_STUDIES"));
			msg.put("strOpenSelectedStudiesWeb", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_OPEN_SELECTED_STUDIES_WEB"));
			msg.put("strDeleteSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_DELETE_SELECTED_STUDIES"));
			msg.put("strForwardExportSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_FORWARD_EXPORT_SELECTED_STUDIES"));
			msg.put("strMergeSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_MERGE_SELECTED_STUDIES"));
			msg.put("strBatchApproveSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_BATCH_APPROVE_SELECTED_STUDIES"));
			msg.put("strBatchEditSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_BATCH_EDIT_SELECTED_STUDIES"));
			
			return 	"<SCRIPT>"
					+ "comboWriteBatch(\"" + m_rights + "\", "+ JSHelper.toJSON(msg)+" );" 
					+ "</SCRIPT>\n";
		} else if (m_type == TYPE_LIST_BATCH) {
			
			Map<String,String> msg = new HashMap<String, String>();
			msg.put("strDeleteSelectedLists", LocalizedMessage.getSimpleMessage("CASES_LISTS_DELETE_SELECTED_LISTS"));
			msg.put("strMergeSelectedLists", LocalizedMessage.getSimpleMessage("CASES_LISTS_MERGE_SELECTED_LISTS"));
			
			return 	"<SCRIPT>"
					+ "comboWriteListBatch(\"" + m_rights + "\", "+ JSHelper.toJSON(msg)+");" 
					+ "</SCRIPT>\n";
		} else if ( m_type == TYPE_TASK_BATCH ) {
			Map<String,String> msg = new HashMap<String, String>();
			msg.put("strEditSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_EDIT_SELECTED_TASKS"));
			msg.put("strScheduleSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_SCHEDULE_SELECTED_TASKS"));
			msg.put("strDeleteSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_DELETE_SELECTED_TASKS"));
			msg.put("strSuspendSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_SUSPEND_SELECTED_TASKS"));
			
			return 	"<SCRIPT>"
					+ "comboWriteTaskBatch(\"" + m_rights + "\", "+ JSHelper.toJSON(msg)+");" 
					+ "</SCRIPT>\n";
		} else if ( result == null ) {
			throw new RuntimeException( "ComboAction::null result in non-Batch printContentPage()" );
		}
		if ( m_type == TYPE_LIST ) {
			return getListContent(session, result);
		} else if ( m_type == TYPE_FOLDER ) {
			return getFolderContent(result);
		} else if ( m_type == TYPE_TASK ) {
			return getTaskContent(result);
		} else if ( m_type == TYPE_QR ) {
			return getQRContent(session, result);
		} else if ( m_type == TYPE_MEDIA ) {
			return getMediaContent(result);
		} else if ( m_type == TYPE_ORDERGROUP ) {
			return getOrderGroupContent(result);
		}
		
		// Every non-normal type has returned by now, so this only catches codes outside the
		// defined constants.
		if ( m_type != TYPE_NORMAL ) {
			throw new RuntimeException("ComboAction:Unhandled type: " + m_type );
		}
		
		return getWorkListContent(session, result, cellID);
	}

	private String getWorkListContent(IMSession session, Result result, String cellID) throws IOException {
		// Rows from any source other than "LOCAL" get only the retrieve link; none of the lookups
		// below run for them.
		if ( ! "LOCAL".equals(result.getRecordSource()) ) {
			return m_retrieveAction.getContent( session, result );
		} else {
			
			// The defaults apply when a field is missing: NIMG counts as no images, NSRC as one
			// source.
			String nimgStr = result.getValue("NIMG", "0");
			String chgdStr = result.getValue("CHGD");
			String nsrcStr = result.getValue("NSRC", "1");
			String orderNum = result.getValue("SONR", "");
			String currentStatus = Helper.htmlEncode(IMType.getTypeFor("STAT").displayFieldText("STAT", result.getValue("STAT"), result, null));
	
			String changedStatus = IMTypeCHGD.getChangedPresentation();
			// The changed flag depends on the configured presentation: "anyChange" flags any CHGD
			// value other than the first state, "newOnly" flags only the third, and any other
			// setting leaves it false. A status displayed as "Unviewed" never counts as changed.
			boolean showChanged = !"Unviewed".equals(currentStatus);
			boolean isChanged=false;
			if("anyChange".equals(changedStatus)) {
				isChanged=showChanged&&!(IMTypeCHGD.CHANGEDSTATES[0].equals(chgdStr));
			} else if ("newOnly".equals(changedStatus)) {
				isChanged=showChanged&&(IMTypeCHGD.CHANGEDSTATES[2].equals(chgdStr));
			}
			
			// An unparseable value leaves the count at 0.
			int nimg = 0;
			try {
				nimg = Integer.parseInt(nimgStr);
			} catch (Throwable t) {}
			
			// a record without images of its own may still have images in its expanded child rows
			boolean isGroupOpen = false;
			
			// The children are expanded only for an expanded WorklistResult row with no images of
			// its own, and the loop stops at the first child with a positive count.
			if (nimg==0 && result instanceof WorklistResult && ((WorklistResult)result).isExpanded()) {
				SingleRowResult[] srrs = ((WorklistResult)result).expandRow(session, true);
				
				for (SingleRowResult expandedResult: srrs) {
					
					String childNimgStr = expandedResult.getValue("NIMG", "0");
					int childNimg = 0;
					try {
						childNimg = Integer.parseInt(childNimgStr);
					} catch (Throwable t) {}
					
					if (childNimg > 0) {
						isGroupOpen=true;
						break;
					}
				}
			}
	
			int nSrc = 1;
			try {
				nSrc = Integer.parseInt( nsrcStr );
			} catch (Throwable t){}
			
			// The field manager formats the name, which is then escaped twice by protect.
			String dispnam = protect(protect(m_tableDescriptor.getFieldManager().displayText(result.getValue("PANM"), "PANM", result, null )));
	
			String syui = result.getValue("SYUI");
			String ssui=result.getValue("SSUI");
			// A row counts as a shortcut when its SYUI and SSUI values differ.
			boolean isShortcut=!syui.equals(ssui);
			// An empty folder value becomes null further down, so the client receives null and not
			// an empty string.
			String folder=session.imRequest.getVal("cFolder");
			
			// Result types other than the two checked here are treated as accessible.
			boolean userHasAccessToStudy = true;
			if (result instanceof WorklistResult) {
				userHasAccessToStudy = ((WorklistResult)result).isInAccessList(syui);
			} else if (result instanceof SingleRowResult) {
				userHasAccessToStudy = ((SingleRowResult)result).isAccessible();
			}
					
			// The default "--" fails to parse, so a missing STAT counts as 0.
			String statStr = result.getValue( "STAT", "--" );
	
			int stat = 0;
			try {
				stat = Integer.parseInt(statStr);
			} catch (Throwable t){}
			
			
			// isStudyEditable reports refusal by throwing IMGeneralException; its return value is
			// not used.
			boolean editable = true;
			try { EditToolbox.isStudyEditable(session, syui, "", ""); }
			catch (IMGeneralException e) { editable = false; }
	
			//-- collect locking information -- 
			String locker;
			// Without a map, the lock counts as known only when no proxy ID is found; if the
			// lookup throws, the flag stays true and the local lock is read. A local lock's owner
			// is reported only while it is actually locked.
			boolean lockKnownFlag=true;
			if (this.m_lockDescMap == null) {
				String proxyID = null;
				try {
					proxyID = Dotcom.getProxyID( session, ssui, false );
					lockKnownFlag = (proxyID == null);
				} catch (IMException e) {
					Helper.DEBUG("ComboAction.getContent", Helper.throwable2String(e));
				} catch (SQLException e) {
					Helper.DEBUG("ComboAction.getContent", Helper.throwable2String(e));
				}
				
				if(lockKnownFlag) {
					//get local lock
					IMLock curLock = IMLock.createLocalStudyLock(syui, session);
					locker = curLock.getLockOwner();
					if(!curLock.isLocked()) locker = null;
				} 
				else {
					locker = null;
				}
			}
			
			// otherwise, we have a lock descriptor map, so there are two cases
			else if (!this.m_lockDescMap.containsKey(syui)) {
				// unknown locks -- might be remote
				lockKnownFlag = false;
				locker = null;
			}
			else {
				// just get the locker
				locker = this.m_lockDescMap.get(syui).getLockOwner();
			}
	
			
			// A null locker never matches, so an unlocked or unknown lock is never reported as the
			// session's own.
			boolean ownLock=(session.regID.equals(locker)); 
			
			if("".equals(folder)) folder=null;
			
	    	// A redirect is needed only when this device is database-only and the study's data
	    	// location lacks the .info/order file. A redirect with no URL cancels it, and a known
	    	// device adds the version flag and message. Any failure keeps the values reached so
	    	// far and logs the progress text.
	    	boolean needRedirect=false;
	    	boolean redirV8=false;
	    	String redirMessage = null;
	
			String serverID = "";
	    	StringBuffer log = new StringBuffer();
	    	String redirectHost = null;
	    	try {
	    		DotcomDevice selfd=DotcomConfig.selfDevice(); 
	    		serverID = Helper.URLEncode(selfd.getId());
	    		needRedirect = selfd.isDbOnly() &&
	        			/* does NOT have data */
	        		!(new File ( RepositoryHandler.getLocation(RepositoryHandler.DATA, syui)+"/.info/order").exists());
	    		log.append("needRedirect = " + needRedirect + "\n");
	    		if (needRedirect) {
	    			RedirectInfo ri=RedirectToolbox.getClosestRedirectInfoForStudy(session, syui, false);
					if( ri != null ) {
						redirectHost=ri.getUrl();
						if( redirectHost == null ) {
							needRedirect = false;
						} else {
							String redirDevID = ri.getDevice();
							Helper.DEBUG("comboaction redirdevID:" + redirDevID);
							if (redirDevID != null) {
								DotcomDevice redirDev = DotcomConfig.getConfig().getDevice(redirDevID);
								if (redirDev != null) {
									redirV8 = redirDev.isV8();
									Helper.DEBUG("comboaction is HUB V8:" + redirV8);
									redirMessage = LocalizedMessage.getCompoundMessage("CASES_INDEX_EDIT_REDIRECT_V8", new Format[] { null }, new Object[] { ri.getDevice() }, false);
								}
							}
						}
	    			}
	    		}
	    	} catch( Throwable t ) {
	    		Helper.DEBUG("ComboAction.getContent", log + ": " + Helper.throwable2String(t));
	    	}
	    	String log1 = null;
	    	if( session._sid != null ) {
		    	log1= session._sid;
	    	}
			
			// Only a negative STAT keeps the SONR order number.
			if ( stat >= 0 ) {
				orderNum = ""; // do NOT check this value if the study is local
			}
	
			
			// With a maximum of 2, a STAT of 3 is not deletable; an unparseable STAT counts as 0
			// and is deletable whenever the maximum is at least 0.
			boolean deletable = (stat <= m_maxStat );
	
			StringBuffer html = new StringBuffer(256);
			html.append( "<SCRIPT>" );
			
			// This check comes after all the lookups above, so a missing cellID only fails once
			// they have run.
			if ( cellID == null ) {
				throw new RuntimeException("ComboAction called without cellID.");
			}
			
			// The key combines SYUI with the session id.
			String key=IMKey.genStudyKey(syui, session._sid);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("node", cellID);
			map.put("syui", syui);
			map.put("key", key);
			map.put("rights", m_rights);
			map.put("dispnam", dispnam);
			// The row number is derived from the cell id by Cell.id2Row.
			map.put("rowNum", Cell.id2Row(cellID));
			map.put("nimg", nimg);
			map.put("nSrc", nSrc);
			// Lack of access overrides both the status-based deletable flag and the editability
			// check.
			map.put("deletable", (deletable && userHasAccessToStudy));
			map.put("editable", (editable && userHasAccessToStudy));
			map.put("locker", locker);
			map.put("isLockKnown", lockKnownFlag);
			map.put("needRedirect", needRedirect);
			map.put("redirV8", redirV8);
			map.put("redirectHost", redirectHost);
			map.put("serverName", session.httpx_host);
			map.put("serverID", serverID);
			map.put("isChanged", isChanged);
			map.put("ownlock", ownLock);
			map.put("orderNum", orderNum);
			map.put("isShortcut", isShortcut);
			map.put("folder", folder);
			map.put("enforceGroupOpen", isGroupOpen);
			map.put("ssui", ssui);
			map.put("strNotLocked", LocalizedMessage.getSimpleMessage("STUDY_NOT_LOCKED"));
			map.put("strLockedByYou", LocalizedMessage.getSimpleMessage("LOCKED_BY_YOU"));
			map.put("strLockedBy", LocalizedMessage.getSimpleMessage("LOCKED_BY"));
			map.put("strOpenGroup", LocalizedMessage.getSimpleMessage("ALT_TEXT_OPEN_GROUP"));
			map.put("strQuickView", LocalizedMessage.getSimpleMessage("ALT_TEXT_QUICK_VIEW"));
			map.put("strOpenPatientFolder", LocalizedMessage.getSimpleMessage("PATIENTFOLDER_OPEN"));
			map.put("strEdit", LocalizedMessage.getSimpleMessage("GENERIC_EDIT"));
			map.put("strOpen", LocalizedMessage.getSimpleMessage("BUTTON_OPEN"));
			map.put("strCancel", LocalizedMessage.getSimpleMessage("ALT_TEXT_CANCEL"));
			map.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
			map.put("strForwardExport", LocalizedMessage.getSimpleMessage("RIGHTS_FORWARD_EXPORT_RIGHT"));
			map.put("strPriorStudiesFor", LocalizedMessage.getSimpleMessage("ALT_TEXT_PRIOR_STUDIES_FOR"));
			map.put("strMakeCopyFromShortcut", LocalizedMessage.getSimpleMessage("ALT_TEXT_MAKE_COPY_FROM_SHORTCUT_TO"));
			map.put("strStudyExistsMultipleHubServers", LocalizedMessage.getSimpleMessage("ALT_TEXT_STUDY_EXISTS_MULTIPLE_HUB_SERVERS"));
			map.put("strEditOnOwnerDevice", LocalizedMessage.getSimpleMessage("ALT_TEXT_EDIT_ON_OWNER_DEVICE"));
			map.put("strDetachShortcutOf", LocalizedMessage.getSimpleMessage("ALT_TEXT_DETACH_SHORTCUT_OF"));
			map.put("strSeeTasks", LocalizedMessage.getSimpleMessage("ALT_TEXT_SEE_TASKS"));
			map.put("strRedirEditV8", redirMessage);
			map.put("isGetPbsServlet", IMSession.isGetPbsServlet());
			map.put("isMixedV7V8", DotcomConfig.getConfig().hasVersion8());
			// The whole row state goes to the client as a single JSON argument of one call.
			html.append("comboWrite2Node(" + JSHelper.toJSON( map ) + ");");
			html.append( "</SCRIPT>\n" );
			return html.toString();
		}
	}

	/**
	 * Builds the order-group link. PSYU is blanked when ONUM is below 2, so "1", missing or
	 * unparseable counts all yield an empty id. A null "cBack" reaches the client as the text null
	 * through jsString.
	 */
	private String getOrderGroupContent(Result result) {
		String syui = result.getValue("PSYU");
		String back = m_extraPars.getProperty("cBack");
		String onumStr = result.getValue("ONUM", "0");
		Map<String, String> map = new HashMap<String, String>();
		map.put("strViewElementsGroup", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_VIEW_ELEMENTS_GROUP"));
		int onum = 0;
		try {
			onum = Integer.parseInt(onumStr);
		} catch (Throwable t) {}
		
		// onum is the number of orders in the group
		if ( onum < 2) {
			syui = "";
		}
		
		return 	"<SCRIPT>"
				+ "comboWriteOrderGrouping(\"" + jsString(syui) + "\", \"" + jsString(back) + "\", "+ JSHelper.toJSON(map) +");" 
				+ "</SCRIPT>\n";
	}

	/**
	 * Marks the media row as already downloaded when the study table holds a row with this SYUI. A
	 * failed query is logged and leaves the flag false.
	 */
	private String getMediaContent(Result result) {
		String syui = result.getValue("SYUI");
		String panm = result.getValue("PANM");
		String query = "select STYIUID from " + IMEnvBase.getEnv( "STUDYTBL")	+ " where STYIUID=?";
		Map<String, String> map = new HashMap<String, String>();
		map.put("strAddTo", LocalizedMessage.getSimpleMessage("GENERIC_ADDTO"));
		map.put("strGet", LocalizedMessage.getSimpleMessage("GENERIC_GET"));
		boolean  alreadyDownloaded = false;
		try {
			PreparedStatement stmt = IMEnv.getDB().prepareStatement( query );
			stmt.setString(1, syui);
			alreadyDownloaded = stmt.executeQuery().first();
			stmt.close(); // closes its result set too
		} catch( Throwable t ) {
			Helper.DEBUG("ComboAction.getContent", query + ": " + Helper.throwable2String(t));
		}
		
		return 	"<SCRIPT>"
				+ "comboWriteMedia(\"" + m_rights + "\", \"" + jsString(syui) + "\", \"" + jsString(panm) + "\", "+ alreadyDownloaded +", "+ JSHelper.toJSON(map)+");" 
				+ "</SCRIPT>\n";
	}

	
	
	/**
	 * Like the media check, but the matching study row must also have Dcstudy_D set to 'no'. A
	 * null RSRC is sent as an empty string, URL-encoded. hasAllowed is true when the session
	 * rights contain "A", and the staged flag comes from PriorToolbox.
	 */
	private String getQRContent(IMSession session, Result result) throws IOException{
		
		String syui = result.getValue("SYUI");
		String panm = result.getValue("PANM");
		String rsrc = result.getValue("RSRC");
		Map<String, String> map = new HashMap<String, String>();
		map.put("strMove", LocalizedMessage.getSimpleMessage("BUTTON_MOVE"));
		map.put("strGet", LocalizedMessage.getSimpleMessage("GENERIC_GET"));
		map.put("strAgain", LocalizedMessage.getSimpleMessage("GENERIC_AGAIN"));
		map.put("strIsRetrieving", LocalizedMessage.getSimpleMessage("GENERIC_ISRETRIEVING"));
		rsrc = Helper.URLEncode(rsrc == null ? "" : rsrc);

		String query = "select STYIUID from " + IMEnvBase.getEnv( "STUDYTBL")	+ " where STYIUID=? AND Dcstudy_D='no'";
		boolean  alreadyDownloaded = false;
		try {
			PreparedStatement stmt = IMEnv.getDB().prepareStatement( query );
			stmt.setString(1, syui);
			alreadyDownloaded = stmt.executeQuery().first();
			stmt.close(); // closes its result set too
		} catch( Throwable t ) {
			Helper.DEBUG("ComboAction.getContent", query + ": " + Helper.throwable2String(t));
		}
		boolean  isExportingToGroupMember = PriorToolbox.isStagedQR(syui);
		boolean  hasAllowed = ( session.regRights.indexOf( "A" ) > -1 ) ? true : false;

		return 	"<SCRIPT>"
		+ "comboWriteQR(\"" + m_rights + "\", \"" + rsrc + "\", \"" + jsString(syui) + "\", \"" + jsString(panm) +  "\", " 
		+ alreadyDownloaded + ", "+ isExportingToGroupMember +  ", "+ hasAllowed +  ", "+ JSHelper.toJSON(map) +");" 
		+ "</SCRIPT>\n";
	
	}

	/**
	 * The TSKF value, empty when missing, is URL-encoded rather than passed through jsString.
	 */
	private String getTaskContent(Result result) {
		String tskf = result.getValue( "TSKF", "" );
		Map<String, String> map = new HashMap<String, String>();
		map.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
		map.put("strEdit", LocalizedMessage.getSimpleMessage("GENERIC_EDIT"));
		map.put("strSuspend", LocalizedMessage.getSimpleMessage("GENERIC_SUSPEND"));
		map.put("strReschedule", LocalizedMessage.getSimpleMessage("GENERIC_RESCHEDULE"));
		
		return 	"<SCRIPT>"
				+ "comboWriteTask(\"" + m_rights + "\", \"" + Helper.URLEncode(tskf) + "\", "+ JSHelper.toJSON(map)+");" 
				+ "</SCRIPT>\n";
	}

	/**
	 * Only the second part returned by decomposeFolderName is sent, URL-encoded together with the
	 * LUSR value.
	 */
	private String getFolderContent(Result result) {
		String luser = Helper.URLEncode( result.getValue("LUSR", "") );
		String decomposed[] = FolderToolbox.decomposeFolderName( result.getValue("FLDR", "") );  
		String folder = decomposed[1];
		folder = Helper.URLEncode( folder );
		Map<String, String> map = new HashMap<String, String>();
		map.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
		map.put("strRename", LocalizedMessage.getSimpleMessage("OPER_RENAME"));
		return 	"<SCRIPT>"
					+ "comboWriteFolder(\"" + m_rights + "\", \"" + luser + "\", \"" + folder + "\", "+ JSHelper.toJSON(map) +");" 
					+ "</SCRIPT>\n";
	}

	/**
	 * Encoding and then decoding restores the raw LUSR value, so listUserNoEnc is that value
	 * decoded once: "a%20b" becomes "a b". listUser is the raw value encoded twice.
	 */
	private String getListContent(IMSession session, Result result) {
		String listUserNoEnc = Helper.URLDecode( Helper.URLDecode( Helper.URLEncode( result.getValue("LUSR", "") )));
		String listUser      = Helper.URLEncode( Helper.URLEncode( result.getValue("LUSR", "") ));
		String listNameDec = result.getValue("LLST", "");
		String listNameEnc   = Helper.encodeByRty( listNameDec );
		String listName = result.getValue("LLST", "");

		Map<String, String> map = new HashMap<String, String>();
		map.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
		map.put("strRename", LocalizedMessage.getSimpleMessage("OPER_RENAME"));
		map.put("strOverride", LocalizedMessage.getSimpleMessage("OPER_OVERRIDE"));
		map.put("strSemLocked", LocalizedMessage.getSimpleMessage("OPER_SEMLOCKED"));
		
		// Deletability depends on the list type fixed at construction, the decoded owner and the
		// raw list name.
		boolean deletable = GenericUserList.isDeletable(listType, listUserNoEnc, listName);
		String listRights = m_rights;
		// A list whose owner starts with "#" belongs to a group. Without "G" in the rights, the
		// rights become just "w"; with it, "w" is appended only when the session user's AGROUP
		// matches the group. SQL failures leave the rights unchanged.
		if (listUserNoEnc.startsWith("#")) {
			if (m_rights.indexOf("G") == -1) {
				listRights = "w";
			} else {
				String query = "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?";
				try {
					PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
					stmt.setString(1, session.getProfileUser());
					ResultSet rs = stmt.executeQuery();
					if (rs.next()) {
						String agroup = rs.getString("AGROUP");
						if ((listUserNoEnc.equals("#" + agroup))) {
							listRights += "w";
						}
					}
					stmt.close();
				} catch (SQLException e) {}
			}
		}
		// For a user list, the owner's AGROUP is looked up, and "o" is appended when a filter file
		// with the list's name exists for that group: owner u1 in group rad with list "mine"
		// checks USERS_DATA/#rad/filters/mine.rec.
		if (!listUserNoEnc.startsWith("#")) {
			String query = "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?";
			try {
				PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
				stmt.setString(1, listUserNoEnc);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					String agroup = rs.getString("AGROUP");
					File groupFilterFile = new File(IMEnvBase.getEnv("USERS_DATA") + "/#" + agroup + "/filters/" + listName + ".rec");
					if (groupFilterFile.exists()) {
						listRights += "o";
					}
				}
				stmt.close();
			} catch (SQLException e) {
			}
		}
		// The rights and owner are written unescaped, while both forms of the list name pass
		// through jsString.
		return 	"<SCRIPT>"
					+ "comboWriteList(\"" + listRights + "\", \"" 
						+ listUser + "\", \"" + jsString(listNameDec) + "\", \""+ jsString(listNameEnc) + "\", "
						+ deletable + ", " + JSHelper.toJSON(map) +" );"
					+ "</SCRIPT>\n";
	}

}
