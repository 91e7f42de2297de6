/*
 * Integration tests. Each test copies the directory JSON into a temporary folder, starts a
 * WindowsNode on that copy and the host context with a service account, and takes
 * WindowsUserDatabase from the Spring context. The tests then drive imports, logons, password and
 * lock changes, enablement, avatars and group sync through the database. A fresh copy per test
 * keeps file edits, such as the membership rewrite in the group test, from leaking into other
 * tests. The context is closed before the node after every test.
 */
package com.elvevik.plugins.windows.users;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.elvevik.api.avatar.AvatarRequest;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabaseCapabilities;
import com.elvevik.example.ExampleHost;
import com.elvevik.example.WindowsNode;
import com.sshtools.common.ssh.SshConnection;

class WindowsUserDatabaseTest {

	Path directory;
	WindowsNode node;
	AnnotationConfigApplicationContext context;
	WindowsUserDatabase db;

	@BeforeEach
	void start(@TempDir Path dir) throws Exception {
		// Copying keeps the checked-in stubs/directory.json unchanged when a test rewrites the
		// file.
		directory = Files.copy(Path.of("stubs/directory.json"), dir.resolve("directory.json"));
		node = new WindowsNode(directory);
		context = ExampleHost.start(node, "svc-idm", "Service-Pass1");
		db = context.getBean(WindowsUserDatabase.class);
	}

	@AfterEach
	void stop() {
		context.close();
		node.close();
	}

	/**
	 * Imports and then saves through updateUser; importUser alone leaves the user unsaved, which
	 * is why findUser throws in the first-logon test.
	 */
	WindowsUser user(String name) {
		WindowsUser user = (WindowsUser) db.importUser(name);
		db.updateUser(user);
		return user;
	}

	boolean logon(User user, String password) {
		return db.verifyPassword(user, password.toCharArray());
	}

