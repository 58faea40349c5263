package daldanix;

public class AndroidThreadHook extends es.b_2 {


    @Override
    public eq.g_2 a() {
        return super.a();
    }

    @Override
    public ev.b_2 a(final ev.b_2 action) {
        // Wraps the action so the running thread is logged before and after it; if action.a()
        // throws, the end line is not printed.
        return super.a(new ev.b_2() {
            @Override
            public void a() {
                System.out.println("Rxjavamonitor 记录  Android线程的运行 start:"+Thread.currentThread() +"：action:"+action.toString());
                action.a();
                System.out.println("Rxjavamonitor 记录  Android线程的运行 end:"+Thread.currentThread() +"action:"+action.toString());
            }
        });
    }
}
