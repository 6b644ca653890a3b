/*
 * Stand-in for the Facebook SDK's Response (a sign-in service, not rebuilt here): the answer to a
 * Request, holding nothing the app reads.
 */
package com.facebook;

/**
 * Empty here; the SDK's Response carries the graph object and any error.
 */
public class Response {
}
