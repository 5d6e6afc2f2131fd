package com.torvotro.medicineAssistant.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户
 */
public class User implements Serializable {

	/**
	 * Fixed so serialized instances stay readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Integer, so an unset id stays null.
	 */
	private Integer userId;
	/** 登录账号 */
	private String loginCode;
	/** 昵称 */
	private String nickname;
	/** 姓名 */
	private String name;
	/** 男/女 */
	private String sex;
	/** 手机 */
	private String mobile;
	/** 头像名，对应assets/avatar/<avatar>.png */
	private String avatar;
	/** 出生日期 */
	private Date birthdate;
	/** 发病日期 */
	private Date illDate;
	/** 1:患者 2:医生 3:护士 */
	private Integer type;
	/** 见State */
	private Short state;
	/** 就诊医院 */
	private Hospital seeHospital;
	/** 主治医生 */
	private Doctor seeDoctor;
	/** 所患疾病 */
	private Disease disease;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getLoginCode() {
		return loginCode;
	}

	public void setLoginCode(String loginCode) {
		this.loginCode = loginCode;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public Date getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public Date getIllDate() {
		return illDate;
	}

	public void setIllDate(Date illDate) {
		this.illDate = illDate;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * A Short, while State.getValue() returns an Integer, so Short.equals(Integer) is always
	 * false. Compare by intValue() instead.
	 */
	public Short getState() {
		return state;
	}

	public void setState(Short state) {
		this.state = state;
	}

	public Hospital getSeeHospital() {
		return seeHospital;
	}

	public void setSeeHospital(Hospital seeHospital) {
		this.seeHospital = seeHospital;
	}

	public Doctor getSeeDoctor() {
		return seeDoctor;
	}

	public void setSeeDoctor(Doctor seeDoctor) {
		this.seeDoctor = seeDoctor;
	}

	public Disease getDisease() {
		return disease;
	}

	public void setDisease(Disease disease) {
		this.disease = disease;
	}

	/** 用户状态 */
	public enum State {
		/**
		 * Stored in User.state as the number 1.
		 */
		ACTIVATED(1);

		private final Integer value;

		State(Integer value) {
			this.value = value;
		}

		/**
		 * Compare with User.state by intValue(), not equals, because the types differ.
		 */
		public Integer getValue() {
			return value;
		}
	}
}
