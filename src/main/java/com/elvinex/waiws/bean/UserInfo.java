/*
 * Profile record for one user: account and login data, personal and job details, VIP status,
 * balance, invitation links and uploaded file names. Every field is a private String with a plain
 * getter and setter, none is final and there is no constructor, so each value starts as null and
 * stays null until its setter runs. Numeric-looking and time fields are text too, so callers must
 * parse them before doing arithmetic or comparing dates.
 */
package com.elvinex.waiws.bean;

public class UserInfo {

	private String NickName;
	
	/**
	 * ExpressCount, InviteCount and TotalRegistDays are counts stored as text; an unset count is
	 * null, not "0".
	 */
	private String ExpressCount;
	
	private String InviteCount;
	
	/**
	 * CityID, RoleID, StudyLevelID and TargetCatID are IDs kept as text, so comparing them with
	 * int IDs such as CategoryInfo.ID needs conversion.
	 */
	private String CityID;
	
	/**
	 * LastLogonTime, CreateTime, ModifyTime, Birthday and VipExpired are times or dates as text;
	 * their format is whatever the code that fills them puts in.
	 */
	private String LastLogonTime;

	/**
	 * PicFileName, JszgzFile and ByzsFile hold file names, not loaded files.
	 */
	private String PicFileName;
	
	private String Account;
	
	private String RoleID;
	
	private String OnJobTime;
	
	/**
	 * A code kept as text; nothing here restricts which values it takes.
	 */
	private String LoginType;
	
	private String QQ;
	
	private String WorkingTime;
	
	private String JobExpect;
	
	private String ID;
	
	/**
	 * InvitorID and Invitor are two separate fields, so updating one leaves the other unchanged.
	 */
	private String InvitorID;
	
	/**
	 * VIPLevel and VipExpired are set independently, and this class never compares VipExpired with
	 * the current time.
	 */
	private String VIPLevel;
	
	private String VipExpired;
	
	private String LogonSign;
	
	private String ModifyTime;
	
	private String PhoneNumber;
	
	private String CompanyName;
	
	private String QQWeibo;
	
	private  String  JszgzFile;
	
	private String StudyLevelID;
	
	private String Name;
	
	private String JobType;
	
	private String Email;
	
	private String  Address;
	
	private String ByzsFile;
	
	/**
	 * Inside this class the simple name Gender in an expression resolves to this field, not to the
	 * Gender class in the same package, so Gender.Male written here fails to compile; use
	 * com.elvinex.waiws.bean.Gender.Male instead.
	 */
	private String Gender;
	
	private String CreateTime;
	
	private String Invitor;
	
	private String SinaWeibo;
	
	/**
	 * Held as a plain String like the other fields and returned as is by getPassword.
	 */
	private String Password;
	
	private String Birthday;
	
	/**
	 * A balance kept as text; parse it before any arithmetic.
	 */
	private String UserMoney;
	
	private String UserLabelName;
	
	private String  TargetCatID;
	
	private String TotalRegistDays;

	public String getTargetCatID() {
		return TargetCatID;
	}

	public void setTargetCatID(String targetCatID) {
		TargetCatID = targetCatID;
	}

	public String getExpressCount() {
		return ExpressCount;
	}

	public void setExpressCount(String expressCount) {
		ExpressCount = expressCount;
	}

	public String getCityID() {
		return CityID;
	}

	public void setCityID(String cityID) {
		CityID = cityID;
	}

	public String getUserMoney() {
		return UserMoney;
	}

	public void setUserMoney(String userMoney) {
		UserMoney = userMoney;
	}

	public String getInviteCount() {
		return InviteCount;
	}

	public void setInviteCount(String inviteCount) {
		InviteCount = inviteCount;
	}

	public String getNickName() {
		return NickName;
	}

	public void setNickName(String nickName) {
		NickName = nickName;
	}

	public String getPicFileName() {
		return PicFileName;
	}

