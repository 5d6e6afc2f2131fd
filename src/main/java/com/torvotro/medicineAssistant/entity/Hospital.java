package com.torvotro.medicineAssistant.entity;

import java.io.Serializable;

/**
 * 医院
 */
public class Hospital implements Serializable {

	/**
	 * Fixed so serialized instances stay readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Integer, so an unset id stays null.
	 */
	private Integer hospitalId;
	private String name;

	public Integer getHospitalId() {
		return hospitalId;
	}

	public void setHospitalId(Integer hospitalId) {
		this.hospitalId = hospitalId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
