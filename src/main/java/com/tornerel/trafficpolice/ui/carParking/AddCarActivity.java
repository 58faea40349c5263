/*
 * Collects a vehicle-impound record on one form and posts it to the server, either as a new entry
 * or, when a CarParkingInfo arrives in the intent, as an update of that entry. bindViews starts
 * three option-list requests and wires the listeners; initAfterViews stamps the current time,
 * starts locating and then prefills the form from the passed record. Child screens (photo picker,
 * plate scan, manual location, police search) report back through onActivityResult. Every input
 * path calls refreshConfirmEnabled so the confirm button follows the required fields, and submit
 * copies the form into the shared map, posts it and, on success, broadcasts "CAR_PARKING_ADD" and
 * closes.
 */
package com.tornerel.trafficpolice.ui.carParking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.CarYardApi;
import app.api.LocationHelper;
import app.util.DateUtils;
import app.util.PhoneUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.CarParkingInfo;
import com.tornerel.trafficpolice.bean.CarParkingPoliceInfo;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.ImgUpload;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.dialog.LawTimeDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.HandleLocationActivity;
import com.tornerel.trafficpolice.ui.PhotoAddActivity;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;
import com.tornerel.trafficpolice.widget.SimpleTextWatcher;
import com.tornerel.trafficpolice.widget.ToastUtil;

import rx.Subscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_add_car)
public class AddCarActivity extends BaseToolbarActivity {

    /**
     * The views marked required = true are exactly the ones whose ids onClick switches on.
     */
    @FieldOption
    public TextView tv_title;
    @FieldOption(required = true)
    public View iv_return;

    @FieldOption
    public EditText et_mandatory_number;
    @FieldOption
    public GridLayout gl_photos;
    @FieldOption(required = true)
    public TextView tv_addImg;
    @FieldOption(required = true)
    public TextView tv_illegal_type;
    @FieldOption(required = true)
    public TextView tv_select_date;
    @FieldOption(required = true)
    public TextView tv_select_address;
    @FieldOption
    public EditText et_buckle_car_address;
    @FieldOption(required = true)
    public TextView tv_select_police;
    @FieldOption
    public TextView tv_buckle_car_police;
    @FieldOption
    public TextView tv_buckle_car_date;
    @FieldOption
    public TextView tv_execute_company;
    @FieldOption(required = true)
    public TextView tv_car_no;
    @FieldOption
    public EditText et_car_no;
    @FieldOption
    public CheckBox cb_car_no;
    @FieldOption
    public EditText et_horse_no;
    @FieldOption(required = true)
    public TextView tv_car_type;
    @FieldOption
    public EditText et_driving_license;
    @FieldOption(required = true)
    public TextView tv_car_color;
    @FieldOption
    public EditText et_car_color;
    @FieldOption
    public EditText et_remark;
    @FieldOption
    public EditText et_label_type;
    @FieldOption
    public EditText et_engine_number;

    @FieldOption(required = true)
    public View tv_confirm;

    @FieldOption
    public View sv_root;
    @FieldOption
    public LoadingView mLoadingView;

    /**
     * Null until the photo screen returns a non-empty list, then replaced wholesale on each return
     * and never appended to; it feeds the photo grid, the preview, the confirm rule and the imgIds
     * sent by submit.
     */
    private ArrayList<ImgUpload> imgUploads;
    /**
     * Illegal-type options, null until getIllegalTypes succeeds; until then the illegal-type
     * dialog does not open.
     */
    private List<CommonBean> syleTo;
    private List<CommonBean> carList;
    private List<CommonBean> colorList;

