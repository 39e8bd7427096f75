/*
 * Two skin constants whose toString returns the associated apk file name.
 */
package com.lorsator.emapp.po;

public enum Skin {
	White("skin-white.apk"), Black("skin-black.apk");
	private String name;

	private Skin(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
