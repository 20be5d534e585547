/*
 * Serializable question record that holds the question's place in a paper, its score and type, the
 * stored html, the correct and user answers and a result string. Every getter returns its field
 * unchanged except getQResult, which turns null into an empty string. Like PurchaseInfo it
 * declares no serialVersionUID, so changing its fields changes the derived one.
 */
package com.elvinex.waiws.bean;

import java.io.Serializable;

public class QuestionListInfo implements Serializable {

    String PPageID;

    String PageNumber;

    String PID;

    String Name;

    String QCID;

    String QNumber;

    String ContentType;

    String IsZhuguan;

    String Score;

    //用来保存题目的标签数据
    String html;

    String QResult;

    String QuestionAnswer;

    /**
     * UserAnswer and QuestionAnswer are separate fields; nothing in this class compares them.
     */
    String UserAnswer;

    /**
     * A primitive int, so it reads 0 until setPaperposition is called, and a stored 0 cannot be
     * told apart from an unset value.
     */
    int paperposition;//题目在哪张答题卡的第几题

    public String getUserAnswer() {
        return UserAnswer;
    }

    public void setUserAnswer(String userAnswer) {
        UserAnswer = userAnswer;
    }

    public String getQuestionAnswer() {
        return QuestionAnswer;
    }

    public void setQuestionAnswer(String questionAnswer) {
        QuestionAnswer = questionAnswer;
    }

    public int getPaperposition() {
        return paperposition;
    }

    public void setPaperposition(int paperposition) {
        this.paperposition = paperposition;
    }

    public String getQResult() {
        // Null becomes "" so callers can use String methods or equals without a null check; an
        // empty result and an unset one therefore look the same.
        return (QResult == null)?"":QResult;
    }

    public void setQResult(String qResult) {
        QResult = qResult;
    }

    public String getPPageID() {
        return PPageID;
    }

    public void setPPageID(String PPageID) {
        this.PPageID = PPageID;
    }

    public String getPageNumber() {
        return PageNumber;
    }

    public void setPageNumber(String pageNumber) {
        PageNumber = pageNumber;
    }

    public String getPID() {
        return PID;
    }

    public void setPID(String PID) {
        this.PID = PID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getQCID() {
        return QCID;
    }

    public void setQCID(String QCID) {
        this.QCID = QCID;
    }

    public String getQNumber() {
        return QNumber;
    }

    public void setQNumber(String QNumber) {
        this.QNumber = QNumber;
    }

    public String getContentType() {
        return ContentType;
    }

    public void setContentType(String contentType) {
        ContentType = contentType;
    }

    public String getIsZhuguan() {
        return IsZhuguan;
    }

    public void setIsZhuguan(String isZhuguan) {
        IsZhuguan = isZhuguan;
    }

    public String getScore() {
        return Score;
    }

    public void setScore(String score) {
        Score = score;
    }


    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
