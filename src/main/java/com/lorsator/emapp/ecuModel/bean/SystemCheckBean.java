/*
 * Carries warning data from a system check: two lists of string maps, one for ECU warnings and one
 * for inverter warnings, plus one map of warning flags.
 */
package com.lorsator.emapp.ecuModel.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemCheckBean {
	
	private List<Map<String, String>> listEcuWarningInfo;

	private List<Map<String, String>> listInverterWarningInfo;

	private Map<String, String> mapWarningFlagInfo;
	
	public SystemCheckBean() {
		listEcuWarningInfo = new ArrayList<>();
		listInverterWarningInfo = new ArrayList<>();
		mapWarningFlagInfo = new HashMap<>();
	}
	
	/**
	 * The three arguments are stored as given and replace the empty collections made just before.
	 * The getters therefore return the caller's own objects, and a null argument makes its getter
	 * return null.
	 */
	public SystemCheckBean(List<Map<String, String>> mListEcu,List<Map<String, String>> mListInverter,Map<String, String> mapWarningFlag) {
		listEcuWarningInfo = new ArrayList<>();
		listInverterWarningInfo = new ArrayList<>();
		mapWarningFlagInfo = new HashMap<>();

		this.mapWarningFlagInfo = mapWarningFlag;
		this.listInverterWarningInfo = mListInverter;
		this.listEcuWarningInfo = mListEcu;
	}

	public List<Map<String, String>> getEcuWarningInfo() {
		return listEcuWarningInfo;
	}
	public List<Map<String, String>> getInverterWarningInfo() {
		return listInverterWarningInfo;
	}
	public Map<String, String> getWarningFlagInfo() {
		return mapWarningFlagInfo;
	}
}
