/*
 * Mutable holder for one view entry, made of four string identifiers and two int codes, with plain
 * getters and setters and a text form for logging.
 */
package com.lorsator.emapp.po;

public class ViewOutline {
	private String systemId;
	private String viewInfoId;
	private String infoId;
	private String ecuId;
	/**
	 * viewType and type are unconstrained ints that stay 0 until they are set.
	 */
	private int viewType;
	private int type;

	public String getEcuId() {
		return ecuId;
	}

	public String getInfoId() {
		return infoId;
	}

	public String getSystemId() {
		return systemId;
	}

	public int getType() {
		return type;
	}

	public String getViewInfoId() {
		return viewInfoId;
	}

	public int getViewType() {
		return viewType;
	}

	public void setEcuId(String ecuId) {
		this.ecuId = ecuId;
	}

	public void setInfoId(String infoId) {
		this.infoId = infoId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setViewInfoId(String viewInfoId) {
		this.viewInfoId = viewInfoId;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	@Override
	public String toString() {
		// The int fields are wrapped in single quotes like strings, so a viewType of 3 prints as
		// viewType='3'.
		return "ViewOutline{" +
				"systemId='" + systemId + '\'' +
				", viewInfoId='" + viewInfoId + '\'' +
				", infoId='" + infoId + '\'' +
				", viewType='" + viewType + '\'' +
				", type='" + type + '\'' +
				'}';
	}
}
