/*
 * Holds one UID with integer x and y positions, an integer angle and an ecu_no string. The getters
 * and setters are plain and do no checks, so unset ints read 0 and unset strings read null.
 */
package com.meltato.processer.entity;

public class ECU_UID_Position_Entity {
	private int xpostion;
	private int ypostion;
	private String uid;
	private int angle;
	private String ecu_no;
	
	public int getXpostion() {
		return xpostion;
	}
	public void setXpostion(int xpostion) {
		this.xpostion = xpostion;
	}
	public int getYpostion() {
		return ypostion;
	}
	public void setYpostion(int ypostion) {
		this.ypostion = ypostion;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public int getAngle() {
		return angle;
	}
	public void setAngle(int angle) {
		this.angle = angle;
	}
	public String getEcu_no() {
		return ecu_no;
	}
	public void setEcu_no(String ecu_no) {
		this.ecu_no = ecu_no;
	}
}
