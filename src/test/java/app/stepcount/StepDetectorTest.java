/*
 * Tests two stages of step counting: PeakDetector turns magnitudes into pulses, and StepDetector
 * turns pulses into reported counts. StepDetector stays silent until ten pulses in a row, then
 * reports each one. PeakDetector needs a tall enough rise and at least 250 ms between peaks, and
 * real sleeps supply that gap.
 */
package app.stepcount;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Step detection: accelerometer peaks become pulses, pulses become steps after a burst of ten. */
public class StepDetectorTest {

    /**
     * Every count the listener receives, in order.
     */
    private final List<Integer> reported = new ArrayList<>();

    private StepDetector detector() {
        StepDetector detector = new StepDetector();
        detector.setListener(new StepCountListener() {
            @Override
            public void onStepCountChanged(int count) {
                reported.add(count);
            }
        });
        return detector;
    }

    @Test
    public void stepsAreReportedAfterABurstOfTen() {
        StepDetector detector = detector();
        // Nine pulses report nothing. The tenth reports 10 at once, counting the whole burst.
        for (int i = 0; i < 9; i++) {
            detector.onStep();
        }
        assertEquals(0, reported.size());
        detector.onStep();
        assertEquals(Integer.valueOf(10), reported.get(0));
        detector.onStep();
        assertEquals(Integer.valueOf(11), reported.get(1));

        // setStepCount reports the new value straight away.
        detector.setStepCount(100);
        assertEquals(Integer.valueOf(100), reported.get(2));
        // After setStepCount a single pulse reports nothing, so a new burst of ten is needed.
        detector.onStep();
        assertEquals(3, reported.size());
    }

    @Test
    public void peaksTallEnoughAndFarEnoughApartArePulses() throws InterruptedException {
        final int[] pulses = {0};
        PeakDetector peaks = new PeakDetector();
        peaks.setStepListener(new StepListener() {
            @Override
            public void onStep() {
                pulses[0]++;
            }
        });
        // A first reading near resting gravity gives the detector a baseline.
        peaks.processMagnitude(9.8f);
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                // The 300 ms sleep clears the 250 ms minimum gap, so each of the three rises
                // counts.
                Thread.sleep(300);
            }
            for (float mag : new float[] {8f, 11f, 14f, 9f}) {
                peaks.processMagnitude(mag);
            }
        }
        assertEquals(3, pulses[0]);

        // A swing of a few tenths is too small to be a peak.
        for (float mag : new float[] {9.8f, 9.9f, 10f, 9.9f}) {
            peaks.processMagnitude(mag);
        }
        assertEquals(3, pulses[0]);

        // Sent right after the flat run with no sleep, a full rise still falls inside the gap.
        for (float mag : new float[] {8f, 11f, 14f, 9f}) {
            peaks.processMagnitude(mag);
        }
        assertEquals("a peak within 250 ms of the last is no pulse", 3, pulses[0]);
    }
}
