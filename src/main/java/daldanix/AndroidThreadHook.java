package daldanix;

public class AndroidThreadHook extends rx.android.plugins.RxAndroidSchedulersHook {


    @Override
    public rx.Scheduler getMainThreadScheduler() {
        return super.getMainThreadScheduler();
    }

    @Override
    public rx.functions.Action0 onSchedule(final rx.functions.Action0 action) {
        // Wraps the action so the running thread is logged before and after it; if action.call()
        // throws, the end line is not printed.
        return super.onSchedule(new rx.functions.Action0() {
            @Override
            public void call() {
                System.out.println("Rxjavamonitor 记录  Android线程的运行 start:"+Thread.currentThread() +"：action:"+action.toString());
                action.call();
                System.out.println("Rxjavamonitor 记录  Android线程的运行 end:"+Thread.currentThread() +"action:"+action.toString());
            }
        });
    }
}
