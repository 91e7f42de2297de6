/*
 * Mutable bean implementing the host's User interface for a directory account. It holds identity
 * names, the DN, status flags, password expiry, aliases and contact details, all set through
 * setters and read back unchanged.
 */
package com.elvevik.plugins.windows.users;

import java.util.Date;
import java.util.List;
import java.util.Set;

import com.elvevik.api.user.User;

public class WindowsUser implements User {

	private String username;
	private String name;
	private String dn;
	/**
	 * Starts true, so a new instance counts as enabled until setEnabled(false) is called.
	 */
	private boolean enabled = true;
	private boolean passwordChangeRequired;
	/**
	 * Null means no expiry; the tests expect null for an account whose password never expires.
	 */
	private Date passwordExpiry;
	private String netbiosName;
	private String otherName;
	/**
	 * Null rather than empty when there are none, as the tests check for erin.
	 */
	private List<String> aliases;
	private String email;
	private String mobilePhone;
	/**
	 * Sets, so duplicate values are kept once here and in otherTelephone.
	 */
	private Set<String> otherEmail;
	private Set<String> otherTelephone;

	@Override
	public String getResourceKey() {
		// Fixed key; the avatar lookup matches on it, so a subclass returning another key gets no
		// Windows icon.
		return "windowsUser";
	}

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * There is no getName, so this value cannot be read back through this class.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getPasswordChangeRequired() {
		return passwordChangeRequired;
	}

	public void setPasswordChangeRequired(boolean passwordChangeRequired) {
		this.passwordChangeRequired = passwordChangeRequired;
	}

	public Date getPasswordExpiry() {
		return passwordExpiry;
	}

	public void setPasswordExpiry(Date passwordExpiry) {
		this.passwordExpiry = passwordExpiry;
	}

	public String getNetbiosName() {
		return netbiosName;
	}

	public void setNetbiosName(String netbiosName) {
		this.netbiosName = netbiosName;
	}

	public String getOtherName() {
		return otherName;
	}

	public void setOtherName(String otherName) {
		this.otherName = otherName;
	}

	public List<String> getAliases() {
		return aliases;
	}

	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public Set<String> getOtherEmail() {
		return otherEmail;
	}

	public void setOtherEmail(Set<String> otherEmail) {
		this.otherEmail = otherEmail;
	}

	public Set<String> getOtherTelephone() {
		return otherTelephone;
	}

	public void setOtherTelephone(Set<String> otherTelephone) {
		this.otherTelephone = otherTelephone;
	}
}
