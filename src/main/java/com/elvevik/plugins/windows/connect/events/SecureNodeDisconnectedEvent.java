/*
 * Empty marker event, published when the node connection's disconnect future completes.
 */
package com.elvevik.plugins.windows.connect.events;

public class SecureNodeDisconnectedEvent {
}
