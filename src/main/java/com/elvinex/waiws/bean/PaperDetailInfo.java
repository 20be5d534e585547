/*
 * Holds a paper's detail values; only HasFav and PaperFile can be read back through getters, the
 * other three only through setters.
 */
package com.elvinex.waiws.bean;

/**
 * 试卷详情（DataResource.PaperDetail 的结果）。取值未经 HandleJsonEmpty，可能是 "null"。
 */
public class PaperDetailInfo {

	boolean HasFav;

	/**
	 * Fields are package-private, so classes in the same bean package can read PackageState, PID
	 * and Title directly.
	 */
	String PackageState;

	String PaperFile;

	String PID;

	String Title;

	public boolean isHasFav() {
		return HasFav;
	}

	public void setHasFav(boolean hasFav) {
		HasFav = hasFav;
	}

	public void setPackageState(String packageState) {
		PackageState = packageState;
	}

	public String getPaperFile() {
		return PaperFile;
	}

	public void setPaperFile(String paperFile) {
		PaperFile = paperFile;
	}

	public void setPID(String pID) {
		PID = pID;
	}

	public void setTitle(String title) {
		Title = title;
	}
}
