/*
 * Registers an RmiSubstituteIface remote object in the local RMI registry so that other VMs can
 * call invalidatePhonebook on it, which forwards to RmiSubstitutePhoneBook. main exports a fresh
 * instance, binds its stub under "EradRmiSubstituteIface" and retries with doubling sleeps on
 * failure. stop later unbinds that name and unexports the instance kept in the shared static
 * m_obj, so it relies on main having run first.
 */
package mellevex.taskd;

import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class RmiSubstituteIfaceObject implements RmiSubstitutePhoneBook.RmiSubstituteIface
{
    /* 
     * this is used in NewTaskd Vm
     * 
     * also implement the RmiSubstitutePhoneBook.RmiSubstituteIface interface
     */
   static RmiSubstituteIfaceObject m_obj;

    public static void main (String[] args) {

        // The peer phone book update starts only inside the taskd VM, but the binding below runs
        // in either case.
        if (TaskToolbox.isInTaskdVM())
            // start updating the peers phone book
            RmiSubstitutePhoneBook.initPeersPhonebookUpdate();

        int i=0;
        int timeoutMillis = 1000;
        Exception lastException = null;
        // Allows up to four attempts: timeoutMillis runs 1000, 2000, 4000 and 8000, and after the
        // fourth failure it becomes 16000, which ends the loop; i set to 1 marks success.
        while (i == 0 && timeoutMillis < ((1000*8)+1))
        {
           // ** RMI Substitute Objects **
           // Remote Objects are being instantiated and bound here

           try {
              m_obj = new RmiSubstituteIfaceObject();
              // Bind and export remote object
              RmiSubstitutePhoneBook.RmiSubstituteIface stub =
                 (RmiSubstitutePhoneBook.RmiSubstituteIface) UnicastRemoteObject.exportObject(m_obj, 0, null, TaskInfoObject.LOOPBACK);
              // A missing or non-numeric RMIREGISTRY_PORT makes parseInt throw, and that is caught
              // and retried like any other binding failure.
              Registry registry = LocateRegistry.getRegistry("127.0.0.1",
                                          Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
              registry.bind("EradRmiSubstituteIface", stub);
              i = 1;
           } catch (Exception ex) {
             Helper.ERRORLOG("RMI binding failed, try again i="+timeoutMillis);
             lastException = ex;
             // Undoes an export that may have succeeded so the next attempt can export a fresh
             // instance; if the export itself failed, the NoSuchObjectException is ignored.
             try { UnicastRemoteObject.unexportObject(m_obj, true); } catch (NoSuchObjectException e) {}
             try { Thread.sleep(timeoutMillis); } catch (InterruptedException e) {}
             timeoutMillis = 2*timeoutMillis;
            }  
        } // retry while

        // Reached only after every attempt failed, so lastException holds the last failure.
        if (i == 0)
           Helper.ERRORLOG("NewTaskd remote RmiSubstituteIface (1)","Exception: " + lastException.toString());
    } // main

    // ** RMI Substitute Objects **
    public static void stop() {

            try {
                Registry registry = LocateRegistry.getRegistry("127.0.0.1",
                  Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
                // If unbind throws, the unexport below is skipped and only the error is logged.
                registry.unbind("EradRmiSubstituteIface");
                UnicastRemoteObject.unexportObject(m_obj, true);
            } catch (Exception ex) {
               Helper.ERRORLOG("NewTaskd remote RmiSubstituteIface stop","Exception: " + ex.toString());
            }
    }

   //  -- here start remote functions for the Iface

   public void invalidatePhonebook(String notifying_ip_port) {
       RmiSubstitutePhoneBook.invalidatePhonebook(notifying_ip_port);
   }

} // RmiSubstituteIfaceObject
