package com.meltato.processer.thread;

/**
 * The monthly energy series of one year,
 * posted to PerformanceFragment.handler as what 3 with "time" and "energy" (see MonthEnergy).
 */
public class YearEnergy extends MonthEnergy {

	public YearEnergy(String ecuId, String filter, String date, String access_token) {
		super(ecuId, filter, date, access_token, "energy", 3);
	}
}
