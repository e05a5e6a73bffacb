/*
 * Holds a name with latitude, longitude and altitude as plain doubles; the Location constructor
 * reads its three values once, so later changes to that Location do not reach the record.
 */
package com.tormevik.worksampler;

import android.location.Location;

/**
 * A named GPS position of a study.
 */
public class LocationRecord {

	private String name;
	private double latitude;
	private double longitude;
	private double altitude;

	/**
	 * Empty name, with all three coordinates at zero.
	 */
	public LocationRecord() {
		this("", 0, 0, 0);
	}

	public LocationRecord(String name, double latitude, double longitude, double altitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public LocationRecord(String name, Location location) {
		// location must not be null, because its getters are called directly.
		this(name, location.getLatitude(), location.getLongitude(), location.getAltitude());
	}

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
