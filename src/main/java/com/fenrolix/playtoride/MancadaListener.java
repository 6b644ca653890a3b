/*
 * Callback interface through which an implementer receives a user string once it is retrieved.
 */
package com.fenrolix.playtoride;

public interface MancadaListener {
	public void onUserRetrieved(String user);
}
