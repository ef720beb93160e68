/*
 * Holds one medicine line of a record: name, count, usage, description and the id of the record it
 * belongs to. All values are strings stored without checks, so the count stays text. Serializable
 * lets the object be passed whole, for example through an Intent or a Bundle.
 */
package com.sellalor.pocketdoctor.model;

import java.io.Serializable;

public class MedicineInfo implements Serializable {
	private String medicineName;// 药品名称
	private String medicineCount;// 药品数量
	private String medicineUsage;// 药品用法
	private String medicineDesc;// 药品描述
	/**
	 * Links this medicine to its record; the setter takes it under the parameter name id.
	 */
	private String recordId;
	
	public String getRecordId() {
		return recordId;
	}
	public void setRecordId(String id) {
		this.recordId = id;
	}
	public String getMedicineName() {
		return medicineName;
	}
	public void setMedicineName(String medicineName) {
		this.medicineName = medicineName;
	}
	public String getMedicineCount() {
		return medicineCount;
	}
	public void setMedicineCount(String count) {
		this.medicineCount = count;
	}
	public String getMedicineUsage() {
		return medicineUsage;
	}
	public void setMedicineUsage(String usage) {
		this.medicineUsage = usage;
	}
	public String getMedicineDesc() {
		return medicineDesc;
	}
	public void setMedicineDesc(String medicineDesc) {
		this.medicineDesc = medicineDesc;
	}
}
