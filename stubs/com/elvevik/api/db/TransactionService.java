// Stand-in for the host application.
package com.elvevik.api.db;

public class TransactionService {

	public void executeTransaction(Runnable transaction) {
		transaction.run();
	}
}
