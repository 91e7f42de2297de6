// Stand-in for the host application.
package com.elvevik.api.user;

import java.time.Instant;

import org.pf4j.ExtensionPoint;

public interface UserImportService extends ExtensionPoint {

	interface ImportFeedback {

		void progress(String message);

		void importCount(long count);

		void userImported(User user);

		void userUpdated(User user);
	}

	void importUsers(Instant lastImport, ImportFeedback feedback);
}
