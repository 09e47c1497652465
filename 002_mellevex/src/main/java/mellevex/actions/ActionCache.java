package mellevex.actions;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.MemoizationCache;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Wrapper class for DICOM actions. This class retrieves the list of DICOM
 * actions from the filter directory of each user and caches this list at the
 * same time. It is possible to force the recollection.
 */
public class ActionCache extends MemoizationCache<List<CacheItem>> {
	
    final static ActionCache CACHE=new ActionCache();
	static {
		CACHE.startCollect();
	}

	public static List<CacheItem> getActions() throws Exception {
		return CACHE.getResult();
	}

	public static void invalidate() {
		CACHE.invalidateResult(false);
	}

	ActionCache() {
		// 3600*1500 = 5,400,000, which is the 1.5 hours of the note when the unit is milliseconds.
		super(3600*1500); // cache gets refreshed every 1.5 hours by default 
	}

	@Override
	protected List<CacheItem> calculate() throws SQLException {
		Helper.INFOLOG("Collecting actions starts");
		LinkedList<CacheItem> res = new LinkedList<CacheItem>();
		DcAction[] allActionInstances = DcActionManager.getActions();
		DcAction[] allGroupActionInstances = DcActionManager.getGroupActions();
		PreparedStatement psUser = IMEnv.getDB().prepareStatement("select ID from "+IMEnvBase.getEnv("ACCESSTBL"));
		try {
		ResultSet rsUser = psUser.executeQuery();
		while (rsUser.next()) {
		    // A stop request abandons the whole collection and returns null instead of a partial
		    // list.
		    if (isStopped()) return null;
			String uid = rsUser.getString("ID");
			collectUser(res,uid,allActionInstances);
		}
		rsUser.close();
		// Closed here because psUser is reassigned below; the finally block only sees the second
		// statement.
		psUser.close();
		// The shared system directory is scanned with the per-user action instances, after all
		// users.
		collectUser(res,"@system",allActionInstances);
		psUser = IMEnv.getDB().prepareStatement("SELECT ID FROM "+IMEnvBase.getEnv("GROUPSTBL"));
		rsUser = psUser.executeQuery();
		while (rsUser.next()) {
            if (isStopped()) return null;
            String groupId = rsUser.getString("ID");
            // Group directories are named by the group ID prefixed with '#' and are matched only
            // against group actions.
            collectUser(res,"#"+groupId,allGroupActionInstances);
        }
		Helper.INFOLOG("Collecting actions ends");
		return res;
		} finally {
			psUser.close();
		}
	}

	/**
	 * @param res Write found actions in this list
	 * @param userOrGroupID Name of the user or group to search for
	 * @param allActionInstances Instances with appropriate isActionFile methods
	 */
    private void collectUser(List<CacheItem> res, String userOrGroupID, DcAction[] allActionInstances) {
        // listFiles() gives null when the filters directory is missing or not a directory; such
        // users and groups are skipped.
        File[] flist = new File(IMEnvBase.getEnv("USERS_DATA")+"/"+userOrGroupID+"/filters").listFiles();
        if (flist != null) {
			for (File currentFile : flist) {
			    // One file can match several action types; each match adds its own item and is
			    // registered on the shared instance.
			    for (DcAction actionInstance : allActionInstances) {
			        String actionName = actionInstance.isActionFile(currentFile.getPath());
			        if (actionName!=null) {
			            actionInstance.setList(userOrGroupID, actionName);
			            Helper.INFOLOG("Add action '"+userOrGroupID+"/"+actionName+"' : "+actionInstance.getClass()+" : "+Helper.toString(actionInstance.getConfigProperties()));
			            res.add(new CacheItem(userOrGroupID, actionName, actionInstance.getClass()));
			        }
			    }
			}
		}
    }
	
}
