/*
 * Describes one inverter entry and where it sits: its id, inverterdevid, the groupviewid it links
 * to, a channel string, x and y positions and a vertical value, each with a getter and setter.
 */
package com.lorsator.emapp.ecuModel.bean;

public class YNAInverterInfo {

	/**
	 * This is boxed, so it is null after the no-argument constructor until setId or the full
	 * constructor supplies a value.
	 */
	private Long id;

	private String inverterdevid;

	/**
	 * This is a primitive int that defaults to 0, while YNAGroupviewInfo holds groupviewid as a
	 * Long. Comparing the two needs unboxing or widening.
	 */
	private int groupviewid;

	private String channel;

	private int xposition;

	private int yposition;

	private int vertical;

	public YNAInverterInfo() {
		inverterdevid = "";
		groupviewid = 0;
		channel = "";
		xposition = 0;
		yposition = 0;
		vertical = 0;
	}
	public YNAInverterInfo(Long id,String inverterdevid,int groupviewid,String channel,int xposition,int yposition,int vertical) {
		super();
		this.id = id;
		this.inverterdevid = inverterdevid;
		this.groupviewid = groupviewid;
		this.channel = channel;
		this.xposition = xposition;
		this.yposition = yposition;
		this.vertical = vertical;
	}
	
	public String getChannel() {
		return channel;
	}
	public int getGroupviewid() {
		return groupviewid;
	}
	public Long getId() {
		return id;
	}
	public String getInverterdevid() {
		return inverterdevid;
	}
	public int getVertical() {
		return vertical;
	}
	public int getXposition() {
		return xposition;
	}
	public int getYposition() {
		return yposition;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setGroupviewid(int groupviewid) {
		this.groupviewid = groupviewid;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setInverterdevid(String inverterdevid) {
		this.inverterdevid = inverterdevid;
	}

	public void setVertical(int vertical) {
		this.vertical = vertical;
	}

	public void setXposition(int xposition) {
		this.xposition = xposition;
	}

	public void setYposition(int yposition) {
		this.yposition = yposition;
	}
}
