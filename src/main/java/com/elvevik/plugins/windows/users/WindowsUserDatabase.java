/*
 * Backs a user database with Active Directory reached over SSH: each remote operation checks out a
 * PowerShell session from a pool kept as a property of the current SSH connection, runs a script
 * through it and checks the session back in. Directory accounts are copied onto local WindowsUser
 * records by reconcileUser, which password checks, single imports, bulk imports and enable checks
 * all share. Bulk import compares the configured groups with those saved at the last sync to
 * choose full or incremental loads, keeps one role per group and then disables local users outside
 * every import group. The pool gets three sessions when a node connects, and they are closed when
 * it disconnects.
 */
package com.elvevik.plugins.windows.users;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.avatar.Avatar;
import com.elvevik.api.avatar.AvatarProvider;
import com.elvevik.api.avatar.AvatarRequest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.db.TransactionService;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.role.Role;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.api.user.UserDatabaseCapabilities;
import com.elvevik.api.user.UserImportService;
import com.elvevik.plugins.features.LicenseConfigurationService;
import com.elvevik.plugins.windows.connect.events.SecureNodeConnectedEvent;
import com.elvevik.plugins.windows.connect.events.SecureNodeDisconnectedEvent;
import com.elvevik.utils.Utils;
import com.sshtools.client.SshClient;
import com.sshtools.client.shell.ShellTimeoutException;
import com.sshtools.common.ssh.ConnectionAwareTask;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.synergy.ssh.ConnectionManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Besides user storage and logon, it supplies the Windows icon as an avatar and runs group-based
 * user imports.
 */
@Extension
public class WindowsUserDatabase implements UserDatabase, StartupAware, AvatarProvider, UserImportService {

	/**
	 * Mutable holder that lets a script lambda hand a value back to its caller, since the lambda
	 * cannot assign the caller's local variables.
	 */
	class Result<T> {
		T value;

		public T getValue() {
			return value;
		}

		public void setValue(T value) {
			this.value = value;
		}
	}

	class WindowsAvatar implements Avatar {

		@Override
		public Element render() {
			// Renders the Font Awesome Windows brand icon at double size.
			return Html.i("fa-brands", "fa-windows", "fa-2x");
		}
		
	}
	
	private static final String CACHED_SESSIONS = null;

	static Logger log = LoggerFactory.getLogger(WindowsUserDatabase.class);
	
	@Autowired
	private TemplateService templateService; 

	@Autowired
	private TenantAwareObjectDatabase<WindowsUser> windowsDatabase; 
	
	@Autowired
	private WindowsConnectionService connectionService; 
	
	@Autowired
	private SingletonObjectDatabase<WindowsUserConfiguration> config;
	
	@AutowiredExtension
	private LicenseConfigurationService licenseService;
	
	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private EventService eventService;
	
	@AutowiredExtension
	private FeatureEnablementService featureService;
	
	@Autowired
	private RoleService roleService;
	
