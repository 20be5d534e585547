/*
 * Gender codes as strings: "0" male, "1" female, "2" unknown.
 */
package com.elvinex.waiws.bean;

//男女性别
public class Gender {

	public static String Unknown="2";

	public static String Male="0";

	public static	String Female="1";
	
}
