/*
 * Mutable holder of one point's coordinates and four more per-point floats.
 */
package com.obtevan.myandroidauto;

/** One sphere point: 3D position (x,y,z) plus per-point screenX, screenY, nearness, glow values. */
public final class SpherePoint {
    public float x, y, z;
    public float screenX, screenY;
    public float nearness;
    public float glow;
}
