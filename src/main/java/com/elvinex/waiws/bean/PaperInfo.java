/*
 * Paper record in which every field, counts, scores, rates and times included, is a String, so
 * callers parse numbers themselves and null means the value was never set. Fields are
 * package-private, so classes in the bean package can read them without the getters.
 */
package com.elvinex.waiws.bean;

public class PaperInfo {

	String PID;
	
	String Title;
	
	String DiffName;
	
	String PaperTypeName;
	
	/**
	 * ViewCount, AnswerCount and TotalQuestionCount hold counts as text; compare them numerically
	 * only after parsing.
	 */
	String ViewCount;
	
	String ExID;
	
	String AnswerTime;
	
	String AnswerCount;
	
	/**
	 * Named in lower camel case, unlike its siblings; its accessors are getPassRate and
	 * setPassRate.
	 */
	String passRate;
	
	String TotalQuestionCount;
	
	String TotalScore;
	
	
	public String getExID() {
		return ExID;
	}

	public void setExID(String exID) {
		ExID = exID;
	}

	

	public String getAnswerCount() {
		return AnswerCount;
	}

	public void setAnswerCount(String answerCount) {
		AnswerCount = answerCount;
	}

	public String getPassRate() {
		return passRate;
	}

	public void setPassRate(String passRate) {
		this.passRate = passRate;
	}

	public String getTotalQuestionCount() {
		return TotalQuestionCount;
	}

	public void setTotalQuestionCount(String totalQuestionCount) {
		TotalQuestionCount = totalQuestionCount;
	}

	public String getAnswerTime() {
		return AnswerTime;
	}

	public void setAnswerTime(String answerTime) {
		AnswerTime = answerTime;
	}

	public String getPID() {

		return PID;
	}

	public void setPID(String pID) {
		PID = pID;
	}

	public String getViewCount() {
		return ViewCount;
	}

	public void setViewCount(String viewCount) {
		ViewCount = viewCount;
	}

	public String getPaperTypeName() {
		return PaperTypeName;
	}

	public void setPaperTypeName(String paperTypeName) {
		PaperTypeName = paperTypeName;
	}

	public String getDiffName() {
		return DiffName;
	}

	public void setDiffName(String diffName) {
		DiffName = diffName;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getTotalScore() {
		return TotalScore;
	}

	public void setTotalScore(String totalScore) {
		TotalScore = totalScore;
	}

	
	
	
}
