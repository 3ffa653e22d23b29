/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which is not served here:
 * one location result as LocationClient delivers it.
 */
package com.baidu.location;

public class BDLocation {
    public static final int TypeNone = 0;
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private int locType = TypeNone;
    private double latitude;
    private double longitude;
    private float radius;
    private float speed;
    private int satelliteNumber;
    private String time;
    private String locTypeDescription;

    /**
     * A location made with this constructor keeps TypeNone and zero coordinates for good, since
     * this stub has no setters, unlike Baidu's BDLocation, which offers setLatitude, setLocType
     * and the like.
     */
    public BDLocation() {
    }

    BDLocation(int locType, double latitude, double longitude, float radius, float speed,
               int satelliteNumber, String time, String locTypeDescription) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.speed = speed;
        this.satelliteNumber = satelliteNumber;
        this.time = time;
        this.locTypeDescription = locTypeDescription;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public String getTime() {
        return time;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }
}
