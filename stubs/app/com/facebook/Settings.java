/*
 * Stand-in for the Facebook SDK's Settings (a sign-in service, not rebuilt here): keeps the logging
 * behaviours asked for.
 */
package com.facebook;

import java.util.EnumSet;

public final class Settings {

	private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

	private Settings() {
	}

	public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
		// Only stored; the SDK logs by it.
		loggingBehaviors.add(behavior);
	}
}