    private CarYardApi service;
    /**
     * Starts as the current date-time and is overwritten by the date dialog; submit reads the date
     * label, not this field.
     */
    private String currentTime;
    /**
     * The option picked in each list dialog, also passed back in to preselect it; illegalBean and
     * carBean are rebuilt from info in update mode, while colorBean only preselects the colour
     * dialog.
     */
    private CommonBean illegalBean;
    private CommonBean carBean;
    private CommonBean colorBean;
    /**
     * Square pixel size, from size_100dp, that Glide decodes each thumbnail to.
     */
    private int imageWidth;
    /**
     * Both stay 0.0 until a location fix or a manual pick arrives, and submit sends them either
     * way.
     */
    private double latitude;
    private double longitude;
    /**
     * Null means a new entry; non-null switches the title, prefills the form, sends "id" and lifts
     * the photo requirement in refreshConfirmEnabled.
     */
    private CarParkingInfo info;
    /**
     * Follows the checkbox, but submit overwrites it from whether the plate field is empty, so the
     * value sent tracks the plate text.
     */
    private int noneCarNo = 0;
    /**
     * Request body reused across submits and cleared at the start of each one.
     */
    private HashMap<String, Object> map;
    private LocationHelper locationService;
    /**
     * Officer chosen from the search screen or rebuilt from info; submit sends its department and
     * police ids only when it is non-null.
     */
    private CarParkingPoliceInfo police;

    /**
     * Distinct request codes let onActivityResult route each child screen's result to its own
     * case.
     */
    private static final int REQUESTCODE_PHOTO = 0x01;
    private static final int REQUESTCODE_PLATE = 0x03;
    private static final int REQUESTCODE_HANDLE = 0x04;
    private static final int REQUESTCODE_POLICE = 0x05;


    /**
     * Passes the record under the key "info"; passing null opens a blank form for a new entry.
     */
    public static void start(Context context, CarParkingInfo carParkingInfo) {
        Intent intent = new Intent(context, AddCarActivity.class);
        intent.putExtra("info", carParkingInfo);
        context.startActivity(intent);
    }

    /**
     * service must exist before bindViews calls loadSelectionLists, and info is read here so every
     * later step can branch on create versus update.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        map = new HashMap<>();
        info = (CarParkingInfo) getIntent().getSerializableExtra("info");
        service = HttpFactory.getInstance(app).create(CarYardApi.class);
        // The helper is built from createOnceClientOption; results arrive through the listener set
        // in initAfterViews.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
    }

    @Override
    protected void bindViews(final View view) {
        //获取数据
        loadSelectionLists();

        // Keeps the root view's bottom at the bottom of the visible window frame, e.g. when the
        // soft keyboard shrinks the frame: with a visible bottom of 1200 and a view top of 150 the
        // height becomes 1050.
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //获取当前界面可视部分
                decorView.getWindowVisibleDisplayFrame(r);
                // Setting the layout params requests a new layout, which fires this listener
                // again; comparing with the last bottom stops that from repeating endlessly.
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = r.bottom - view.getTop();
                    view.setLayoutParams(params);
                }
            }
        });

        // Re-evaluates the confirm button on every edit, since these three fields are part of its
        // rule.
        et_mandatory_number.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshConfirmEnabled();
            }
        });

        // Either the plate or et_horse_no is enough for the confirm rule, so both fields are
        // watched.
        et_car_no.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshConfirmEnabled();
            }
        });

        et_horse_no.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshConfirmEnabled();
            }
        });

        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Opens the preview with every image URL and the tapped index; positions outside
                // the current list are ignored.
                if (imgUploads != null && position < imgUploads.size()) {
                    ArrayList<String> imgUrls = new ArrayList<>(imgUploads.size());
                    for (ImgUpload imgUpload : imgUploads) {
                        imgUrls.add(imgUpload.imgUrl);
                    }
                    PhotoPreviewActivity.launch(mContext, imgUrls, position, false);
                }
            }
        });

        // Sets noneCarNo to 1 or 0 and swaps the hint of et_horse_no; the check state itself is
        // not part of the confirm rule.
        cb_car_no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    noneCarNo = 1;
                    et_horse_no.setHint(getString(R.string.inputHorseNo));
                } else {
                    noneCarNo = 0;
                    et_horse_no.setHint(getString(R.string.inputContent));
                }
                refreshConfirmEnabled();
            }
        });
    }

    /**
     * Copies the stored record into the form and rebuilds illegalBean, carBean and police, so
     * submit sends the same ids without the user choosing them again.
     */
    private void fillFormFromInfo() {
        if (info == null)
            return;
        // Runs after initAfterViews has written the current time, so the stored buckleDateStr
        // replaces it in update mode.
        et_mandatory_number.setText(info.mandatoryNo);
        tv_buckle_car_date.setText(info.buckleDateStr);
        et_car_no.setText(info.carNo);
        et_horse_no.setText(info.chassisNo);
        et_car_color.setText(info.carColor);
        et_label_type.setText(info.labelType);
        et_engine_number.setText(info.engineNo);
        et_driving_license.setText(info.drivingNo);
        et_remark.setText(info.remarks);
        // The address field is not filled from info, so the recheck at the end can turn the button
        // off again until a location fix or a manual pick supplies an address.
        tv_confirm.setEnabled(true);
        illegalBean = new CommonBean(info.illegalType, info.illegalName);
        tv_illegal_type.setText(info.illegalName);
        carBean = new CommonBean(info.carType, info.carTypeName);
        tv_car_type.setText(info.carTypeName);
        police = new CarParkingPoliceInfo(info.realName, info.policeId, info.departmentName, info.departmentId);
        tv_buckle_car_police.setText(info.realName);
        tv_execute_company.setText(info.departmentName);
        noneCarNo = info.noneCarNo;
        // setChecked fires the checkbox listener only when the state actually changes, which then
        // sets noneCarNo and the hint again.
        cb_car_no.setChecked(noneCarNo == 1);
        refreshConfirmEnabled();
    }

