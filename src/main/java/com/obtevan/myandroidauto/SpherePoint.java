/*
 * Mutable holder of one point's coordinates and four more per-point floats.
 */
package com.obtevan.myandroidauto;

/** One sphere point: 3D position (x,y,z) plus per-point nx, ny, ex, ey values. */
public final class SpherePoint {
    public float x, y, z;
    public float nx, ny;
    public float ex;
    public float ey;
}
