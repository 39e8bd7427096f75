/*
 * Pairs a country with its list of area names. area starts as an empty list, so getArea returns
 * non-null unless setArea(null) is called.
 */
package com.lorsator.emapp.po;

import java.util.ArrayList;
import java.util.List;

public class PriceAreaPo {
	private String country;

	private List<String> area = new ArrayList<String>();

	public List<String> getArea() {
		return area;
	}

	public String getCountry() {
		return country;
	}

	public void setArea(List<String> area) {
		this.area = area;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
