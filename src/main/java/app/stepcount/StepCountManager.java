/*
 * Keeps today's step total and stores it in the database, one row per date. startCounting loads
 * today's saved total, then listens to the hardware step counter, else the step detector, else an
 * accelerometer-based StepDetector; each source updates stepCount and notifies the listener. With
 * the cumulative step counter, the first reading after start is a clock-in: handleClockIn records
 * or repairs the counter value that stands for today's zero, and accumulateSteps then adds the
 * growth between readings. An Rx interval saves the total every intervalSeconds, and
 * checkDateRollover reloads when the date changes.
 */
package app.stepcount;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.util.DateUtils;
import app.util.DbUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.bean.StepBean;

import rx.Subscription;

import java.util.concurrent.TimeUnit;

public class StepCountManager implements SensorEventListener {
    private static final String TAG = "StepCountManage";
    private StepCountListener listener;
    private SensorManager sensorManager;
    /**
     * Static, so the chosen sensor type is shared by every instance and survives stop;
     * onSensorChanged reads it to decide how to read each event.
     */
    private static int activeSensorType = -1;
    private int stepCount;                  // 用于保存当前用户的步数
    private boolean initialized = false;
    /**
     * The day being counted, in yyyy-MM-dd form; it is the creation time of new rows and is
     * compared by checkDateRollover.
     */
    private static String today = ""; // 创始日期
    private StepDetector fallbackDetector;
    private Subscription timerSubscription;
    /**
     * Counter reading that stands for zero steps today; subtracting it from a later reading gives
     * the steps walked since then.
     */
    private int clockInStepCount = 0;
    /**
     * Steps since the clock-in that are already included in stepCount, so accumulateSteps adds
     * only the new part.
     */
    private int previousStepCount = 0;
    private static final int defaultInterval = 10;  //执行入库操作的时间间隔 单位秒
    private static int intervalSeconds = defaultInterval;   // 执行入库操作的时间间隔 单位秒

