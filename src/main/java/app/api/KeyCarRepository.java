/*
 * Looks up key vehicle details by plate number or QR code through VehicleService, running the
 * request on the io scheduler and delivering the outcome on the Android main thread. Callers of
 * getInstance share one lazily created static instance, and each call also stores the application
 * context. Each result goes to the supplied callback: onData when the server code is 0 and data is
 * present, and onError with the server message or the exception message otherwise.
 */
package app.api;

import android.content.Context;

import app.util.Logger;

import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

public class KeyCarRepository {

    private VehicleService service;

    private static KeyCarRepository instance;
    private static Context appContext;

    /**
     * Builds the Retrofit service once, from the HttpFactory tied to the given app.
     */
    public KeyCarRepository(App app) {
        HttpFactory factory = HttpFactory.getInstance(app);
        service = factory.create(VehicleService.class);
    }

    /**
     * The context is refreshed on every call, but the repository is created only on the first
     * call, so later App arguments never rebuild the service.
     */
    public static KeyCarRepository getInstance(App app) {
        appContext = app.getApplicationContext();
        if (instance == null) {
            instance = new KeyCarRepository(app);
        }
        return instance;
    }

    public void loadByPlateNo(String plateNo, final DataCallback callback) {
        service.getDetailByPlateNo(plateNo)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    // onCompleted does nothing, so the outcome is reported only from onNext or
                    // onError.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e.getMessage());
                        Logger.error(e);
                    }

                    @Override
                    public void onNext(final Object o) {
                        handleResult((HttpResult<KeyCarInfo>) o);
                    }

                    // A null HttpResult triggers neither callback, so the caller hears nothing for
                    // that request. For example, code 0 with null data leads to onError with msg,
                    // and a nonzero code with data present also leads to onError.
                    public void handleResult(final HttpResult<KeyCarInfo> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                callback.onData(result.data);
                            } else {
                                callback.onError(result.msg);
                            }
                        }
                    }
                });
    }

    public void loadByQrCode(String qrCode, final DataCallback callback) {
        service.getDetailByQrCode(qrCode)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e);
                        callback.onError(e.getMessage());
                    }

                    @Override
                    public void onNext(final Object o) {
                        handleResult((HttpResult<KeyCarInfo>) o);
                    }

                    public void handleResult(final HttpResult<KeyCarInfo> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                callback.onData(result.data);
                            } else {
                                callback.onError(result.msg);
                            }
                        }
                    }
                });
    }
}
