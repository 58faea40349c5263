package daldanix;

import rx.Subscription;
import rx.functions.Func1;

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
    public static Subscription monitorSubscription;


    /**
     * Keys are weak, so an entry vanishes only after its subscription is garbage-collected; the
     * size counts finished but uncollected subscriptions along with running ones.
     */
    public static Map<Subscription,Thread> activeSubscriptions = new WeakHashMap<>();

    public  static void install() {
        /*
         * Plug in hooks that log Observables, Singles, Completables and scheduled actions verbosely.
         */
        rx.plugins.RxJavaPlugins.getInstance().registerObservableExecutionHook(new ObservableMonitorHook());
        rx.plugins.RxJavaPlugins.getInstance().registerSchedulersHook(new IoThreadMonitorHook());
        rx.plugins.RxJavaPlugins.getInstance().registerSingleExecutionHook(new SingleMonitorHook());
        rx.plugins.RxJavaPlugins.getInstance().registerCompletableExecutionHook(new PluginPassThrough());

        // hook the Android scheduler


        rx.android.plugins.RxAndroidPlugins.getInstance().registerSchedulersHook(new AndroidThreadHook());

    }

    /**
     * Stops any earlier run first, so calling this twice leaves one monitor instead of two.
     */
    public static void startMonitoring(){

        stopMonitoring();
        monitorSubscription = rx.Observable
                .interval(intervalMillis, TimeUnit.MILLISECONDS)
                .flatMap(new Func1<Long, rx.Observable<Long>>() {
                    @Override
                    public rx.Observable<Long> call(Long aLong) {

                        System.out.println("Rxjavamonitor 监控记录当前还剩下几个observabel在运行（包括回收和未回收）:"+ activeSubscriptions.size());

                        // print the state of every recorded subscription
                        for (Subscription key : activeSubscriptions.keySet()) {
                            // Null keys are skipped, and an exception from one key's toString or
                            // isUnsubscribed() is swallowed so the remaining keys still print.
                            if(key!=null){
                                try{
                                    System.out.println("Rxjavamonitor  监控每个记录的rxjvaSubscribtion的情况："+key.toString()+":isUnsub:"+key.isUnsubscribed());
                                }catch (Exception e){
                                }
                            }
                        }



                        // The emitted value is constant and the subscriber below ignores every
                        // callback; the logging above is the only effect.
                        return rx.Observable.just(1L);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .subscribe(new rx.Observer<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Long o) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });

    }


    /**
     * The field is cleared only when isUnsubscribed() returns false; if it is already true it keeps its old
     * value.
     */
    public static void stopMonitoring(){
        if (monitorSubscription != null && !monitorSubscription.isUnsubscribed()) {
            monitorSubscription.unsubscribe();
            monitorSubscription = null;
        }
    }

}
