/*
 * Moves a scalar toward a target with an underdamped spring by evaluating the exact
 * decaying-oscillation solution once per frame. Callers advance it with stepLinear and then poll a
 * settle predicate to stop.
 */
package com.obtevan.myandroidauto;

/**
 * Closed-form damped spring for once-per-frame integration.
 *
 * Each step solves the spring exactly from the current state, so a target that
 * changes each frame does not cause integration drift. {@link #isSettledLinear}
 * / {@link #isSettledAngle} give the at-rest predicate.
 */
public final class LiquidSpring {
    public final double alpha;   // ζω₀
    public final double omegaD;  // ω₀·√(1 − ζ²)

    /** Settle tolerances. */
    private static final float POS_EPS = 0.03f;
    private static final float VEL_EPS = 0.05f;

    /** Current value. */
    public float value;
    public float velocity;

    /** omega = natural frequency ω₀, dampingRatio ζ. */
    public LiquidSpring(float omega, float dampingRatio) {
        this.alpha = dampingRatio * omega;
        // Only damping ratios below 1 work: at exactly 1, omegaD is zero and stepLinear divides by
        // it; above 1, the square root is NaN.
        this.omegaD = omega * (float) Math.sqrt(1f - dampingRatio * dampingRatio);
    }

    /** At rest on a static target: within POS_EPS of it and moving < VEL_EPS. */
    public boolean isSettledLinear(float target) {
        return Math.abs(target - value) <= POS_EPS && Math.abs(velocity) <= VEL_EPS;
    }

    /**
     * At rest for an angle in degrees: the shortest angular distance to target
     * within POS_EPS (handles the 0/360 seam).
     */
    public boolean isSettledAngle(float target) {
        // Java's % keeps the sign, so adding 540 makes the value positive; target 350 and value 10
        // give (340+540)%360−180 = −20.
        float d = ((target - value) % 360f + 540f) % 360f - 180f;
        return Math.abs(d) <= POS_EPS && Math.abs(velocity) <= VEL_EPS;
    }

    /** Advances the spring toward target over dt using the closed-form solution. */
    public void stepLinear(float target, float dt) {
        double x0 = value - target;
        double v0 = velocity;
        double decay = Math.exp(-alpha * dt);
        double sin = Math.sin(omegaD * dt);
        double cos = Math.cos(omegaD * dt);
        // Chosen so the solution's slope at time zero equals v0: −alpha·x0 + c1·omegaD = v0.
        double c1 = (v0 + alpha * x0) / omegaD;
        double pos = x0 * cos + c1 * sin;
        double vel = (c1 * omegaD - x0 * alpha) * cos - (c1 * alpha + x0 * omegaD) * sin;
        velocity = (float) (vel * decay);
        // With dt zero, cos is 1 and sin is 0, so value and velocity come back unchanged.
        value = target + (float) (pos * decay);
    }

}
