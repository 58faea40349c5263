/*
 * Turns the peaks from its own PeakDetector into counted steps: steps count only after ten peaks
 * arrive with no gap over three seconds, and then each further peak adds one. stepTotal goes to
 * the listener, and setStepCount seeds it and clears the run.
 */
package app.stepcount;

public class StepDetector implements StepListener {

    private int stepTotal = 0; // 用于记录脉冲次数（算法记录，并不是步数，只是在合适的时机返回步数）
    private StepCountListener listener;
    /**
     * Length of the current run of peaks; it stops growing once it reaches 10.
     */
    private int burstCount = 0; // 前十步只记录，不返回
    private long previousTime = 0, lastTime = 0;
    private PeakDetector peakDetector = new PeakDetector();

    public StepDetector() {
        peakDetector.setStepListener(this);
    }

    public PeakDetector getPeakDetector() {
        return peakDetector;
    }

    @Override
    public void onStep() {
        previousTime = lastTime;
        lastTime = System.currentTimeMillis();
        // The first onStep after a reset sees previousTime 0, so the gap is huge and the run only
        // restarts at 1.
        if (lastTime - previousTime <= 3000) {    // 3s内继续走，表示有效运动
            if (burstCount < 9) {       // 未到10步只计数
                burstCount++;
            } else if (burstCount == 9) {  // 刚好10步
                burstCount++;
                // The ten peaks of the run are added together, so stepTotal jumps by 10.
                stepTotal += burstCount;
                notifyListener();
            } else {                        // 保存已走的10步以后，每走一步，就返回
                stepTotal++;
                notifyListener();
            }
        } else {     // 超过3s没动，将中间计数情况清零
            burstCount = 1;
        }
    }

    public void setListener(StepCountListener listener) {
        this.listener = listener;
    }

    public void notifyListener() {
        if (listener != null) {
            listener.onStepCountChanged(stepTotal);
        }
    }

    public void setStepCount(int count) {
        this.stepTotal = count;
        this.burstCount = 0;
        this.previousTime = 0;
        this.lastTime = 0;
        // Notifies at once, so the owner sees the seeded total.
        notifyListener();
    }
}
