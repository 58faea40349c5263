/*
 * Lists the accident records cached locally for one type value and uploads them to the server one
 * at a time, always taking the record at adapter position 0. A tap on the upload button starts a
 * chain. The record is turned into form fields and image files on an io thread, then handed to
 * MultipartUploader, whose onUpload forwards to doUpload. On success the record is deleted from
 * the database and the list, a delete broadcast is sent, and uploadCachedAccident runs again. The
 * subscription field holds whichever step is current, so stopping and onDestroy can cancel it.
 */
package com.tornerel.trafficpolice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.adapter.AccidentDetailAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.AccidentSubmitService;

import app.util.DateUtils;
import app.util.DbUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.RecyclerViewFragment;
import com.tornerel.trafficpolice.bean.Accident;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.AccidentParams;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.PicList;
import com.tornerel.trafficpolice.bean.Responsible;
import com.tornerel.trafficpolice.dialog.MultipartUploader;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.UploadListener;
import com.tornerel.trafficpolice.ui.AccidentHandledDetailActivity;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 事故采集未上传Fragment
 */

public class AccidentCollectionCacheFragment extends RecyclerViewFragment<AccidentDetail> {

    /**
     * Built in initData by HttpFactory as an upload service; doUpload calls either
     * saveFastAccident or saveAccident on it, depending on parkedType.
     */
    private AccidentSubmitService collectUploadService;
    /**
     * Holds the current step of the upload chain: first the mapping subscription from
     * uploadCachedAccident, then the network call from doUpload. When it is live (non-null and not
     * unsubscribed), onClick treats a tap as stop and showCachedAccident picks the insert position
     * from it.
     */
    private Subscription subscription;
    /**
     * Read from the arguments. It selects which cached records DbUtils returns, which endpoint
     * doUpload calls (4002 uses saveFastAccident) and the flag passed to the detail screen.
     */
    private int parkedType;
    @FieldOption(required = true)
    private TextView tv_upload;
    private Subscription progressSubscription;

