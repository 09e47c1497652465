package com.calretro.rmisubstitute.param.lists;

import java.io.Serializable;

/** Names a list: its type, the owner and the list name. */
public class ListParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private String type;
	private String userid;
	private String name;

	public ListParam(String type, String userid, String name) {
		this.type = type;
		this.userid = userid;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getUserid() {
		return userid;
	}

	public String getName() {
		return name;
	}
}
