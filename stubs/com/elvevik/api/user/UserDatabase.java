// Stand-in for the host application.
package com.elvevik.api.user;

import java.util.Date;
import java.util.Set;

import org.pf4j.ExtensionPoint;

import com.elvevik.api.template.ObjectTemplate;

public interface UserDatabase extends ExtensionPoint {

	User findUser(String username);

	User importUser(String username);

	boolean verifyPassword(User user, char[] password);

	void registerLogin(User user);

	void setPassword(User user, char[] password, boolean passwordChangeRequired);

	void unlockAccount(User user);

	void enableUser(User user);

	void disableUser(User user);

	void updateUser(User user);

	Date getPasswordExpiry(User user);

	boolean hasPassword(User user);

	boolean canChangePassword(User currentUser);

	ObjectTemplate getUserTemplate();

	Class<? extends User> getUserClass();

	Set<UserDatabaseCapabilities> getCapabilities();

	Integer weight();
}