    /**
     * Fires three independent requests. The first one that succeeds (code 0 with data) reveals the
     * form, even while the others are pending. A non-zero code shows the loading view's error
     * state with the server message, and a thrown error only shows a toast and leaves the views as
     * they are.
     */
    private void loadSelectionLists() {
        service.getIllegalTypes()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(HttpResult<List<CommonBean>> listHttpResult) {
                        if (listHttpResult.code == 0 && listHttpResult.data != null) {
                            sv_root.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            syleTo = listHttpResult.data;
                        } else {
                            mLoadingView.showError();
                            showShortToast(listHttpResult.msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showShortToast(e.getMessage());
                    }
                });

        service.getCarTypeList()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(HttpResult<List<CommonBean>> listHttpResult) {
                        if (listHttpResult.code == 0 && listHttpResult.data != null) {
                            sv_root.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            carList = listHttpResult.data;
                        } else {
                            mLoadingView.showError();
                            showShortToast(listHttpResult.msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showShortToast(e.getMessage());
                    }
                });

        service.getColorList()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(HttpResult<List<CommonBean>> listHttpResult) {
                        if (listHttpResult.code == 0 && listHttpResult.data != null) {
                            sv_root.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            colorList = listHttpResult.data;
                        } else {
                            mLoadingView.showError();
                            showShortToast(listHttpResult.msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showShortToast(e.getMessage());
                    }
                });
    }