	/**
	 * Synchronized with checkinCachedSession so that two threads never take or add sessions on the
	 * shared list at the same time. Returns the first pooled session on the configured connection,
	 * or opens a new one when the list is absent or empty, so callers get a session even before
	 * the initial cache exists. IO failures come back as IllegalStateException.
	 */
	private synchronized SshPowershell checkoutCachedSession() {
		
		try {
			WindowsUserConfiguration c = config.getObject(WindowsUserConfiguration.class);
			SshConnection con = connectionService.getConnection(c);
			
			@SuppressWarnings("unchecked")
			List<SshPowershell> cachedSessions = 
					(List<SshPowershell>)con.getProperty(
							CACHED_SESSIONS);
			
			if(Objects.nonNull(cachedSessions) && cachedSessions.size() > 0) {
				return cachedSessions.remove(0);
			} else {
				return createCachedSession(con, c);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		
		
	}
	
	/**
	 * Called on node disconnect; it closes every pooled session and empties the list, so later
	 * checkouts open fresh sessions.
	 */
	private void teardownCache(SshConnection con) {
		
		if(log.isInfoEnabled()) {
			log.info("Closing cached powershell sessions on connection {}", con.getUUID());
		}
		
		@SuppressWarnings("unchecked")
		List<SshPowershell> cachedSessions = (List<SshPowershell>) con.getProperty(
						CACHED_SESSIONS);
		if(Objects.nonNull(cachedSessions)) {
			for(SshPowershell shell : cachedSessions) {
				shell.close();
			}
			cachedSessions.clear();
		}
	}
	
	/**
	 * Pre-fills the pool with three sessions so that the first requests after a node connects need
	 * not wait for a shell to open.
	 */
	private void createInitialCache(SshConnection con, WindowsUserConfiguration c) {
		
		if(log.isInfoEnabled()) {
			log.info("Creating cached powershell sessions on connection {}", con.getUUID());
		}
		checkinCachedSession(createCachedSession(con, c));
		checkinCachedSession(createCachedSession(con, c));
		checkinCachedSession(createCachedSession(con, c));
		
	}
	
	/**
	 * Each session is a new SSH client built over the existing connection, using the configured
	 * character encoding; any opening failure becomes an IllegalStateException.
	 */
	private SshPowershell createCachedSession(SshConnection con, WindowsUserConfiguration c) {
		try {
			return new SshPowershell(SshClient.SshClientBuilder.create(con).build(),
					c.getCharacterEncoding());
			
		} catch (IOException | SshException | ShellTimeoutException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * Sessions whose connection has dropped are not returned to the pool and are simply left out.
	 * The list is created on first use and stored back as the connection property.
	 */
	private synchronized void checkinCachedSession(SshPowershell session) {
		SshConnection con = session.getConnection();
		if(con.isConnected()) {
			@SuppressWarnings("unchecked")
			List<SshPowershell> cachedSessions = (List<SshPowershell>) con.getProperty(
							CACHED_SESSIONS);
			if(Objects.isNull(cachedSessions)) {
				cachedSessions = new ArrayList<>();
			}
			cachedSessions.add(session);
			con.setProperty(CACHED_SESSIONS, cachedSessions);
		}
	}
	
	/**
	 * Sets the password in the directory, then reads the account back and reconciles it with
	 * save=true, so the local record picks up the changed flags such as password change required.
	 * The session is returned to the pool in finally, even when the script fails.
	 */
	@Override
	public void setPassword(User user, char[] password, boolean passwordChangeRequired) {
		
		WindowsUser w = (WindowsUser) user;
		
		if(!connectionService.isConnected()) {
			throw new IllegalStateException("Logon service not available at this time");
		}
		
		SshPowershell ps = checkoutCachedSession();
		try {
			ps.runScript((shell) -> {
				shell.setPassword(w.getDn(), new String(password), passwordChangeRequired);
				try {
					reconcileUser(shell.getUser(w.getDn(), IdentityType.DN), w, true);
				} catch (InvalidNameException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			});
		} catch(Throwable e) {
			log.error("Failed to set password", e);
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			checkinCachedSession(ps);
		}
	}


	/**
	 * Same pattern as setPassword: the unlock runs remotely and the refreshed account is saved
	 * locally.
	 */
	@Override
	public void unlockAccount(User user) {
		
		WindowsUser w = (WindowsUser) user;
		
		if(!connectionService.isConnected()) {
			throw new IllegalStateException("Logon service not available at this time");
		}
		
		SshPowershell ps = checkoutCachedSession();
		try {
			ps.runScript((shell) -> {
				shell.unlockAccount(w.getDn());
				try {
					reconcileUser(shell.getUser(w.getDn(), IdentityType.DN), w, true);
				} catch (InvalidNameException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			});
			
		} catch(Throwable e) {
			log.error("Failed to unlock account", e);
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			checkinCachedSession(ps);
		}
	}


	/**
	 * Refuses disabled users before any remote call. A result of true needs the whole script to
	 * run without throwing; any failure, a wrong password included, is logged and gives false.
	 */
	@Override
	public boolean verifyPassword(User user, char[] password) {
		
		AtomicBoolean result = new AtomicBoolean();
		result.set(false);
		
		if(!user.isEnabled()) {
			throw new IllegalStateException("The user is disabled!");
		}
		
		if(!connectionService.isConnected()) {
			throw new IllegalStateException("Logon service not available at this time");
		}
		
		WindowsUser w = (WindowsUser) user;
		
		SshPowershell ps = checkoutCachedSession();
		
		try {
			
			ps.runScript((shell) -> {
				
				boolean passwordChangeRequired = false;
				
				try {
					// Reconciles without saving first, so that the pwd-last-set flag is current
					// before deciding whether the change-required mark is in the way.
					reconcileUser(shell.getUser(w.getDn(), IdentityType.DN), w, false);
					
					// Deliberate assignment: the local records whether the flag was set, so the
					// finally block can restore it. The flag is cleared remotely only for the
					// length of the check, presumably so the password can be verified while the
					// mark is set.
					if(passwordChangeRequired = w.getPasswordChangeRequired()) {
						ps.disablePasswordChangeRequired(w.getDn());
					}
					
					shell.verifyPassword(w.getUsername(), new String(password));
					// The local record is saved only after a successful verification.
					windowsDatabase.saveOrUpdate(w);
					result.set(true);
				} catch (InvalidNameException e) {
					throw new IllegalStateException(e.getMessage(), e);
				} finally {
					if(passwordChangeRequired) {
						ps.enablePasswordChangeRequired(w.getDn());
					}
				}
			});
			
			return result.get();
			
		} catch(Throwable e) {
			log.error("Failed to verify password", e);
			return false;
		} finally {
			checkinCachedSession(ps);
		}
	}

	@Override
	public void updateUser(User user) {
		windowsDatabase.saveOrUpdate((WindowsUser)user);
	}

	@Override
	public boolean hasPassword(User u) {
		return true;
	}

	@Override
	public ObjectTemplate getUserTemplate() {
		return templateService.get("windowsUser");
	}

	@Override
	public Class<? extends User> getUserClass() {
		return WindowsUser.class;
	}

	@Override
	public Set<UserDatabaseCapabilities> getCapabilities() {
		return Set.of(UserDatabaseCapabilities.LOGON, UserDatabaseCapabilities.MODIFY_PASSWORD, 
				UserDatabaseCapabilities.DYNAMIC_IMPORT,
				UserDatabaseCapabilities.UPDATE);
	}

	/**
	 * Returns null when no node is connected, when the account is disabled or when the lookup
	 * fails. In the failure case the session is closed instead of being pooled.
	 */
	@Override
	public User importUser(String username) {
		
		if(!connectionService.isConnected()) {
			return null;
		}

		SshPowershell ps = checkoutCachedSession();
		try {
			
			Result<WindowsUser> result = new Result<>();
			ps.runScript((shell) -> {
				try {
					
					
					ADUser u = shell.getUser(username, IdentityType.Username);
					if(!u.isEnabled()) {
						log.warn("Cannot import disabled user {}", username);
						return;
					}
					
					WindowsUser w = new WindowsUser();
					reconcileUser(u, w, false);
					result.setValue(w);
				} catch(Throwable e) {
					log.error("Could not find user " + username, e);
					throw new IllegalStateException(e.getMessage(), e);
				}
			});
		
			checkinCachedSession(ps);
			
			return result.getValue();
		} catch(Throwable e) {
			ps.close();
			log.error("Failed to verify password", e);
			return null;
		}
	}

	/**
	 * Does nothing, apart from logging, when disconnected or when no import groups are configured.
	 * The whole import runs inside one transaction.
	 */
	@Override
	public void importUsers(Instant lastImport, ImportFeedback feedback) {
		
		final WindowsUserConfiguration windows = config.getObject(WindowsUserConfiguration.class);
		if(!connectionService.isConnected()) {
			log.info("The Windows service is not ready to import users, no nodes are connected.");
		} else {
			
			if(windows.getImportGroups().isEmpty()) {
				log.error("Users can only be imported by groups and no groups have been configured.");
				return;
			}
			
			feedback.progress("Starting user import...");
			
			transactionService.executeTransaction(()  -> {
			
				final SshPowershell ps = checkoutCachedSession();
				
				feedback.progress("Connected to Windows service, retrieving user information...");
				
				try {
					
					ps.runScript((shell) -> {

						feedback.progress("Calculating changes since last import...");
						
						// Work out which groups have been added or removed since our last sync
						Collection<String> fullSyncGroups = new ArrayList<>(windows.getImportGroups());
						Collection<String> updateSyncGroups = new ArrayList<>(windows.getImportGroups());
						// Example: import groups {A,B} and last synced {B,C} give full={A},
						// update={B} and removed={C}. New groups need a full load, groups kept
						// since the last sync need only their changes, and dropped groups need
						// their roles refreshed.
						fullSyncGroups.removeAll(windows.getLastSyncedGroups());
						updateSyncGroups.removeAll(fullSyncGroups);
						Collection<String> removedGroups = new ArrayList<>(windows.getLastSyncedGroups());
						removedGroups.removeAll(updateSyncGroups);
						
						long fullSyncCount = shell.countUsers(fullSyncGroups, windows.getDomainController());
						long updateSyncCount = 0;
						// With no previous sync time there is nothing to diff against, so kept
						// groups contribute no updates.
						if(Objects.nonNull(windows.getLastSyncTime())) {
							updateSyncCount = shell.countUpdatedUsers(updateSyncGroups, 
								windows.getLastSyncTime(), windows.getDomainController());
						}
						
						long totalCount = fullSyncCount + updateSyncCount;
						
						Map<String,Role> roles = new HashMap<>();
						
						Collection<String> allGroups = new ArrayList<>(fullSyncGroups);
						allGroups.addAll(updateSyncGroups);
						allGroups.addAll(removedGroups);
						// Every affected group gets a role entry; missing roles are built as
						// system-managed ones and saved only after both import passes succeed.
						for(String g : allGroups) {
							Role role;
							try {
								role = roleService.getRoleByName(g);						
							} catch(ObjectNotFoundException oe) {
								role = new Role();
								role.setSystem(true);
								role.setName(g);
								role.setManaged(true);
							}
							roles.put(g, role);
						}

						feedback.importCount(totalCount);
						feedback.progress("Importing users...");
						try {
							// The full load runs first; then changes for kept groups are applied,
							// and only when the count query reported some.
							internalImportUsers(shell.getAllUsers(fullSyncGroups, windows.getDomainController()), roles, feedback);
							if(updateSyncCount > 0) {
								internalImportChanges(shell.getUpdatedUsers(updateSyncGroups, 
										windows.getLastSyncTime(), windows.getDomainController()), roles, feedback);
							}
							
							for(Role r : roles.values()) {
								roleService.saveOrUpdate(r);
							}
							
							// Must follow the role saves above, because it reads group membership
							// back through roleService.
							disableUsersNotInGroups();

							if(log.isInfoEnabled()) {
								log.info("Completed user import. {} users fully imported, {} users updated, {} roles imported", 
										fullSyncCount, updateSyncCount, roles.size());
							}
						} catch(Throwable e) {
							// Wrapping the error skips the sync-state save below, so a failed run
							// repeats the same diff next time.
							throw new IllegalStateException("Could not complete user import!", e);
						}
						
						// Recording the current groups and time here is what makes the next run
						// incremental.
						windows.setLastSyncedGroups(windows.getImportGroups());
						windows.setLastSyncTime(Utils.now());
						config.saveObject(windows);
					});
				} catch (IOException e1) {
					throw new UncheckedIOException(e1);
				} catch (SshException sshe) {
					throw new IllegalStateException(sshe);
				} finally {
					// The session goes back to the pool whether or not the import succeeded.
					checkinCachedSession(ps);
				}
			} );
			
		}
	}

	/**
	 * Builds the union of the users in every import group's role; any local Windows user outside
	 * it is disabled and saved. Users are not deleted, so enableUser can later restore them.
	 */
	private void disableUsersNotInGroups() {
		
		WindowsUserConfiguration windows = config.getObject(WindowsUserConfiguration.class);
		Set<User> members = new HashSet<>();
		for(String g : windows.getImportGroups()) {
			members.addAll(roleService.getRoleByName(g).getUsers());
		}
		
		for(WindowsUser user : windowsDatabase.list(WindowsUser.class)) {
			if(!members.contains(user)) {
				if(log.isInfoEnabled()) {
					log.info("Disabling user {} as they are in none of the import groups", user.getUsername());
				}
				user.setEnabled(false);
				windowsDatabase.saveOrUpdate(user);
			}
		}
	}

	/**
	 * For each full-sync item, updates the user matched by DN or creates a new one, then adds that
	 * user to the role of every group listed on the item. Each group must be a key in roles.
	 * Returns how many users were new.
	 */
	private long internalImportUsers(Iterator<ADFullSyncItem> it, Map<String,Role> roles,
			ImportFeedback feedback) {
		long count = 0;
		
		// Any unexpected failure ends the loop, is logged and rethrown, so the sync state is not
		// saved. A bad DN only skips that one user.
		try {
			
			while(it.hasNext()) {
				/**
				 * Once the user is imported we can add it to the roles of its groups.
				 */
				ADFullSyncItem sync = it.next();
				ADUser u = sync.getUser();
	
				try {
					WindowsUser user;
					try {
						user = windowsDatabase.get(WindowsUser.class, SearchField.eq("dn", u.getDn()));
						reconcileUser(u, user, true);
						feedback.userUpdated(user);
					} catch(ObjectNotFoundException e) {
						user = new WindowsUser();
						reconcileUser(u, user, true);
						feedback.userImported(user);
						count++;
					}
					
					for(String g : sync.getGroups()) {
						Role role = roles.get(g);
						role.getUsers().add(user);
					}
						
				} catch (InvalidNameException e) {
					log.error("Failed to import {}", u.getDn());
				}
			}
			
		} catch(Throwable e) {
			log.error("Failed to complete import of all users [count=" + count + "]", e);
			throw e;
		}
		
		return count;
	}

	/**
	 * ADD imports or refreshes the user and puts them in the changed group's role. DEL only
	 * reconciles in memory and removes the user from that role. Actions other than these two are
	 * ignored. Returns how many DNs had no local record.
	 */
	private long internalImportChanges(Iterator<ADChange> it, Map<String,Role> roles,
			ImportFeedback feedback) {
		long count = 0;
		while(it.hasNext()) {
			
			/**
			 * Added users are imported and put into the role of the changed group,
			 * removed users are taken out of that role.
			 */
			
			ADChange change = it.next();
			ADUser u = change.getUser();
			switch(change.getAction()) {
			case "ADD":
				try {

					WindowsUser user;
					try {
						user = windowsDatabase.get(WindowsUser.class, SearchField.eq("dn", u.getDn()));
						reconcileUser(u, user, true);
						feedback.userUpdated(user);
					} catch(ObjectNotFoundException e) {
						user = new WindowsUser();
						reconcileUser(u, user, true);
						feedback.userImported(user);
						count++;
					}
					
					Role role = roles.get(change.getGroupName());
					role.getUsers().add(user);					
				} catch (InvalidNameException e) {
					log.error("Failed to import {}", u.getDn());
				}
				break;
			case "DEL":
				try {

					WindowsUser user;
					try {
						user = windowsDatabase.get(WindowsUser.class, SearchField.eq("dn", u.getDn()));
						reconcileUser(u, user, false);
					} catch(ObjectNotFoundException e) {
						user = new WindowsUser();
						reconcileUser(u, user, false);
						count++;
					}
					
					Role role = roles.get(change.getGroupName());
					role.getUsers().remove(user);					
				} catch (InvalidNameException e) {
					log.error("Failed to import {}", u.getDn());
				}
				break;
			}
			
		}
		return count;
	}

	/**
	 * Used by convertADDate: the directory value is shifted by this amount and then divided by
	 * 10000 to give milliseconds.
	 */
	private static final long SHIFT = 116444736000000000L;
	private Date convertADDate(long advalue) {
		
		// convert windows to unix
		long epochNano = advalue - SHIFT;
		
		// convert unix to java
	    return new Date(epochNano / 10000L);
	}
	
	/**
	 * Copies directory attributes onto the local user and persists the result only when save is
	 * true. Throws InvalidNameException when the DN cannot be parsed to derive otherName.
	 */
	private void reconcileUser(ADUser u, WindowsUser w, boolean save) throws InvalidNameException {
		
		if(log.isInfoEnabled()) {
			log.info("Reconciling user {}", u.getDn());
		}
		
		// The account name is preferred; the principal name is used only when the account name is
		// null.
		w.setUsername(StringUtils.defaultString(u.getSamAccountName(), u.getUserPrincipalName()));
		w.setName(u.getName());
		w.setDn(u.getDn());
		w.setEnabled(u.isEnabled());
		// A pwd-last-set value of zero is read as "must change password at next logon".
		w.setPasswordChangeRequired(u.getPasswordLastSet()==0);
		
		// Long.MAX_VALUE is treated as "never expires" and stored as null.
		if(u.getPasswordExpiry()== Long.MAX_VALUE) {
			w.setPasswordExpiry(null);			
		} else {
			w.setPasswordExpiry(convertADDate(u.getPasswordExpiry()));
		}

		w.setNetbiosName(u.getMsDSPrincipalName());
		w.setOtherName(generateUserPrincipalName(u));
		if(StringUtils.isNotBlank(u.getUserPrincipalName())) {
			w.setAliases(Arrays.asList(u.getUserPrincipalName()));
		}
		
		Set<String> emails = new TreeSet<>();
		if(StringUtils.isNotBlank(u.getEmailAddress())) {
			emails.add(u.getEmailAddress());
		}
		if(Objects.nonNull(u.getProxyAddresses())) {
			for(String alternativeAddress : u.getProxyAddresses()) {
				if(alternativeAddress.toLowerCase().startsWith("smtp:")) {
					alternativeAddress = alternativeAddress.substring(5);
					emails.add(alternativeAddress);
				} 
			}
		}
		// The user's existing primary email is dropped from the alternates, so it is not listed
		// twice.
		if(StringUtils.isNotBlank(w.getEmail())) {
			emails.remove(w.getEmail());
		}
		w.setOtherEmail(emails);
		
		Set<String> telephones = new TreeSet<>();
		if(StringUtils.isNotBlank(u.getMobilePhone())) {
			telephones.add(u.getMobilePhone());
		}
		if(StringUtils.isNotBlank(u.getTelephoneNumber())) {
			telephones.add(u.getTelephoneNumber());
		}
		if(StringUtils.isNotBlank(u.getHomePhone())) {
			telephones.add(u.getHomePhone());
		}
		
		addTelephones(telephones, u.getOtherTelephone());
		addTelephones(telephones, u.getOtherMobile());
		addTelephones(telephones, u.getOtherHome());
		
		// The same rule applies to phones: the current mobile is not repeated among the other
		// numbers.
		if(StringUtils.isNotBlank(w.getMobilePhone()))
			telephones.remove(w.getMobilePhone());
		w.setOtherTelephone(telephones);
		if(save) {
			windowsDatabase.saveOrUpdate(w);
		}
		
		if(log.isInfoEnabled()) {
			log.info("Reconciled user {}", u.getDn());
		}
	}

	/**
	 * Returns the principal name as is when it contains @. Otherwise it takes the account name and
	 * appends the values of RDNs whose type is exactly "DC", in the DN's order (getRdns lists them
	 * from the right): the first after @ and the rest after dots.
	 */
	private String generateUserPrincipalName(ADUser u) throws InvalidNameException {
		String username = u.getUserPrincipalName();
		if(StringUtils.isNotBlank(username) && username.contains("@")) {
			return username;
		}
		
		if(StringUtils.isBlank(username)) {
			username = u.getSamAccountName();
		}
		
		LdapName name = new LdapName(u.getDn());
		StringBuffer buffer = new StringBuffer();
		buffer.append(username);
		
		boolean first = true;
		for(int i = name.size() - 1; i >= 0; i--) {
			Rdn n = name.getRdn(i);
			if(n.getType().equals("DC")) {
				buffer.append(first ? "@" : ".");
				buffer.append(n.getValue());
				first = false;
			}
		}
		return buffer.toString();
	}
	
	private void addTelephones(Set<String> telephones, String[] otherPhones) {
		if(Objects.nonNull(otherPhones)) {
			for(String otherPhone : otherPhones) {
				if(StringUtils.isNotBlank(otherPhone))
					telephones.add(otherPhone);
			}
		}
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public void registerLogin(User user) {
		windowsDatabase.saveOrUpdate((WindowsUser)user);
	}

	@Override
	public void onApplicationStartup() {
		
		// Both handlers read the connection from ConnectionManager.getCurrentConnection(), so they
		// rely on being called in that connection's context.
		eventService.on("nodeConnected", SecureNodeConnectedEvent.class, (event) -> {
			
			final WindowsUserConfiguration c = 	
					config.getObject(WindowsUserConfiguration.class);
			SshConnection con = ConnectionManager.getCurrentConnection();
			
			// Filling the cache is queued as a task on the connection rather than run inside the
			// event handler.
			con.addTask(77777, new ConnectionAwareTask(con) {

				@Override
				public void doTask() {
					createInitialCache(con, c);
				}
			});
		});
		
		eventService.on("nodeDisconnected", SecureNodeDisconnectedEvent.class, (event) -> {
			teardownCache(ConnectionManager.getCurrentConnection());
		});
	}

	@Override
	public User findUser(String username) {
		// A login name matches a local user by username, generated principal name or NetBIOS-style
		// name.
		return windowsDatabase.get(WindowsUser.class, 
				SearchField.or(SearchField.eq("username", username), SearchField.eq("otherName", username), SearchField.eq("netbiosName", username)));
	}

	@Override
	public void enableUser(User user) {
		// A user is re-enabled only when the directory reports the account as enabled. A failed
		// lookup or a missing connection yields null and ends in the ObjectException.
		ADUser u = getUser(user.getUsername());
		if(u != null && u.isEnabled()) {
			if(log.isInfoEnabled()) {
				log.info("Locally enabling user {} as they appear to be a valid on the remote database", user.getUsername());
			}
			user.setEnabled(true);
			windowsDatabase.saveOrUpdate((WindowsUser)user);
		} else {
			if(log.isInfoEnabled()) {
				log.info("NOT enabling user {} as they appear to be a disabled on the remote database", user.getUsername());
			}
			throw new ObjectException("windowsUser", "cannotEnable.text");
		}
	}

	@Override
	public void disableUser(User user) {
		user.setEnabled(false);
		windowsDatabase.saveOrUpdate((WindowsUser)user);
	}
	
	/**
	 * Same pooling as importUser: the session is checked in on success and closed on any failure,
	 * which then returns null.
	 */
	private ADUser getUser(String username) {
		
		if(!connectionService.isConnected()) {
			return null;
		}

		SshPowershell ps = checkoutCachedSession();
		try {
			
			Result<ADUser> result = new Result<>();
			ps.runScript((shell) -> {
				try {
					ADUser u = shell.getUser(username, IdentityType.Username);
					result.setValue(u);
				} catch(Throwable e) {
					log.error("Could not find user " + username, e);
					throw new IllegalStateException(e.getMessage(), e);
				}
			});
		
			checkinCachedSession(ps);
			
			return result.getValue();
		} catch(Throwable e) {
			ps.close();
			log.error("Failed to get user {}", username, e);
			return null;
		}
	}

	@Override
	public Optional<Avatar> find(AvatarRequest request) {
		// Only users whose resource key is "windowsUser" get the Windows icon; the minimum weight
		// means any other provider is preferred.
		return request.user().filter((u) -> u.getResourceKey().equals("windowsUser")).map((u) -> new WindowsAvatar());
	}

	@Override
	public int avatarWeight() {
		return Integer.MIN_VALUE;
	}

	@Override
	public boolean canChangePassword(User currentUser) {
		return true;
	}	
	
	@Override
	public Date getPasswordExpiry(User user) {
		// The expiry is read live from the directory, not from the local record, and the method
		// fails when the account cannot be fetched.
		ADUser u = getUser(user.getUsername());
		if(u == null) {
			throw new IllegalStateException("Could not find user " + user.getUsername());
		}
		return adFileTimeToDate(u.getPasswordExpiry());
	}
	
	public static Date adFileTimeToDate(long fileTime) {

        // Both zero and Long.MAX_VALUE mean there is no expiry date, so null is returned.
        if (fileTime == 0 || fileTime == Long.MAX_VALUE) {
            return null;
        }

        // The value is divided by 10000 to give milliseconds and then shifted by a fixed offset in
        // milliseconds; for example 116444736000010000 gives 11644473600001 − 11644473600000 = 1,
        // which is Date(1).
        long milliseconds = fileTime / 10000L - 11644473600000L;
        return new Date(milliseconds);
    }

}
