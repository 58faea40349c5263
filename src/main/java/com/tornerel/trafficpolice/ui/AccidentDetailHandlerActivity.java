/*
 * Collects a responsibility choice for each named party of a fast accident and submits them
 * together. The party list and the responsibility options are fetched in parallel, and one row is
 * rendered per party with a name. Choosing from a row's dialog stores the choice under the party
 * id in selectAccident, records the id once in selectAccidentIndex, and recomputes whether confirm
 * is enabled. Submission builds an AccidentJson from the choices in the order they were first made
 * and posts it as one form field. On success it broadcasts ACCIDENT_FAST_HANDLER and closes.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.AccidentService;

import app.util.GsonHelper;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.AccidentCause;
import com.tornerel.trafficpolice.bean.AccidentInfoList;
import com.tornerel.trafficpolice.bean.AccidentJson;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.FastAccidentDetail;
import com.tornerel.trafficpolice.bean.FastAccidentDetailCause;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func2;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@PageConfig(priority = R.layout.activity_accident_detail_handler, order = R.layout.base_actionbar)
public class AccidentDetailHandlerActivity extends BaseToolbarActivity {

    @FieldOption private LoadingView mLoadingView;
    @FieldOption(required = true) private View iv_return;
    @FieldOption private TextView tv_title;
    @FieldOption private LinearLayout ll_accident;
    @FieldOption(required = true) private TextView tv_confirm;

    private long accidentId;
    private AccidentService service;
    private Subscription subscription;
    private Subscription dealSubscription;
    private AccidentCause mAccidentCause;
    private List<FastAccidentDetail> mFastAccidentDetail;
    /**
     * Maps a party id to the responsibility chosen for it. A later choice for the same party
     * overwrites the earlier one.
     */
    Map<String,CommonBean> selectAccident = new HashMap<>();
    /**
     * Party ids in the order they were first chosen, with no duplicates, and this order becomes
     * the order of the submitted list.
     */
    List<String> selectAccidentIndex = new ArrayList<>();
    /**
     * Number of rows rendered, which is the number of choices required before confirm can be
     * enabled.
     */
    int countBean = 0;

    /**
     * Set while a submit is in flight so a second tap on confirm cannot post the same handling
     * twice.
     */
    private boolean commint = false;

    public static void start(Context context, long accidentId) {
        // Ids of zero or below never open the screen, so the activity can expect a positive id.
        if (accidentId <= 0) {
            return;
        }
        Intent intent = new Intent(context, AccidentDetailHandlerActivity.class);
        intent.putExtra("accidentId", accidentId);
        context.startActivity(intent);
    }
    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        accidentId = getIntent().getLongExtra("accidentId", accidentId);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.handle);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadData();
                }
            }
        });

        if (checkNetworkAvailable()) {
            loadData();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_confirm:
                // updateConfirmState is rerun on tap, so the submit only goes through when every
                // rendered row has a choice.
                if (updateConfirmState()) {
                    if (checkNetworkAvailable()) {
                        submitHandle();
                    }
                }
                break;
        }
    }

    private void loadData() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // zip emits only after both the party list and the cause catalogue arrive, because each
        // row's dialog needs the catalogue's responsibility options.
        subscription = Observable.zip(service.getFastAccidentDetailList(accidentId),
                service.getAccidentCauses(),
                new Func2<HttpResult<List<FastAccidentDetail>>, HttpResult<AccidentCause>, FastAccidentDetailCause>() {
                    @Override
                    public FastAccidentDetailCause call(HttpResult<List<FastAccidentDetail>> listHttpResult, HttpResult<AccidentCause> accidentCauseHttpResult) {
                        // Either response missing or returning a non-zero code yields null, which
                        // onDataLoaded turns into the error view.
                        if(listHttpResult != null && accidentCauseHttpResult != null && listHttpResult.code == 0 && accidentCauseHttpResult.code == 0){
                            return new FastAccidentDetailCause(listHttpResult.data, accidentCauseHttpResult.data);
                        }
                        return null;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<FastAccidentDetailCause>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(FastAccidentDetailCause detailRemark) {
                        onDataLoaded(detailRemark);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e);
                        mLoadingView.showError();
                    }

                    public void onDataLoaded(FastAccidentDetailCause detailCause){
                        if(detailCause != null){
                            mLoadingView.setVisibility(View.GONE);

                            mFastAccidentDetail = detailCause.getFastAccidentDetail();
                            mAccidentCause = detailCause.getAccidentCause();
                            renderAccidentItems();

                        } else{
                            mLoadingView.showError();
                        }
                    }
                }
        );
    }

    private void renderAccidentItems(){
        // Clearing first keeps rows from doubling when a retry renders the list again.
        ll_accident.removeAllViews();
        // 设置item项
        if (mFastAccidentDetail != null) {
            for (final FastAccidentDetail detail : mFastAccidentDetail) {
                // Parties without a name get no row and are not counted, so they never need a
                // choice. For example, three parties with one unnamed give countBean 2.
                if (!TextUtils.isEmpty(detail.getName())) {
                    View view = LayoutInflater.from(this).inflate(R.layout.item_accident_detail_handler, null);
                    ((TextView) view.findViewById(R.id.tv_name)).setText(detail.getName());
                    ((TextView)view.findViewById(R.id.tv_responsib)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The party id captured here becomes the key for its choice in
                            // selectAccident and selectAccidentIndex.
                            showResponsibilityDialog(detail.getId(),mAccidentCause,view);
                        }
                    });
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                            , (int) getResources().getDimension(R.dimen.size_28dp));
                    params.topMargin = (int)getResources().getDimension(R.dimen.size_14dp);
                    ll_accident.addView(view , params);
                    // Counts rendered rows, which updateConfirmState compares with the number of
                    // chosen parties.
                    countBean++;
                }
            }
        }
    }
    private void showResponsibilityDialog(final String causes_id, AccidentCause causeBean,
                                         final View view) {
        // With no responsibility options there is nothing to offer, so the tap does nothing.
        if (causeBean.responsibility == null) {
            return;
        }

        ArrayList<CommonBean> arrayResponsibility = (ArrayList<CommonBean>) causeBean.responsibility;
        // The party's current choice, or null when none exists yet, is handed to the dialog along
        // with the options.
        EntrySelectDialog dialog = new EntrySelectDialog<CommonBean>(mContext, arrayResponsibility, getString(R.string.entryResponsibility2), selectAccident.get(causes_id));
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean item) {
                // Stores or overwrites the choice, while the index list gets the id only once, so
                // reselecting a party does not change the submit order.
                selectAccident.put(causes_id,item);
                if (!selectAccidentIndex.contains(causes_id)) {
                    selectAccidentIndex.add(causes_id);
                }
                // The tapped row's text is replaced with the chosen name so the row shows the
                // current choice.
                if (view instanceof TextView) {
                    ((TextView) view).setText(item.name);
                }
                updateConfirmState();
            }
        });
        dialog.show();
    }
    /**
     * Returns true only when every recorded id has a non-null choice and the number of chosen
     * parties equals countBean. For example, with countBean 2 and one party chosen, 1 != 2
     * disables confirm.
     */
    private boolean updateConfirmState() {
        boolean canEnable = true;
        for (int i = 0; i < selectAccidentIndex.size(); i++) {
            if (selectAccident.get(selectAccidentIndex.get(i)) == null) {
                canEnable = false;
            }
        }
        if (canEnable) {
            if (selectAccidentIndex.size() == countBean) {
                canEnable = true;
            } else {
                canEnable = false;
            }
        }
        tv_confirm.setEnabled(canEnable);
        return canEnable;
    }

    private void submitHandle() {
        if (commint) {
            return;
        }
        commint = true;
        Map<String, String> map = new HashMap<>();
        AccidentJson accidentJson = new AccidentJson();
        accidentJson.id = String.valueOf(accidentId);
        List<AccidentInfoList> accidentInfoLists = new ArrayList<>();
        // Each chosen id is matched to its party by a linear search. An id with no matching party
        // is left out of the submitted list.
        for (int i = 0; i < selectAccidentIndex.size(); i++) {
            FastAccidentDetail fastAccidentDetail = null;
            for (FastAccidentDetail each: mFastAccidentDetail) {
                if (selectAccidentIndex.get(i).equals(each.getId())) {
                    fastAccidentDetail = each;
                    break;
                }
            }
            if (fastAccidentDetail != null) {
                // The responsibility id is converted with String.valueOf, so every field in the
                // JSON entry is sent as a string.
                AccidentInfoList infoList = new AccidentInfoList(fastAccidentDetail.getId(),fastAccidentDetail.getName(),
                        String.valueOf(selectAccident.get(selectAccidentIndex.get(i)).id));
                accidentInfoLists.add(infoList);
            }
        }
        accidentJson.accidentInfoList = accidentInfoLists;

        // The whole payload travels as one JSON string in the form field accidentJson.
        map.put("accidentJson", GsonHelper.toJson(accidentJson));
        dealSubscription = service.handleFastAccident(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<Object>>() {
            public void handleResult(HttpResult<Object> result) {
                if (result != null ) {
                    if (result.code == 0) {
                        dismissProgressDialog();
                        showShortToastRes(R.string.commitSuccess1);
                        // Other screens listening for this action can react to the handled
                        // accident, and this screen then closes.
                        Intent intent = new Intent("ACCIDENT_FAST_HANDLER");
                        mContext.sendBroadcast(intent);
                        finish();
                    } else {
                        showShortToast(result.msg);
                    }
                } else {
                    showShortToastRes(R.string.commitError);
                }
            }

            @Override
            public void onNext(HttpResult<Object> result) {
                handleResult(result);
            }

            @Override
            public void onCompleted() {
                // Completion and error both clear commint, so confirm can be used again after a
                // rejected or failed submit.
                dismissProgressDialog();
                commint = false;
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                showShortToastRes(R.string.commitError);
                commint = false;
            }
            @Override
            public void onStart() {
                // onStart runs when the subscription begins, so the progress dialog is up for the
                // whole request.
                showProgressDialog();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Both requests are stopped so neither callback runs against a destroyed activity.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (dealSubscription != null) {
            dealSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
