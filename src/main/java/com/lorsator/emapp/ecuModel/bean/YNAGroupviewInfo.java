/*
 * Describes one group view: its id, name, an ecudevid string, linenum and rownum values, an angle
 * and a type, with a getter and setter for each.
 */
package com.lorsator.emapp.ecuModel.bean;

public class YNAGroupviewInfo {
	
	/**
	 * This is a boxed Long, so it stays null after the no-argument constructor, and unboxing it
	 * then throws NullPointerException. YNAInverterInfo keeps its groupviewid as an int.
	 */
	private Long groupviewid;
	
	private String name;
	
	private String ecudevid;
	
	private int linenum;

	private int rownum;

	private int angle;

	private int type;

	/**
	 * Every field except groupviewid starts empty or zero, apart from type, which defaults to 1.
	 */
	public YNAGroupviewInfo() {
		name = "";
		ecudevid = "";
		linenum = 0;
		rownum = 0;
		angle = 0;
		type = 1;
	}

	public YNAGroupviewInfo(Long groupviewid,String name,String ecudevid, int linenum, int rownum, int angle,
			int type) {
		super();
		this.groupviewid = groupviewid;
		this.name = name;
		this.ecudevid = ecudevid;
		this.linenum = linenum;
		this.rownum = rownum;
		this.angle = angle;
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public String getEcudevid() {
		return ecudevid;
	}	
	public int getType() {
		return type;
	}

	public int getAngle() {
		return angle;
	}

	
	public int getRownum() {
		return rownum;
	}
	
	public int getLinenum() {
		return linenum;
	}
	public Long getGroupviewid() {
		return groupviewid;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public void setEcudevid(String ecudevid) {
		this.ecudevid = ecudevid;
	}

	public void setGroupviewid(Long groupviewid) {
		this.groupviewid = groupviewid;
	}

	public void setLinenum(int linenum) {
		this.linenum = linenum;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRownum(int rownum) {
		this.rownum = rownum;
	}

	public void setType(int type) {
		this.type = type;
	}

}