	public void setPicFileName(String picFileName) {
		PicFileName = picFileName;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public String getLastLogonTime() {
		return LastLogonTime;
	}

	public void setLastLogonTime(String lastLogonTime) {
		LastLogonTime = lastLogonTime;
	}

	public String getAccount() {
		return Account;
	}

	public void setAccount(String account) {
		Account = account;
	}

	public String getRoleID() {
		return RoleID;
	}

	public void setRoleID(String roleID) {
		RoleID = roleID;
	}

	public String getSinaWeibo() {
		return SinaWeibo;
	}

	public void setSinaWeibo(String sinaWeibo) {
		SinaWeibo = sinaWeibo;
	}

	public String getOnJobTime() {
		return OnJobTime;
	}

	public void setOnJobTime(String onJobTime) {
		OnJobTime = onJobTime;
	}

	public String getBirthday() {
		return Birthday;
	}

	public void setBirthday(String birthday) {
		Birthday = birthday;
	}

	public String getLoginType() {
		return LoginType;
	}

	public void setLoginType(String loginType) {
		LoginType = loginType;
	}

	public String getQQ() {
		return QQ;
	}

	public void setQQ(String qQ) {
		QQ = qQ;
	}

	public String getJobExpect() {
		return JobExpect;
	}

	public void setJobExpect(String jobExpect) {
		JobExpect = jobExpect;
	}

	public String getWorkingTime() {
		return WorkingTime;
	}

	public void setWorkingTime(String workingTime) {
		WorkingTime = workingTime;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getInvitorID() {
		return InvitorID;
	}

	public void setInvitorID(String invitorID) {
		InvitorID = invitorID;
	}

	public String getVIPLevel() {
		return VIPLevel;
	}

	public void setVIPLevel(String vIPLevel) {
		VIPLevel = vIPLevel;
	}

	public String getVipExpired() {
		return VipExpired;
	}

	public void setVipExpired(String vipExpired) {
		VipExpired = vipExpired;
	}

	public String getLogonSign() {
		return LogonSign;
	}

	public void setLogonSign(String logonSign) {
		LogonSign = logonSign;
	}

	public String getModifyTime() {
		return ModifyTime;
	}

	public void setModifyTime(String modifyTime) {
		ModifyTime = modifyTime;
	}

	public String getPhoneNumber() {
		return PhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		PhoneNumber = phoneNumber;
	}

	public String getCompanyName() {
		return CompanyName;
	}

	public void setCompanyName(String companyName) {
		CompanyName = companyName;
	}

	public String getQQWeibo() {
		return QQWeibo;
	}

	public void setQQWeibo(String qQWeibo) {
		QQWeibo = qQWeibo;
	}

	public String getJszgzFile() {
		return JszgzFile;
	}

	public void setJszgzFile(String jszgzFile) {
		JszgzFile = jszgzFile;
	}

	public String getStudyLevelID() {
		return StudyLevelID;
	}

	public void setStudyLevelID(String studyLevelID) {
		StudyLevelID = studyLevelID;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getJobType() {
		return JobType;
	}

	public void setJobType(String jobType) {
		JobType = jobType;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getByzsFile() {
		return ByzsFile;
	}

	public void setByzsFile(String byzsFile) {
		ByzsFile = byzsFile;
	}

	public String getGender() {
		return Gender;
	}

	public void setGender(String gender) {
		Gender = gender;
	}

	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}

	public String getInvitor() {
		return Invitor;
	}

	public void setInvitor(String invitor) {
		Invitor = invitor;
	}

	public String getUserLabelName() {
		return UserLabelName;
	}

	public void setUserLabelName(String userLabelName) {
		UserLabelName = userLabelName;
	}

	public String getTotalRegistDays() {
		return TotalRegistDays;
	}

	public void setTotalRegistDays(String totalRegistDays) {
		TotalRegistDays = totalRegistDays;
	}
	
}
