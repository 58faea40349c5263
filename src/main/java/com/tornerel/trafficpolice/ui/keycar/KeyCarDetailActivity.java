/*
 * Key vehicle detail screen. It reads the KeyCarInfo and an online status from the intent, shows
 * the plate number and a coloured status label in the title bar, and hosts tabbed pages through
 * KeyCarPagerAdapter. The menu icon looks up the vehicle's location by plate through
 * VehicleLocationService and opens KeyVehicleSearchActivity on a hit. The report button opens
 * ReportTruckActivity, first letting SelectDriverDialog pick one of the listed drivers when the
 * record has any. The service is created in initData and used only by searchVehicle.
 */
package com.tornerel.trafficpolice.ui.keycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.KeyCarPagerAdapter;

import app.api.VehicleLocationService;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.bean.KeyVehicle;
import com.tornerel.trafficpolice.dialog.SelectDriverDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.KeyVehicleSearchActivity;
import com.tornerel.trafficpolice.widget.ScrollViewPager;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

/**
 * 重点车辆详情
 */
@PageConfig(order = R.layout.base_actionbar2, priority = R.layout.activity_person_car_info)
public class KeyCarDetailActivity
        extends BaseToolbarActivity implements SelectDriverDialog.DriverSelectListener
{
    public static final int REQUEST_QRCODE = 0;
    public static final int REQUEST_PLATENUM = 1;

    /**
     * info must be non-null and carry a vehicle, because readIntentExtras dereferences it
     * unconditionally; status is read back with a default of 0.
     */
    public static void start(Context context, String qrCodeOrPlateN, int type, KeyCarInfo info, int status)
    {
        Intent intent = new Intent(context, KeyCarDetailActivity.class);
        intent.putExtra("keyCarInfo", info);
        intent.putExtra("qrCodeOrPlateN", qrCodeOrPlateN);
        intent.putExtra("type", type);
        intent.putExtra("status", status);
        context.startActivity(intent);
    }

    @FieldOption
    private ScrollViewPager vp_list;
    @FieldOption
    private TabLayout pager_tabs;

    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_status;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption(required = true)
    private TextView btn_report;

    /**
     * 0 means online, 1 offline, and 2 or any other value unbound, as interpreted by showStatus.
     */
    private int status;
    private String vehicleid;
    private String plateNo;
    private KeyCarInfo keyCarInfo;

    private KeyCarPagerAdapter adapter;

    private VehicleLocationService service;
    /**
     * Holds the in-flight location lookup, so that a repeated tap on the menu icon can cancel the
     * previous request.
     */
    private Subscription searchSubscription;


    @Override
    protected void initData(Bundle savedInstanceState)
    {
        super.initData(savedInstanceState);
        // The Retrofit-style service is built from the shared HttpFactory; it is needed only when
        // the menu icon is tapped.
        service = HttpFactory.getInstance(app).create(VehicleLocationService.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState)
    {
        super.initAfterViews(savedInstanceState);
        // Must run before showStatus, which reads the plateNo and status fields that this fills.
        readIntentExtras();
        showStatus();
        String[] tabTitles = getResources().getStringArray(R.array.carInfoTabs);
        // The tab titles come from a string array resource and are handed to the adapter, which
        // supplies the pages for vp_list; setupWithViewPager then builds the tabs from the pager.
        adapter = new KeyCarPagerAdapter(getSupportFragmentManager(), tabTitles);
        vp_list.setAdapter(adapter);
        pager_tabs.setupWithViewPager(vp_list);
    }

    private void readIntentExtras()
    {
        Intent intent = getIntent();
        status = intent.getIntExtra("status", 0);
        keyCarInfo = (KeyCarInfo) intent.getSerializableExtra("keyCarInfo");
        // Throws NullPointerException if the extra or its vehicle is missing, because neither is
        // checked.
        plateNo = keyCarInfo.vehicle.plateno;
        vehicleid = keyCarInfo.vehicle.vehicleid;
    }

    private void showStatus()
    {
        tv_title.setText(plateNo);
        iv_menu.setImageResource(R.mipmap.ic_location_white);
        // Status 0 shows an online label in one colour resource, 1 an offline label in white, and
        // 2 or any unexpected value falls through to the unbound label.
        switch (status)
        {
            case 0:
                tv_status.setText("(在线)");
                tv_status.setTextColor(getResources().getColor(R.color.color_58FB8D));
                break;
            case 1:
                tv_status.setText("(离线)");
                tv_status.setTextColor(getResources().getColor(R.color.white));
                break;
            case 2:
            default:
                tv_status.setText("(未绑定)");
                tv_status.setTextColor(getResources().getColor(R.color.color_FEF85A));
        }
    }

    private void searchVehicle(String plateNo)
    {
        // Cancelling the earlier subscription ensures only the latest lookup can show a dialog, a
        // toast or open a screen.
        if (searchSubscription != null) searchSubscription.unsubscribe();
        // The request runs on the IO scheduler and its callbacks run on the main thread, so the UI
        // calls inside the subscriber are made on the UI thread.
        searchSubscription = service.getLocationByPlateNo(plateNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber()
                {
                    @Override
                    public void onNext(Object o)
                    {
                        // The subscriber is raw-typed, so each emission is cast to HttpResult of
                        // KeyVehicle before handling.
                        a((HttpResult<KeyVehicle>) o);
                    }

                    @Override
                    public void onStart()
                    {
                        // Subscriber.onStart runs on the subscribing thread when subscribe is
                        // called, so the progress dialog appears from the click before the network
                        // work starts.
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted()
                    {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable throwable)
                    {
                        // An error only closes the progress dialog; no message is shown.
                        dismissProgressDialog();
                    }

                    public void a(HttpResult<KeyVehicle> httpResult)
                    {
                        if (httpResult != null)
                        {
                            // Only code 0 with non-null data counts as a hit; any other non-null
                            // result shows a toast, and a null result does nothing.
                            if (httpResult.code == 0 && httpResult.data != null)
                            {
                                KeyVehicleSearchActivity.launch(mContext, httpResult.data);
                            }
                            else
                            {
                                showShortToast("未找到车辆相关位置,点击按钮查看车辆相关信息?");
                            }
                        }
                    }
                });

    }

    private void reportTruck()
    {
        // With a non-empty driver list the user chooses in SelectDriverDialog, which calls back
        // into this activity; otherwise the report screen opens with no driver.
        if (keyCarInfo != null && keyCarInfo.driverList != null && !keyCarInfo.driverList.isEmpty())
        {
            SelectDriverDialog dialog = new SelectDriverDialog(this, keyCarInfo.driverList);
            dialog.setListener(this);
            dialog.show();
        }
        else
        {
            ReportTruckActivity.start(this, null, plateNo);
        }
    }

    @Override
    public void onDriverChosen(int position, SelectDriverDialog selectCheckDialog)
    {
        // position indexes the same driverList that reportTruck passed to the dialog, and the
        // dialog is closed only after the report screen has been started.
        ReportTruckActivity.start(this, keyCarInfo.driverList.get(position), plateNo);
        selectCheckDialog.dismiss();
    }

    @Override
    public void onOtherDriverClicked(SelectDriverDialog selectCheckDialog)
    {
        // Starts the report with no driver preselected, the same as when the record has no drivers
        // at all.
        ReportTruckActivity.start(this, null, plateNo);
        selectCheckDialog.dismiss();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_menu:
                searchVehicle(plateNo);
                break;
            // As the last case, the missing break cannot fall through into another branch.
            case R.id.btn_report:
                reportTruck();
        }
    }
}
