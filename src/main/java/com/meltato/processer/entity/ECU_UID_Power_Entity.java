/*
 * Holds a map from UID to an array of power strings, together with a time string and an integer
 * time count. The setter keeps the given map reference, and nothing here ties the array lengths to
 * timeCount.
 */
package com.meltato.processer.entity;

import java.util.HashMap;

public class ECU_UID_Power_Entity {
	private HashMap<String, String[]> uidpower;
	private String time;
	private int timeCount;
	public HashMap<String, String[]> getUidpower() {
		return uidpower;
	}
	public void setUidpower(HashMap<String, String[]> uidpower) {
		this.uidpower = uidpower;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public int getTimeCount() {
		return timeCount;
	}
	public void setTimeCount(int timeCount) {
		this.timeCount = timeCount;
	}
}
