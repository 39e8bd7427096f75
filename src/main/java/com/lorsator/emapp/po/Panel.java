/*
 * Plain bean for a panel record: seven string fields, each with a getter and setter and no checks,
 * all null until set.
 */
package com.lorsator.emapp.po;

public class Panel {
	private String company;
	private String stc;
	private String systemId;
	private String model;
	private String type;
	private String panelName;
	private String panelSign;
	/**
	 * Getters return whatever was last set, or null for fields never set.
	 */
	public String getCompany() {
		return company;
	}
	public String getModel() {
		return model;
	}
	public String getPanelName() {
		return panelName;
	}
	public String getPanelSign() {
		return panelSign;
	}
	public String getStc() {
		return stc;
	}
	public String getSystemId() {
		return systemId;
	}
	public String getType() {
		return type;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public void setPanelName(String panelName) {
		this.panelName = panelName;
	}
	public void setPanelSign(String panelSign) {
		this.panelSign = panelSign;
	}
	public void setStc(String stc) {
		this.stc = stc;
	}
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * The string form lists six fields and leaves out panelSign, so two panels differing only in
	 * panelSign print the same.
	 */
	@Override
	public String toString() {
		return "Panel{" +
				"company='" + company + '\'' +
				", stc='" + stc + '\'' +
				", systemId='" + systemId + '\'' +
				", model='" + model + '\'' +
				", type='" + type + '\'' +
				", panelName='" + panelName + '\'' +
				'}';
	}
}
