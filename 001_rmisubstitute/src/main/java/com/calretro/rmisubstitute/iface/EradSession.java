package com.calretro.rmisubstitute.iface;

/** The user session of the using code, carried by an RMIContext on the device where a call runs. */
public interface EradSession {
}
