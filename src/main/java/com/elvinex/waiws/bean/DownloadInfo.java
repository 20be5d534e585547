/*
 * Holds one video download record as plain fields and makes it Parcelable so it can be passed in
 * Intents and Bundles. Only vid, status and percent have setters, so progress updates go through
 * those three; every other field is fixed once constructed. writeToParcel and CREATOR must agree
 * on field order, because the parcel carries values without names.
 */
package com.elvinex.waiws.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条视频下载记录，对应表 Kc_DownloadVedios，另加 viplevel（数据库里没有，来自课程的 IsVip）。
 * status：0 未下载，1 下载中或排队，2 用户暂停，3 完成，4 切到移动网络时暂停。
 * percent 为 "0".."100" 的文字。取值原样返回所存的对象（调用处有按引用和 "" 比较的）。
 */
public class DownloadInfo implements Parcelable {

	private String uid;
	private String vid;
	private String viplevel;
	private String courseid;
	private String contentid;
	private String contentname;
	private String contenttime;
	private String contentcover;
	/**
	 * The only int field, so it is the one value written with writeInt and read with readInt.
	 */
	private int status;
	private String percent;
	private String lasttime;

	/**
	 * Leaves every String null and status 0.
	 */
	public DownloadInfo() {
	}

	public DownloadInfo(String uid, String vid, String viplevel, String courseid, String contentid,
			String contentname, String contenttime, String contentcover, int status, String percent,
			String lasttime) {
		this.uid = uid;
		this.vid = vid;
		this.viplevel = viplevel;
		this.courseid = courseid;
		this.contentid = contentid;
		this.contentname = contentname;
		this.contenttime = contenttime;
		this.contentcover = contentcover;
		this.status = status;
		this.percent = percent;
		this.lasttime = lasttime;
	}

	public String getUid() {
		return uid;
	}

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public String getViplevel() {
		return viplevel;
	}

	public String getCourseid() {
		return courseid;
	}

	public String getContentid() {
		return contentid;
	}

	public String getContentname() {
		return contentname;
	}

	public String getContenttime() {
		return contenttime;
	}

	public String getContentcover() {
		return contentcover;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPercent() {
		return percent;
	}

	public void setPercent(String percent) {
		this.percent = percent;
	}

	public String getLasttime() {
		return lasttime;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written into the parcel, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel format: createFromParcel reads the same eleven values in the
		// same order, so adding or moving a field means changing both places.
		dest.writeString(uid);
		dest.writeString(vid);
		dest.writeString(viplevel);
		dest.writeString(courseid);
		dest.writeString(contentid);
		dest.writeString(contentname);
		dest.writeString(contenttime);
		dest.writeString(contentcover);
		dest.writeInt(status);
		dest.writeString(percent);
		dest.writeString(lasttime);
	}

	public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
		@Override
		public DownloadInfo createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so each read lines up with the constructor
			// parameter in the position where writeToParcel wrote it; status is the ninth value.
			return new DownloadInfo(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
					in.readString(), in.readString());
		}

		@Override
		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}
	};
}
