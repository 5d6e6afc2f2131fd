package com.torvotro.medicineAssistant.entity;

import java.io.Serializable;

/**
 * 职称
 */
public class Title implements Serializable {

	/**
	 * Fixed so serialized instances stay readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
