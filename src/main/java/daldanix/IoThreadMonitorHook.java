package daldanix;

/**
 * The three scheduler getters return the superclass values untouched; only onSchedule adds logging.
 */
public class IoThreadMonitorHook extends rx.plugins.RxJavaSchedulersHook {

    @Override
    public rx.Scheduler getComputationScheduler() {
        return super.getComputationScheduler();
    }

    @Override
    public rx.Scheduler getIOScheduler() {
        return super.getIOScheduler();
    }

    @Override
    public rx.Scheduler getNewThreadScheduler() {
        return super.getNewThreadScheduler();
    }

    @Override
    public rx.functions.Action0 onSchedule(final rx.functions.Action0 action) {
        // Logs the current thread and action around each run; the end line is skipped when
        // action.call() throws.
        return super.onSchedule(new rx.functions.Action0() {
            @Override
            public void call() {
                System.out.println("Rxjavamonitor 记录  线程的运行 start:"+Thread.currentThread() +"：action:"+action.toString());
                action.call();
                System.out.println("Rxjavamonitor 记录  线程的运行 end:"+Thread.currentThread() +"action:"+action.toString());
            }
        });
    }
}
