/*
 * Detects steps from raw accelerometer readings. onSensorChanged turns each three-axis sample into
 * a magnitude and hands it to processMagnitude, which uses detectPeak to find the top of each
 * rise-then-fall. A peak counts as a step only when it comes at least minIntervalMs after the
 * previous accepted peak and its height above the last valley reaches dynamicThreshold;
 * stepListener is then told through onStep. Peaks at least stepThreshold high feed
 * updateThreshold, which keeps recent heights and maps their mean to the next dynamicThreshold.
 * All state lives in fields, so one instance follows one sensor stream.
 */
package app.stepcount;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class PeakDetector implements SensorEventListener {
    float[] axisValues = new float[3]; // 三轴方向加速度
    private StepListener stepListener; // 步数回调

    final float stepThreshold = (float) 1.3;//阈值

    /**
     * Holds up to four peak heights; historyCount fills up to 4, after which the array is shifted
     * as a sliding window.
     */
    final int historySize = 4; // 记录history个阈值
    float[] history = new float[historySize];
    int historyCount = 0;
    float magnitude = 0, previousMagnitude = 0;
    /**
     * Starts at 2 and is replaced by updateThreshold once enough peaks feed it; a peak must rise
     * at least this far above the last valley to count as a step.
     */
    float dynamicThreshold = 2;
    boolean wasAbove = false;
    /**
     * lastAboveCount keeps the length of the rise that has just ended, which detectPeak's peak
     * test reads.
     */
    int aboveCount = 0, lastAboveCount = 0, minIntervalMs = 250; //250 ms min between steps

    boolean wasAbovePrevious = false;
    /**
     * Both are set by detectPeak at each turning point; their difference is the peak height
     * compared with both thresholds.
     */
    float peakValue = (float) 0.0, valleyValue = (float) 0.0;
    long lastStepTime = 0, previousStepTime = 0, currentTime = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // 获取当前三轴的加速度
        for (int i = 0; i < 3; i++) {
            axisValues[i] = event.values[i];
        }
        // The magnitude is the length of the acceleration vector, so the test does not depend on
        // how the phone is held.
        magnitude = (float) Math.sqrt(axisValues[0] * axisValues[0] + axisValues[1] * axisValues[1] + axisValues[2] * axisValues[2]);
        processMagnitude(magnitude);
    }

    public void setStepListener(StepListener stepListener) {
        this.stepListener = stepListener;
    }

    public void processMagnitude(float mag) {
        //依据相邻两个点的加速度计算脉冲
        if (previousMagnitude == 0) {      // 首次获得的加速度赋初值
            previousMagnitude = mag;
        } else if (detectPeak(mag, previousMagnitude)) {
            // previousStepTime keeps the time of the last accepted peak, so both checks below
            // measure the gap from it even after the first check moves lastStepTime.
            previousStepTime = lastStepTime;
            currentTime = System.currentTimeMillis();

            // 阈值的实时更新，使其更加准确
            if (currentTime - previousStepTime >= minIntervalMs && (peakValue - valleyValue) >= dynamicThreshold) {
                lastStepTime = currentTime;
                stepListener.onStep();      // 确定由有效脉冲，返回一步
            }
            // This check uses the fixed floor stepThreshold rather than dynamicThreshold, so peaks
            // too small to count as a step can still train the threshold.
            if (currentTime - previousStepTime >= minIntervalMs && (peakValue - valleyValue) >= stepThreshold) {
                lastStepTime = currentTime;
                dynamicThreshold = updateThreshold((peakValue - valleyValue));
            }
        }
        previousMagnitude = mag;
    }

    /**
     * Example: samples 9, 10, 11, 10.5 give two rises and then a fall; the first rise records 9 as
     * the valley, lastAboveCount becomes 2, and 11 is returned as a peak of height 2.
     */
    public boolean detectPeak(float newMag, float oldMag) {
        wasAbovePrevious = wasAbove;
        // 记录是否是由正到负的过程，以及连续正的次数
        if (newMag >= oldMag) {
            wasAbove = true;
            aboveCount++;
        } else {
            lastAboveCount = aboveCount;
            aboveCount = 0;
            wasAbove = false;
        }

        // 由上升转为下降，且此前连续上升至少2次或前一值不小于20时，认为是波峰
        // 由下降转为上升时，记录波谷
        if (!wasAbove && wasAbovePrevious && (lastAboveCount >= 2 || oldMag >= 20)) {
            peakValue = oldMag;
            return true;
        } else if (!wasAbovePrevious && wasAbove) {
            valleyValue = oldMag;
        }
        return false;
    }

    /**
     * For the first four calls the height is only stored and the current dynamicThreshold comes
     * back unchanged; after that each call returns the banded average of the four stored heights,
     * then drops the oldest and appends the new one.
     */
    public float updateThreshold(float meanValue) {
        float averageValue = dynamicThreshold;
        if (historyCount < historySize) {
            history[historyCount] = meanValue;
            historyCount++;
        } else {
            averageValue = averageThreshold(history, historySize);
            for (int i = 1; i < historySize; i++) {
                history[i - 1] = history[i];
            }
            history[historySize - 1] = meanValue;
        }
        return averageValue;
    }

    /**
     * Returns a band, not the raw mean: 8 or more gives 4.3, 7 to 8 gives 3.3, 4 to 7 gives 2.3, 3
     * to 4 gives 2.0, anything lower 1.3. Example: heights 3, 4, 5, 6 sum to 18, mean 4.5, so 2.3.
     */
    public float averageThreshold(float[] value, int n) {
        float total = 0;
        for (int i = 0; i < n; i++) {
            total += value[i];
        }
        total = total / historySize;
        if (total >= 8) {
            return (float) 4.3;
        }
        if (total >= 7 && total < 8) {
            return (float) 3.3;
        }
        if (total >= 4 && total < 7) {
            return (float) 2.3;
        }
        if (total >= 3 && total < 4) {
            return (float) 2.0;
        }
        return (float) 1.3;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
