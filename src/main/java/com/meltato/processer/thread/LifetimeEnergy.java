package com.meltato.processer.thread;

/**
 * The yearly energy series of the whole lifetime (no date sent),
 * posted to PerformanceFragment.handler as what 4 with "time" and "energy" (see MonthEnergy).
 */
public class LifetimeEnergy extends MonthEnergy {

	public LifetimeEnergy(String ecuId, String filter, String access_token) {
		super(ecuId, filter, null, access_token, "energy", 4);
	}
}
