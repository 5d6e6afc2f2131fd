/*
 * Medicine holds one medicine's dosing data as boxed values: a type key, a flag for prescription
 * and raw-material status, the daily unit and cap, times per day, amount per dose, interval, and
 * an initial dosage with an increase rate for each of three severity levels (mild, middle,
 * serious). The class only stores and returns these values; it runs no validation and no
 * calculation. Because every numeric field is boxed, any of them may be null, and callers that
 * unbox one must check for null first.
 */
package com.torvotro.medicineAssistant.entity;

import java.io.Serializable;

/**
 * 药品
 * 
 */
public class Medicine implements Serializable {

	private static final long serialVersionUID = 1823691298611353554L;

	/**
	 * 药品id
	 */
	private Integer medicineId;

	/**
	 * 药品名称
	 */
	private String medicineName;

	/**
	 * 0:非处方药(非原料药品) 1:处方药(非原料药品) 2:非处方药(原料药品) 3:处方药(原料药品)
	 */
	private Integer flag;

	/**
	 * 日常用药量的单位：片，袋，瓶，粒，克，毫克，微克
	 */
	private String unit;

	/**
	 * 轻度就诊初始药量
	 */
	private Float mildInitialDosage;

	/**
	 * 每日用药上限
	 */
	private Float dailyMaxDosage;

	/**
	 * 药品类型表的主键
	 */
	private Integer medicineTypeId;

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
	 * 中度就诊初始药量
	 */
	private Float middleInitialDosage;

	/**
	 * 轻度药量递增率
	 */
	private Float mildMedicineRate;

	/**
	 * 中度药量递增率
	 */
	private Float middleMedicineRate;

	/**
	 * 重度就诊初始药量
	 */
	private Float seriousInitialDosage;

	/**
	 * 重度药量递增率
	 */
	private Float seriousMedicineRate;
	
	/**
	 * 平日用量
	 */
	private Integer mecon;

	/**
	 * Leaves every field null, including the id.
	 */
	public Medicine() {
		super();
	}

	/**
	 * Sets only the type key and leaves every other field null.
	 */
	public Medicine(Integer medicineTypeId) {
		super();
		this.medicineTypeId = medicineTypeId;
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

	/**
	 * Values 0 to 3 follow a two-part code: odd values are prescription and values of 2 or more
	 * are raw material, so 3 means a prescription raw material and 2 means a non-prescription raw
	 * material.
	 */
	public Integer getFlag() {
		return flag;
	}

	/**
	 * Stores the value as given; no check keeps it inside 0 to 3.
	 */
	public void setFlag(Integer flag) {
		this.flag = flag;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Mild, middle and serious each have their own initial dosage and rate getters; nothing here
	 * links the three levels or compares them with the daily cap.
	 */
	public Float getMildInitialDosage() {
		return mildInitialDosage;
	}

	public void setMildInitialDosage(Float mildInitialDosage) {
		this.mildInitialDosage = mildInitialDosage;
	}

	/**
	 * Returned as stored; this class never compares it against per-dose amount times daily count.
	 */
	public Float getDailyMaxDosage() {
		return dailyMaxDosage;
	}

	public void setDailyMaxDosage(Float dailyMaxDosage) {
		this.dailyMaxDosage = dailyMaxDosage;
	}

	public Integer getMedicineTypeId() {
		return medicineTypeId;
	}

	public void setMedicineTypeId(Integer medicineTypeId) {
		this.medicineTypeId = medicineTypeId;
	}

	public Integer getDailyMedicationTimes() {
		return dailyMedicationTimes;
	}

	public void setDailyMedicationTimes(Integer dailyMedicationTimes) {
		this.dailyMedicationTimes = dailyMedicationTimes;
	}

	/**
	 * The amount per dose is a Float, while the daily count is an Integer, so a product such as 2
	 * times 0.5 is computed by the caller.
	 */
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

	public Float getMildMedicineRate() {
		return mildMedicineRate;
	}

	public void setMildMedicineRate(Float mildMedicineRate) {
		this.mildMedicineRate = mildMedicineRate;
	}

	public Float getMiddleInitialDosage() {
		return middleInitialDosage;
	}

	public void setMiddleInitialDosage(Float middleInitialDosage) {
		this.middleInitialDosage = middleInitialDosage;
	}

	public Float getMiddleMedicineRate() {
		return middleMedicineRate;
	}

	public void setMiddleMedicineRate(Float middleMedicineRate) {
		this.middleMedicineRate = middleMedicineRate;
	}

	public Float getSeriousInitialDosage() {
		return seriousInitialDosage;
	}

	public void setSeriousInitialDosage(Float seriousInitialDosage) {
		this.seriousInitialDosage = seriousInitialDosage;
	}

	public Float getSeriousMedicineRate() {
		return seriousMedicineRate;
	}

	public void setSeriousMedicineRate(Float seriousMedicineRate) {
		this.seriousMedicineRate = seriousMedicineRate;
	}

	/**
	 * Unlike the other quantity fields, this one is an Integer, so it holds no fractional amounts.
	 */
	public Integer getMecon() {
		return mecon;
	}

	public void setMecon(Integer mecon) {
		this.mecon = mecon;
	}

}
