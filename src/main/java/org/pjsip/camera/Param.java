/*
 * A holder of capture settings with public mutable fields and no behavior; every rotation value
 * defaults to 0.
 */
package org.pjsip.camera;

public class Param {
    public int fps1000;
    public int width;
    public int height;
    public int bitrate;
    public int format;
    public int frontRotate = 0;
    public int backRotate = 0;
    public int frontsRotate = 0;
    public int backsRotate = 0;
}
