package daldanix;

/**
 * a(), b() and c() return the superclass values untouched; only a(action) adds logging.
 */
public class IoThreadMonitorHook extends fe.f_2 {

    @Override
    public eq.g_2 a() {
        return super.a();
    }

    @Override
    public eq.g_2 b() {
        return super.b();
    }

    @Override
    public eq.g_2 c() {
        return super.c();
    }

    @Override
    public ev.b_2 a(final ev.b_2 action) {
        // Logs the current thread and action around each run; the end line is skipped when
        // action.a() throws.
        return super.a(new ev.b_2() {
            @Override
            public void a() {
                System.out.println("Rxjavamonitor 记录  线程的运行 start:"+Thread.currentThread() +"：action:"+action.toString());
                action.a();
                System.out.println("Rxjavamonitor 记录  线程的运行 end:"+Thread.currentThread() +"action:"+action.toString());
            }
        });
    }
}