	/**
	 * Polls every 100 ms up to 150 times (about 15 seconds), then asserts once more, so a timeout
	 * fails with the condition still false.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for(int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void nodeLinkCachesSessionsUntilTheNodeGoes() throws Exception {
		WindowsConnectionService connection = context.getBean(WindowsConnectionService.class);
		SshConnection con = connection.getConnection(null);
		// The connection property under a null key holds a list; the test waits for three entries,
		// then for the list to empty once the node has gone.
		await(() -> con.getProperty(null) != null && ((List<?>) con.getProperty(null)).size() == 3);
		node.close();
		await(() -> ((List<?>) con.getProperty(null)).isEmpty() && !connection.isConnected());
		// With the node gone, import returns null while logon throws IllegalStateException.
		assertNull(db.importUser("alice"));
		assertThrows(IllegalStateException.class, () -> logon(new WindowsUser(), "Alice-Pass1"));
	}

	@Test
	void logonChecksThePasswordAndFindsTheUserByAnyName() {
		WindowsUser alice = (WindowsUser) db.importUser("alice");
		// A wrong password gives false rather than an exception.
		assertFalse(logon(alice, "wrong"));
		assertTrue(logon(alice, "Alice-Pass1"));
		db.registerLogin(alice);
		// Only after registerLogin does findUser succeed. It then matches the principal name and
		// CORP\alice as well as the account name, returning the same instance.
		assertSame(alice, db.findUser("alice@corp.example"));
		assertSame(alice, db.findUser("CORP\\alice"));

		WindowsUser erin = (WindowsUser) db.importUser("erin");
		assertTrue(logon(erin, "Erin-Pass1"));
		// A successful logon leaves erin's change-required flag set on a fresh import.
		assertTrue(((WindowsUser) db.importUser("erin")).getPasswordChangeRequired());
	}

	@Test
	void importOnFirstLogonReconcilesAndSkipsDisabledOrUnknownAccounts() {
		WindowsUser alice = (WindowsUser) db.importUser("alice");
		// importUser alone does not save the user, so lookup by name still fails.
		assertThrows(ObjectNotFoundException.class, () -> db.findUser("alice"));
		assertEquals(List.of("alice@corp.example"), alice.getAliases());
		// Before any update, otherEmail and otherTelephone still contain the values that the last
		// test sets as primary email and mobile.
		assertEquals(Set.of("alice@corp.example", "a.smith@corp.example"), alice.getOtherEmail());
		assertEquals(Set.of("900 01", "900 02", "220 01", "220 02", "220 03"), alice.getOtherTelephone());
		assertEquals(Instant.parse("2027-01-12T00:00:00Z"), alice.getPasswordExpiry().toInstant());
		WindowsUser erin = (WindowsUser) db.importUser("erin");
		assertEquals("erin@corp.example", erin.getOtherName());
		assertNull(erin.getAliases());
		// dave has no expiry date; bob, whose account is disabled, and an unknown name both import
		// as null.
		assertNull(((WindowsUser) db.importUser("dave")).getPasswordExpiry());
		assertNull(db.importUser("bob"));
		assertNull(db.importUser("nobody"));
	}

	@Test
	void groupImportFollowsMembershipChanges() throws Exception {
		ExampleHost host = new ExampleHost(context, node);
		host.command("groups Staff,Admins".split(" "));
		host.command("import".split(" "));
		String roles = host.command("roles".split(" "));
		// Roles list members in first-seen order, and bob appears in Staff even though importUser
		// skips him.
		assertTrue(roles.contains("Staff[alice, bob, erin]") && roles.contains("Admins[carol, dave]"));

		// One second in the future, so the edited entries fall after the previous import time.
		String later = Instant.now().plusSeconds(1).toString();
		// The replace target must match the file text exactly, or nothing changes and the later
		// asserts fail. It marks dave's link in the last group as removed and appends a link for
		// CN=IDM,DC=corp,DC=example, both at that time.
		Files.writeString(directory, Files.readString(directory).replace("09:00:00Z\" } ] }\n\t]", "09:00:00Z\", \"removed\": \""
				+ later + "\" }, { \"dn\": \"CN=IDM,DC=corp,DC=example\", \"added\": \"" + later + "\" } ] }\n\t]"));
		host.command("import".split(" "));
		assertTrue(host.command("roles".split(" ")).contains("Admins[carol, svc-idm]"));
		// A member removed from every import group ends up disabled rather than deleted.
		assertFalse(db.findUser("dave").isEnabled());
	}

	@Test
	void setPasswordFollowsTheChangeRequirement() {
		WindowsUser alice = user("alice");
		// Holds both quote kinds, a semicolon, parentheses and a pipe, checking that the password
		// reaches the directory as one literal.
		String password = "It's \"new\"; (quoted) | 'ok'";
		db.setPassword(alice, password.toCharArray(), true);
		assertTrue(alice.getPasswordChangeRequired());
		assertTrue(logon(alice, password));
		db.setPassword(alice, "Alice-Pass2".toCharArray(), false);
		assertFalse(alice.getPasswordChangeRequired());
		assertTrue(logon(alice, "Alice-Pass2"));
	}

	@Test
	void unlockLetsALockedUserLogOn() {
		WindowsUser carol = user("carol");
		// carol starts locked out, so even the right password fails until unlockAccount.
		assertFalse(logon(carol, "Carol-Pass1"));
		db.unlockAccount(carol);
		assertTrue(logon(carol, "Carol-Pass1"));
	}

	@Test
	void enableFollowsTheDirectoryAndDisableIsLocal() {
		WindowsUser dave = user("dave");
		db.disableUser(dave);
		// disableUser acts locally: logon is refused with IllegalStateException, and enableUser
		// restores it because the directory account is enabled.
		assertThrows(IllegalStateException.class, () -> logon(dave, "Dave-Pass1"));
		db.enableUser(dave);
		assertTrue(logon(dave, "Dave-Pass1"));

		WindowsUser bob = new WindowsUser();
		bob.setUsername("bob");
		// Enabling an account the directory has disabled fails with a message containing disabled;
		// an unknown name also fails.
		assertTrue(assertThrows(ObjectException.class, () -> db.enableUser(bob)).getMessage().contains("disabled"));
		bob.setUsername("nobody");
		assertThrows(ObjectException.class, () -> db.enableUser(bob));
	}

	@Test
	void passwordExpiryIsADateOrNever() {
		WindowsUser alice = user("alice");
		assertEquals(alice.getPasswordExpiry(), db.getPasswordExpiry(alice));
		// Null means the password never expires; an unknown account makes the call throw
		// IllegalStateException.
		assertNull(db.getPasswordExpiry(user("dave")));
		alice.setUsername("nobody");
		assertThrows(IllegalStateException.class, () -> db.getPasswordExpiry(alice));
	}

	@Test
	void avatarIsTheWindowsIconForWindowsUsersOnly() {
		assertEquals("<i class=\"fa-brands fa-windows fa-2x\"></i>",
				db.find(new AvatarRequest(Optional.of(new WindowsUser()))).get().render().outerHtml());
		// An anonymous subclass reporting localUser gets no avatar, so the match is on the
		// resource key, not the class.
		assertTrue(db.find(new AvatarRequest(Optional.of(new WindowsUser() {
			public String getResourceKey() {
				return "localUser";
			}
		}))).isEmpty());
	}

	@Test
	void hostLearnsTheTemplateAndCapabilitiesAndUpdatesUsers() {
		assertTrue(db.getUserTemplate().template().contains("\"windowsUser\""));
		// Every capability value is declared.
		assertEquals(Set.of(UserDatabaseCapabilities.values()), db.getCapabilities());
		WindowsUser alice = user("alice");
		alice.setEmail("alice@corp.example");
		alice.setMobilePhone("900 01");
		db.updateUser(alice);
		assertTrue(logon(db.findUser("alice"), "Alice-Pass1"));
		// Once email and mobile are set, updateUser drops those values from the other-email and
		// other-telephone sets.
		assertEquals(Set.of("a.smith@corp.example"), alice.getOtherEmail());
		assertEquals(Set.of("900 02", "220 01", "220 02", "220 03"), alice.getOtherTelephone());
	}
}
