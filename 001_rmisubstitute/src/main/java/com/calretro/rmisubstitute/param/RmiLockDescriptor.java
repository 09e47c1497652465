package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/** Who holds the lock of a study, and since when; owner and id are null when it is unlocked. */
public class RmiLockDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String m_study;
	public final String m_lockOwner;
	public final String m_lockId;
	public final String m_since;

	public RmiLockDescriptor(String study, String lockOwner, String lockId, String since) {
		m_study = study;
		m_lockOwner = lockOwner;
		m_lockId = lockId;
		m_since = since;
	}

	public String getLockOwner() {
		return m_lockOwner;
	}
}
