/*
 * A mutable holder for one location sample. Every field starts at its Java default (0, 0.0 or
 * false) until its setter runs, so an unfilled sample reads as a fix at latitude 0, longitude 0
 * with time 0.
 */
package com.obvalin.model;

/**
 * One location sample of the agent, as stored in the locations table until it is sent.
 */
public class AppLocation {

    private long timestamp;
    private double latitude;
    private double longitude;
    /**
     * These facts are kept as booleans here, while CurrentPathItem holds the same facts as 0/1
     * ints.
     */
    private boolean isMock;
    /**
     * Accuracy and speed are floats and altitude is a double, matching the types
     * android.location.Location returns for them.
     */
    private float accuracy;
    private boolean isHighAccuracy;
    private float speed;
    private double altitude;
    private boolean isInternetAvailable;
    /**
     * The value is stored as given: nothing clamps it to a percentage range, so any int is kept.
     */
    private int batteryLevel;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Boolean accessors pair an isX getter with a setIsX setter, for example isMock() with
     * setIsMock(boolean).
     */
    public boolean isMock() {
        return isMock;
    }

    public void setIsMock(boolean isMock) {
        this.isMock = isMock;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public boolean isHighAccuracy() {
        return isHighAccuracy;
    }

    public void setIsHighAccuracy(boolean isHighAccuracy) {
        this.isHighAccuracy = isHighAccuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public boolean isInternetAvailable() {
        return isInternetAvailable;
    }

    public void setIsInternetAvailable(boolean isInternetAvailable) {
        this.isInternetAvailable = isInternetAvailable;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
