/*
 * Category record holding its name, its own ID, its parent's ID, and counts of courses, wiki
 * entries and papers. Fields are public, so the getters and setters are optional.
 */
package com.elvinex.waiws.bean;

public class CategoryInfo {

	public String Name;

	public int CourseCnt;

	/**
	 * Holds another category's ID, linking this one to its parent.
	 */
	public int ParentID;

	public int WikiCnt;

	public int PaperCnt;

	public int ID;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public int getCourseCnt() {
		return CourseCnt;
	}

	public void setCourseCnt(int courseCnt) {
		CourseCnt = courseCnt;
	}

	public int getParentID() {
		return ParentID;
	}

	public void setParentID(int parentID) {
		ParentID = parentID;
	}

	public int getWikiCnt() {
		return WikiCnt;
	}

	public void setWikiCnt(int wikiCnt) {
		WikiCnt = wikiCnt;
	}

	public int getPaperCnt() {
		return PaperCnt;
	}

	public void setPaperCnt(int paperCnt) {
		PaperCnt = paperCnt;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}
}