    /**
     * The title string depends on whether a record was passed in.
     */
    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(info == null ? R.string.car_in_the_library : R.string.updata_car_in_the_library);
        currentTime = DateUtils.getCurrentDateTime();
        tv_buckle_car_date.setText(currentTime);
        // Whatever the outcome, the callback reveals the form; only a fix with error code 0 stores
        // the coordinates and writes the resolved address.
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Skips view updates once the screen is closing, because the fix can arrive late.
                if (isFinishing()) return;
                sv_root.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                if (aMapLocation == null) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }

                if (aMapLocation.getErrorCode() != 0) {
                    showShortToastRes(R.string.refreshLocationError);

                } else {
                    latitude = aMapLocation.getLatitude();
                    longitude = aMapLocation.getLongitude();
                    et_buckle_car_address.setText(LocationHelper.getAddress(aMapLocation));
                    refreshConfirmEnabled();
                }
            }
        });
        // Retry restarts only location; the option-list requests are not sent again.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    locationService.startLocation();
                }
            }
        });
        // Without a network the error view is shown and no fix is requested, but the form is still
        // prefilled below.
        if (checkNetworkAvailable()) {
            locationService.startLocation();
        } else {
            mLoadingView.showError();
        }

        fillFormFromInfo();
    }

    /**
     * The button is on when all of these hold: at least one photo (waived in update mode), a
     * mandatory number, an address, a plate or et_horse_no, and an officer label. For example, a
     * new entry with 2 photos, mandatory "A1", an address, an empty plate, et_horse_no "X" and an
     * officer passes. Illegal type, date and car type are not checked here.
     */
    private boolean refreshConfirmEnabled() {
        boolean enabled = (info != null || (imgUploads != null && imgUploads.size() > 0))
                && et_mandatory_number.getText().toString().length() > 0
                && et_buckle_car_address.getText().toString().length() > 0
                && (et_car_no.getText().toString().length() > 0 || et_horse_no.getText().toString().length() > 0)
                && tv_buckle_car_police.getText().toString().length() > 0;
        tv_confirm.setEnabled(enabled);
        return enabled;
    }

    /**
     * True if any photo exists or any listed field has text. Because the date label is stamped
     * with the current time in initAfterViews, a freshly opened form already counts as changed.
     */
    private boolean hasPendingChanges() {
        return (imgUploads != null && !imgUploads.isEmpty()) ||
                !isTextViewEmpty(et_mandatory_number) ||
                !isTextViewEmpty(tv_illegal_type) ||
                !isTextViewEmpty(tv_buckle_car_date) ||
                !isTextViewEmpty(et_buckle_car_address) ||
                !isTextViewEmpty(tv_buckle_car_police) ||
                !isTextViewEmpty(tv_execute_company) ||
                !isTextViewEmpty(et_car_no) ||
                !isTextViewEmpty(et_car_color) ||
                !isTextViewEmpty(tv_car_type) ||
                !isTextViewEmpty(et_label_type) ||
                !isTextViewEmpty(et_engine_number) ||
                !isTextViewEmpty(et_horse_no) ||
                !isTextViewEmpty(et_driving_license) ||
                !isTextViewEmpty(et_remark);
    }

    private boolean isTextViewEmpty(TextView textView) {
        return TextUtils.isEmpty(textView.getText());
    }

    /**
     * Only the confirm callback is wired; it closes the dialog and then the activity.
     */
    private void showExitDialog() {
        final EntryBackDialog dialog = new EntryBackDialog(mContext);
        dialog.setListener(new EntryBackDialog.EntryBackListener() {

            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
                finish();
            }

        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_return:
                // The toolbar back button uses the same guard as the system back key.
                if (hasPendingChanges()) {
                    showExitDialog();
                    return;
                }
                finish();
                break;

            case R.id.tv_addImg:
                // Hands the current photo list, possibly null, to the photo screen, whose result
                // comes back under REQUESTCODE_PHOTO.
                PhotoAddActivity.launch(mContext, imgUploads, REQUESTCODE_PHOTO, 200);
                break;

            case R.id.tv_illegal_type:
                showIllegalTypeDialog();
                break;

            case R.id.tv_select_police:
                SearchPoliceActivity.startForResult(mContext, REQUESTCODE_POLICE);
                break;

            case R.id.tv_car_type:
                showCarTypeDialog();
                break;

            case R.id.tv_car_color:
                showCarColorDialog();
                break;

            case R.id.tv_select_date:
                // The chosen time is written to the date label, and submit reads it from there.
                final LawTimeDialog dialog = new LawTimeDialog(mContext);
                dialog.setListener(new LawTimeDialog.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(LawTimeDialog dialog, String time) {
                        dialog.dismiss();
                        currentTime = time;
                        tv_buckle_car_date.setText(currentTime);
                    }
                });
                dialog.show();
                break;

            case R.id.tv_select_address:
                HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
                break;

            case R.id.tv_car_no:
                // The scan result returns under REQUESTCODE_PLATE as an IdentifyResult.
                ScanActivity.start(mContext, 1, false, REQUESTCODE_PLATE);
                break;

            case R.id.tv_confirm:
                submit();
                break;

        }
    }

    /**
     * Opens only after the list has loaded and is non-empty; the current choice is passed in so
     * the dialog can mark it.
     */
    private void showIllegalTypeDialog() {
        if (syleTo != null && syleTo.size() > 0) {
            final EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext,
                    (ArrayList<CommonBean>) syleTo, getString(R.string.illegalAction2), illegalBean);

            dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {

                @Override
                public void onSelect(CommonBean item) {
                    illegalBean = item;
                    tv_illegal_type.setText(illegalBean.name);
                }

            });
            dialog.show();
        }
    }

    private void showCarTypeDialog() {
        if (carList != null && carList.size() > 0) {
            final EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext,
                    (ArrayList<CommonBean>) carList, getString(R.string.illegalAction2), carBean);

            dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {

                @Override
                public void onSelect(CommonBean item) {
                    carBean = item;
                    tv_car_type.setText(carBean.name);
                }

            });
            dialog.show();
        }
    }

    /**
     * The chosen colour name goes into the editable et_car_color, and submit sends that text, so a
     * typed colour is sent the same way.
     */
    private void showCarColorDialog() {
        if (colorList != null && colorList.size() > 0) {
            final EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext,
                    (ArrayList<CommonBean>) colorList, getString(R.string.car_color), colorBean);

            dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {

                @Override
                public void onSelect(CommonBean item) {
                    colorBean = item;
                    et_car_color.setText(colorBean.name);
                }

            });
            dialog.show();
        }
    }

    /**
     * Hides the form behind the loading view while the request runs.
     */
    private void submit() {
        sv_root.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        // Clearing keeps keys from an earlier attempt, such as imgIds or policeId, from leaking
        // into this request.
        map.clear();
        if (info != null) {
            map.put("id", info.collectId);
        }
        map.put("mandatoryNo", et_mandatory_number.getText().toString());
        map.put("detainPlace", et_buckle_car_address.getText().toString());
        if (police != null) {
            map.put("teamNo", police.departmentId);
            map.put("policeId", police.policeId);
        }
        // Derives noneCarNo from the plate text: an empty plate sends carNo "" with noneCarNo 1
        // even if the checkbox is unchecked.
        if (!isTextViewEmpty(et_car_no)) {
            noneCarNo = 0;
            map.put("carNo", et_car_no.getText().toString());
        } else {
            noneCarNo = 1;
            map.put("carNo", "");
        }
        map.put("noneCarNo", noneCarNo);
        // Optional fields are always sent, as an empty string when blank.
        map.put("chassisNo", !isTextViewEmpty(et_horse_no) ? et_horse_no.getText().toString() : "");
        map.put("drivingNo", !isTextViewEmpty(et_driving_license) ? et_driving_license.getText().toString() : "");
        map.put("carColor", !isTextViewEmpty(et_car_color) ? et_car_color.getText().toString() : "");
        map.put("remarks", !isTextViewEmpty(et_remark) ? et_remark.getText().toString() : "");
        map.put("labelType", !isTextViewEmpty(et_label_type) ? et_label_type.getText().toString() : "");
        map.put("engineNo", !isTextViewEmpty(et_engine_number) ? et_engine_number.getText().toString() : "");
        map.put("chassisNo", !isTextViewEmpty(et_horse_no) ? et_horse_no.getText().toString() : "");
        map.put("buckleDateStr", !isTextViewEmpty(tv_buckle_car_date) ? tv_buckle_car_date.getText().toString() : "");
        if (illegalBean != null) {
            map.put("illegalType", illegalBean.id);
        }
        if (carBean != null) {
            map.put("carType", carBean.id);
        }
        // Sent even when no fix or manual pick arrived, in which case both are 0.0.
        map.put("lat", latitude);
        map.put("lng", longitude);
        // The key is left out when there are no photos, because joinImageIds then returns null.
        String strImg = joinImageIds();
        if (strImg != null) {
            map.put("imgIds", strImg);
        }
        service.saveCarYardCollect(map)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<CarParkingInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(HttpResult<CarParkingInfo> carParkingInfoHttpResult) {
                        sv_root.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                        showShortToast(carParkingInfoHttpResult.msg);
                        if (carParkingInfoHttpResult.code == 0) {
                            sendBroadcast(new Intent("CAR_PARKING_ADD"));
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        sv_root.setVisibility(View.GONE);
                        mLoadingView.showError();
                        showShortToast(e.getMessage());
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled screens and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUESTCODE_PHOTO:
                    // An empty or missing list keeps the previous photos; a non-empty one replaces
                    // the whole grid.
                    ArrayList<ImgUpload> list = (ArrayList<ImgUpload>) data.getSerializableExtra("imgUploads");
                    if (list != null && !list.isEmpty()) {
                        tv_addImg.setText(R.string.reAdd);
                        imgUploads = list;
                        gl_photos.setVisibility(View.VISIBLE);
                        // Recycled views are reused through getCacheView; only when none is a
                        // ScaleImageView is a new center-cropped one created.
                        gl_photos.recycleAllViews();
                        for (ImgUpload imgUpload : imgUploads) {
                            View view = gl_photos.getCacheView();
                            ScaleImageView siv;
                            if (view instanceof ScaleImageView) {
                                siv = (ScaleImageView) view;
                            } else {
                                siv = new ScaleImageView(mContext);
                                siv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                            Glide.with(mContext)
                                    .load(imgUpload.imgUrl)
                                    .placeholder(R.mipmap.ic_car_parking_loading)
                                    .fitCenter()
                                    .override(imageWidth, imageWidth)
                                    .into(siv);
                            gl_photos.addViewAtEnd(siv);
                        }
                    }
                    refreshConfirmEnabled();
                    break;

                case REQUESTCODE_PLATE:
                    IdentifyResult identifyResult = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                    if (identifyResult != null) {
                        // A plate that fails PhoneUtils.isCarNo clears the field and shows a toast
                        // instead of being kept; otherwise the cursor moves to the end.
                        if (PhoneUtils.isCarNo(identifyResult.carNo)) {
                            et_car_no.setText(identifyResult.carNo);
                            et_car_no.setSelection(et_car_no.getText().length());
                        } else {
                            et_car_no.setText("");
                            ToastUtil.show(mContext);
                        }
                        refreshConfirmEnabled();
                    }
                    break;

                case REQUESTCODE_HANDLE:
                    LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
                    if (locationAddress != null) {
                        // A manual pick overrides both the coordinates and the address from the
                        // automatic fix.
                        latitude = locationAddress.latLng.latitude;
                        longitude = locationAddress.latLng.longitude;
                        et_buckle_car_address.setText(locationAddress.address);
                        refreshConfirmEnabled();
                    }
                    break;

                case REQUESTCODE_POLICE:
                    // police is replaced even when the extra is missing; the labels then keep the
                    // old names, while submit leaves out teamNo and policeId.
                    police = (CarParkingPoliceInfo) data.getSerializableExtra("police");
                    if (police != null) {
                        tv_buckle_car_police.setText(police.realName);
                        tv_execute_company.setText(police.departmentName);
                    }
                    refreshConfirmEnabled();
                    break;

            }
        }
    }

    /**
     * Joins image ids with commas and drops the trailing one: ids 12 and 34 build "12,34," and
     * return "12,34". Returns null when there are no photos.
     */
    private String joinImageIds() {
        if (imgUploads == null || imgUploads.isEmpty())
            return null;
        StringBuilder sb = new StringBuilder();
        for (ImgUpload img : imgUploads) {
            sb.append(img.imgId);
            sb.append(",");
        }
        return sb.substring(0, sb.length() - 1);
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving whenever hasPendingChanges reports input.
        if (hasPendingChanges()) {
            showExitDialog();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Last visible-frame bottom seen by the layout listener; it starts at 0, so the first layout
     * always sets the height.
     */
    private int mLastHeight;
}
