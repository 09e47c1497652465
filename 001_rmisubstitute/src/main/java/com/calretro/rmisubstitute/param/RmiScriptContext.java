package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/** The script context a call is made from; passed through to the phonebook. */
public class RmiScriptContext implements Serializable {
	private static final long serialVersionUID = 1L;
}
