/*
 * Stand-in for the Facebook SDK's GraphUser (a sign-in service, not rebuilt here): the signed-in
 * person, as whoever runs the app hands it to Session.setAccount.
 */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here; the SDK's GraphUser is an interface over a graph object.
 */
public class GraphUser {

	private final String id;
	private final String firstName;
	private final String lastName;

	public GraphUser(String id, String firstName, String lastName) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return firstName + " " + lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("name", getName());
		map.put("first_name", firstName);
		map.put("last_name", lastName);
		return map;
	}
}
