/*
 * Builds the entry form for one party of an accident record. It prefills that party's fields from
 * a passed AccidentDetail, lets the user pick coded values from dialogs whose lists come from the
 * host activity's AccidentCause, and fills name, ID and plate from scan results. While the user
 * types, debounced lookups on plate, phone and ID ask the host's AccidentService for past accident
 * counts, and a warning dialog opens when the counts pass a threshold. The host calls
 * validateInput, then buildFormData and buildUserCert, which turn the fields and the selected
 * beans into a key/value map prefixed by ptName and a list of certificate photo files.
 */
package com.tornerel.trafficpolice.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.api.AccidentService;

import binding.EditTextChangeSource;
import binding.PlateTransformationMethod;

import app.util.PhoneUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.AccidentCause;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.AccidentHappened;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.CommonBean2;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.UserCert;
import com.tornerel.trafficpolice.dialog.AccidentRecordDialog;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.dialog.UserIdScanDialog;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.AccidentUpdateActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;

import rx.Observable;
import rx.Subscriber;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * desc: 事故当事人信息录入
 */

public class AccidentUpdateFragment extends BaseFragment {

   private String[] permission = {Manifest.permission.CAMERA};

    /**
     * Request codes given to ScanActivity.start and matched in onActivityResult to decide which
     * fields a scan result fills; USERID and DRIVES are handled the same way there.
     */
    private static final int REQUESTCODE_USERID = 1;

    private static final int REQUESTCODE_PLATE = 2;

    private static final int REQUESTCODE_DRIVES = 3;

    /**
     * Saved accident record that only fillFromDetail reads, to prefill this party's fields; null
     * leaves the form blank.
     */
    private AccidentDetail detail;

    /**
     * Prefix for every key in buildFormData, so one form class can produce keys for any party; for
     * example a prefix of pta turns the Name suffix into ptaName.
     */
    private String ptName;
    /**
     * Also picks the branch that fillFromDetail runs and starts each certificate remark in
     * buildUserCert.
     */
    private String party;         //甲，乙，丙
    /**
     * When true, the name, phone and car type get the mandatory background and validateInput
     * enforces its rules; when false, validateInput always returns true.
     */
    private boolean isRequired;
    /**
     * Quick entry hides the illegal-action and more sections and sends state 9 instead of 1 to the
     * lookups. It also leaves behaviour and detention values out of both prefill and form data.
     */
    private boolean isQuickEntry;

    /**
     * Current selections, each set either by fillFromDetail from a stored id and name or by the
     * matching picker dialog; a null selection is left out of buildFormData, and carType must be
     * non-null to pass validation in required mode.
     */
    private CommonBean responsib;

    private CommonBean2 driverDirect;

    private CommonBean carType;

    private CommonBean illegalAction;

    private CommonBean insurance;

    @FieldOption
    private View ll_illegal, ll_more, ll_other;

    @FieldOption
    private EditText et_userName, et_userID, et_plateNum, et_insuranceNum,et_introduce,et_phoneNum;

    @FieldOption(required = true)
    private View tv_scanUserID, tv_scanPlate;

    @FieldOption(required = true)
    private TextView tv_responsib, tv_drivingState, tv_carType, tv_illegalAction, tv_insurance,tv_more;

    @FieldOption
    private CheckBox cb_carDetain, cb_driveDetain, cb_drivesDetain,cb_userIdDetain;

    /**
     * Photo paths from scan results that buildUserCert reads to attach certificate images; a null
     * path, or a path that no longer names a file, adds nothing.
     */
    private String userIdPhotoPath;
    private String driveDetainPhotoPath;
    private String drivesDetainPhotoPath;

    /**
     * Lookup mode passed to the three history queries; it is set in onViewCreated and read each
     * time a debounced query runs, not when the pipelines are built.
     */
    private int state;

    /**
     * Obtained from the host activity in initView; without it no lookup pipeline is wired.
     */
    private AccidentService service;

