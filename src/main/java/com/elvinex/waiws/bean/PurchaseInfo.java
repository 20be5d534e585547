/*
 * Purchase option record whose fields are all private Strings, reached only through getters and
 * setters. It is Serializable, so it can travel as an Intent or Bundle extra between activities.
 * No serialVersionUID is declared, so the runtime derives one from the class shape; adding,
 * removing or retyping a field changes that value and makes previously serialised copies fail to
 * read.
 */
package com.elvinex.waiws.bean;

import java.io.Serializable;

public class PurchaseInfo implements Serializable{

	private String Section;
	
	/**
	 * Money, TimeExpire and TimeType are text, so any arithmetic or date handling needs parsing
	 * first.
	 */
	private String Money;
	
	/**
	 * A single String, not a list of PurchaseInfo.
	 */
	private String SubPurchaseItem;
	
	private String GroupID;
	
	private String AppleProductID;
	
	private String DisplayName;
	
	private String AgreeInfoID;
	
	private String PurchaseType;
	
	private String PlatformType;
	
	private String Name;
	
	/**
	 * AgreeNeed and AgreeInfoID are separate values; nothing in this class ties one to the other.
	 */
	private String AgreeNeed;
	
	private String TimeType;
	
	private String ID;
	
	private String TimeExpire;
	
	private String DesText;

	public String getTimeExpire() {
		return TimeExpire;
	}

	public void setTimeExpire(String timeExpire) {
		TimeExpire = timeExpire;
	}

	public String getMoney() {
		return Money;
	}

	public void setMoney(String money) {
		Money = money;
	}

	public String getDesText() {
		return DesText;
	}

	public void setDesText(String desText) {
		DesText = desText;
	}

	public String getSubPurchaseItem() {
		return SubPurchaseItem;
	}

	public void setSubPurchaseItem(String subPurchaseItem) {
		SubPurchaseItem = subPurchaseItem;
	}

	public String getGroupID() {
		return GroupID;
	}

	public void setGroupID(String groupID) {
		GroupID = groupID;
	}

	public String getAppleProductID() {
		return AppleProductID;
	}

	public void setAppleProductID(String appleProductID) {
		AppleProductID = appleProductID;
	}

	public String getDisplayName() {
		return DisplayName;
	}

	public void setDisplayName(String displayName) {
		DisplayName = displayName;
	}

	public String getAgreeInfoID() {
		return AgreeInfoID;
	}

	public void setAgreeInfoID(String agreeInfoID) {
		AgreeInfoID = agreeInfoID;
	}

	public String getPurchaseType() {
		return PurchaseType;
	}

	public void setPurchaseType(String purchaseType) {
		PurchaseType = purchaseType;
	}

	public String getPlatformType() {
		return PlatformType;
	}

	public void setPlatformType(String platformType) {
		PlatformType = platformType;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getAgreeNeed() {
		return AgreeNeed;
	}

	public void setAgreeNeed(String agreeNeed) {
		AgreeNeed = agreeNeed;
	}

	public String getTimeType() {
		return TimeType;
	}

	public void setTimeType(String timeType) {
		TimeType = timeType;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getSection() {
		return Section;
	}

	public void setSection(String section) {
		Section = section;
	}
	
	
}
