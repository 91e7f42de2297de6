/*
 * Gson fills these fields from one JSON object per account, mapping each key named in
 * @SerializedName onto its field. Fields without the annotation bind by their own Java name, so
 * those names must match the JSON keys exactly. There are no setters, so values come only from
 * deserialization and are read back through plain getters.
 */
package com.elvevik.plugins.windows.users;

import com.google.gson.annotations.SerializedName;

/**
 * A directory account from Get-ADUser's JSON output; the password times are AD file times.
 */
public class ADUser {

	@SerializedName("DistinguishedName")
	private String dn;
	@SerializedName("SamAccountName")
	private String samAccountName;
	@SerializedName("UserPrincipalName")
	private String userPrincipalName;
	@SerializedName("Name")
	private String name;
	/**
	 * Primitive, so a missing key leaves it false and the account reads as disabled.
	 */
	@SerializedName("Enabled")
	private boolean enabled;
	/**
	 * Primitive long, so a missing key leaves 0 here and in passwordExpiry.
	 */
	@SerializedName("pwdLastSet")
	private long passwordLastSet;
	@SerializedName("msDS-UserPasswordExpiryTimeComputed")
	private long passwordExpiry;
	@SerializedName("msDS-PrincipalName")
	private String msDSPrincipalName;
	@SerializedName("EmailAddress")
	private String emailAddress;
	/**
	 * No annotation: Gson matches the key proxyAddresses literally, as it does for
	 * telephoneNumber, otherTelephone and otherMobile below.
	 */
	private String[] proxyAddresses;
	@SerializedName("MobilePhone")
	private String mobilePhone;
	private String telephoneNumber;
	@SerializedName("HomePhone")
	private String homePhone;
	private String[] otherTelephone;
	private String[] otherMobile;
	/**
	 * The JSON key is otherHomePhone, so this field is renamed.
	 */
	@SerializedName("otherHomePhone")
	private String[] otherHome;

	public String getDn() {
		return dn;
	}

	public String getSamAccountName() {
		return samAccountName;
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getPasswordLastSet() {
		return passwordLastSet;
	}

	public long getPasswordExpiry() {
		return passwordExpiry;
	}

	public String getMsDSPrincipalName() {
		return msDSPrincipalName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String[] getProxyAddresses() {
		return proxyAddresses;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public String[] getOtherTelephone() {
		return otherTelephone;
	}

	public String[] getOtherMobile() {
		return otherMobile;
	}

	public String[] getOtherHome() {
		return otherHome;
	}
}
