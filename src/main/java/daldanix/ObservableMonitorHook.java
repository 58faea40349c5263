package daldanix;

import eq.k_2;

public class ObservableMonitorHook extends fe.c_2 {

    @Override
    public <T> eq.d_2.a_2<T> a(eq.d_2.a_2<T> onSubscribe) {
        return super.a(onSubscribe);
    }

    @Override
    public <T> eq.d_2.a_2<T> a(eq.d_2<? extends T> source, eq.d_2.a_2<T> onLift) {
        return super.a(source, onLift);
    }

    /**
     * Only fd.c_2 instances go into the shared weak map, keyed to the calling thread; a repeated
     * subscription just gets its thread replaced.
     */
    @Override
    public <T> k_2 a(k_2 subscription) {
        if(subscription instanceof fd.c_2){
            DaldaNix.activeSubscriptions.put(subscription,Thread.currentThread());
            System.out.println("Rxjavamonitor 记录当前还剩下几个observabel在运行（包括回收和未回收）:"+ DaldaNix.activeSubscriptions.size());
        }

        // Logged for every argument; a null one throws NullPointerException at this toString call.
        System.out.println("Rxjavamonitor 记录当前的observabel : "+subscription.toString());
        return super.a(subscription);
    }

    @Override
    public <T> Throwable a(Throwable e) {
        return super.a(e);
    }

    @Override
    public <T, R> eq.d_2.c_2<? extends R, ? super T> a(eq.d_2.c_2<? extends R, ? super T> lift) {
        return super.a(lift);
    }
}
