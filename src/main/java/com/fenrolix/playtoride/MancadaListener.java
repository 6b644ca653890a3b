package com.fenrolix.playtoride;

public abstract interface MancadaListener {
	public abstract void onUserRetrieved(String user);
}