    /**
     * Packs the record, prefix, party and two flags into the argument bundle so they survive
     * fragment recreation; initData reads them back by the same keys, and the party travels under
     * the key abc, so both sides must change together.
     */
    public static AccidentUpdateFragment newInstance(AccidentDetail detail, String ptName,
                                                     String party, boolean isRequired,
                                                     boolean isQuickEntry) {
        AccidentUpdateFragment fragment = new AccidentUpdateFragment();
        Bundle args = new Bundle();
        args.putSerializable("accidentDetail", detail);
        args.putString("ptName", ptName);
        args.putString("abc", party);
        args.putBoolean("isRequired", isRequired);
        args.putBoolean("isQuickEntry", isQuickEntry);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Arguments are read here; getArguments returns null when none were set, so the fragment
        // has to be created through newInstance.
        detail = (AccidentDetail) getArguments().getSerializable("accidentDetail");
        ptName = getArguments().getString("ptName");
        party = getArguments().getString("abc");
        isRequired = getArguments().getBoolean("isRequired");
        isQuickEntry = getArguments().getBoolean("isQuickEntry");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_accident_update;
    }

    @Override
    protected void initView(View view) {
        // Only an AccidentUpdateActivity host supplies the service; any other host, or a null
        // service, returns early and leaves all three fields without history checks.
        if (mContext instanceof AccidentUpdateActivity) {
            service = ((AccidentUpdateActivity) mContext).getService();
        }

        if (service == null) {
            return;
        }

        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
        // 车牌
        EditTextChangeSource plateSource = new EditTextChangeSource();
        plateSource.bind(et_plateNum);
        // Plate pipeline: text changes are debounced for 500 ms on the main thread, so a plate
        // typed in quick strokes yields one value once the field has been still for half a second;
        // only values that pass the plate check reach the lookup.
        Observable.create(plateSource)
                .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        // The check runs on upper-cased text, but the lookup below receives the
                        // text as typed.
                        return PhoneUtils.isCarNo(s.toString().toUpperCase());
                    }
                })
                .switchMap(new Func1<String, Observable<AccidentHappened>>() {
                    @Override
                    public Observable<AccidentHappened> call(final String s) {
                        // switchMap unsubscribes from a lookup still in flight when a newer value
                        // arrives, so a slow older answer cannot open a dialog for text that has
                        // since changed.
                        return service.countAccidentByCarNo(s, state)
                                .onErrorReturn(new Func1<Throwable, HttpResult<AccidentHappened>>() {
                                    @Override
                                    public HttpResult<AccidentHappened> call(Throwable e) {
                                        // A network or server error becomes a null result instead
                                        // of an error, which keeps the outer stream alive for
                                        // later edits; map then turns that null into a null item.
                                        return null;
                                    }
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(new Func1<HttpResult<AccidentHappened>, AccidentHappened>() {
                                    @Override
                                    public AccidentHappened call(HttpResult<AccidentHappened> result) {
                                        // Only a result with code 0 and non-null data counts; the
                                        // data is tagged with the queried text in key to record
                                        // which input the counts were fetched for.
                                        if ((result != null) && (result.code == 0) && (result.data != null)) {
                                            AccidentHappened data = result.data;
                                            data.key = s;
                                            return data;
                                        }
                                        return null;
                                    }
                                });
                    }
                })
                .subscribe(new Subscriber<AccidentHappened>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Left empty; by the RxJava contract an error here ends the subscription,
                    // after which edits to the plate field start no more lookups.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(AccidentHappened happened) {
                        showAccidentRecord(happened);
                    }

                    public void showAccidentRecord(AccidentHappened happened) {
                        if (happened != null) {
                            // Warns when accidentWeek is at least 2 or accidentYear is at least 3;
                            // for example week 1 and year 3 opens the dialog, but week 1 and year
                            // 2 does not. A null item from a failed lookup shows nothing.
                            if ((happened.accidentWeek >= 2) || (happened.accidentYear >= 3)) {
                                new AccidentRecordDialog(mContext, happened,
                                        getString(R.string.plateAccidentCount)
                                ).show();
                            }
                        }
                    }
                });

        // 手机号
        EditTextChangeSource phoneSource = new EditTextChangeSource();
        phoneSource.bind(et_phoneNum);
        // Phone pipeline, built the same way as the plate one; besides filtering, the check marks
        // the field selected for a valid number and unselected otherwise, which updates the
        // field's state on every debounced value.
        Observable.create(phoneSource)
                .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        boolean flag = PhoneUtils.isPhoneNumber(s);
                        et_phoneNum.setSelected(flag);
                        return flag;
                    }
                })
                .switchMap(new Func1<String, Observable<AccidentHappened>>() {
                    @Override
                    public Observable<AccidentHappened> call(final String s) {
                        // Uses the phone counting endpoint with the same error-to-null handling
                        // and success check as the plate lookup.
                        return service.countAccidentByTelNum(s, state)
                                .onErrorReturn(new Func1<Throwable, HttpResult<AccidentHappened>>() {
                                    @Override
                                    public HttpResult<AccidentHappened> call(Throwable e) {
                                        return null;
                                    }
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(new Func1<HttpResult<AccidentHappened>, AccidentHappened>() {
                                    @Override
                                    public AccidentHappened call(HttpResult<AccidentHappened> result) {
                                        if ((result != null) && (result.code == 0) && (result.data != null)) {
                                            AccidentHappened data = result.data;
                                            data.key = s;
                                            return data;
                                        }
                                        return null;
                                    }
                                });
                    }
                })
                .subscribe(new Subscriber<AccidentHappened>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(AccidentHappened happened) {
                        showAccidentRecord(happened);
                    }

                    public void showAccidentRecord(AccidentHappened happened) {
                        if (happened != null) {
                            // Same thresholds as the plate warning, with the phone title string.
                            if ((happened.accidentWeek >= 2) || (happened.accidentYear >= 3)) {
                                new AccidentRecordDialog(mContext, happened,
                                        getString(R.string.phoneAccidentCount)
                                ).show();
                            }
                        }
                    }
                });

        // 身份证
        EditTextChangeSource idSource = new EditTextChangeSource();
        idSource.bind(et_userID);
        // ID pipeline, again debounced 500 ms; its warning uses the ID title string.
        Observable.create(idSource)
                .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        // Only text that passes the ID card check starts a lookup, so partial
                        // input while typing sends nothing.
                        return PhoneUtils.isIdCardNumber(s);
                    }
                })
                .switchMap(new Func1<String, Observable<AccidentHappened>>() {
                    @Override
                    public Observable<AccidentHappened> call(final String s) {
                        return service.countAccidentByIdNo(s, state)
                                .onErrorReturn(new Func1<Throwable, HttpResult<AccidentHappened>>() {
                                    @Override
                                    public HttpResult<AccidentHappened> call(Throwable e) {
                                        return null;
                                    }
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(new Func1<HttpResult<AccidentHappened>, AccidentHappened>() {
                                    @Override
                                    public AccidentHappened call(HttpResult<AccidentHappened> result) {
                                        if ((result != null) && (result.code == 0) && (result.data != null)) {
                                            AccidentHappened data = result.data;
                                            data.key = s;
                                            return data;
                                        }
                                        return null;
                                    }
                                });
                    }
                })
                .subscribe(new Subscriber<AccidentHappened>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(AccidentHappened happened) {
                        showAccidentRecord(happened);
                    }

                    public void showAccidentRecord(AccidentHappened happened) {
                        if (happened != null) {
                            if ((happened.accidentWeek >= 2) || (happened.accidentYear >= 3)) {
                                new AccidentRecordDialog(mContext, happened,
                                        getString(R.string.userIdAccidentCount)
                                ).show();
                            }
                        }
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Underlines the more link and turns on anti-aliasing for its paint.
        tv_more.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG );
        tv_more.getPaint().setAntiAlias(true);
        // Quick entry hides the more and illegal-action blocks, matching buildFormData and
        // fillFromDetail, which skip behaviour and detention data in that mode.
        ll_more.setVisibility(isQuickEntry ? View.GONE : View.VISIBLE);
        ll_illegal.setVisibility(isQuickEntry ? View.GONE : View.VISIBLE);
        // 9 for quick entry, 1 otherwise; this code only passes the value through to the lookups.
        state = isQuickEntry ? 9 : 1;
        // Required mode marks the mandatory fields' backgrounds and keeps the selected state of
        // name and car type in step with whether they hold non-blank text.
        if (isRequired) {
            et_userName.setBackgroundResource(R.drawable.bg_notnull_select);
            et_phoneNum.setBackgroundResource(R.drawable.bg_notnull_select);
            tv_carType.setBackgroundResource(R.drawable.bg_notnull_select);

            tv_carType.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Trimmed, so text made only of spaces counts as empty.
                    tv_carType.setSelected(!TextUtils.isEmpty(s.toString().trim()));
                }
            });

            et_userName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    et_userName.setSelected(!TextUtils.isEmpty(s.toString().trim()));
                }
            });
        }

        // Prefill runs after the watchers are attached, so setText on name and car type here also
        // updates their selected state.
        fillFromDetail();
    }

    @Override
    public void onClick(View v) {
        // Picker clicks need the AccidentCause from the host; without it the click does nothing.
        // Scan clicks launch ScanActivity with a request code that onActivityResult later uses to
        // route the result.
        switch (v.getId()) {
            case R.id.tv_responsib:
                if (getAccidentCause() != null) {
                    showResponsibilityDialog(getAccidentCause());
                }
                break;
            case R.id.tv_drivingState:
                if (getAccidentCause() != null) {
                    showDrivingDirectionDialog(getAccidentCause());
                }
                break;
            case R.id.tv_carType:
                if (getAccidentCause() != null) {
                    showCarTypeDialog(getAccidentCause());
                }
                break;
            case R.id.tv_more:
                // Shows or hides the extra fields block on each tap.
                ll_other.setVisibility(ll_other.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.tv_illegalAction:
                if (getAccidentCause() != null) {
                    showIllegalActionDialog(getAccidentCause());
                }
                break;
            case R.id.tv_insurance:
                if (getAccidentCause() != null) {
                    showInsuranceDialog(getAccidentCause());
                }
                break;
            case R.id.tv_scanUserID:
                // The dialog offers scan options: option 0 starts the scan with REQUESTCODE_USERID
                // and any other option uses REQUESTCODE_DRIVES; both fill the same fields on
                // return.
                final UserIdScanDialog dialog = new UserIdScanDialog(mContext);
                dialog.setListener(new UserIdScanDialog.ScanOptionListener() {
                    @Override
                    public void onScanOption(int option) {
                        if (option == 0) {
                            ScanActivity.start(AccidentUpdateFragment.this, 2, true, REQUESTCODE_USERID);
                        } else {
                            ScanActivity.start(AccidentUpdateFragment.this, 3, true, REQUESTCODE_DRIVES);
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.tv_scanPlate:
                // Shows a hint toast before opening the plate scan.
                showToastResId(R.string.drivingLicense);
                ScanActivity.start(AccidentUpdateFragment.this, 4, true, REQUESTCODE_PLATE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans, a missing intent, or a result without an IdentifyResult are ignored,
        // leaving every field unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        IdentifyResult result = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
        String photoPath = data.getStringExtra("photoPath");
        if (result == null) {
            return;
        }
        switch (requestCode) {
            case REQUESTCODE_PLATE:
                // A plate scan fills the plate and puts the cursor at the end. It keeps the photo
                // for buildUserCert in driveDetainPhotoPath and tries to match the recognised
                // vehicle type to a car type.
                et_plateNum.setText(result.carNo);
                et_plateNum.setSelection(et_plateNum.getText().length());
                driveDetainPhotoPath = photoPath;
                selectCarTypeByName(result.vehicleType);
                break;
            case REQUESTCODE_USERID:
            case REQUESTCODE_DRIVES:
                // Both ID request codes store the photo in userIdPhotoPath and fill name and ID,
                // moving each cursor to the end of its text.
                userIdPhotoPath = photoPath;
                et_userName.setText(result.name);
                et_userName.setSelection(et_userName.getText().length());
                et_userID.setText(result.idNo);
                et_userID.setSelection(et_userID.getText().length());
                break;
        }
    }

    /**
     * Matches the recognised vehicle type against the cause's vehicle list by exact name; the
     * first equal name becomes carType and is shown. An empty type, an empty list or no match
     * leaves the current car type as it is.
     */
    private void selectCarTypeByName(String vehicleType) {
        AccidentCause cause = getAccidentCause();
        if (cause.vehicle == null) {
            return;
        }
        if (TextUtils.isEmpty(vehicleType)) {
            return;
        }
        ArrayList<CommonBean> vehicle = (ArrayList) cause.vehicle;
        if (vehicle == null || vehicle.isEmpty()) {
            return;
        }
        for (CommonBean item : vehicle) {
            if (vehicleType.equals(item.name)) {
                tv_carType.setText((carType = item).name);
                break;
            }
        }
    }

    /**
     * Reads the shared picker lists from the host; returns null for any other host, which the
     * click handlers treat as nothing to show.
     */
    private AccidentCause getAccidentCause() {
        if (mContext instanceof AccidentUpdateActivity) {
            return ((AccidentUpdateActivity) mContext).getAccidentCause();
        }
        return null;
    }

    /**
     * 设置页面显示数据
     */
    private void fillFromDetail() {
        // Nothing is filled without a saved accident or without the host's AccidentCause.
        if (detail == null || detail.accident == null) {
            return;
        }
        AccidentCause cause = getAccidentCause();
        if (cause == null) {
            return;
        }
        // Only the branch whose label equals party runs, and each branch copies its own prefixed
        // fields; any other party value leaves the form blank.
        if ("甲".equals(party)) {
            // The name is set even when empty, while the other fields are set only when non-empty,
            // so blank stored values don't overwrite anything.
            et_userName.setText(detail.accident.ptaName);
            if (!TextUtils.isEmpty(detail.accident.ptaIdNo)) {
                et_userID.setText(detail.accident.ptaIdNo);
            }
            if (!TextUtils.isEmpty(detail.accident.ptaVehicleName)) {
                tv_carType.setText(detail.accident.ptaVehicleName);
                // Rebuilding the bean from the stored id and name lets buildFormData send the id
                // again without the user reopening the picker.
                carType = new CommonBean(detail.accident.ptaVehicleId, detail.accident.ptaVehicleName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptaCarNo)) {
                et_plateNum.setText(detail.accident.ptaCarNo);
            }
            if (!TextUtils.isEmpty(detail.accident.ptaPhone)) {
                et_phoneNum.setText(detail.accident.ptaPhone);
                // Marks the phone field selected, the same state the phone check sets for a valid
                // number.
                et_phoneNum.setSelected(true);
            }
            if (!TextUtils.isEmpty(detail.accident.ptaDirectName)) {
                tv_drivingState.setText(detail.accident.ptaDirectName);
                driverDirect = new CommonBean2(detail.accident.ptaDirect, detail.accident.ptaDirectName);
            }
            // In quick entry the illegal action and the detention boxes are not restored, matching
            // their hidden views.
            if (!isQuickEntry && !TextUtils.isEmpty(detail.accident.ptaBehaviourName)) {
                tv_illegalAction.setText(detail.accident.ptaBehaviourName);
                illegalAction = new CommonBean(detail.accident.ptaBehaviourId, detail.accident.ptaBehaviourName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptaInsuranceCompanyName)) {
                tv_insurance.setText(detail.accident.ptaInsuranceCompanyName);
                insurance = new CommonBean(detail.accident.ptaInsuranceCompanyId,
                        detail.accident.ptaInsuranceCompanyName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptaResponsibilityName)) {
                tv_responsib.setText(detail.accident.ptaResponsibilityName);
                responsib = new CommonBean(detail.accident.ptaResponsibilityId,
                        detail.accident.ptaResponsibilityName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptaDescribe)) {
                et_introduce.setText(detail.accident.ptaDescribe);
            }
            if (!isQuickEntry && (detail.accidentVo != null)) {
                // Each box is checked when its stored flag equals 1; buildFormData writes them
                // back as 1 or 0.
                cb_carDetain.setChecked(detail.accidentVo.ptaIsZkCl == 1);
                cb_driveDetain.setChecked(detail.accidentVo.ptaIsZkXsz == 1);
                cb_drivesDetain.setChecked(detail.accidentVo.ptaIsZkJsz == 1);
                cb_userIdDetain.setChecked(detail.accidentVo.ptaIsZkSfz == 1);
            }
            if (!TextUtils.isEmpty(detail.accident.ptaPolicyNo)) {
                et_insuranceNum.setText(detail.accident.ptaPolicyNo);
            }
        } else if ("乙".equals(party)) {
            // Same copying as the 甲 branch using ptb fields, except that the phone field is not
            // marked selected.
            et_userName.setText(detail.accident.ptbName);
            if (!TextUtils.isEmpty(detail.accident.ptbIdNo)) {
                et_userID.setText(detail.accident.ptbIdNo);
            }
            if (!TextUtils.isEmpty(detail.accident.ptbVehicleName)) {
                tv_carType.setText(detail.accident.ptbVehicleName);
                carType = new CommonBean(detail.accident.ptbVehicleId, detail.accident.ptbVehicleName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptbCarNo)) {
                et_plateNum.setText(detail.accident.ptbCarNo);
            }
            //phone
            if (!TextUtils.isEmpty(detail.accident.ptbPhone)) {
                et_phoneNum.setText(detail.accident.ptbPhone);
            }
            if (!TextUtils.isEmpty(detail.accident.ptbDirectName)) {
                tv_drivingState.setText(detail.accident.ptbDirectName);
                driverDirect = new CommonBean2(detail.accident.ptbDirect, detail.accident.ptbDirectName);
            }
            if (!isQuickEntry && !TextUtils.isEmpty(detail.accident.ptbBehaviourName)) {
                tv_illegalAction.setText(detail.accident.ptbBehaviourName);
                illegalAction = new CommonBean(detail.accident.ptbBehaviourId, detail.accident.ptbBehaviourName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptbInsuranceCompanyName)) {
                tv_insurance.setText(detail.accident.ptbInsuranceCompanyName);
                insurance = new CommonBean(detail.accident.ptbInsuranceCompanyId,
                        detail.accident.ptbInsuranceCompanyName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptbResponsibilityName)) {
                tv_responsib.setText(detail.accident.ptbResponsibilityName);
                responsib = new CommonBean(detail.accident.ptbResponsibilityId,
                        detail.accident.ptbResponsibilityName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptbDescribe)) {
                et_introduce.setText(detail.accident.ptbDescribe);
            }
            if (!isQuickEntry && (detail.accidentVo != null)) {
                cb_carDetain.setChecked(detail.accidentVo.ptbIsZkCl == 1);
                cb_driveDetain.setChecked(detail.accidentVo.ptbIsZkXsz == 1);
                cb_drivesDetain.setChecked(detail.accidentVo.ptbIsZkJsz == 1);
                cb_userIdDetain.setChecked(detail.accidentVo.ptbIsZkSfz == 1);
            }
            if (!TextUtils.isEmpty(detail.accident.ptbPolicyNo)) {
                et_insuranceNum.setText(detail.accident.ptbPolicyNo);
            }
        } else if ("丙".equals(party)) {
            // Same copying using ptc fields, again without marking the phone field selected.
            et_userName.setText(detail.accident.ptcName);
            if (!TextUtils.isEmpty(detail.accident.ptcIdNo)) {
                et_userID.setText(detail.accident.ptcIdNo);
            }
            if (!TextUtils.isEmpty(detail.accident.ptcVehicleName)) {
                tv_carType.setText(detail.accident.ptcVehicleName);
                carType = new CommonBean(detail.accident.ptcVehicleId, detail.accident.ptcVehicleName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptcCarNo)) {
                et_plateNum.setText(detail.accident.ptcCarNo);
            }
            if (!TextUtils.isEmpty(detail.accident.ptcPhone)) {
                et_phoneNum.setText(detail.accident.ptcPhone);
            }
            if (!TextUtils.isEmpty(detail.accident.ptcDirectName)) {
                tv_drivingState.setText(detail.accident.ptcDirectName);
                driverDirect = new CommonBean2(detail.accident.ptcDirect, detail.accident.ptcDirectName);
            }
            if (!isQuickEntry && !TextUtils.isEmpty(detail.accident.ptcBehaviourName)) {
                tv_illegalAction.setText(detail.accident.ptcBehaviourName);
                illegalAction = new CommonBean(detail.accident.ptcBehaviourId, detail.accident.ptcBehaviourName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptcInsuranceCompanyName)) {
                tv_insurance.setText(detail.accident.ptcInsuranceCompanyName);
                insurance = new CommonBean(detail.accident.ptcInsuranceCompanyId,
                        detail.accident.ptcInsuranceCompanyName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptcResponsibilityName)) {
                tv_responsib.setText(detail.accident.ptcResponsibilityName);
                responsib = new CommonBean(detail.accident.ptcResponsibilityId,
                        detail.accident.ptcResponsibilityName);
            }
            if (!TextUtils.isEmpty(detail.accident.ptcDescribe)) {
                et_introduce.setText(detail.accident.ptcDescribe);
            }
            if (!isQuickEntry && (detail.accidentVo != null)) {
                cb_carDetain.setChecked(detail.accidentVo.ptcIsZkCl == 1);
                cb_driveDetain.setChecked(detail.accidentVo.ptcIsZkXsz == 1);
                cb_drivesDetain.setChecked(detail.accidentVo.ptcIsZkJsz == 1);
                cb_userIdDetain.setChecked(detail.accidentVo.ptcIsZkSfz == 1);
            }
            if (!TextUtils.isEmpty(detail.accident.ptcPolicyNo)) {
                et_insuranceNum.setText(detail.accident.ptcPolicyNo);
            }
        }
    }

    /**
     * 车辆类型
     */
    private void showCarTypeDialog(AccidentCause cause) {
        // Does nothing when the cause has no vehicle list; otherwise it opens a picker over that
        // list and passes the current carType, and a pick stores the bean and shows its name in
        // one expression.
        if (cause.vehicle == null) {
            return;
        }
        ArrayList<CommonBean> vehicle = (ArrayList) cause.vehicle;
        EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext, vehicle,
                getString(R.string.entryVehicleType2), carType);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean item) {
                tv_carType.setText((carType = item).name);
            }
        });
        dialog.show();
    }

    /**
     * 行驶方式
     */
    private void showDrivingDirectionDialog(AccidentCause cause) {
        // Returns when the vehicle list is null, then lists the cause's driving directions; the
        // pick is assigned through the outer class reference because the local list shadows the
        // field's name.
        if (cause.vehicle == null) {
            return;
        }
        ArrayList<CommonBean2> driverDirect = (ArrayList) cause.driverDirect;
        EntrySelectDialog<CommonBean2> dialog = new EntrySelectDialog<>(mContext, driverDirect,
                getString(R.string.drivingDirection2), this.driverDirect);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean2>() {
            @Override
            public void onSelect(CommonBean2 item) {
                tv_drivingState.setText((AccidentUpdateFragment.this.driverDirect = item).name);
            }
        });
        dialog.show();
    }

    /**
     * 违法行为
     */
    private void showIllegalActionDialog(AccidentCause cause) {
        // Lists behaviour entries, guarded by the vehicle list being present; a pick sets
        // illegalAction, which buildFormData sends only outside quick entry.
        if (cause.vehicle == null) {
            return;
        }
        ArrayList<CommonBean> behaviour = (ArrayList) cause.behaviour;
        EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext, behaviour,
                getString(R.string.illegalAction2), illegalAction);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean item) {
                tv_illegalAction.setText((illegalAction = item).name);
            }
        });
        dialog.show();
    }

    /**
     * 保险公司
     */
    private void showInsuranceDialog(AccidentCause cause) {
        // Opens the insurance company picker when the cause has that list; a pick sets insurance
        // and shows its name.
        if (cause.insuranceCompany == null) {
            return;
        }
        ArrayList<CommonBean> insuranceCompany = (ArrayList) cause.insuranceCompany;
        EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext, insuranceCompany,
                getString(R.string.entryInsurance2), insurance);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean item) {
                tv_insurance.setText((insurance = item).name);
            }
        });
        dialog.show();
    }

    /**
     * 责任划分
     */
    private void showResponsibilityDialog(AccidentCause cause) {
        // Opens the responsibility picker when the cause has that list; a pick sets responsib and
        // shows its name.
        if (cause.responsibility == null) {
            return;
        }
        ArrayList<CommonBean> responsibility = (ArrayList) cause.responsibility;
        EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext, responsibility,
                getString(R.string.entryResponsibility2), responsib);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean item) {
                tv_responsib.setText((responsib = item).name);
            }
        });
        dialog.show();
    }

    /**
     * Checks required input in order and stops at the first failure with a toast: name present, ID
     * valid if given, plate valid if given (checked upper-cased), phone valid, car type chosen.
     * For example an empty ID passes but a partly typed one fails. Outside required mode every
     * input passes.
     */
    public boolean validateInput() {
        if (isRequired) {
            if (TextUtils.isEmpty(et_userName.getText())) {
                showToastResId(R.string.inputNameA);
                return false;
            }
            String userId = et_userID.getText().toString().trim();
            if (!TextUtils.isEmpty(userId) && !PhoneUtils.isIdCardNumber(userId)) {
                showToastResId(R.string.inputUserIdA);
                return false;
            }
            String plate = et_plateNum.getText().toString().trim().toUpperCase();
            if (!TextUtils.isEmpty(plate) && !PhoneUtils.isCarNo(plate)) {
                showToastResId(R.string.inputPlateNumA);
                return false;
            }
            if (!PhoneUtils.isPhoneNumber(et_phoneNum.getText().toString().trim())) {
                showToastResId(R.string.inputPhoneNumA);
                return false;
            }
            if (carType == null) {
                showToastResId(R.string.carTypeSelect);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds this party's map with keys made of ptName plus a field suffix. Text that fails its
     * format check is left out rather than reported, so validateInput has to run first when errors
     * must reach the user. Each selection sends its id.
     */
    public Map<String, String> buildFormData() {
        String name = et_userName.getText().toString().trim();
        String userId = et_userID.getText().toString().trim();
        // The plate is upper-cased before the check, and the upper-cased value is what gets sent.
        String plate = et_plateNum.getText().toString().trim().toUpperCase();
        String phone = et_phoneNum.getText().toString().trim();

        Map<String, String> data = new HashMap<>();
        if (!TextUtils.isEmpty(name)) {
            data.put(ptName + "Name", name);
        }
        // An ID that fails the check is omitted, so an invalid ID typed outside required mode
        // never reaches the map.
        if (PhoneUtils.isIdCardNumber(userId)) {
            data.put(ptName + "IdNo", userId);
        }
        if (carType != null) {
            data.put(ptName + "VehicleId", String.valueOf(carType.id));
        }
        if (PhoneUtils.isCarNo(plate)) {
            data.put(ptName + "CarNo", plate);
        }
        if (PhoneUtils.isPhoneNumber(phone)) {
            data.put(ptName + "Phone", phone);
        }
        if (insurance != null) {
            data.put(ptName + "InsuranceCompanyId", String.valueOf(insurance.id));
        }
        if (responsib != null) {
            data.put(ptName + "ResponsibilityId", String.valueOf(responsib.id));
        }
        // Behaviour is skipped in quick entry even if a selection exists.
        if (illegalAction != null && !isQuickEntry) {
            data.put(ptName + "BehaviourId", String.valueOf(illegalAction.id));
        }
        if (driverDirect != null) {
            // The driving direction sends its type field rather than an id.
            data.put(ptName + "Direct", String.valueOf(driverDirect.type));
        }

        String introduce = et_introduce.getText().toString().trim();
        if (!TextUtils.isEmpty(introduce)) {
            data.put(ptName + "Describe", introduce);
        }
        // Outside quick entry all four detention flags are sent, as 1 when checked and 0
        // otherwise.
        if (cb_carDetain != null && !isQuickEntry) {
            data.put(ptName + "IsZkCl", cb_carDetain.isChecked() ? "1" : "0");
            data.put(ptName + "IsZkXsz", cb_driveDetain.isChecked() ? "1" : "0");
            data.put(ptName + "IsZkJsz", cb_drivesDetain.isChecked() ? "1" : "0");
            data.put(ptName + "IsZkSfz", cb_userIdDetain.isChecked() ? "1" : "0");
        }

        // The policy number is sent as typed once trimmed, with no format check.
        String insuranceNum = et_insuranceNum.getText().toString().trim();
        if (!TextUtils.isEmpty(insuranceNum)) {
            data.put(ptName + "PolicyNo", insuranceNum);
        }
        return data;
    }

    /**
     * Collects scanned certificate photos for upload. Each existing file adds a remark made of
     * party plus a label, such as 甲方身份证 for party 甲, together with a multipart entry named
     * certFiles, so remarks and files are appended in matching order. A null path, or one that no
     * longer points to a file, is skipped.
     */
    public UserCert buildUserCert() {
        UserCert cert = new UserCert();
        if((userIdPhotoPath != null)){
            File file = new File(userIdPhotoPath);
            if((file!=null)&&(file.isFile())){
                // The remark and the file are added together so that position i in certRemarks
                // describes position i in multipartBeanList.
                cert.certRemarks.add(party+"方身份证");
                cert.multipartBeanList.add(new MultipartBean("certFiles",file));
            }

        }
        if ((driveDetainPhotoPath != null)){
            File file = new File(driveDetainPhotoPath);
            if((file!=null)&&(file.isFile())){
                cert.certRemarks.add(party+"方行驶证");
                cert.multipartBeanList.add(new MultipartBean("certFiles",file));
            }

        }
        if ((drivesDetainPhotoPath != null)){
            File file = new File(drivesDetainPhotoPath);
            if((file!=null)&&(file.isFile())){
                cert.certRemarks.add(party+"方驾驶证");
                cert.multipartBeanList.add(new MultipartBean("certFiles",file));
            }

        }
        return cert;
    }
}
