package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/** The user and the session a call is made for. */
public class RmiSessionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String m_userId;
	public final String m_sessionId;

	public RmiSessionInfo(String userId, String sessionId) {
		m_userId = userId;
		m_sessionId = sessionId;
	}
}
