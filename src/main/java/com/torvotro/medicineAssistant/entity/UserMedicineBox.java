/*
 * UserMedicineBox ties a user id to one medicine, by id and name, and stores that user's schedule
 * for it. The schedule covers whether taking it is compulsory, a cycle and a repeat cycle, the
 * unit, times per day, amount per dose, interval, first date and up to three times of day, plus
 * reminder and on or off switches. Several fields share names and types with Medicine, but flag
 * means something different here. Every field is plain mutable state with no validation, so the
 * code that fills the box must keep it consistent.
 */
package com.torvotro.medicineAssistant.entity;

import java.io.Serializable;
import java.sql.Time;
import java.util.Date;

/**
 * 用户药箱
 * 
 */
public class UserMedicineBox implements Serializable {

	private static final long serialVersionUID = -9170177289963882317L;

	/**
	 * 用户药箱id
	 */
	private Integer medicineBoxId;

	/**
	 * 药品id
	 */
	private Integer medicineId;

	/**
	 * 药品名称
	 */
	private String medicineName;

	/**
	 * 用户id
	 */
	private Integer userId;

	/**
	 * 是否需要强制用药，0强制用药 1非强制用药
	 */
	private Integer flag;

	/**
	 * 服药周期
	 */
	private Integer takeMedicineCycle;

	/**
	 * 日常用药量的单位：片，袋，瓶，粒，克，毫克，微克
	 */
	private String unit;

	/**
	 * 每日的服药次数
	 */
	private Integer dailyMedicationTimes;

	/**
	 * 每次服用的药量
	 */
	private Float everytimeMedicationDosage;

	/**
	 * 服药间隔时间
	 */
	private Float intervalTime;

	/**
	 * 初次服药日期
	 */
	private Date firstTime;

	/**
	 * 每日首次服药时间
	 */
	private Time dailyMedicationTime1;

	/**
	 * 每日第二次服药时间
	 */
	private Time dailyMedicationTime2;

	/**
	 * 每日第三次服药时间
	 */
	private Time dailyMedicationTime3;

	/**
	 * 是否开启服药提醒，1开启 0关闭
	 */
	private Integer remind;

	/**
	 * 是否开启服药，1开启 0 关闭
	 */
	private Integer state;

	/***
	 * 重复周期
	 */
	private Integer repeatCycle;
	
	/**
	 * 平日用量
	 */
	private Integer mecon;

	/**
	 * Leaves every field null.
	 */
	public UserMedicineBox() {
	}

	/**
	 * Presets only the owner's user id, for example to build a box that is then filled in field by
	 * field.
	 */
	public UserMedicineBox(Integer userId) {
		super();
		this.userId = userId;
	}

	public Integer getMedicineBoxId() {
		return medicineBoxId;
	}

	public void setMedicineBoxId(Integer medicineBoxId) {
		this.medicineBoxId = medicineBoxId;
	}

	public Integer getMedicineId() {
		return medicineId;
	}

	public void setMedicineId(Integer medicineId) {
		this.medicineId = medicineId;
	}

	public String getMedicineName() {
		return medicineName;
	}

	public void setMedicineName(String medicineName) {
		this.medicineName = medicineName;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	/**
	 * The polarity is the reverse of remind and state: here 0 means compulsory, while those two
	 * fields use 1 for on.
	 */
	public Integer getFlag() {
		return flag;
	}

	public void setFlag(Integer flag) {
		this.flag = flag;
	}

	public Integer getTakeMedicineCycle() {
		return takeMedicineCycle;
	}

	public void setTakeMedicineCycle(Integer takeMedicineCycle) {
		this.takeMedicineCycle = takeMedicineCycle;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Only three time-of-day slots exist, so a count above 3 has no slot for its extra times.
	 */
	public Integer getDailyMedicationTimes() {
		return dailyMedicationTimes;
	}

	public void setDailyMedicationTimes(Integer dailyMedicationTimes) {
		this.dailyMedicationTimes = dailyMedicationTimes;
	}

	public Float getEverytimeMedicationDosage() {
		return everytimeMedicationDosage;
	}

	public void setEverytimeMedicationDosage(Float everytimeMedicationDosage) {
		this.everytimeMedicationDosage = everytimeMedicationDosage;
	}

	public Float getIntervalTime() {
		return intervalTime;
	}

	public void setIntervalTime(Float intervalTime) {
		this.intervalTime = intervalTime;
	}

	public Date getFirstTime() {
		return firstTime;
	}

	/**
	 * Keeps the caller's Date reference, not a copy, so later changes to that Date object also
	 * show up here.
	 */
	public void setFirstTime(Date firstTime) {
		this.firstTime = firstTime;
	}

	/**
	 * The slots are java.sql.Time values holding a time of day, while firstTime is a full
	 * java.util.Date; any slot may be null.
	 */
	public Time getDailyMedicationTime1() {
		return dailyMedicationTime1;
	}

	public void setDailyMedicationTime1(Time dailyMedicationTime1) {
		this.dailyMedicationTime1 = dailyMedicationTime1;
	}

	public Time getDailyMedicationTime2() {
		return dailyMedicationTime2;
	}

	public void setDailyMedicationTime2(Time dailyMedicationTime2) {
		this.dailyMedicationTime2 = dailyMedicationTime2;
	}

	public Time getDailyMedicationTime3() {
		return dailyMedicationTime3;
	}

	public void setDailyMedicationTime3(Time dailyMedicationTime3) {
		this.dailyMedicationTime3 = dailyMedicationTime3;
	}

	/**
	 * 1 means on and 0 means off; no other value is rejected.
	 */
	public Integer getRemind() {
		return remind;
	}

	public void setRemind(Integer remind) {
		this.remind = remind;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Integer getRepeatCycle() {
		return repeatCycle;
	}

	public void setRepeatCycle(Integer repeatCycle) {
		this.repeatCycle = repeatCycle;
	}

	public Integer getMecon() {
		return mecon;
	}

	public void setMecon(Integer mecon) {
		this.mecon = mecon;
	}

}
