/*
 * Carries a time list string and a map from UID to energy value string; the setters store the
 * given references as they are, and the getters return them unchanged, with no copying or checks.
 */
package com.meltato.processer.entity;

import java.util.HashMap;

public class ECU_UID_Energy_Entity {
	private String timeList;
	private HashMap<String, String> uidEnergy;
	public String getTimeList() {
		return timeList;
	}
	public void setTimeList(String timeList) {
		this.timeList = timeList;
	}
	public HashMap<String, String> getUidEnergy() {
		return uidEnergy;
	}
	public void setUidEnergy(HashMap<String, String> uidEnergy) {
		this.uidEnergy = uidEnergy;
	}
	
}
