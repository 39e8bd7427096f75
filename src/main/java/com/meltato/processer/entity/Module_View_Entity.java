/*
 * Holds five strings named for an ECU id, a group view id and name, a system id and an ECU config
 * order id. Each getter returns the stored value and each setter replaces it with no validation,
 * so every field stays null until its setter runs.
 */
package com.meltato.processer.entity;

public class Module_View_Entity {
	private String ecu_id;
	private String group_view_id;
	private String group_view_name;
	private String system_id;
	private String ecu_cfg_order_id;
	
	public String getEcu_id() {
		return ecu_id;
	}
	public void setEcu_id(String ecu_id) {
		this.ecu_id = ecu_id;
	}
	public String getGroup_view_id() {
		return group_view_id;
	}
	public void setGroup_view_id(String group_view_id) {
		this.group_view_id = group_view_id;
	}
	public String getGroup_view_name() {
		return group_view_name;
	}
	public void setGroup_view_name(String group_view_name) {
		this.group_view_name = group_view_name;
	}
	public String getSystem_id() {
		return system_id;
	}
	public void setSystem_id(String system_id) {
		this.system_id = system_id;
	}
	public String getEcu_cfg_order_id() {
		return ecu_cfg_order_id;
	}
	public void setEcu_cfg_order_id(String ecu_cfg_order_id) {
		this.ecu_cfg_order_id = ecu_cfg_order_id;
	}
}
