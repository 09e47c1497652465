package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/** One stored object of a study; size is -1 and md5 null when its file is absent. */
public class RmiObjectFingerprint implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String m_sopIuid;
	public final String m_seriesIuid;
	public final String m_sopClassUid;
	public final String m_fileName;
	public final long m_size;
	public final String m_md5;

	public RmiObjectFingerprint(String sopIuid, String seriesIuid, String sopClassUid, String fileName, long size, String md5) {
		m_sopIuid = sopIuid;
		m_seriesIuid = seriesIuid;
		m_sopClassUid = sopClassUid;
		m_fileName = fileName;
		m_size = size;
		m_md5 = md5;
	}
}
