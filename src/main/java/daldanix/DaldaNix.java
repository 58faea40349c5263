package daldanix;

import eq.k_2;
import ev.o_2;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class DaldaNix {


    /**
     * Passed with TimeUnit.MILLISECONDS below, so 10000 means 10 seconds.
     */
    private static final long intervalMillis = 10000;
    /**
     * 监控RxJavaSubscription。
     */
    public static k_2 monitorSubscription;


    /**
     * Keys are weak, so an entry vanishes only after its subscription is garbage-collected; the
     * size counts finished but uncollected subscriptions along with running ones.
     */
    public static Map<k_2,Thread> activeSubscriptions = new WeakHashMap<>();

    public  static void install() {
        /*
         * Plug in hooks that log Observables, Singles, Completables and scheduled actions verbosely.
         */
        fe.e_2.a().a(new ObservableMonitorHook());
        fe.e_2.a().a(new IoThreadMonitorHook());
        fe.e_2.a().a(new SingleMonitorHook());
        fe.e_2.a().a(new PluginPassThrough());

        // hook the Android scheduler


        es.a_2.a().a(new AndroidThreadHook());

    }

    /**
     * Stops any earlier run first, so calling this twice leaves one monitor instead of two.
     */
    public static void startMonitoring(){

        stopMonitoring();
        monitorSubscription = eq.d_2
                .a(intervalMillis, TimeUnit.MILLISECONDS)
                .n(new o_2<Long, eq.d_2<Long>>() {
                    @Override
                    public eq.d_2<Long> a(Long aLong) {

                        System.out.println("Rxjavamonitor 监控记录当前还剩下几个observabel在运行（包括回收和未回收）:"+ activeSubscriptions.size());

                        // print the state of every recorded subscription
                        for (k_2 key : activeSubscriptions.keySet()) {
                            // Null keys are skipped, and an exception from one key's toString or
                            // b() is swallowed so the remaining keys still print.
                            if(key!=null){
                                try{
                                    System.out.println("Rxjavamonitor  监控每个记录的rxjvaSubscribtion的情况："+key.toString()+":isUnsub:"+key.b());
                                }catch (Exception e){
                                }
                            }
                        }



                        // The emitted value is constant and the subscriber below ignores every
                        // callback; the logging above is the only effect.
                        return eq.d_2.b(1L);
                    }
                })
                .d(ff.c_2.c())
                .b(new eq.e_2<Long>() {
                    @Override
                    public void i_() {

                    }

                    @Override
                    public void a_(Long o) {

                    }

                    @Override
                    public void a(Throwable e) {

                    }
                });

    }


    /**
     * The field is cleared only when b() returns false; if b() is already true it keeps its old
     * value.
     */
    public static void stopMonitoring(){
        if (monitorSubscription != null && !monitorSubscription.b()) {
            monitorSubscription.b_();
            monitorSubscription = null;
        }
    }

}
