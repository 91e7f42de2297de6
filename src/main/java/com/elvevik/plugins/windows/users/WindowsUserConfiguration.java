/*
 * Mutable settings bean for the Windows node: SSH host, port and credentials, an optional domain
 * controller, the shell character encoding, the groups to import, and the groups and time of the
 * last sync.
 */
package com.elvevik.plugins.windows.users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class WindowsUserConfiguration {

	private String hostname;
	/**
	 * Defaults to the standard SSH port.
	 */
	private int port = 22;
	private String username;
	private String password;
	/**
	 * No setter. When passed to SshPowershell, null means commands go without -Server.
	 */
	private String domainController;
	/**
	 * Defaults to UTF-8 and has no setter.
	 */
	private String characterEncoding = "UTF-8";
	/**
	 * Both lists start empty rather than null, so callers can iterate before anything is saved;
	 * the setters replace the whole collection.
	 */
	private Collection<String> importGroups = new ArrayList<>();
	private Collection<String> lastSyncedGroups = new ArrayList<>();
	/**
	 * Null until a sync time is recorded.
	 */
	private Date lastSyncTime;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomainController() {
		return domainController;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public Collection<String> getImportGroups() {
		return importGroups;
	}

	public void setImportGroups(Collection<String> importGroups) {
		this.importGroups = importGroups;
	}

	public Collection<String> getLastSyncedGroups() {
		return lastSyncedGroups;
	}

	public void setLastSyncedGroups(Collection<String> lastSyncedGroups) {
		this.lastSyncedGroups = lastSyncedGroups;
	}

	public Date getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
}
