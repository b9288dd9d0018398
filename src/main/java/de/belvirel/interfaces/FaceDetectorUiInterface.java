/*
 * Contract a face-detection UI implements: a detection notification, release, and queries for
 * camera facing, pixel format, USB use and debug permission.
 */
package de.belvirel.interfaces;

public interface FaceDetectorUiInterface {
    void release();
    void detected();

    boolean isAllowDebug();
    int getCamFacing();
    int getPixelFormat();
    boolean isUsb();
}
