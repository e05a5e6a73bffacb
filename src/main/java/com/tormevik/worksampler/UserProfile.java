/*
 * Carries one user's eight registration strings as a mutable bean, built either empty and filled
 * through setters or in one call. Nothing is checked, trimmed or defaulted, so any getter returns
 * null until its field is set, and the password is held in the form it was given.
 */
package com.tormevik.worksampler;

/**
 * A registered user, as kept in WSConfig.xml and the WSUSERS table.
 */
public class UserProfile {

	private String userId;
	private String password;
	private String firstName;
	private String lastName;
	private String locName;
	private String mobileNumber;
	private String email;
	/**
	 * A plain string in whatever format the caller supplies; it is not parsed here.
	 */
	private String regDate;

	/**
	 * Leaves all eight fields null.
	 */
	public UserProfile() {
	}

	/**
	 * Arguments in the column order of WSUSERS.
	 */
	public UserProfile(String userId, String password, String firstName, String lastName,
			String locName, String mobileNumber, String email, String regDate) {
		// Each argument is stored as passed, null included.
		this.userId = userId;
		this.password = password;
		this.firstName = firstName;
		this.lastName = lastName;
		this.locName = locName;
		this.mobileNumber = mobileNumber;
		this.email = email;
		this.regDate = regDate;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returned exactly as stored, with no hashing or masking.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLocName() {
		return locName;
	}

	public void setLocName(String locName) {
		this.locName = locName;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRegDate() {
		return regDate;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}
}
