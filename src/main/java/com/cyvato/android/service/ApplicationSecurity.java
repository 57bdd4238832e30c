/*
 * Holds a checkbox status number and a password in memory. The setters store values unchanged,
 * with no validation.
 */
package com.cyvato.android.service;

public class ApplicationSecurity {
	private int mCheckBoxStatusNum = 0;
	private String mPassword = "";

	public void setCheckBoxStatus(int id) {
		mCheckBoxStatusNum = id;
	}
	
	public int getCheckBoxStatus() {
		return mCheckBoxStatusNum;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	public String getPassword() {
		return mPassword;
	}
}
