/*
 * Callback from PeakDetector to its owner, once for each peak accepted as a step.
 */
package app.stepcount;

public interface StepListener {
    void onStep();
}
