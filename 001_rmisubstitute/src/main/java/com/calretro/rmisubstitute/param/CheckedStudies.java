package com.calretro.rmisubstitute.param;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/** Studies that passed a check, and the reason of each one that did not. */
public class CheckedStudies implements Serializable {
	private static final long serialVersionUID = 1L;

	public final HashSet<String> m_ok;
	public final HashMap<String, String> m_rejected;

	public CheckedStudies(HashSet<String> ok, HashMap<String, String> rejected) {
		m_ok = ok;
		m_rejected = rejected;
	}
}
