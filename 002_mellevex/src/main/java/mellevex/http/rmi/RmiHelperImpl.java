/*
 * Gives the RMI substitute layer access to this application's services: logging, Base64 coding,
 * session setup from remote session info, proliferate task creation, environment lookup,
 * repository paths, reading property files and detecting which VM it runs in. The class holds no
 * state. Nearly every method forwards to a static helper such as Helper, IMEnvBase,
 * RepositoryHandler or TaskToolbox. createSession carries real logic: it turns the RmiSessionInfo
 * found in a context into an IMSession and stores it back on that same context.
 */
package mellevex.http.rmi;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;
import com.calretro.rmisubstitute.iface.EradSession;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.dotcom.proliferate.ProliferateTask;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.TaskToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LockException;
import mellevex.util.RepositoryHandler;

import java.io.IOException;
import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

public class RmiHelperImpl implements RmiHelper {
    
    /**
     * @see mellevex.util.Helper#toString(Object)
     */    
    @Override
    public String toString(Object e) {
        return Helper.toString(e);
    }

    @Override
    public void ERRORLOG(String text) {
        Helper.ERRORLOG(text);        
    }

    @Override
    public void ERRORLOG(String text, String details) {
        Helper.ERRORLOG(text, details);
    }
    
    @Override
    public void DEBUG(String text) {
        Helper.DEBUG(text);
    }

    
    @Override
    public void defaultCatch(Throwable t) {
        Helper.defaultCatch(t);
    }

    @Override
    public String base64EncodeToString(byte[] sig) {
        // Uses the JAXB DatatypeConverter for standard Base64, so text from this method decodes
        // back to the same bytes in parseBase64Binary.
        return DatatypeConverter.printBase64Binary(sig);
    }

    @Override
    public byte[] parseBase64Binary(String sigBase64) {
        return DatatypeConverter.parseBase64Binary(sigBase64);
    }

    @Override
    public <T extends Serializable> String createSession(RmiSubstituteCall<T> call, RMIContext context) {
        RmiSessionInfo si = context.getSessionInfo();
        if(si == null) {
            // With no session info, a call marked sessionless is accepted without creating a
            // session. A null call, or one that is not sessionless, is rejected with the message.
            if(call !=  null && call.sessionless()) {
                return null;
            }
            else {
                return "Remote sessioninfo missing from context";
            }
        }
        else {
            // When session info is present, the call is not consulted. A new IMSession for
            // m_userId is attached to the context, along with the full session info and the remote
            // session ID as _sid.
            IMSession rsess = new IMSession(si.m_userId);
            context.setSession(rsess);
            rsess.setRmiSessionInfo(si);
            rsess._sid = si.m_sessionId;
            return null;
        }
        
    }

    @Override
    public RMIContext createContext(EradSession session) throws Exception {
        // The session must be an IMSession, or the cast throws ClassCastException.
        return RMISubstitute.getContext((IMSession) session);
    }
    
    @Override
    public RMIException.RemoteCauseType getCauseType(Throwable t) {
        // The instanceof test also matches subclasses of LockException; every other throwable maps
        // to UNKNOWNEXCEPTION.
        if(t instanceof LockException) return RMIException.RemoteCauseType.LOCKEXCEPTION;
        else return RMIException.RemoteCauseType.UNKNOWNEXCEPTION;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return null;
    }

    @Override
    public PublicKey getPublicKey(String keyName) {
        return null;
    }

    @Override
    public void createProliferateTask(ProliferateItem pitem, String targetDevice) throws IOException {
        ProliferateTask.createTask(pitem, targetDevice);
    }

    @Override
    public String getEnv(String name) {
        return IMEnvBase.getEnv(name);
    }

    @Override
    public boolean removeDirectoryRecursively(String dirName) {
        Helper.removeDirectoryRecursively(dirName);
        return true;
    }

    @Override
    public String getRepositoryLocation(String envName, String name) {
        // envName is first resolved with IMEnvBase.getEnv, and that resolved value is what
        // RepositoryHandler receives; the same holds for the two methods below.
        return RepositoryHandler.getLocation(IMEnvBase.getEnv(envName), name);
    }

    @Override
    public String createRepositoryLocation(String envName, String name, boolean beingUnzipped) {
        return RepositoryHandler.createLocation(IMEnvBase.getEnv(envName), name, beingUnzipped);
    }

    @Override
    public int removeRepositoryResource(String envName, String resource) {
        return RepositoryHandler.removeResource(IMEnvBase.getEnv(envName), resource);
    }

    @Override
    public Properties readIMProps(String fileName) {
        Properties nuProps = new Properties();
        IMProperties imp = new IMProperties();
        // recRead fills the IMProperties first; its entries are then copied into a plain
        // Properties, so callers get the base type rather than IMProperties.
        imp.recRead(fileName);
        nuProps.putAll(imp);
        return nuProps;
    }

    @Override
    public void debugTrace() {
        Helper.debugTrace();
    }

    @Override
    public boolean isTomcatVM() {
        String catalina = System.getProperties().getProperty("catalina.home");
        // Tomcat is detected only by a non-empty catalina.home system property; if the property is
        // unset or set to an empty string, the result is false.
        return catalina != null && catalina.length() > 0;
    }

    @Override
    public boolean isTaskdVM() {
        return TaskToolbox.isInTaskdVM();
    }
}
