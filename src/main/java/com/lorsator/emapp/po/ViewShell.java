/*
 * Mutable holder for three string values, with plain getters and setters and a text form for
 * logging.
 */
package com.lorsator.emapp.po;

public class ViewShell {
	private String rsd2;
	private String detail;
	private String appendModule;

	public String getAppendModule() {
		return appendModule;
	}

	public String getDetail() {
		return detail;
	}

	public String getRsd2() {
		return rsd2;
	}

	public void setAppendModule(String appendModule) {
		this.appendModule = appendModule;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setRsd2(String rsd2) {
		this.rsd2 = rsd2;
	}

	@Override
	public String toString() {
		// Each value is quoted, so a null detail prints as detail='null'.
		return "ViewShell{" +
				"rsd2='" + rsd2 + '\'' +
				", detail='" + detail + '\'' +
				", appendModule='" + appendModule + '\'' +
				'}';
	}
}
