package daldanix;

/**
 * a(), b() and c() return the superclass values untouched; only a(action) adds logging.
 */
public class IoThreadMonitorHook extends rx.plugins.RxJavaSchedulersHook {

    @Override
    public rx.Scheduler a() {
        return super.a();
    }

    @Override
    public rx.Scheduler b() {
        return super.b();
    }

    @Override
    public rx.Scheduler c() {
        return super.c();
    }

    @Override
    public rx.functions.Action0 a(final rx.functions.Action0 action) {
        // Logs the current thread and action around each run; the end line is skipped when
        // action.a() throws.
        return super.a(new rx.functions.Action0() {
            @Override
            public void a() {
                System.out.println("Rxjavamonitor 记录  线程的运行 start:"+Thread.currentThread() +"：action:"+action.toString());
                action.call();
                System.out.println("Rxjavamonitor 记录  线程的运行 end:"+Thread.currentThread() +"action:"+action.toString());
            }
        });
    }
}
