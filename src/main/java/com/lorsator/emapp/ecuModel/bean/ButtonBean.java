/*
 * Holds the display and behaviour settings of one button: its icon resource, label, number,
 * visibility, clickability, rotation and two string tags. A label is either given directly or
 * resolved once from a string resource id in the current app language. Icon, label and number are
 * fixed after construction, while the other five values have setters.
 */
package com.lorsator.emapp.ecuModel.bean;

import com.lorsator.emapp.BaseApplication;

import app.util.AppUtils;

public class ButtonBean {

	private int drawable;

	private String name;

	private int number;

	private boolean visibleFlag;

	private boolean buttonClick;

	private float buttonRotation;

	private String buttonAttr;

	private String buttonSort;


	/**
	 * Defaults give a visible, clickable, unrotated button with an empty label, drawable 0, number
	 * 0, attribute "content" and sort "inverterConfig".
	 */
	public ButtonBean() {
		name = "";
		drawable = 0;
		number =0;
		visibleFlag = true;
		buttonAttr = "content";
		buttonClick = true;
		buttonRotation = 0;
		buttonSort = "inverterConfig";
	}

	/**
	 * Here name is a string resource id. It is looked up once in resources built for the current
	 * app language, so a later language change does not relabel an existing bean.
	 */
	public ButtonBean(int number,int name, int drawable,boolean visibleFlag,String buttonAttr ,boolean buttonClick,float buttonRotation,String buttonSort) {
		this.number = number;
		this.name = AppUtils.createLocalizedResources(BaseApplication.getLanguage()).getString(name);
		this.drawable = drawable;
		this.visibleFlag = visibleFlag;
		this.buttonAttr = buttonAttr;
		this.buttonClick = buttonClick;
		this.buttonRotation = buttonRotation;
		this.buttonSort = buttonSort;
	}
	public ButtonBean(int number,String name, int drawable,boolean visibleFlag,String buttonAttr ,boolean buttonClick,float buttonRotation,String buttonSort) {
		this.number = number;
		this.name = name;
		this.drawable = drawable;
		this.visibleFlag = visibleFlag;
		this.buttonAttr = buttonAttr;
		this.buttonClick = buttonClick;
		this.buttonRotation = buttonRotation;
		this.buttonSort = buttonSort;
	}

	public int getDrawable() {
		return drawable;
	}

	public String getName() {
		return name;
	}

	public int getNumber() {
		return number;
	}

	public boolean getVisibleFlag() {
		return visibleFlag;
	}
	public String getButtonAttr() {
		return buttonAttr;
	}

	public boolean getButtonClick() { return  buttonClick; }

	public float getButtonRotation() {
		return buttonRotation;
	}

	public String getButtonSort() {
		return buttonSort;
	}

	public void setButtonAttr(String buttonAttr) {
		this.buttonAttr = buttonAttr;
	}

	public void setButtonClick(boolean buttonClick) {
		this.buttonClick = buttonClick;
	}

	public void setButtonRotation(float buttonRotation) {
		this.buttonRotation = buttonRotation;
	}

	public void setVisibleFlag(boolean visibleFlag) {
		this.visibleFlag = visibleFlag;
	}

	public void setButtonSort(String buttonSort) {
		this.buttonSort = buttonSort;
	}

}
