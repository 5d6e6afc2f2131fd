/*
 * Doctor is a serializable user record that adds hospital, department, title and duty references
 * plus two free-text strings to the fields it gets from User; every field is plain mutable state,
 * set through constructors or setters and read back unchanged.
 */
package com.torvotro.medicineAssistant.entity;

import java.io.Serializable;

/**
 * 医生
 *
 */
public class Doctor extends User implements Serializable {

	private static final long serialVersionUID = 4385745452752977820L;

	/**
	 * 所在医院
	 */
	private Hospital hospital;

	/**
	 * 所在科室
	 */
	private Department department;

	/**
	 * 职称
	 */
	private Title title;

	/**
	 * 职务
	 */
	private Duty duty;

	/**
	 * 专业排名
	 */
	private String honor;

	/**
	 * 擅长
	 */
	private String adept;
	
	/**
	 * Fills in only the inherited user id, through User's setter, so every doctor-specific field
	 * stays null until set.
	 */
	public Doctor(Integer userId) {
		this.setUserId(userId);
	}

	public Doctor() {
		super();
	}

	/**
	 * Leaves honor and adept null; the no-argument User constructor still runs implicitly even
	 * though super() is not written.
	 */
	public Doctor(Hospital hospital, Department department, Title title,
			Duty duty) {
		this.hospital = hospital;
		this.department = department;
		this.title = title;
		this.duty = duty;
	}

	/**
	 * The only constructor that sets all six doctor fields at once; the inherited user fields keep
	 * whatever User's no-argument constructor gives them.
	 */
	public Doctor(Hospital hospital, Department department, Title title,
			Duty duty, String honor, String adept) {
		super();
		this.hospital = hospital;
		this.department = department;
		this.title = title;
		this.duty = duty;
		this.honor = honor;
		this.adept = adept;
	}

	public Hospital getHospital() {
		return hospital;
	}

	public void setHospital(Hospital hospital) {
		this.hospital = hospital;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public Title getTitle() {
		return title;
	}

	public void setTitle(Title title) {
		this.title = title;
	}

	public Duty getDuty() {
		return duty;
	}

	public void setDuty(Duty duty) {
		this.duty = duty;
	}

	public String getHonor() {
		return honor;
	}

	public void setHonor(String honor) {
		this.honor = honor;
	}

	public String getAdept() {
		return adept;
	}

	public void setAdept(String adept) {
		this.adept = adept;
	}

}
