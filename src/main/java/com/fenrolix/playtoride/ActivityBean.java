package com.fenrolix.playtoride;

/**
 * A row of the history list: the stored activity's summary.
 */
public class ActivityBean {

	private int id;
	private String name;
	private long startTime;
	private int duration;
	private float distance;
	private float averageVelocity;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public void setAverageVelocity(float averageVelocity) {
		this.averageVelocity = averageVelocity;
	}
}
