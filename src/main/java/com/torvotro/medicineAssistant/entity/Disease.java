package com.torvotro.medicineAssistant.entity;

import java.io.Serializable;

/**
 * 疾病
 */
public class Disease implements Serializable {

	/**
	 * Fixed so serialized instances stay readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Integer, so an unset id stays null.
	 */
	private Integer diseaseId;
	private String name;
	/** 所属科室 */
	private Department department;

	public Integer getDiseaseId() {
		return diseaseId;
	}

	public void setDiseaseId(Integer diseaseId) {
		this.diseaseId = diseaseId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}
}
