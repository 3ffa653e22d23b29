/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which is not served here:
 * the options LocationClient runs with.
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    boolean openGps;
    String coorType = "gcj02";
    boolean enableSimulateGps;
    LocationMode locationMode = LocationMode.Hight_Accuracy;
    String prodName;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
        this.enableSimulateGps = enableSimulateGps;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    /** ms between fixes; below 1000 means a single fix */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
