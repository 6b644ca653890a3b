/*
 * Stand-in for the Facebook SDK's LoggingBehavior (a sign-in service, not rebuilt here).
 */
package com.facebook;

/**
 * Only this value here; the SDK's enum has several more.
 */
public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
