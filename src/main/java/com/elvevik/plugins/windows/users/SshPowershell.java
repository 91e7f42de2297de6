/*
 * Drives one PowerShell shell over an SSH session channel. Each public operation builds a command
 * line, and run() executes it on the shared shell; a failed status becomes an IOException carrying
 * the output. JSON output is parsed with Gson into ADUser objects or raw JsonObjects. Every
 * caller-supplied value passes through quote(), and passwords through secure(), before being
 * spliced into a command. The shell is opened in the constructor and every command uses it until
 * close().
 */
package com.elvevik.plugins.windows.users;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sshtools.client.SessionChannelNG;
import com.sshtools.client.SshClient;
import com.sshtools.client.shell.ExpectShell;
import com.sshtools.client.shell.ShellProcess;
import com.sshtools.client.shell.ShellTimeoutException;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;

/**
 * A PowerShell session on the node's connection that runs ActiveDirectory module commands.
 */
public class SshPowershell {

	/**
	 * Callback handed this shell, so a caller can run several operations on one session through
	 * runScript.
	 */
	public interface Script {
		void run(SshPowershell shell) throws IOException, SshException;
	}

	/**
	 * Suffix for Get-ADUser commands: requests the extra properties that ADUser maps and pipes the
	 * result through ConvertTo-Json -Compress, so the output is JSON on one line.
	 */
	static final String USER_JSON = " -Properties pwdLastSet,msDS-UserPasswordExpiryTimeComputed,msDS-PrincipalName,EmailAddress,"
			+ "proxyAddresses,MobilePhone,telephoneNumber,HomePhone,otherTelephone,otherMobile,otherHomePhone | ConvertTo-Json -Compress";

	static Logger log = LoggerFactory.getLogger(SshPowershell.class);

	private final Gson gson = new Gson();
	private final SshClient client;
	private final String characterEncoding;
	private final ExpectShell shell;

	/**
	 * Opens a new session channel on the client's connection, blocks with waitForever until the
	 * shell has started, then wraps the channel for PowerShell prompt handling.
	 */
	public SshPowershell(SshClient client, String characterEncoding) throws IOException, SshException, ShellTimeoutException {
		this.client = client;
		this.characterEncoding = characterEncoding;
		SessionChannelNG session = client.openSessionChannel();
		session.startShell().waitForever();
		shell = new ExpectShell(session, ExpectShell.OS_POWERSHELL);
	}

	public SshConnection getConnection() {
		return client.getConnection();
	}

	/**
	 * Closes this session's channel, never the connection.
	 */
	public void close() {
		try {
			shell.close();
		} catch (IOException | SshException e) {
			log.warn("Failed to close powershell session", e);
		}
	}

	public void runScript(Script script) throws IOException, SshException {
		script.run(this);
	}

	/**
	 * Gson parses the single JSON object Get-ADUser prints; when PowerShell reports failure, run()
	 * throws instead.
	 */
	public ADUser getUser(String identity, IdentityType type) throws IOException, SshException {
		// -Identity takes a DN and an account name alike.
		return gson.fromJson(run("Get-ADUser -Identity " + quote(identity) + USER_JSON), ADUser.class);
	}

	public void setPassword(String dn, String password, boolean changeRequired) throws IOException, SshException {
		// Resets without the old password, then always writes the change-at-logon flag, so both
		// true and false overwrite the account's current setting.
		run("Set-ADAccountPassword -Identity " + quote(dn) + " -Reset -NewPassword " + secure(password));
		changePasswordAtLogon(dn, changeRequired);
	}

	public void disablePasswordChangeRequired(String dn) throws IOException, SshException {
		changePasswordAtLogon(dn, false);
	}

	public void enablePasswordChangeRequired(String dn) throws IOException, SshException {
		changePasswordAtLogon(dn, true);
	}

	public void unlockAccount(String dn) throws IOException, SshException {
		run("Unlock-ADAccount -Identity " + quote(dn));
	}

	/**
	 * Binds as the user, so it throws whenever the directory refuses the logon.
	 */
	public void verifyPassword(String username, String password) throws IOException, SshException {
		// Out-Null discards the returned user, so success yields empty output and only the
		// command's status decides the result.
		run("Get-ADUser -Identity " + quote(username) + " -Credential (New-Object System.Management.Automation.PSCredential("
				+ quote(username) + ", " + secure(password) + ")) | Out-Null");
	}

	/**
	 * Counts distinct users, because members() merges by DN: a user in Staff and Admins counts
	 * once.
	 */
	public long countUsers(Collection<String> groups, String domainController) throws IOException, SshException {
		return members(groups, domainController).size();
	}

	/**
	 * The whole query runs before this returns, so the iterator walks an in-memory map in the
	 * order users were first seen.
	 */
	public Iterator<ADFullSyncItem> getAllUsers(Collection<String> groups, String domainController) throws IOException, SshException {
		return members(groups, domainController).values().iterator();
	}

