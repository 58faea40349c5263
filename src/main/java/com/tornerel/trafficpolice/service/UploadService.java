/*
 * Uploads today's stored records for each type whose auto-upload preference is on, one record at a
 * time, then stops itself. onStart fills three in-memory queues: parked records, ban-break records
 * and accidents. It then drains them in that fixed order, and each phase calls the next one when
 * its queue is empty. For each record, the head of its queue is turned into form fields and file
 * parts and given to sendUpload, whose onUpload picks the API call by type. That call's
 * onCompleted drops the head, deletes the local record unless the server refused it, broadcasts,
 * and starts the next record. The queues, uploadType, uploadUrl, the reused builder buffers and
 * uploadSubscription are shared across these steps.
 */
package com.tornerel.trafficpolice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import app.api.AccidentSubmitService;
import app.api.IllegalCollectApi;
import app.api.IllegalParkApi;

import app.util.DateUtils;
import app.util.DbUtils;
import app.util.Logger;
import app.util.SharedPrefsUtil;

import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.bean.Accident;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.AccidentParams;
import com.tornerel.trafficpolice.bean.BanbreakCollect;
import com.tornerel.trafficpolice.bean.BanbreakQueryRecord;
import com.tornerel.trafficpolice.bean.IllegalCollectionBean;
import com.tornerel.trafficpolice.bean.IllegalCollectionImageBean;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.PicList;
import com.tornerel.trafficpolice.bean.Responsible;
import com.tornerel.trafficpolice.dialog.MultipartUploader;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.UploadListener;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UploadService extends Service {

    public static final String TAG = "UploadService";
    public static final String STATE = "state";
    public static final int STATE_SUCCESS = 200;
    public static final int STATE_ERROR = 500;

    /**
     * API clients, all created in onCreate. illegalUploadApi does the parked and ban-break saves,
     * banBreakApi only the ban-break lookup, and accidentApi the two accident saves.
     */
    private IllegalCollectApi illegalUploadApi;
    private IllegalParkApi banBreakApi;
    private AccidentSubmitService accidentApi;
    /**
     * Holds the current lookup, preparation or upload. Each new step unsubscribes the previous
     * one, so only the latest keeps delivering callbacks. onDestroy also unsubscribes it.
     */
    private Subscription uploadSubscription;
    private Subscription progressSubscription;
    /**
     * Work queues. Index 0 is the record being uploaded, and it is removed only in the matching
     * onCompleted, or at once when the lookup returns code 110.
     */
    private List<IllegalCollectionBean> parkedList;
    private List<IllegalCollectionBean> banBreakList;
    private List<AccidentDetail> accidentList;
    /**
     * Type passed to sendUpload for the record in flight. Ban-break records get 3001 or 3002 from
     * the path taken, not from their stored type.
     */
    private int uploadType;
    /**
     * Set in onUpload just before routing, and read only by uploadIllegal.
     */
    private String uploadUrl;
    /**
     * Scratch buffers shared by buildParkedParams and buildBanBreakParams. Each build clears all
     * four before filling them.
     */
    Map<String, String> formParams = new HashMap<>();
    List<MultipartBean> fileParts = new ArrayList<>();
    StringBuilder remarkBuilder = new StringBuilder();
    StringBuilder takeTimeBuilder = new StringBuilder();

    /**
     * Each startService call reaches onStart, which clears and reloads the queues. A second start
     * during a run therefore begins again from today's first record.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, UploadService.class));
    }

    /**
     * Triggers onDestroy, which empties the queues and cancels the pending upload and progress
     * subscriptions.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, UploadService.class));
    }

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        super.onCreate();
        // All three clients come from the same HttpFactory instance, which is looked up with the
        // application cast to App.
        illegalUploadApi = HttpFactory.getInstance((App) getApplication()).createUpload(IllegalCollectApi.class);
        banBreakApi = HttpFactory.getInstance((App) getApplication()).createUpload(IllegalParkApi.class);
        accidentApi = HttpFactory.getInstance((App) getApplication()).createUpload(AccidentSubmitService.class);
        parkedList = new ArrayList<>();
        banBreakList = new ArrayList<>();
        accidentList = new ArrayList<>();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.d(TAG, "onStart:" + startId);
        // Clearing first keeps records from an earlier start from being queued a second time.
        clearQueues();
        // Sorts each enabled type into its queue; a type not listed here is ignored. For example,
        // with only the motorbike and ban-break-once preferences on, the list is [2001, 3001].
        // Today's type-2001 records go to parkedList and today's type-3001 records to
        // banBreakList.
        for (Integer type : getAutoUploadTypes()) {
            switch (type) {
                case 1:
                case 1001:
                case 1002:
                case 2001:
                case 2002:
                    parkedList.addAll(DbUtils.getIllegalToday(type));
                    break;
                case 3001:
                case 3002:
                    banBreakList.addAll(DbUtils.getIllegalToday(type));
                    break;
                case 4001:
                case 4002:
                    accidentList.addAll(DbUtils.getAccidentsToday(type));
                    break;
            }

        }
        // One call drives the whole run, because each phase moves on to the next when its queue is
        // empty. With all queues empty, the service stops at once.
        uploadNextParked();
    }

    /**
     * Reads nine boolean preferences, each defaulting to false, and keeps this fixed order. That
     * order is also the order in which the types' records are appended within each queue.
     */
    public List<Integer> getAutoUploadTypes() {
        List<Integer> list = new ArrayList<>();
        if ((boolean)SharedPrefsUtil.getValue(getApplication(), "AUTO_UPLOAD_PARKED_TYPE_DEF", false))
            list.add(1);
        if ((boolean)SharedPrefsUtil.getValue(getApplication(), "AUTO_UPLOAD_PARKED_TYPE_DIRECTIONF", false))
            list.add(1001);
        if ((boolean)SharedPrefsUtil.getValue(getApplication(), "AUTO_UPLOAD_PARKED_TYPE_LOCK", false))
            list.add(1002);
        if ((boolean)SharedPrefsUtil.getValue(getApplication(), "AUTO_UPLOAD_MOTORBIKE", false))
            list.add(2001);
        if ((boolean)SharedPrefsUtil.getValue(getApplication(), "AUTO_UPLOAD_PARKED_TYPE_INFO", false))
            list.add(2002);
        if ((boolean)SharedPrefsUtil.getValue(getApplication(), "AUTO_UPLOAD_BAN_BREAK_ONCE", false))
            list.add(3001);
        if ((boolean)SharedPrefsUtil.getValue(getApplication(), "AUTO_UPLOAD_BAN_BREAK_TWICE", false))
            list.add(3002);
        if ((boolean)SharedPrefsUtil.getValue(getApplication(), "AUTO_UPLOAD_PARKED_ACCIDENT", false))
            list.add(4001);
        if ((boolean)SharedPrefsUtil.getValue(getApplication(), "AUTO_UPLOAD_PARKED_QUICE", false))
            list.add(4002);
        return list;
    }

    /**
     * 上传违停记录
     */
    public void uploadNextParked() {
        // An empty parked queue passes control to the ban-break phase.
        if (parkedList.size() <= 0) {
            Logger.d(TAG, "finish parked task");
            uploadNextBanBreak();
            return;
        }

        // The head is only read here. uploadIllegal's onCompleted removes it after the request
        // ends.
        IllegalCollectionBean bean = parkedList.get(0);
        // The record's own type is used, so type 2002 later selects the saveCarNo URL in onUpload.
        uploadType = bean.getType();

        AccidentParams params = buildParkedParams(bean);
        sendUpload(uploadType, params.params, params.multipartBeanList);

    }

    /**
     * 上传禁行记录：先按车牌和路段查询已有记录，再决定首次或二次上传
     */
    public void uploadNextBanBreak() {
        // An empty ban-break queue passes control to the accident phase.
        if (banBreakList.size() <= 0) {
            Logger.d(TAG, "finish banBreak task");
            uploadNextAccident();
            return;
        }

        IllegalCollectionBean bean = banBreakList.get(0);
        // A positive onceId means this record already has a first upload. The lookup is skipped,
        // and the second upload is built with id -1, which makes it use onceId and all of the
        // record's images.
        if (banBreakList.get(0).getOnceId() > 0) {
            uploadBanBreakTwice(-1, null);

        } else {
            if (uploadSubscription != null) {
                uploadSubscription.unsubscribe();
            }

            // Looks up an existing record by car number and road. roadId must parse as a long; a
            // non-numeric value throws NumberFormatException here, before any request is made.
            uploadSubscription = banBreakApi.queryThroughCarNo(bean.getCarNo(), Long.parseLong(bean.getRoadId())).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HttpResult<BanbreakQueryRecord>>() {
                        @Override
                        public void onNext(HttpResult<BanbreakQueryRecord> result) {
                            if (result != null) {
                                // A null result matches none of these cases, and no next step is
                                // started from here.
                                switch (result.code) {
                                    case 0:
                                        // Code 0 means a prior record exists. The second upload
                                        // uses that record's id and only this record's first
                                        // image, so the image list must not be empty.
                                        uploadBanBreakTwice(result.data.id, banBreakList.get(0).getImagePathList().get(0));
                                        break;
                                    case 110:
                                        // Code 110 drops the record locally without uploading it,
                                        // then moves on to the next ban-break record.
                                        DbUtils.deleteById(IllegalCollectionBean.class, banBreakList.get(0).getId());
                                        banBreakList.remove(0);
                                        uploadNextBanBreak();
                                        break;
                                    default:
                                        // Any other code sends this record as a first (3001)
                                        // upload.
                                        uploadNextBanBreakOnce();
                                        break;
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // An error is only logged. The head stays queued, and the chain does
                            // not advance.
                            Logger.d(TAG, e.getMessage());

                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
        }
    }

    /**
     * 上传首次禁行记录
     */
    public void uploadNextBanBreakOnce() {
        if (banBreakList.size() <= 0) {
            Logger.d(TAG, "finish break once task");
            uploadNextAccident();
            return;
        }

        IllegalCollectionBean bean = banBreakList.get(0);
        // The type is forced to 3001 whatever the record stores, so onUpload routes it to
        // uploadBanBreak.
        uploadType = 3001;

        // A first ban-break upload uses the same fields as a parked record.
        AccidentParams params = buildParkedParams(bean);
        sendUpload(uploadType, params.params, params.multipartBeanList);
    }

    /**
     * 上传第二次禁行记录
     */
    public void uploadBanBreakTwice(long id, IllegalCollectionImageBean imageBean) {
        // Reached directly from uploadNextBanBreak and from the lookup, so the queue is checked
        // again here.
        if (banBreakList.size() <= 0) {
            Logger.d(TAG, "finish break twice task");
            uploadNextAccident();
            return;
        }

        IllegalCollectionBean bean = banBreakList.get(0);
        // 3002 routes the request to uploadBanBreakTwiceRecord.
        uploadType = 3002;

        AccidentParams params = buildBanBreakParams(bean, id, imageBean);
        sendUpload(uploadType, params.params, params.multipartBeanList);
    }

    /**
     * 组建违停参数，也用于首次禁行记录
     */
    public AccidentParams buildParkedParams(IllegalCollectionBean bean) {
        formParams.clear();
        fileParts.clear();
        remarkBuilder.setLength(0);
        takeTimeBuilder.setLength(0);

        formParams.put("roadId", String.valueOf(bean.getRoadId()));
        // The road name is sent only when the stored road id is the string "0". Otherwise the
        // server gets just roadId.
        if ("0".equals(bean.getRoadId())) {
            formParams.put("roadName", bean.getRoadName());
        }

        formParams.put("carNo", bean.getCarNo());
        if (!TextUtils.isEmpty(bean.getCarColor())) {
            formParams.put("carColor", bean.getCarColor());
        }

        formParams.put("address", bean.getAddress());
        if (!TextUtils.isEmpty(bean.getAddressRemark())) {
            formParams.put("addressRemark", bean.getAddressRemark());
        }

        formParams.put("longitude", String.valueOf(bean.getLongitude()));
        formParams.put("latitude", String.valueOf(bean.getLatitude()));
        formParams.put("type", String.valueOf(bean.getType()));
        formParams.put("isManualPos", String.valueOf(bean.getIsManualPos()));

        // A record marked abnormal (flag 1) also sends state 9.
        if (bean.getMarkedAbnorma() == 1) {
            formParams.put("state", "9");
        }

        String creatTime = bean.getCreatTime();
        // Seconds since the record was created, parsed at minute precision. Example: created
        // "2020-01-01 10:00" and now 10:05:30 gives 330000 ms / 1000 = 330.
        long offTime = (System.currentTimeMillis() - DateUtils.parseToMillis(creatTime, "yyyy-MM-dd HH:mm")) / 1000;
        formParams.put("offtime", String.valueOf(offTime));

        // An image whose path is an existing file becomes a "files" part and adds its name and
        // time to the comma lists. Any other path is sent as cutImageUrl and taketime. If several
        // images are like that, the last one overwrites the others.
        for (IllegalCollectionImageBean bean1 : bean.getImagePathList()) {
            File file = new File(bean1.getPath());
            if (file != null && file.isFile()) {
                fileParts.add(new MultipartBean("files", file));
                remarkBuilder.append(bean1.getImageName()).append(",");
                takeTimeBuilder.append(bean1.getCreatTime()).append(",");
            } else {
                formParams.put("cutImageUrl", bean1.getPath());
                formParams.put("taketime", bean1.getCreatTime());
            }
        }

        // Drops the trailing comma. Names "a" and "b" build "a,b,", which becomes "a,b". With no
        // file parts, neither remarks nor taketimes is sent.
        if (remarkBuilder.toString().length() > 0)
            formParams.put("remarks", remarkBuilder.substring(0, remarkBuilder.length() - 1).toString());
        if (takeTimeBuilder.toString().length() > 0)
            formParams.put("taketimes", takeTimeBuilder.substring(0, takeTimeBuilder.length() - 1).toString());

        return new AccidentParams(formParams, fileParts);
    }

    /**
     * 组建第二次禁行记录参数；id 为 -1 时使用已有的首次记录 id 和全部图片
     */
    public AccidentParams buildBanBreakParams(IllegalCollectionBean bean, long id, IllegalCollectionImageBean cacheBean) {
        formParams.clear();
        fileParts.clear();
        remarkBuilder.setLength(0);
        takeTimeBuilder.setLength(0);

        // An id from the lookup sends that id, an offtime and only the single cached image. id -1
        // instead sends the record's onceId with all its images and no offtime.
        if (id != -1) {
            formParams.put("id", String.valueOf(id));

            String creatTime = bean.getCreatTime();
            long offTime = (System.currentTimeMillis() - DateUtils.parseToMillis(creatTime, "yyyy-MM-dd HH:mm")) / 1000;
            formParams.put("offtime", String.valueOf(offTime));

            // cacheBean must be non-null on this path. The lookup path passes the record's first
            // image.
            IllegalCollectionImageBean bean1 = cacheBean;
            File file = new File(bean1.getPath());
            if (file != null && file.isFile()) {
                fileParts.add(new MultipartBean("files", file));
                remarkBuilder.append(bean1.getImageName()).append(",");
                takeTimeBuilder.append(bean1.getCreatTime()).append(",");
            } else {
                formParams.put("cutImageUrl", bean1.getPath());
                formParams.put("taketime", bean1.getCreatTime());
            }

        } else {
            formParams.put("id", String.valueOf(bean.getOnceId()));
            for (IllegalCollectionImageBean bean1 : bean.getImagePathList()) {
                File file = new File(bean1.getPath());
                if (file != null && file.isFile()) {
                    fileParts.add(new MultipartBean("files", file));
                    remarkBuilder.append(bean1.getImageName()).append(",");
                    takeTimeBuilder.append(bean1.getCreatTime()).append(",");
                } else {
                    formParams.put("cutImageUrl", bean1.getPath());
                    formParams.put("taketime", bean1.getCreatTime());
                }
            }
        }

        // Applied after either branch, so both kinds of second upload carry state 9 for abnormal
        // records.
        if (bean.getMarkedAbnorma() == 1) {
            formParams.put("state", "9");
        }

        // Same trailing-comma trim as in buildParkedParams. It applies only when at least one
        // image was a local file.
        if (remarkBuilder.toString().length() > 0)
            formParams.put("remarks", remarkBuilder.substring(0, remarkBuilder.length() - 1).toString());
        if (takeTimeBuilder.toString().length() > 0)
            formParams.put("taketimes", takeTimeBuilder.substring(0, takeTimeBuilder.length() - 1).toString());

        return new AccidentParams(formParams, fileParts);
    }

    /**
     * 上传事故或快处记录
     */
    public void uploadNextAccident() {
        // The accident phase is last, so an empty queue ends the service.
        if (accidentList.size() <= 0) {
            Logger.d(TAG, "finish accident task");
            finishService();
            return;
        }
        AccidentDetail detail = accidentList.get(0);
        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }
        // The request fields are built inside map on the io scheduler. Subscriber callbacks,
        // including uploadAccidentParams, run on the main thread.
        uploadSubscription = Observable.just(detail).map(new Func1<AccidentDetail, AccidentParams>() {
            @Override
            public AccidentParams call(AccidentDetail detail) {
                List<MultipartBean> list = new ArrayList<>();
                // A picture whose path is not an existing file is skipped, not sent as a URL as
                // parked images are.
                for (PicList list1 : detail.getPics()) {
                    File file = new File(list1.getImgUrl());
                    if (file != null && file.isFile()) {
                        list.add(new MultipartBean("files", file));
                    }
                }

                Map<String, String> map = new HashMap<>();
                Accident accident = detail.getAccidentb();
                map.put("happenTimeStr", accident.getHappenTime());

                // A road id of 0 sends the free-text road name. Any other id sends the numeric id.
                if (accident.getRoadId() == 0) {
                    map.put("roadName", accident.getRoadName());
                } else {
                    map.put("roadId", String.valueOf(accident.getRoadId()));
                }

                map.put("address", accident.getAddress());
                map.put("causesType", String.valueOf(accident.getCausesType()));
                map.put("weather", accident.getWeather());
                if (!TextUtils.isEmpty(accident.getInjuredNum())) {
                    map.put("injuredNum", accident.getInjuredNum());
                }

                if (accident.getRoadType() != 0) {
                    map.put("roadType", String.valueOf(accident.getRoadType()));
                }
                String happenTime = accident.getHappenTime();
                // This pattern includes seconds, so offtime is exact to the second, unlike the
                // minute-precision parked records.
                long offTime = (System.currentTimeMillis() - DateUtils.parseToMillis(happenTime, "yyyy-MM-dd HH:mm:ss")) / 1000;
                map.put("offtime", String.valueOf(offTime));

                StringBuilder builder = new StringBuilder();
                // Each party can add up to three certFiles parts, and each added part gets a
                // matching label in the same order. The label uses the index plus 1. For example,
                // if the second party has only an ID photo, this adds "2方身份证". Null parties are
                // skipped but still use up their number.
                for (int index = 0; index < detail.getAccidents().size(); index++) {
                    Responsible responsible = detail.getAccidents().get(index);
                    if (responsible != null) {
                        if (responsible.userIdPhotoPath != null) {
                            File file = new File(responsible.userIdPhotoPath);
                            if (file != null && file.isFile()) {
                                builder.append((index + 1) + "方身份证");
                                builder.append(",");
                                list.add(new MultipartBean("certFiles", file));
                            }
                        }

                        if (responsible.driveDetainPhotoPath != null) {
                            File file = new File(responsible.driveDetainPhotoPath);
                            if (file != null && file.isFile()) {
                                builder.append((index + 1) + "方行驶证");
                                builder.append(",");
                                list.add(new MultipartBean("certFiles", file));
                            }
                        }

                        if (responsible.drivesDetainPhotoPath != null) {
                            File file = new File(responsible.drivesDetainPhotoPath);
                            if (file != null && file.isFile()) {
                                builder.append((index + 1) + "方驾驶证");
                                builder.append(",");
                                list.add(new MultipartBean("certFiles", file));
                            }
                        }
                    }
                }
                // Trims the trailing comma from the label list. The field is omitted when no
                // certificate file exists.
                if (!TextUtils.isEmpty(builder))
                    map.put("certRemarks", builder.substring(0, builder.length() - 1).toString());


                map.put("accidentInfoStr", detail.getAccidentInfoStr());

                return new AccidentParams(map, list);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<AccidentParams>() {
            @Override
            public void onNext(AccidentParams params) {
                if (params != null)
                    uploadAccidentParams(params.params, params.multipartBeanList);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onCompleted() {

            }
        });
    }

    public void uploadAccidentParams(Map<String, String> params, List<MultipartBean> multipartBeanList) {
        // The head accident's type must be 4001 or 4002; any other value reaches no API call in
        // onUpload.
        uploadType = accidentList.get(0).getType();
        sendUpload(uploadType, params, multipartBeanList);
    }

    /**
     * 发送上传
     */
    public void sendUpload(final int type, Map<String, String> params, List<MultipartBean> multipartBeanList) {
        // The uploader passes the request bodies and file parts back through onUpload, which
        // chooses the endpoint from the captured type.
        new MultipartUploader(params, multipartBeanList, new UploadListener() {
            @Override
            public void onProgress(long progress) {
                // Each progress report cancels the previous delivery, so at most one delivery is
                // pending at a time.
                final int progressValue = (int) progress;
                if (progressSubscription != null) {
                    progressSubscription.unsubscribe();
                }

                progressSubscription = Observable.just(progressValue).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Integer>() {
                            @Override
                            public void onNext(Integer integer) {
                            }

                            @Override
                            public void onError(Throwable e) {
                                Logger.d(TAG, e.getMessage());
                            }

                            @Override
                            public void onCompleted() {
                            }
                        });
            }
        }) {
            @Override
            protected void onUpload(Map<String, RequestBody> requestBodyMap, List<MultipartBody.Part> parts) {
                // Only parked types read this URL. 2002 posts to saveCarNo.json and every other
                // parked type to save.json.
                uploadUrl = type == 2002 ? "app/illegalPark/saveCarNo.json" : "app/illegalPark/save.json";
                switch (type) {
                    case 1:
                    case 1001:
                    case 1002:
                    case 2001:
                    case 2002:
                        uploadIllegal(requestBodyMap, parts);
                        break;
                    case 3001:
                        uploadBanBreak(requestBodyMap, parts);
                        break;
                    case 3002:
                        uploadBanBreakTwiceRecord(requestBodyMap, parts);
                        break;
                    // 4001 goes to saveAccident and 4002 (quick entry) to saveFastAccident. Any
                    // type not listed sends nothing, and the queue stops.
                    case 4001:
                        uploadAccidentRecord(requestBodyMap, parts);
                        break;
                    case 4002:
                        uploadAccidentRecordAlt(requestBodyMap, parts);
                        break;
                }
            }
        };
    }

    /**
     * The head parked record is dequeued only in onCompleted, and deleted locally there unless the
     * result's code refused it.
     */
    public void uploadIllegal(Map<String, RequestBody> requestBodyMap, List<MultipartBody.Part> parts) {
        // Cancels any earlier upload so its onCompleted can no longer dequeue this record.
        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }

        uploadSubscription = illegalUploadApi.uploadParkIllegal(uploadUrl, requestBodyMap, parts).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    // True only for a non-null result with a non-zero code. A null result counts
                    // as accepted, so the record is deleted.
                    private boolean rejected;

                    @Override
                    public void onNext(HttpResult<String> result) {
                        rejected = result != null && result.code != 0;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // onCompleted is not called after onError, so after a network error the
                        // head stays queued and no next upload starts.
                        Logger.d(TAG, "illegal error" + e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                        // The head leaves the queue even when refused. A refused record stays in
                        // the database for a later run but is not retried in this one.
                        Logger.d(TAG, "delete illegal" + parkedList.get(0).getCarNo());
                        if (!rejected) DbUtils.deleteById(IllegalCollectionBean.class, parkedList.get(0).getId());
                        parkedList.remove(0);
                        // The broadcast is sent after every completed attempt, whether or not
                        // anything was deleted.
                        sendBroadcast(new Intent("DELETE_ILLEGAL_COLLECTION_CACHE"));
                        uploadNextParked();
                    }
                });

    }

    public void uploadBanBreak(Map<String, RequestBody> requestBodyMap, List<MultipartBody.Part> parts) {
        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }

        uploadSubscription = illegalUploadApi.saveThroughIllegal(requestBodyMap, parts).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<BanbreakCollect>>() {
                    // Same acceptance rule as uploadIllegal: only a non-null result with a
                    // non-zero code keeps the local record.
                    private boolean rejected;

                    @Override
                    public void onNext(HttpResult<BanbreakCollect> result) {
                        rejected = result != null && result.code != 0;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d(TAG, "error" + e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                        // Continuing with uploadNextBanBreak runs the lookup again for the next
                        // record.
                        Logger.d(TAG, "delete banBreak" + banBreakList.get(0).getCarNo());
                        if (!rejected) DbUtils.deleteById(IllegalCollectionBean.class, banBreakList.get(0).getId());
                        banBreakList.remove(0);
                        sendBroadcast(new Intent("DELETE_ILLEGAL_COLLECTION_CACHE"));
                        uploadNextBanBreak();
                    }
                });
    }

    /**
     * Second ban-break upload. This also removes the local record, so a record is deleted after
     * either its first or its second upload, whichever path it took, once the server accepts it.
     */
    public void uploadBanBreakTwiceRecord(Map<String, RequestBody> requestBodyMap, List<MultipartBody.Part> parts) {
        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }

        uploadSubscription = illegalUploadApi.saveThroughSec(requestBodyMap, parts).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    // Same acceptance rule as the other save callbacks.
                    private boolean rejected;

                    @Override
                    public void onNext(HttpResult<String> result) {
                        rejected = result != null && result.code != 0;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d(TAG, "error" + e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                        Logger.d(TAG, "delete banBreakTwice" + banBreakList.get(0).getCarNo());
                        if (!rejected) DbUtils.deleteById(IllegalCollectionBean.class, banBreakList.get(0).getId());
                        banBreakList.remove(0);
                        sendBroadcast(new Intent("DELETE_ILLEGAL_COLLECTION_CACHE"));
                        uploadNextBanBreak();
                    }
                });
    }

    /**
     * Saves a regular accident record (type 4001).
     */
    private void uploadAccidentRecord(Map<String, RequestBody> accidentBody, List<MultipartBody.Part> filterParts) {

        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }

        uploadSubscription = accidentApi.saveAccident(accidentBody, filterParts).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    // A null or code-0 result deletes the accident locally. Any other code keeps
                    // it.
                    private boolean rejected;

                    @Override
                    public void onNext(HttpResult<String> result) {
                        rejected = result != null && result.code != 0;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d(TAG, "error" + e.getMessage());
                    }

                    // The next accident is scheduled before the broadcast is sent. An accepted
                    // record is already deleted locally by then.
                    @Override
                    public void onCompleted() {
                        Logger.d(TAG, "delete uploadAccidentData" + accidentList.get(0).getType());
                        if (!rejected) DbUtils.deleteById(AccidentDetail.class, accidentList.get(0).getId());
                        accidentList.remove(0);
                        uploadNextAccident();
                        sendBroadcast(new Intent("DELETE_ILLEGAL_COLLECTION_CACHE"));
                    }
                });
    }

    /**
     * Saves a quick-entry accident record (type 4002); its completion handling matches
     * uploadAccidentRecord.
     */
    private void uploadAccidentRecordAlt(Map<String, RequestBody> accidentBody, List<MultipartBody.Part> filterParts) {

        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }

        uploadSubscription = accidentApi.saveFastAccident(accidentBody, filterParts).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    private boolean rejected;

                    @Override
                    public void onNext(HttpResult<String> result) {
                        rejected = result != null && result.code != 0;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d(TAG, "error" + e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                        Logger.d(TAG, "delete uploadAccidentData" + accidentList.get(0).getType());
                        if (!rejected) DbUtils.deleteById(AccidentDetail.class, accidentList.get(0).getId());
                        accidentList.remove(0);
                        // When this was the last accident, the next call runs stopSelf before the
                        // broadcast below is sent.
                        uploadNextAccident();
                        sendBroadcast(new Intent("DELETE_ILLEGAL_COLLECTION_CACHE"));
                    }
                });
    }

    public void finishService() {
        // Ends the run. onDestroy then clears the queues and cancels the subscriptions.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // Empties the queues before cancelling, so no queued record outlives the service.
        clearQueues();
        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }

        if (progressSubscription != null) {
            progressSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Empties all three queues; shared by onStart's reload and onDestroy.
     */
    private void clearQueues() {
        parkedList.clear();
        banBreakList.clear();
        accidentList.clear();
    }
}