    /**
     * The int is stored under the key "parkedType" and read back in initData; it is the only
     * argument.
     */
    public static AccidentCollectionCacheFragment newInstance(int illegalParimaryKey) {
        Bundle args = new Bundle();
        args.putInt("parkedType", illegalParimaryKey);
        AccidentCollectionCacheFragment fragment = new AccidentCollectionCacheFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_illegal_collection_cache;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        parkedType = getArguments().getInt("parkedType");
        collectUploadService = HttpFactory.getInstance(app).createUpload(AccidentSubmitService.class);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Fills the list from today's cached records as soon as the view exists; records saved
        // later arrive through the save broadcast.
        loadCachedAccidents();
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"SAVE_ILLEGAL_COLLECTION_CACHE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("SAVE_ILLEGAL_COLLECTION_CACHE".equals(action)) {
            //保存采集缓存后刷新显示
            showCachedAccident();
        }
    }

    /**
     * Newest record goes to position 0, or to position 1 while the record at position 0 is
     * uploading. Uploads always take position 0, so the latest cached accident is sent first.
     */
    private void showCachedAccident() {
        // Each save broadcast adds at most one row: the newest record for parkedType.
        AccidentDetail accident = DbUtils.getLatestAccident(parkedType);
        // The first time a record appears while the button is hidden, the button is shown and
        // reset to its upload label.
        if (accident != null && tv_upload.getVisibility() != View.VISIBLE) {
            tv_upload.setVisibility(View.VISIBLE);
            setUploadButtonState(true);
        }
        // With an empty list the record becomes the whole data set and the loading view is hidden,
        // the same steps as loadCachedAccidents.
        if (mAdapter.getItemCount() <= 0) {
            List<AccidentDetail> details = new ArrayList<>();
            details.add(accident);
            mLoadingView.setVisibility(View.GONE);
            mAdapter.setData(details);
            mAdapter.setFooterState(1);
            mAdapter.notifyFooterChanged();
        } else {
            // The success path deletes whatever sits at position 0, so inserting the new record
            // there during a live upload would delete it instead of the record just sent.
            if (accident != null) mAdapter.insert(subscription != null && !subscription.isUnsubscribed() ? 1 : 0, accident);
        }
    }

    private void loadCachedAccidents() {
        // Only today's records for this type are loaded; a null or empty result shows the empty
        // state.
        List<AccidentDetail> details = DbUtils.getAccidentsToday(parkedType);
        if (details == null || details.size() <= 0) {
            mLoadingView.showEmpty();
        } else {
            mLoadingView.setVisibility(View.GONE);
            mAdapter.setData(details);
            mAdapter.setFooterState(1);
            mAdapter.notifyFooterChanged();
        }
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        AccidentDetailAdapter adapter = new AccidentDetailAdapter(mContext);
        adapter.setListener(new AccidentDetailAdapter.OnAccidentActionListener() {
            @Override
            public void onAction(View view, int position) {
                // Only taps on a row's content layout are handled. They open the detail screen for
                // that row, with the flag true when parkedType is 4002.
                switch (view.getId()) {
                    case R.id.content_layout:
                        AccidentHandledDetailActivity.startWithDetail(mContext, mAdapter.getItem(position),
                                parkedType == 4002);
                }
            }
        });
        return adapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_upload:
                // A live subscription means an upload is running, so this tap acts as stop. Both
                // subscriptions are cancelled and the label goes back to upload. The record stays
                // at position 0 and is sent first on the next tap.
                if (subscription != null && !subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                    if (progressSubscription != null) progressSubscription.unsubscribe();
                    setUploadButtonState(true);
                    break;
                }
                // With no network the button keeps its upload label and nothing starts.
                if (!checkNetwork()) return;
                // The button switches to "stop" before the chain starts. It is set back on an
                // upload error or when tapped to stop.
                setUploadButtonState(false);
                uploadCachedAccident();
                break;
        }
    }

    private void uploadCachedAccident() {
        // This is also where the chain ends. After onCompleted removes the last record, the next
        // call finds the list empty and hides the button.
        if (mAdapter.getItemCount() <= 0) {
            tv_upload.setVisibility(View.GONE);
            return;
        }

        // Always the record at position 0; the success handlers remove that same position, which
        // keeps upload and removal in step.
        final AccidentDetail accidentDetail = mAdapter.getItem(0);
        if (subscription != null) subscription.unsubscribe();
        // File checks and parameter building run on an io thread; the result comes back on the
        // main thread to start the multipart upload.
        subscription = Observable.just(accidentDetail)
                .map(new Func1<AccidentDetail, AccidentParams>() {
                    @Override
                    public AccidentParams call(AccidentDetail dto) {

                        List<MultipartBean> list = new ArrayList<>();
                        // A photo path that does not point at an existing regular file is skipped
                        // rather than failing the upload. Each kept photo is sent under the part
                        // name "files".
                        for (PicList file : dto.getPics()) {
                            File img = new File(file.getImgUrl());
                            if (img != null && img.isFile()) {
                                list.add(new MultipartBean("files", img));
                            }
                        }


                        Map<String, String> params = new HashMap<>();

                        Accident accident = dto.getAccidentb();

                        params.put("happenTimeStr", accident.getHappenTime());

                        // A roadId of 0 sends the road name instead; any other value sends only
                        // the id.
                        if (accident.getRoadId() == 0) {
                            params.put("roadName", accident.getRoadName());
                        } else {
                            params.put("roadId", String.valueOf(accident.getRoadId()));
                        }

                        params.put("address", accident.getAddress());
                        params.put("causesType", String.valueOf(accident.getCausesType()));
                        params.put("weather", accident.getWeather());

                        // Injured count and road type are optional: an empty count, or a road type
                        // of 0, is left out of the form.
                        if (!TextUtils.isEmpty(accident.getInjuredNum())) {
                            params.put("injuredNum", accident.getInjuredNum());
                        }

                        if (accident.getRoadType() != 0) {
                            params.put("roadType", String.valueOf(accident.getRoadType()));
                        }
                        String time = accident.getHappenTime();
                        // offtime is the number of whole seconds since happenTime, parsed with the
                        // pattern "yyyy-MM-dd HH:mm:ss". For example, a happenTime 90,000 ms
                        // before now gives 90.
                        params.put("offtime", String.valueOf((System.currentTimeMillis() - DateUtils.parseToMillis(time, "yyyy-MM-dd HH:mm:ss")) / 1000));


                        // Collects one label for each certificate photo actually attached, in the
                        // same order as the "certFiles" parts added below.
                        StringBuilder sb = new StringBuilder();

                        for (int i = 0; i < dto.getAccidents().size(); i++) {
                            Responsible responsible = dto.getAccidents().get(i);
                            if (responsible != null) {
                                if (responsible.userIdPhotoPath != null) {
                                    File img = new File(responsible.userIdPhotoPath);
                                    if (img != null && img.isFile()) {
                                        // Labels use the 1-based party number (i + 1), so the
                                        // first entry in getAccidents() is labelled 1.
                                        sb.append((i + 1) + "方身份证");
                                        sb.append(",");
                                        list.add(new MultipartBean("certFiles", img));
                                    }
                                }
                                if (responsible.driveDetainPhotoPath != null) {
                                    File img = new File(responsible.driveDetainPhotoPath);
                                    if (img != null && img.isFile()) {
                                        sb.append((i + 1) + "方行驶证");
                                        sb.append(",");
                                        list.add(new MultipartBean("certFiles", img));
                                    }
                                }
                                if (responsible.drivesDetainPhotoPath != null) {
                                    File img = new File(responsible.drivesDetainPhotoPath);
                                    if (img != null && img.isFile()) {
                                        sb.append((i + 1) + "方驾驶证");
                                        sb.append(",");
                                        list.add(new MultipartBean("certFiles", img));
                                    }
                                }
                            }
                        }

                        // The trailing comma is dropped, so "1方身份证,2方行驶证," becomes "1方身份证,2方行驶证".
                        // With no certificate files there is no certRemarks field.
                        if (!TextUtils.isEmpty(sb)) {
                            params.put("certRemarks", sb.substring(0, sb.length() - 1).toString());
                        }

                        params.put("accidentInfoStr" ,dto.getAccidentInfoStr());

                        AccidentParams aparams = new AccidentParams(params, list);
                        Logger.d("pamar:", aparams.params.toString());
                        return aparams;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AccidentParams>() {
                    @Override
                    public void onNext(AccidentParams dto) {
                        handleParams(dto);
                    }

                    private void handleParams(AccidentParams dto) {
                        if (dto != null) {
                            Logger.log(dto.toString());
                            uploadWithProgress(dto.params, dto.multipartBeanList);
                        }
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

    private void uploadWithProgress(Map<String, String> params, List<MultipartBean> uploads) {
        // The uploader is given the plain fields and files. It passes request parts to onUpload
        // below, which forwards them to doUpload, and it reports progress through onProgress.
        new MultipartUploader(params, uploads, new UploadListener() {

            @Override
            public void onProgress(long progress) {

                // The pending delivery is cancelled before the new value is posted, so only the
                // latest progress value updates the row.
                if (progressSubscription != null) {
                    progressSubscription.unsubscribe();
                }

                progressSubscription = Observable.just((int) progress)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Integer>() {
                            @Override
                            public void onNext(Integer progress) {
                                // Progress is written into the record at position 0, the one being
                                // uploaded, and only that row is redrawn.
                                mAdapter.getItem(0).setProgress(progress);
                                mAdapter.notifyItemChanged(0);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Logger.log(e.getMessage());
                                setUploadButtonState(true);
                            }

                            @Override
                            public void onCompleted() {

                            }
                        });
            }
        }) {
            @Override
            protected void onUpload(Map<String, RequestBody> params, List<MultipartBody.Part> files) {
                doUpload(params, files);
            }
        };
    }

    public void doUpload(Map<String, RequestBody> params, List<MultipartBody.Part> files) {
        // The mapping step has already delivered its value. Replacing it here makes subscription
        // track the network call, so stop and onDestroy cancel the request itself.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Both branches handle the result the same way; only the service method differs by
        // parkedType.
        if (4002 == parkedType) {
            subscription = collectUploadService.saveFastAccident(params, files)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HttpResult<String>>() {
                        // Set when the server answers with a non-zero code; onCompleted reads it
                        // to keep the record instead of deleting it.
                        private boolean rejected;

                        @Override
                        public void onNext(HttpResult<String> dto) {
                            handleResult(dto);
                        }

                        private void handleResult(HttpResult<String> dto) {
                            if (dto != null) {
                                // A code of 0 counts as success; any other code shows the server's
                                // message as a toast.
                                if (dto.code == 0) {
                                    showToastResId(R.string.addSuccess);
                                } else {
                                    rejected = true;
                                    showToast(dto.msg);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed call resets the button but keeps the record at position 0.
                            // onCompleted does not run after an error, so the chain stops here.
                            Logger.error(e);
                            setUploadButtonState(true);
                        }

                        // Runs whenever the call does not error. A non-zero code keeps the record,
                        // so pressing upload retries it.
                        @Override
                        public void onCompleted() {
                            if (rejected) {
                                setUploadButtonState(true);
                                return;
                            }
                            //删除上传的对象
                            DbUtils.deleteById(AccidentDetail.class, mAdapter.getItem(0).getId());
                            // The id deleted just before was read from position 0, so the database
                            // and the list drop the same record before the next upload begins.
                            mAdapter.remove(0);
                            //通知更新
                            sendLocalBroadcast(new Intent("DELETE_ILLEGAL_COLLECTION_CACHE"));
                            //继续上传
                            uploadCachedAccident();
                        }
                    });

        } else {
            // Same handling as the 4002 branch, but through saveAccident.
            subscription = collectUploadService.saveAccident(params, files)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HttpResult<String>>() {
                        private boolean rejected;

                        @Override
                        public void onNext(HttpResult<String> dto) {
                            handleResult(dto);
                        }

                        private void handleResult(HttpResult<String> dto) {
                            if (dto != null) {
                                if (dto.code == 0) {
                                    showToastResId(R.string.addSuccess);
                                } else {
                                    rejected = true;
                                    showToast(dto.msg);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.error(e);
                            setUploadButtonState(true);
                        }

                        @Override
                        public void onCompleted() {
                            if (rejected) {
                                setUploadButtonState(true);
                                return;
                            }
                            //删除上传的对象
                            DbUtils.deleteById(AccidentDetail.class, mAdapter.getItem(0).getId());
                            mAdapter.remove(0);
                            //通知更新
                            sendLocalBroadcast(new Intent("DELETE_ILLEGAL_COLLECTION_CACHE"));
                            //继续上传
                            uploadCachedAccident();
                        }
                    });
        }
    }

    /**
     * true shows the upload label and false shows the stop label; only the text changes, not
     * visibility.
     */
    public void setUploadButtonState(boolean normal) {
        if (normal) {
            tv_upload.setText(mContext.getString(R.string.upload));
        } else {
            tv_upload.setText(mContext.getString(R.string.stop));
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling both here stops later callbacks from touching the adapter and the button
        // after the fragment is gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (progressSubscription != null) {
            progressSubscription.unsubscribe();
        }
        super.onDestroy();
    }

}