    public StepCountManager(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    /**
     * Setting the listener also calls startCounting and startPeriodicSave, the same work as start.
     */
    public void setListener(StepCountListener listener) {
        this.listener = listener;

        startCounting();
        startPeriodicSave();
    }

    /**
     * 开始计步并定时保存
     */
    public void start() {
        startCounting();
        startPeriodicSave();
    }

    /**
     * 停止计步：注销传感器监听并停止定时保存. The next start takes its first counter reading as a
     * clock-in again, which handleClockIn matches against today's stored row.
     */
    public void stop() {
        sensorManager.unregisterListener(this);
        if (fallbackDetector != null) {
            sensorManager.unregisterListener(fallbackDetector.getPeakDetector());
        }
        unsubscribeTimer();
        initialized = false;
    }

    private void startCounting() {
        refreshStepCount();                             // 读取存储数据
        // API 19 is Android 4.4, where the step sensor types appeared; devices without them still
        // fall back inside registerSensorListener.
        if (Build.VERSION.SDK_INT >= 19) {   // 如果当前手机有计数传感器， android 4.4 以上即可用计步传感器，但有的 4.4 的手机没有
            registerSensorListener();
        } else {                                          // 没有就使用加速度传感器
            startFallbackDetector();
        }
    }

    private void refreshStepCount() {
        today = getToday();     // 获取当前日期
        StepBean stepBean = DbUtils.getTodayStepBean();     // 读取存储的数据
        if (stepBean == null) {
            this.stepCount = 0;                 // 尚未有今日步数数据开始从 0 开始计数
        } else {
            Logger.d(TAG, "StepBean="+ stepBean.toString());
            // The stored step is text, so a value that is not a number makes parseInt throw here.
            this.stepCount = Integer.parseInt(stepBean.getStep());
            previousStepCount = stepCount;  // 上一次的 步数等于 当前步数
        }

        // The fallback detector keeps its own total, so it is reset to the loaded value before it
        // reports again.
        if (fallbackDetector != null) {
            fallbackDetector.setStepCount(stepCount);
        }
        if (listener != null) {
            listener.onStepCountChanged(stepCount);
        }
    }

    private String getToday() {
        return DateUtils.formatCurrentTime("yyyy-MM-dd");
    }

    private void registerSensorListener() {
        // TYPE_STEP_COUNTER reports a running total since boot and TYPE_STEP_DETECTOR one event
        // per step; the counter is preferred and the accelerometer is the last resort.
        Sensor sensor19 = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        Sensor sensor18 = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (sensor19 != null) {
            activeSensorType = Sensor.TYPE_STEP_COUNTER;
            sensorManager.registerListener(this, sensor19, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (sensor18 != null) {
            activeSensorType = Sensor.TYPE_STEP_DETECTOR;
            sensorManager.registerListener(this, sensor18, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            startFallbackDetector();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (activeSensorType == Sensor.TYPE_STEP_COUNTER) {
            // The counter value is cumulative, so it is never added directly: the first reading
            // anchors the day and later ones become differences.
            int tempStep = (int) event.values[0];
            if (!initialized) {
                initialized = true;
                handleClockIn(tempStep);
            } else {
                accumulateSteps(tempStep);
            }
        } else if (activeSensorType == Sensor.TYPE_STEP_DETECTOR) {
            if (event.values[0] == 1) {
                // 使用 TYPE_STEP_DETECTOR 时，每有一次该事件，就意味着走了一步, 只有走路时有该事件，相对计步器传回的数据更加及时
                // 当用户走路时，该事件一般每隔 200ms ~ 2000ms 发送一次，根据走路/跑步的频率有关
                stepCount++;
            }
        }
        // The listener is notified on every sensor event, even when a detector event added no
        // step.
        if (listener != null) {
            listener.onStepCountChanged(stepCount);
        }
    }

    /**
     * 更新累加步数，每次记录走了多少步，便于断点续存
     * @param tempStep
     */
    private void accumulateSteps(int tempStep) {
        int currentStep;
        // Example: clock-in 5000 and previousStepCount 30; a reading of 5040 gives delta 40, adds
        // 10 to stepCount and sets previousStepCount to 40.
        int delta = tempStep - clockInStepCount;    // 首次签到时，记录当前剩余步数，之后每次签到，均减去该步数
        currentStep = delta - previousStepCount;      // 当前步数还有未记录项，增加这段时间走的步数
        stepCount += currentStep;
        previousStepCount = delta;
        Log.d( TAG , "caculateCrurrentStep: tempStep" + tempStep + "  hasStepCount" + clockInStepCount + "  previousStepCount"+ previousStepCount +  "   CURRENT_STEP" + stepCount + "  previousStepCount" + previousStepCount);
    }

    /**
     * 手动签到
     */
    private void handleClockIn(int clockInStep) {
        StepBean currentStepBean = DbUtils.getTodayStepBean();
        //今天已有记录
        if (currentStepBean != null) {
            if (!TextUtils.isEmpty(currentStepBean.getClockInStep())) {
                clockInStepCount = Integer.parseInt(currentStepBean.getClockInStep());
                // A reading below the stored clock-in plus today's saved total means the counter
                // started over. Example: saved 300, stored clock-in 5000, reading 120; 120 - 5000
                // is below 300, so the clock-in becomes 120 - 300 = -180 and the next delta is
                // 300, adding nothing.
                if (clockInStep - clockInStepCount < stepCount) {
                    // 设备重启后计步器从 0 重新计数，签到步数改为当前读数减去今日已存步数
                    clockInStepCount = clockInStep - stepCount;
                    currentStepBean.setClockInStep(clockInStepCount + "");
                    currentStepBean.update(currentStepBean.getId());    // 更新签到步数
                }
                // Passing the first reading through accumulateSteps adds steps counted while
                // nothing was listening, and saveStep writes the result at once.
                accumulateSteps(clockInStep);
                saveStep();
            } else {
                // 今日已存步数已计入，签到步数取当前读数减去该步数
                clockInStepCount = clockInStep - stepCount;
                currentStepBean.setClockInStep(clockInStepCount + "");
                currentStepBean.update(currentStepBean.getId());    // 更新签到步数
            }
        }
        //今天尚无记录
        else {
            // With no row for today, stepCount was set to 0 while loading, so the current reading
            // becomes today's zero.
            clockInStepCount = clockInStep;
            StepBean stepBean = new StepBean();
            stepBean.setCreatTime(today);
            stepBean.setStep(stepCount + "");
            stepBean.setClockInStep(clockInStep + "");
            stepBean.save();    // 保存步数
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void startFallbackDetector() {
        // A new StepDetector is made on each call and seeded with the current total, so its count
        // continues from the stored value.
        fallbackDetector = new StepDetector();
        fallbackDetector.setStepCount(stepCount);
        Sensor accelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_UI samples faster than the SENSOR_DELAY_NORMAL rate used for the step
        // sensors.
        boolean sensorEnabled = sensorManager.registerListener(
                fallbackDetector.getPeakDetector(), accelerometer,
                SensorManager.SENSOR_DELAY_UI);
        fallbackDetector.setListener(new StepCountListener() {

            @Override
            public void onStepCountChanged(int stepCount) {

                // The detector's count replaces stepCount rather than adding to it, because the
                // detector was seeded with that same total.
                StepCountManager.this.stepCount = stepCount;
                //保存步数
                saveStep();
                if (listener != null) {
                    listener.onStepCountChanged(StepCountManager.this.stepCount);
                }
            }
        });
        if (sensorEnabled) {    // 只要当前设备有加速度传感器，无论如何都可以使用
            Logger.d(TAG,"加速度传感器可以使用");
        }else{
            Logger.d(TAG,"加速度传感器无法使用");
        }
    }

    /**
     * 保存计数, 相同日期的保存到同一条数据中
     */
    public void saveStep() {
        // stepCount is read once, so the saved value comes from a single moment; only the step
        // field is set, so rows created here carry no clock-in.
        int currentStep = stepCount;
        StepBean currentStepBean = DbUtils.getTodayStepBean();
        if (currentStepBean == null) {  // 第一次记录，无历史记录
            StepBean stepBean = new StepBean();
            stepBean.setCreatTime(today);
            stepBean.setStep(currentStep + "");
            stepBean.save();    // 保存步数
        } else {
            currentStepBean.setStep(currentStep + "");
            currentStepBean.update(currentStepBean.getId());    // 更新步数
        }
    }

    /**
     * 日期更新判断
     */
    public void checkDateRollover() {
        // Besides a change of date, a clock reading of 00:00 on its own also triggers a reload.
        String hm = DateUtils.formatCurrentTime("HH:mm");
        if ("00:00".equals(hm) || !today.equals(getToday())) {
            // 日期已更新
            refreshStepCount();
        }
    }

    private void unsubscribeTimer() {
        if (timerSubscription != null) {
            timerSubscription.unsubscribe();
        }
    }
    /*** 定时保存当前步数*/
    private void startPeriodicSave() {
        // The earlier subscription is cancelled first, so repeated starts keep a single save
        // timer.
        unsubscribeTimer();
        // interval emits 0, 1, 2 and so on every intervalSeconds, 10 by default, so the first save
        // comes after one full interval, not at once.
        timerSubscription = rx.Observable.interval((long) intervalSeconds, TimeUnit.SECONDS)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1() {

                    @Override
                    public void call(Object tick) {
                        onTick((Long) tick);
                    }

                    // The tick number is ignored; each tick just saves the current total.
                    public void onTick(Long tick) {
                        saveStep();
                    }
                });
    }

}
