/*
 * At startup, reads the stored configuration, builds one SSH client to the configured host and
 * publishes a connected event. A listener on the connection's disconnect future publishes the
 * matching disconnected event. If building the client fails, the error is logged and client stays
 * null, so isConnected reports false and getConnection throws. Both events go through publish(),
 * which runs inside a ConnectionAwareTask bound to the connection.
 */
package com.elvevik.plugins.windows.users;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.plugins.windows.connect.events.SecureNodeConnectedEvent;
import com.elvevik.plugins.windows.connect.events.SecureNodeDisconnectedEvent;
import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.ConnectionAwareTask;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;

/**
 * The connection to the configured Windows node, published as it comes and goes.
 */
public class WindowsConnectionService implements StartupAware {

	static Logger log = LoggerFactory.getLogger(WindowsConnectionService.class);

	@Autowired
	private SingletonObjectDatabase<WindowsUserConfiguration> config;

	@Autowired
	private EventService eventService;

	/**
	 * Null until startup succeeds; assigned once and never cleared.
	 */
	private SshClient client;

	@Override
	public void onApplicationStartup() {
		WindowsUserConfiguration c = config.getObject(WindowsUserConfiguration.class);
		try {
			client = SshClient.SshClientBuilder.create()
					.withHostname(c.getHostname())
					.withPort(c.getPort())
					.withUsername(c.getUsername())
					.withPassword(c.getPassword())
					.build();
		} catch (IOException | SshException e) {
			log.error("Failed to connect to the Windows node {}", c.getHostname(), e);
			return;
		}
		
		SshConnection con = client.getConnection();
		// Fires when the connection closes for any reason; the client object is kept, and
		// isConnected then reports false.
		con.getDisconnectFuture().addFutureListener((future) -> publish(con, new SecureNodeDisconnectedEvent()));
		publish(con, new SecureNodeConnectedEvent());
	}

	private void publish(SshConnection con, Object event) {
		// run() is called directly, so event handlers execute synchronously on the calling thread:
		// the startup thread, or whichever thread completes the disconnect future.
		new ConnectionAwareTask(con) {

			@Override
			protected void doTask() {
				eventService.publish(event);
			}
		}.run();
	}

	public boolean isConnected() {
		return Objects.nonNull(client) && client.isConnected();
	}

	/**
	 * Throws instead of reconnecting when the client is missing or disconnected.
	 */
	public SshConnection getConnection(WindowsUserConfiguration c) throws IOException {
		if(!isConnected()) {
			throw new IOException("No Windows node is connected");
		}
		return client.getConnection();
	}
}
