/*
 * Mutable holder for one listed app: its icon, size in kilobytes, display name, package name and a
 * checked flag. The package name can only be set through its setter because neither constructor
 * takes it. The no-argument constructor leaves every field at its default.
 */
package com.galvolix.memory.cache;

import android.graphics.drawable.Drawable;

public class AppInfo {
	Drawable icon;
	long sizeInKB;
	String app_name;
	private String pkgName;
	/**
	 * Selection state, read through isChecked() and written through setIsChecked().
	 */
	boolean isChecked;

	public AppInfo(Drawable icon, long sizeInKB, String app_name,
			boolean isChecked) {
		this.icon = icon;
		this.sizeInKB = sizeInKB;
		this.app_name = app_name;
		this.isChecked = isChecked;

	}

	public AppInfo() {

	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public long getSizeInKB() {
		return sizeInKB;
	}

	public void setSizeInKB(long sizeInKB) {
		this.sizeInKB = sizeInKB;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public void setPkgName(String pkgName) {

		this.pkgName = pkgName;

	}

	public String getPkgName() {
		return pkgName;
	}

}
