package com.calretro.rmisubstitute.param.checkintegrity;

/** The ownership state of a study on a device. */
public enum OwnerStatus {
	OWNER, STAGED, PARENTSTAGED, REFERENCE, MISSING
}
