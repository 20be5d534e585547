/*
 * Wiki entry record with body, title, content type, VIP flag, IDs, page number and creation time,
 * plus an isSelected flag. All fields are private with plain accessors.
 */
package com.elvinex.waiws.bean;

public class WikiInfo {

	private String CreateTime;

	/**
	 * Boxed Boolean, so it is null until setIsSelected runs, and unboxing it in a condition before
	 * then throws NullPointerException.
	 */
	private Boolean isSelected;
	
	private String PageNumber;

	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * ParentID is declared after these accessors; field order does not matter to Java, so they
	 * compile as written.
	 */
	public String getParentID() {
		return ParentID;
	}

	public void setParentID(String parentID) {
		ParentID = parentID;
	}

	//母标签ID
	private String ParentID;
	
	private String Body;
	
	private String Wiki_ID;
	
	/**
	 * Text, not a Boolean like isSelected, so it is tested by string comparison.
	 */
	private String IsVip;
	
	private String ContentType;

	private String Title;

	private String WCID;

	public String getBody() {
		return Body;
	}

	public void setBody(String body) {
		Body = body;
	}

	public String getWiki_ID() {
		return Wiki_ID;
	}

	public void setWiki_ID(String wiki_ID) {
		Wiki_ID = wiki_ID;
	}


	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}

	public String getIsVip() {
		return IsVip;
	}

	public void setIsVip(String isVip) {
		IsVip = isVip;
	}

	public String getContentType() {
		return ContentType;
	}

	public void setContentType(String contentType) {
		ContentType = contentType;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getWCID() {
		return WCID;
	}

	public void setWCID(String wCID) {
		WCID = wCID;
	}

	public String getPageNumber() {
		return PageNumber;
	}

	public void setPageNumber(String pageNumber) {
		PageNumber = pageNumber;
	}

	
}
