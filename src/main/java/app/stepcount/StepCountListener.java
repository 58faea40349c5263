/*
 * One callback method; implementers receive the new step count as an int.
 */
package app.stepcount;

/**
 * 步数变化监听，回调当天累计步数
 */
public interface StepCountListener {
    void onStepCountChanged(int stepCount);
}
