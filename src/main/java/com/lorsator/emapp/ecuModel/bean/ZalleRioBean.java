/*
 * Holds one zalleRio entry together with the country and continent it belongs to, each level as a
 * code, a name and an int options value. There are no setters, so every value is fixed by the
 * constructor that built the bean, and toString returns only the zalleRio code.
 */
package com.lorsator.emapp.ecuModel.bean;

import androidx.annotation.NonNull;

public class ZalleRioBean {

	private int continentsOptions;
	
	private String continentsCode;

	private String continentsName;
	
	private int countryOptions;
	
	private String countryCode;

	private String countryName;
	
	private int zalleRioOptions;

	private String zalleRioCode;
	
	private String zalleRioName;



	public ZalleRioBean() {
		continentsCode = "";
		continentsName = "";
		countryCode = "";
		countryName = "";
		zalleRioCode = "";
		zalleRioName = "";
		continentsOptions = 0;
		countryOptions = 0;
		zalleRioOptions = 0;
	}

	/**
	 * Arguments run from zalleRio to country to continent, each given as code, name, options. This
	 * differs from the field declaration order, so callers must follow this parameter list.
	 */
	public ZalleRioBean(String zalleRioCode, String zalleRioName, int zalleRioOptions, String countryCode,
			String countryName, int countryOptions, String continentsCode, String continentsName,
			int continentsOptions) {
		super();
		this.continentsCode = continentsCode;
		this.continentsName = continentsName;
		this.countryCode = countryCode;
		this.countryName = countryName;
		this.zalleRioCode = zalleRioCode;
		this.zalleRioName = zalleRioName;
		this.continentsOptions = continentsOptions;
		this.countryOptions = countryOptions;
		this.zalleRioOptions = zalleRioOptions;
	}

	/**
	 * Only the zalleRio code and the country and continent names are set. Every other string is
	 * empty and every options value is 0.
	 */
	public ZalleRioBean(String zalleRioCode, String countryName, String continentsName) {
		this.countryCode = "";
		this.zalleRioCode = zalleRioCode;
		this.zalleRioName = "";
		this.countryName = countryName;
		this.continentsCode = "";
		this.continentsName = continentsName;
		this.continentsOptions = 0;
		this.countryOptions = 0;
		this.zalleRioOptions = 0;
	}

	public String getContinentsCode() {
		return continentsCode;
	}

	public String getContinentsName() {
		return continentsName;
	}

	public int getContinentsOptions() {
		return continentsOptions;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public int getCountryOptions() {
		return countryOptions;
	}
	public String getZalleRioCode() {
		return zalleRioCode;
	}
	
	public String getZalleRioName() {
		return zalleRioName;
	}

	public int getZalleRioOptions() {
		return zalleRioOptions;
	}

	@NonNull
	@Override
	public String toString() {
		return zalleRioCode;
	}
}
