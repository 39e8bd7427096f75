package com.meltato.processer.thread;

/**
 * The power series of one day,
 * posted to PerformanceFragment.handler as what 1 with "time" and "power" (see MonthEnergy).
 */
public class DayPower extends MonthEnergy {

	public DayPower(String ecuId, String filter, String date, String access_token) {
		super(ecuId, filter, date, access_token, "power", 1);
	}
}
