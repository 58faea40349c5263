/*
 * Shows the illegal-parking records cached in the local database for one parkedType and uploads
 * them one at a time, always taking the adapter's row 0. Tapping the upload button starts a chain:
 * each success deletes the head from the database and the adapter, broadcasts
 * DELETE_ILLEGAL_COLLECTION_CACHE, and then starts the next head. Types 1, 1001, 1002, 2001 and
 * 2002 post the full record to url. Type 3001 first queries the server by car number and road,
 * then either posts a record under a returned id (internal type 3002), drops the head, or posts it
 * in full. The subscription field holds the one request in flight, and while it is active the
 * button reads stop. The params map, part list and two builders are shared buffers that each
 * request build clears first.
 */
package com.tornerel.trafficpolice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.adapter.IllegalCollectionAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.IllegalParkApi;
import app.api.IllegalCollectApi;

import app.util.DbUtils;
import app.util.DateUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.RecyclerViewFragment;
import com.tornerel.trafficpolice.bean.BanbreakCollect;
import com.tornerel.trafficpolice.bean.BanbreakQueryRecord;
import com.tornerel.trafficpolice.bean.IllegalCollectionBean;
import com.tornerel.trafficpolice.bean.IllegalCollectionImageBean;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.MultipartUploader;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.UploadListener;
import com.tornerel.trafficpolice.ui.ParkedDetailActivity;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class IllegalCollectionCacheFragment extends RecyclerViewFragment<IllegalCollectionBean> {

    /**
     * Position of the row last opened in the detail screen; the broadcast handler recomputes it
     * because rows may have moved since.
     */
    private int desPosition;
    /**
     * Reference to the record last opened in the detail screen, matched by identity when its
     * abnormal flag comes back.
     */
    private IllegalCollectionBean desItem;
    /**
     * Record type from the fragment arguments. It picks the database query, the upload endpoint
     * and the upload flow.
     */
    private int parkedType;
    /**
     * Current network request. Non-null and still subscribed means an upload chain is running,
     * which makes the button stop it and makes new records go below the head.
     */
    private Subscription subscription;
    /**
     * Latest pending progress delivery to the main thread, replaced on each progress event.
     */
    private Subscription progressSubscription;

    /**
     * Shared request buffers. Every build in uploadFirstItem and uploadItem clears all four before
     * filling them, so no field from the previous record leaks in.
     */
    Map<String, String> params = new HashMap<>();
    List<MultipartBean> multipartBeanList = new ArrayList<>();
    StringBuilder remarks = new StringBuilder();
    StringBuilder taketimes = new StringBuilder();
    /**
     * Used only for the car-number query that starts the type 3001 flow.
     */
    private IllegalParkApi collectService;

    @FieldOption(required = true)
    private TextView tv_upload;
    /**
     * Sends the multipart uploads for all three upload paths.
     */
    private IllegalCollectApi collectUploadService;
    /**
     * Relative endpoint used by uploadWithUrl. It is set from parkedType when the view is created.
     */
    private String url;

    /**
     * Stores parkedType in the arguments, where initData reads it back.
     */
    public static IllegalCollectionCacheFragment newInstance(int parkedType) {
        Bundle args = new Bundle();
        args.putInt("parkedType", parkedType);
        IllegalCollectionCacheFragment fragment = new IllegalCollectionCacheFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        parkedType = getArguments().getInt("parkedType");
        // Both services come from the same factory's createUpload, one per API interface.
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
        collectService = HttpFactory.getInstance(app).createUpload(IllegalParkApi.class);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Type 2002 posts to saveCarNo.json and every other type to save.json. The value only
        // matters for the types that go through uploadWithUrl.
        url = parkedType == 2002 ? "app/illegalPark/saveCarNo.json" : "app/illegalPark/save.json";
        loadCachedList();
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{
                "ILLEGAL_COLLECTION_ABNORMA",
                "SAVE_ILLEGAL_COLLECTION_CACHE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // desItem is the record last opened in the detail screen; the abnormal flag from that
        // screen is applied to its current row.
        if ("ILLEGAL_COLLECTION_ABNORMA".equals(action)) {
            // The row is found by reference, not by the stored position, because inserts and
            // removals may have shifted it. If the record is gone, -1 makes this a no-op.
            desPosition = -1;
            for (int i = 0; i < mAdapter.getData().size(); i++) {
                if (mAdapter.getItem(i) == desItem) desPosition = i;
            }
            if (desPosition >= 0) {
                mAdapter.getItem(desPosition).setMarkedAbnorma(1);
                mAdapter.notifyItemChanged(desPosition);
            }
        } else if ("SAVE_ILLEGAL_COLLECTION_CACHE".equals(action)) {
            // A new record was saved elsewhere and is pulled from the database into this list.
            addCachedBean();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_illegal_collection_cache;
    }

    /**
     * Into an empty list the newest record becomes the only row and the footer is enabled.
     * Otherwise it is inserted at the top, which makes it the next item to upload, or below the
     * head while that one is uploading.
     */
    private void addCachedBean() {
        IllegalCollectionBean cache = DbUtils.getLatestIllegal(parkedType);
        if (cache == null) return;
        // Making the button visible also resets its text to upload.
        if (tv_upload.getVisibility() != View.VISIBLE) {
            tv_upload.setVisibility(View.VISIBLE);
            setUploadButtonState(true);
        }
        if (mAdapter.getItemCount() <= 0) {
            List<IllegalCollectionBean> list = new ArrayList<>();
            list.add(cache);
            mLoadingView.setVisibility(View.GONE);
            mAdapter.setData(list);
            mAdapter.setFooterState(1);
            mAdapter.notifyFooterChanged();
        } else {
            // While the head row is uploading it must stay at index 0, because every upload
            // callback acts on item 0. The new record therefore goes to index 1.
            mAdapter.insert(subscription != null && !subscription.isUnsubscribed() ? 1 : 0, cache);
        }
    }

    private void loadCachedList() {
        // An empty or null result shows the empty state; otherwise the rows replace the adapter
        // data and the footer is set up as in addCachedBean.
        List<IllegalCollectionBean> list = DbUtils.getIllegalToday(parkedType);
        if (list != null && list.size() > 0) {
            mLoadingView.setVisibility(View.GONE);
            mAdapter.setData(list);
            mAdapter.setFooterState(1);
            mAdapter.notifyFooterChanged();
        } else {
            mLoadingView.showEmpty();
        }
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        IllegalCollectionAdapter adapter = new IllegalCollectionAdapter(mContext);
        adapter.setOnItemClickListener(new IllegalCollectionAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap on the row body remembers both position and item so the abnormal broadcast
                // can find it later. A tap on tv_abnormal flips the flag between 0 and 1 in memory
                // only, and the flag is read when the record is uploaded.
                if (view.getId() == R.id.content_layout) {
                    desPosition = position;
                    desItem = mAdapter.getItem(position);
                    ParkedDetailActivity.launchWithCache(mContext, 0, parkedType, mAdapter.getItem(position));
                } else if (view.getId() == R.id.tv_abnormal) {
                    int state = mAdapter.getItem(position).getMarkedAbnorma();
                    mAdapter.getItem(position).setMarkedAbnorma(state == 1 ? 0 : 1);
                    mAdapter.notifyItemChanged(position);
                }
            }
        });
        return adapter;
    }

    @Override
    public void onClick(View v) {
        // The button text switches to stop while uploading, and tapping it then stops the upload.
        // Types not listed here start nothing.
        if (v.getId() == R.id.tv_upload && subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            if (progressSubscription != null) progressSubscription.unsubscribe();
            setUploadButtonState(true);
            return;
        }
        // Uploads start only when checkNetwork passes. The button shows stop before the first
        // request so that a second tap cancels the chain.
        if (v.getId() == R.id.tv_upload && checkNetwork()) {
            setUploadButtonState(false);
            switch (parkedType) {
                case 1:
                case 1001:
                case 1002:
                case 2001:
                case 2002:
                    uploadFirstItem();
                    break;
                case 3001:
                    queryAndUpload();
                    break;
            }
        }
    }

    /**
     * Builds the form for the head record and hands it to uploadParams. On an empty list it hides
     * the button, and that is how the upload chain ends for the url-based types.
     */
    private void uploadFirstItem() {
        if (mAdapter.getItemCount() <= 0) {
            tv_upload.setVisibility(View.GONE);
            return;
        }
        IllegalCollectionBean illegalCollectionBean = mAdapter.getItem(0);
        params.clear();
        multipartBeanList.clear();
        remarks.setLength(0);
        taketimes.setLength(0);
        params.put("roadId", String.valueOf(illegalCollectionBean.getRoadId()));
        // roadName is sent only when roadId is the string "0".
        if ("0".equals(illegalCollectionBean.getRoadId())) {
            params.put("roadName", illegalCollectionBean.getRoadName());
        }
        params.put("carNo", illegalCollectionBean.getCarNo());
        if (!TextUtils.isEmpty(illegalCollectionBean.getCarColor()))
            params.put("carColor", illegalCollectionBean.getCarColor());
        params.put("address", illegalCollectionBean.getAddress());
        if (!TextUtils.isEmpty(illegalCollectionBean.getAddressRemark()))
            params.put("addressRemark", illegalCollectionBean.getAddressRemark());
        params.put("longitude", String.valueOf(illegalCollectionBean.getLongitude()));
        params.put("latitude", String.valueOf(illegalCollectionBean.getLatitude()));
        params.put("type", String.valueOf(illegalCollectionBean.getType()));
        params.put("isManualPos", String.valueOf(illegalCollectionBean.getIsManualPos()));
        // A record marked abnormal is sent with state 9; otherwise no state field is sent.
        if (illegalCollectionBean.getMarkedAbnorma() == 1) params.put("state", "9");
        String creatTime = illegalCollectionBean.getCreatTime();
        // Age of the record in seconds, measured from its minute-precision creation time. For
        // example, if the record's minute began five minutes ago, this gives 300000 / 1000 = 300.
        long offtime = (System.currentTimeMillis() - DateUtils.parseToMillis(creatTime, "yyyy-MM-dd HH:mm")) / 1000;
        params.put("offtime", String.valueOf(offtime));
        // Images whose path is an existing file become "files" parts, with their names and times
        // gathered in order. Any other path is sent as cutImageUrl and taketime, and a later such
        // image overwrites an earlier one.
        for (IllegalCollectionImageBean imageBean : illegalCollectionBean.getImagePathList()) {
            File file = new File(imageBean.getPath());
            if (file != null && file.isFile()) {
                multipartBeanList.add(new MultipartBean("files", file));
                remarks.append(imageBean.getImageName()).append(",");
                taketimes.append(imageBean.getCreatTime()).append(",");
            } else {
                params.put("cutImageUrl", imageBean.getPath());
                params.put("taketime", imageBean.getCreatTime());
            }
        }
        // Drops the trailing comma, so "a,b," becomes "a,b". The field is omitted when no image
        // was a file.
        if (remarks.toString().length() > 0) {
            params.put("remarks", remarks.substring(0, remarks.length() - 1).toString());
        }
        if (taketimes.toString().length() > 0) {
            params.put("taketimes", taketimes.substring(0, taketimes.length() - 1).toString());
        }
        uploadParams(params, multipartBeanList);
    }

    // id == -1 uploads all images of the first item under its stored once id
    private void uploadItem(long id, IllegalCollectionImageBean imageBean) {
        if (mAdapter.getItemCount() <= 0) {
            tv_upload.setVisibility(View.GONE);
            return;
        }
        IllegalCollectionBean illegalCollectionBean = mAdapter.getItem(0);
        params.clear();
        multipartBeanList.clear();
        remarks.setLength(0);
        taketimes.setLength(0);
        if (id != -1) {
            params.put("id", String.valueOf(id));
            long offtime = (System.currentTimeMillis() - DateUtils.parseToMillis(illegalCollectionBean.getCreatTime(), "yyyy-MM-dd HH:mm")) / 1000;
            params.put("offtime", String.valueOf(offtime));
            File file = new File(imageBean.getPath());
            if (file != null && file.isFile()) {
                multipartBeanList.add(new MultipartBean("files", file));
                remarks.append(imageBean.getImageName()).append(",");
                taketimes.append(imageBean.getCreatTime()).append(",");
            } else {
                params.put("cutImageUrl", imageBean.getPath());
                params.put("taketime", imageBean.getCreatTime());
            }
        } else {
            params.put("id", String.valueOf(illegalCollectionBean.getOnceId()));
            for (IllegalCollectionImageBean imageBeans : illegalCollectionBean.getImagePathList()) {
                File file = new File(imageBeans.getPath());
                if (file != null && file.isFile()) {
                    multipartBeanList.add(new MultipartBean("files", file));
                    remarks.append(imageBeans.getImageName()).append(",");
                    taketimes.append(imageBeans.getCreatTime()).append(",");
                } else {
                    params.put("cutImageUrl", imageBeans.getPath());
                    params.put("taketime", imageBeans.getCreatTime());
                }
            }
        }

        // The abnormal state and the joined names and times follow the same rules as in
        // uploadFirstItem.
        if (illegalCollectionBean.getMarkedAbnorma() == 1) params.put("state", "9");
        if (remarks.toString().length() > 0) {
            params.put("remarks", remarks.substring(0, remarks.length() - 1).toString());
        }
        if (taketimes.toString().length() > 0) {
            params.put("taketimes", taketimes.substring(0, taketimes.length() - 1).toString());
        }
        uploadByType(3002, params, multipartBeanList);
    }

    private void uploadParams(Map<String, String> params, List<MultipartBean> multipartBeanList) {
        uploadByType(parkedType, params, multipartBeanList);
    }

    /**
     * The parkedType parameter shadows the field; 3002 only ever arrives from uploadItem.
     * MultipartUploader turns the string map and files into request bodies and parts, and onUpload
     * sends them to the method for the given type.
     */
    private void uploadByType(int parkedType, Map<String, String> params, List<MultipartBean> multipartBeanList) {
        new MultipartUploader(params, multipartBeanList, new UploadListener() {
            @Override
            public void onProgress(long progress) {
                // Each progress event cancels the previous delivery, so only the newest value
                // reaches the main thread. It is written to row 0, the item being uploaded.
                if (progressSubscription != null) progressSubscription.unsubscribe();
                progressSubscription = Observable.just((int) progress)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Integer>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                Logger.error(e.getMessage());
                                setUploadButtonState(true);
                            }

                            @Override
                            public void onNext(Integer integer) {
                                mAdapter.getItem(0).setProgress(integer);
                                mAdapter.notifyItemChanged(0);
                            }
                        });
            }
        }) {
            @Override
            protected void onUpload(Map<String, RequestBody> params, List<MultipartBody.Part> parts) {
                switch (parkedType) {
                    case 1:
                    case 1001:
                    case 1002:
                    case 2001:
                    case 2002:
                        uploadWithUrl(params, parts);
                        break;
                    case 3001:
                        uploadCollection(params, parts);
                        break;
                    case 3002:
                        uploadCollectionRecord(params, parts);
                        break;
                }
            }
        };
    }

    /**
     * Type 3001 only. A head that already has an onceId goes straight to the record upload;
     * otherwise the server is asked first whether this car and road already have a record.
     */
    private void queryAndUpload() {
        if (parkedType != 3001) return;
        if (mAdapter.getItemCount() <= 0) {
            tv_upload.setVisibility(View.GONE);
            // An empty list ends the 3001 chain here, since the success paths call back into this
            // method.
            return;
        }
        IllegalCollectionBean illegalCollectionBean = mAdapter.getItem(0);
        if (mAdapter.getItem(0).getOnceId() > 0) {
            uploadItem(-1, null);
            return;
        }
        // The previous request is cancelled so only one request is in flight.
        if (subscription != null) subscription.unsubscribe();
        // roadId is stored as a string and parsed for the query, so a non-numeric value throws
        // here.
        subscription = collectService.queryThroughCarNo(illegalCollectionBean.getCarNo(), Long.parseLong(illegalCollectionBean.getRoadId()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<BanbreakQueryRecord>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e.getMessage());
                        setUploadButtonState(true);
                    }

                    @Override
                    public void onNext(HttpResult<BanbreakQueryRecord> httpResult) {
                        if (httpResult == null) return;
                        // Code 0 uploads the head's first image under the returned id as a record
                        // (type 3002). Code 110 deletes the head without uploading and queries the
                        // next one. Any other code posts the head in full through the type 3001
                        // path.
                        switch (httpResult.code) {
                            case 0:
                                uploadItem(httpResult.data.id,
                                        mAdapter.getItem(0).getImagePathList().get(0));
                                break;
                            case 110:
                                DbUtils.deleteById(IllegalCollectionBean.class, mAdapter.getItem(0).getId());
                                mAdapter.remove(0);
                                sendLocalBroadcast(new Intent("DELETE_ILLEGAL_COLLECTION_CACHE"));
                                queryAndUpload();
                                break;
                            default:
                                uploadFirstItem();
                                break;
                        }
                    }
                });
    }

    /**
     * Full upload for type 3001. On success the head is removed and the next one goes back through
     * queryAndUpload.
     */
    private void uploadCollection(Map<String, RequestBody> params, List<MultipartBody.Part> parts) {
        if (subscription != null) subscription.unsubscribe();
        subscription = collectUploadService.saveThroughIllegal(params, parts)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<BanbreakCollect>>() {
                    // Set in onNext when the server answers with a non-zero code. onCompleted then
                    // keeps the head and restores the button. A null result leaves it false, so
                    // completion still removes the head.
                    private boolean rejected;

                    // A refusal or a thrown error keeps the head item and restores the button
                    // text.
                    @Override
                    public void onCompleted() {
                        if (rejected) {
                            setUploadButtonState(true);
                            return;
                        }
                        DbUtils.deleteById(IllegalCollectionBean.class, mAdapter.getItem(0).getId());
                        mAdapter.remove(0);
                        sendLocalBroadcast(new Intent("DELETE_ILLEGAL_COLLECTION_CACHE"));
                        queryAndUpload();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToastResId(R.string.commitError);
                        Logger.error(e);
                        setUploadButtonState(true);
                    }

                    @Override
                    public void onNext(HttpResult<BanbreakCollect> httpResult) {
                        if (httpResult == null) return;
                        if (httpResult.code != 0) {
                            rejected = true;
                            showToast(httpResult.msg);
                        } else {
                            showToastResId(R.string.commitSuccess);
                        }
                    }
                });

    }

    /**
     * Record upload (type 3002). After success, the next head takes the onceId shortcut or the
     * query. When the list is empty, no further call is made.
     */
    private void uploadCollectionRecord(Map<String, RequestBody> params, List<MultipartBody.Part> parts) {
        if (subscription != null) subscription.unsubscribe();
        subscription = collectUploadService.saveThroughSec(params, parts)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    private boolean rejected;

                    @Override
                    public void onCompleted() {
                        if (rejected) {
                            setUploadButtonState(true);
                            return;
                        }
                        // The head is deleted from the database before it is removed from the
                        // adapter, because its id is read from row 0.
                        DbUtils.deleteById(IllegalCollectionBean.class, mAdapter.getItem(0).getId());
                        mAdapter.remove(0);
                        sendLocalBroadcast(new Intent("DELETE_ILLEGAL_COLLECTION_CACHE"));
                        if (mAdapter.getItemCount() > 0) {
                            if (mAdapter.getItem(0).getOnceId() > 0) {
                                uploadItem(-1, null);
                            } else {
                                queryAndUpload();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToastResId(R.string.commitError);
                        Logger.error(e);
                        setUploadButtonState(true);
                    }

                    @Override
                    public void onNext(HttpResult<String> httpResult) {
                        if (httpResult == null) return;
                        if (httpResult.code != 0) {
                            rejected = true;
                            showToast(httpResult.msg);
                        } else {
                            showToastResId(R.string.commitSuccess);
                        }
                    }
                });
    }

    /**
     * Upload for the url-based types. It posts to the endpoint chosen in onViewCreated and then
     * continues with uploadFirstItem, which hides the button once the list is empty.
     */
    public void uploadWithUrl(Map<String, RequestBody> params, List<MultipartBody.Part> parts) {
        if (subscription != null) subscription.unsubscribe();
        subscription = collectUploadService.uploadParkIllegal(url, params, parts)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    private boolean rejected;

                    @Override
                    public void onCompleted() {
                        if (rejected) {
                            setUploadButtonState(true);
                            return;
                        }
                        DbUtils.deleteById(IllegalCollectionBean.class, mAdapter.getItem(0).getId());
                        mAdapter.remove(0);
                        sendLocalBroadcast(new Intent("DELETE_ILLEGAL_COLLECTION_CACHE"));
                        uploadFirstItem();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToastResId(R.string.commitError);
                        Logger.error(e);
                        setUploadButtonState(true);
                    }

                    @Override
                    public void onNext(HttpResult<String> httpResult) {
                        if (httpResult == null) return;
                        // A non-zero code marks the response rejected, and onCompleted then stops
                        // the chain with the head item still in place.
                        if (httpResult.code == 0) {
                            showToastResId(R.string.commitSuccess);
                        } else {
                            rejected = true;
                            showToast(httpResult.msg);
                        }
                    }
                });
    }


    /**
     * true shows the idle upload text; false shows stop, which onClick treats as a running upload
     * only while subscription is active.
     */
    public void setUploadButtonState(boolean state) {
        if (state) {
            tv_upload.setText(mContext.getString(R.string.upload));
        } else {
            tv_upload.setText(mContext.getString(R.string.stop));
        }
    }

    @Override
    public void onDestroy() {
        // Cancels both the request and the progress delivery, so their callbacks no longer touch
        // the adapter or the button after the fragment is destroyed.
        if (subscription != null) subscription.unsubscribe();
        if (progressSubscription != null) progressSubscription.unsubscribe();
        super.onDestroy();
    }
}
