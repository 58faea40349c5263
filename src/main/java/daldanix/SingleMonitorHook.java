package daldanix;

import eq.h_2;
import eq.k_2;

public class SingleMonitorHook extends fe.g_2 {


    @Override
    public <T> h_2.a_2<T> a(h_2.a_2<T> onSubscribe) {
        return super.a(onSubscribe);
    }

    @Override
    public <T> eq.d_2.a_2<T> a(h_2<? extends T> source, eq.d_2.a_2<T> onLift) {
        return super.a(source, onLift);
    }

    /**
     * Only fd.c_2 instances are recorded, keyed to the thread calling this hook; recording the
     * same one again replaces its thread and leaves the count unchanged.
     */
    @Override
    public <T> k_2 a(k_2 onSubscribe) {

        if(onSubscribe instanceof fd.c_2){
            DaldaNix.activeSubscriptions.put(onSubscribe,Thread.currentThread());
            System.out.println("Rxjavamonitor 记录当前还剩下几个single在运行（包括回收和未回收）:"+ DaldaNix.activeSubscriptions.size());
        }

        // Every argument is logged, recorded or not; a null argument throws NullPointerException
        // here.
        System.out.println("Rxjavamonitor 记录当前的single : "+onSubscribe.toString());
        return super.a(onSubscribe);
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
