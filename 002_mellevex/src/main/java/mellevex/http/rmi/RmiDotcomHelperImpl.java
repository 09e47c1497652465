/*
 * Answers the RMI substitute layer's questions about this device and its studies: its own ID,
 * parent, children, neighbours, DB-only and objectless flags, software versions, peer URLs, which
 * devices hold a study and each study's hub. The class keeps no state. Each method either forwards
 * to static helpers in DotcomConfig, DotcomToolbox and Dotcom, or builds a short-lived StoreState
 * or HttpSettings for the call. An IMException from a config lookup is handled in one of three
 * ways. The boolean queries log it and rethrow it unchecked, getParentDeviceID and getUrl turn it
 * into a LocalException, and getAllRmiPeers falls back to an empty list.
 */
package mellevex.http.rmi;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.param.core.RmiDirection;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DotcomToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RmiDotcomHelperImpl implements RmiDotcomHelper {
    @Override
    public boolean isParentDbOnly() {
        // The interface method declares no checked exception, so an IMException is logged through
        // Helper.defaultCatch and rethrown wrapped in a RuntimeException; callers never get a
        // default value.
        try {
            return DotcomConfig.isParentDbOnly();
        } catch (IMException e) {
            Helper.defaultCatch(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDeviceTowardOwner(String study, boolean logMissing) throws IMException, SQLException {
        // The second argument to Dotcom.getProxyID is fixed at false, and logMissing is passed
        // through as the third.
        return Dotcom.getProxyID(study, false, logMissing);
    }

    @Override
    public Properties checkPeer(String address, String letters) throws Throwable {
        return DotcomToolbox.checkIPAddress(address, letters);
    }

    @Override
    public String getServerNameTowards(String deviceId) throws IMException {
        return DotcomConfig.getConfig().getServerNameTowards(deviceId);
    }

    @Override
    public String getSelfDeviceID() {
        return DotcomConfig.selfId();
    }

    @Override
    public String selfBackupTarget() throws IMException {
        return null;
    }

    @Override
    public String[] selfChildren() throws IMException {
        return DotcomConfig.selfChildren();
    }

    @Override
    public boolean isSelfDbOnly() {
        try {
            return DotcomConfig.selfDevice().isDbOnly();
        } catch (IMException e) {
            Helper.defaultCatch(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getParentDeviceID() throws LocalException {
        try {
            return DotcomConfig.selfParent();
        } catch (IMException e) {
            // Only the message text from Helper.toString is carried into the LocalException; the
            // IMException is not attached as its cause.
            throw new LocalException(Helper.toString(e));
        }
    }

    @Override
    public String getParentIDFromDB() throws SQLException {
        // The "FromDB" variants delegate to DotcomToolbox, while their counterparts above read
        // through DotcomConfig.
        return DotcomToolbox.getParentID();
    }

    @Override
    public boolean amIDBOnly() {
        return DotcomToolbox.amIDBOnly();
    }

    @Override
    public String getBackupTargetFromDB() throws SQLException {
        return null;
    }

    @Override
    public String[] getChildrenFromDB() throws SQLException {
        return DotcomToolbox.getChildren();
    }

    @Override
    public String readSelfID() {
        return DotcomConfig.staticReadSelfID();
    }

    @Override
    public boolean isSelfObjectless() {
        try {
            return DotcomConfig.selfDevice().isNoObjectTable();
        } catch (IMException e) {
            Helper.defaultCatch(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isSameDeviceVersion(String deviceId) throws Exception {
        return DotcomToolbox.isSameDeviceVersion(deviceId);
    }

    @Override
    public String getNextToExtended(RmiPeerType rmiPeerType, String selfId, RmiDirection direction) throws Exception {
        return null;
    }
    
    @Override
    public Integer getMainVersion(String deviceID) throws Exception {
        return DotcomToolbox.getMainVersion(deviceID);
    }

    @Override
    public Integer getMainVersionSelf() throws Exception {
        return DotcomToolbox.getMainVersionSelf();
    }

    @Override
    public int doUpload(String study,
            String folder,
            String fileName,
            String target) {
        // The fifth doUpload argument is always passed as null; the four interface parameters go
        // through unchanged.
        return DotcomToolbox.doUpload(study, folder, fileName, target, null);
    }

    @Override
    public Iterable<String> getDevicesHavingStudy(String studyUID) throws Exception {
        StoreState store = new StoreState(studyUID);
        // The study's stored state must be loaded before getDotcomDevices can report anything;
        // Arrays.asList returns a fixed-size list backed by that array.
        store.load();
        return Arrays.asList(store.getDotcomDevices(true));
    }

    @Override
    public Properties getHubsFromDB(RMIContext context, String[] studyUIDs) {
        // Only the "OHUB" property is requested. The session stored on the context must be an
        // IMSession, or the cast throws ClassCastException.
        Map<String, Properties> studyProps = StudyToolbox.getStudyProperties(new String[] {"OHUB"}, (IMSession) context.getSession(), studyUIDs);
        Properties hubs = new Properties();
        for(String uid : studyUIDs) {
            // Studies missing from the returned map are skipped, so the result can hold fewer
            // entries than studyUIDs. For example, with UIDs {A, B} and only A=(OHUB=h1) in the
            // map, the result is {A=h1}. A repeated UID just overwrites its own key.
            if(studyProps.containsKey(uid)) hubs.setProperty(uid, studyProps.get(uid).getProperty("OHUB"));
        }
        return hubs;
    }

    @Override
    public Iterable<String> getAllRmiPeers() {
        try {
            return DotcomConfig.selfDevice().getNeighbors();
        } catch (IMException e) {
            Helper.defaultCatch(e);
            // If the self device cannot be resolved, the error is logged and an empty Vector is
            // returned, so callers iterate over no peers instead of failing.
            return new Vector<String>();
        }
    }

    @Override
    public URL getUrl(String rmiPeerId, String resource) throws LocalException {
        try {
            // HttpSettings built from the peer ID supplies the scheme, host and port. Any failure,
            // including in IMProxy.createURL, is reported as a LocalException carrying only its
            // text.
            HttpSettings hs = new HttpSettings(rmiPeerId);
            return IMProxy.createURL(hs.getScheme(), hs.getHost(), hs.getPort(), resource);
        } catch (Exception e) {
            throw new LocalException(Helper.toString(e));
        }
    }
}