	/**
	 * Counts change entries rather than users: one user added to two groups counts twice.
	 */
	public long countUpdatedUsers(Collection<String> groups, Date since, String domainController) throws IOException, SshException {
		return changes(groups, since, domainController).size();
	}

	public Iterator<ADChange> getUpdatedUsers(Collection<String> groups, Date since, String domainController) throws IOException, SshException {
		return changes(groups, since, domainController).iterator();
	}

	/**
	 * For each group, lists the members and pipes them back through Get-ADUser with USER_JSON,
	 * adding -Server to both when a controller is set. The LinkedHashMap keyed by DN keeps the
	 * first ADUser seen for each account and appends every group that contains it. For example,
	 * alice found in Staff and then Admins yields one item with groups [Staff, Admins].
	 */
	private Map<String, ADFullSyncItem> members(Collection<String> groups, String domainController) throws IOException, SshException {
		Map<String, ADFullSyncItem> items = new LinkedHashMap<>();
		for(String group : groups) {
			for(ADUser user : list(run("Get-ADGroupMember -Identity " + quote(group) + server(domainController)
					+ " | Get-ADUser" + server(domainController) + USER_JSON), ADUser[].class)) {
				items.computeIfAbsent(user.getDn(), (dn) -> new ADFullSyncItem(user)).getGroups().add(group);
			}
		}
		return items;
	}

	private List<ADChange> changes(Collection<String> groups, Date since, String domainController) throws IOException, SshException {
		List<ADChange> changes = new ArrayList<>();
		for(String group : groups) {
			// Reads the replication metadata of the group's member attribute with every linked
			// value, one JSON entry per member link. This command always gets a -Server: without a
			// configured controller it falls back to the shell's USERDNSDOMAIN variable.
			for(JsonObject link : list(run("Get-ADReplicationAttributeMetadata -Object (Get-ADGroup -Identity " + quote(group)
					+ server(domainController) + ").DistinguishedName -Server "
					+ (Objects.isNull(domainController) ? "$env:USERDNSDOMAIN" : quote(domainController))
					+ " -Properties member -ShowAllLinkedValues | ConvertTo-Json -Compress"),
					JsonObject[].class)) {
				// Delete time is tested first, so a link created and then removed after since is
				// reported as DEL only. Entries with neither time after since are skipped.
				String action = time(link, "LastOriginatingDeleteTime") > since.getTime() ? "DEL"
						: time(link, "FirstOriginatingCreateTime") > since.getTime() ? "ADD" : null;
				if(Objects.nonNull(action)) {
					// AttributeValue holds the member's DN, so each change costs one more
					// Get-ADUser command.
					changes.add(new ADChange(action, group, getUser(link.get("AttributeValue").getAsString(), IdentityType.DN)));
				}
			}
		}
		return changes;
	}

	/**
	 * ConvertTo-Json writes /Date(milliseconds)/.
	 */
	private static long time(JsonObject link, String name) {
		// Keeps only digits and minus signs, so /Date(-5000)/ becomes -5000 and a time before 1970
		// keeps its sign.
		return Long.parseLong(link.get(name).getAsString().replaceAll("[^-\\d]", ""));
	}

	/**
	 * Wrapping gives one parse path for every case: {...} becomes [{...}], and empty output
	 * becomes [], which gives an empty list.
	 */
	private <T> List<T> list(String json, Class<T[]> type) {
		// ConvertTo-Json writes one object on its own and nothing for none.
		return Arrays.asList(gson.fromJson(json.startsWith("[") ? json : "[" + json + "]", type));
	}

	private void changePasswordAtLogon(String dn, boolean required) throws IOException, SshException {
		// Java prints the boolean as true or false, and the leading $ turns it into PowerShell's
		// $true or $false.
		run("Set-ADUser -Identity " + quote(dn) + " -ChangePasswordAtLogon $" + required);
	}

	/**
	 * Output is trimmed before the status check, so the exception message is PowerShell's error
	 * text without surrounding whitespace.
	 */
	private String run(String command) throws IOException, SshException {
		ShellProcess process = shell.executeCommand(command, true, characterEncoding);
		String output = process.getCommandOutput().trim();
		if(!process.hasSucceeded()) {
			throw new IOException(output);
		}
		return output;
	}

	/**
	 * Returns an empty string with no controller, leaving the cmdlet's default server. Otherwise
	 * returns a quoted -Server argument that starts with a space, so it can be appended directly.
	 */
	private static String server(String domainController) {
		return Objects.isNull(domainController) ? "" : " -Server " + quote(domainController);
	}

	/**
	 * The AD cmdlets take passwords as SecureString; -AsPlainText needs -Force to convert a
	 * literal.
	 */
	private static String secure(String password) {
		return "(ConvertTo-SecureString " + quote(password) + " -AsPlainText -Force)";
	}

	/**
	 * Single-quoted, with the quotes inside doubled.
	 */
	static String quote(String value) {
		// PowerShell treats the typographic single quotes as delimiters too, so all four are
		// doubled along with the ASCII one; $0$0 repeats the matched character. For example, It's
		// becomes 'It''s'.
		return "'" + value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
	}
}
