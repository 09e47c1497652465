package com.calretro.rmisubstitute.param;

/** How a call treats the study lock; null ignores locks. */
public enum StudyLockMode {
	CHECK, LOCK
}
