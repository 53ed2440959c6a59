/*
 * Parses one comma-separated user record into fields in order: person id, nickname, full name,
 * age, gender, registration date, type and head size. Missing fields keep their defaults. The full
 * name is kept as stored and decoded only on request through KeyUtil with a context-derived key,
 * and getHead builds a per-user image path in the app cache directory.
 */
package com.zenviza.robotvisionservice;

import android.content.Context;

public class UserData {
	/**
	 * 0 when the record is null or empty, -1 when field 0 is present but not an integer.
	 */
	private int personId = 0;
	private String nickname = "";
	private String fullname = "";
	private String age		= "";
	private String gender	= "";

	private String regdate  = "";
	private String regtype  = "";
	private String headsize  = "";

	public UserData(String user){
		if(user==null) return;
		String[] arrs = user.split(",");
		
		for(int i=0;i<arrs.length;i++){
			switch(i) {
			case 0: 
				try{
					personId = Integer.parseInt(arrs[i]);
				} catch(Exception e) {
					personId = -1;
				}
				break;
			case 1: nickname = arrs[i]; break;
			case 2: fullname = arrs[i]; break;
			case 3: age = arrs[i]; break;
			case 4: gender = arrs[i]; break;
			case 5: regdate = arrs[i]; break;
			case 6: regtype = arrs[i]; break;
			case 7: headsize = arrs[i]; break;
			default : break;
			}
		}
	}
	
	public int getPersonId() {
		return personId;
	}
	
	public String getNickName() {
		return nickname;
	}

	public String getFullName(Context context,String Key) {
		return KeyUtil.decrypt(KeyUtil.getKey(context,Key),fullname);
	}

	/**
	 * Static form of getFullName for a full name that is not held in a UserData.
	 */
	public static String decodeFullName(Context context,String Key,String fullname) {
		return KeyUtil.decrypt(KeyUtil.getKey(context,Key),fullname);
	}
	
	public String getAge() {
		return age;
	}
	
	public String getGender() {
		return gender;
	}

	public String getRegDate() {
		return regdate;
	}

	public String getRegType() {
		return regtype;
	}

	public String getHeadSize() {
		return headsize;
	}

	public String getHead(Context context) {
		// For person id 7 this gives the cache directory followed by /head/7.jpg.
		return context.getCacheDir()+"/head/"+personId+".jpg";
	}

	public String getInfo() {
		// Leaves out the full name and the registration fields.
		return new StringBuilder().append(personId).append(",").append(nickname).append(",").append(age).append(",").append(gender).toString();
	}


}
