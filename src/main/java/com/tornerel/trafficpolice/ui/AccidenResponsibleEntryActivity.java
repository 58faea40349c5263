/*
 * Shows a form for one party in an accident record (name, ID number, plate, phone, insurance and
 * several pickers) and hands the entry back to the caller as an ADD or DELETE result. A caller
 * opens it with one of the two start methods. initData reads the intent extras, initAfterViews and
 * bindViews set up the views, and fillForm copies an existing Responsible into the fields. Three
 * debounced text streams watch the phone, plate and ID fields; once a value passes its format
 * check, they ask AccidentService for accident counts and show them. Picker choices live in fields
 * shared by the dialogs and submit, which rebuilds a Responsible from the views, validates it and
 * finishes with the result.
 */
package com.tornerel.trafficpolice.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.AccidentService;

import binding.PlateTransformationMethod;
import binding.EditTextChangeSource;

import app.util.PhoneUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.AccidentCause;
import com.tornerel.trafficpolice.bean.AccidentHappened;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.CommonBean2;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.Responsible;
import com.tornerel.trafficpolice.dialog.AccidentRecordDialog;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.dialog.PublicDialog;
import com.tornerel.trafficpolice.dialog.UserIdScanDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.home.accident.AccidentHistoryListAct;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

@PageConfig(priority = R.layout.activity_acciden_responsible_entry, order = R.layout.base_actionbar2)
public class AccidenResponsibleEntryActivity extends BaseToolbarActivity {

    /**
     * Request codes passed to ScanActivity.start and matched in onActivityResult.
     * REQUESTCODE_USERID and REQUESTCODE_DRIVES go through the same branch there, so both fill the
     * name and ID fields.
     */
    private final static int REQUESTCODE_USERID = 1;
    private final static int REQUESTCODE_PLATE = 2;
    private final static int REQUESTCODE_DRIVES = 3;
    /**
     * Values written into the "state" extra by setResultAndFinish. ADD is sent with a Responsible
     * and DELETE with null, so the caller can tell a saved entry from a removal.
     */
    public static final int ADD = 4;
    public static final int DELETE = 5;
    private String[] permission = {Manifest.permission.CAMERA};

    @FieldOption
    private EditText et_userName, et_userID, et_plateNum, et_phoneNum, et_introduce, et_insuranceNum;


    @FieldOption(required = true)
    private TextView tv_commit, tv_carType, tv_insurance, tv_responsib, tv_illegalAction, tv_drivingState, tv_more;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private View ll_other, ll_illegal, ll_more;

    @FieldOption(required = true)
    private ImageView iv_return, iv_menu;

    @FieldOption
    private CheckBox cb_driveDetain, cb_drivesDetain, cb_userIdDetain, cb_carDetain;
    @FieldOption(required = true)
    private View tv_scanPlate, tv_scanUserID;
    /**
     * Comes from the intent. When true, the more and illegal-action sections are hidden, phone
     * queries send state 9 instead of 1, and count queries send accidentType 2 instead of 1.
     */
    private boolean isQuickEntry;
    /**
     * Sent with each phone-number count query. It is set once in initAfterViews, so the pipeline
     * built in bindViews reads the final value.
     */
    private int state;
    /**
     * Option lists for the five pickers, supplied by the caller. When it is null, onClick opens no
     * picker at all.
     */
    private AccidentCause accidentCause;
    /**
     * Entry being edited, or null for a new one. fillForm reads it and isFormChanged compares
     * against it; submit builds a new object instead of changing this one.
     */
    private Responsible responsible;
    private AccidentService service;
    /**
     * Photo paths returned by the scan screen and copied into the submitted Responsible. The ID
     * and driving-licence scans write userIdPhotoPath; the plate scan writes driveDetainPhotoPath.
     */
    private String userIdPhotoPath;
    private String driveDetainPhotoPath;
    private String drivesDetainPhotoPath;
    /**
     * List position from the caller. It is 0 when the Activity overload of start was used, and
     * only values above 1 make the delete icon visible.
     */
    private int position;
    /**
     * Current picker choices. fillForm seeds them from responsible, the dialog listeners replace
     * them, and submit copies them into the Responsible it returns.
     */
    private CommonBean carType;


    private CommonBean2 driverDirect;

    private CommonBean insurance;

    private CommonBean responsib;

    private CommonBean illegalAction;
    /**
     * Label for the count returned for the plate. Tapping it opens the accident history list for
     * the current plate text.
     */
    @FieldOption(required = true)
    TextView tv_plate_count;
    @FieldOption(required = true)
    TextView tv_card_num_count;

    /**
     * Handles of the latest plate and ID count requests. A newer query or onDestroy can
     * unsubscribe from one still in flight.
     */
    private Subscription countCarSubscription;
    private Subscription countCardSubscription;


    @Override
    protected void initData(Bundle savedInstanceState) {
        // The field's current value, false, is the default, so a missing extra means a normal (not
        // quick) entry.
        isQuickEntry = getIntent().getBooleanExtra("isQuickEntry", isQuickEntry);
        accidentCause = (AccidentCause) getIntent().getSerializableExtra("accidentCause");
        responsible = (Responsible) getIntent().getSerializableExtra("responsible");
        position = getIntent().getIntExtra("position", 0);
        // A single service instance serves the phone, plate and ID count queries.
        service = HttpFactory.getInstance(app).create(AccidentService.class);

    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_more.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_more.getPaint().setAntiAlias(true);
        // Quick entry hides the more-details link and the illegal-action row. The matching picker
        // values stay null unless they were copied from an existing entry.
        ll_more.setVisibility(isQuickEntry ? View.GONE : View.VISIBLE);
        ll_illegal.setVisibility(isQuickEntry ? View.GONE : View.VISIBLE);
        // Quick entry sends 9 and a normal entry sends 1 with each phone count query.
        state = isQuickEntry ? 9 : 1;
        // Delete is offered only for positions above 1, so a new entry started without a position
        // never shows it.
        iv_menu.setVisibility(position > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void bindViews(final View view) {
        //解决键盘遮挡输入框
        final View decorView = getWindow().getDecorView();
        // On every layout pass, the visible window frame is read. When its bottom edge moves, as
        // it does when the soft keyboard opens or closes, the root view is resized to end at that
        // edge so the field in focus stays on screen. Example: with view top 100 and visible
        // bottom 1800 the height is 1700; the keyboard moving the bottom to 1000 gives 900.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                // mLastHeight starts at 0, so the first pass always sets a height. Later passes
                // change nothing unless the edge moved, which keeps setLayoutParams from
                // requesting layout on every pass.
                if (mLastHeight != rect.bottom) {
                    mLastHeight = rect.bottom;
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.height = rect.bottom - view.getTop();
                    view.setLayoutParams(layoutParams);
                }
            }
        });
        tv_title.setText(isQuickEntry ? R.string.fastAccidentEntry : R.string.accidentEntry);
        // The menu icon acts as the delete button for this entry; onClick routes it to
        // showDeleteConfirm or straight to a DELETE result.
        iv_menu.setImageResource(R.mipmap.ic_accident_delete);
        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
        fillForm();
        /**
         * 输入手机号后查询相关事故数
         */
        EditTextChangeSource sourceTel = new EditTextChangeSource();
        sourceTel.bind(et_phoneNum);
        // Each change to the phone field restarts a 500 ms timer, so only the value left after a
        // pause goes on. Invalid numbers stop at the filter. switchMap drops the result of an
        // earlier request still pending when a newer number arrives, so the dialog reflects the
        // latest number.
        Observable.create(sourceTel)
                .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())//延迟，且在主线程
                .subscribeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        // The selected state of the field shows whether the current text is a
                        // valid phone number; it is updated even when the value goes no further.
                        boolean isValidPhone = PhoneUtils.isPhoneNumber(s);
                        et_phoneNum.setSelected(isValidPhone);
                        return isValidPhone;
                    }
                })
                .switchMap(new Func1<String, Observable<AccidentHappened>>() {
                    @Override
                    public Observable<AccidentHappened> call(final String s) {
                        // The request runs on the io scheduler and its result arrives on the main
                        // thread. A null response or any code other than 0 maps to null, which
                        // showAccidentRecord ignores.
                        return service.countAccidentByTelNum(s, state).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(new Func1<HttpResult<AccidentHappened>, AccidentHappened>() {

                            @Override
                            public AccidentHappened call(HttpResult<AccidentHappened> h) {
                                if (h == null || h.code != 0) {
                                    return null;
                                }
                                AccidentHappened date = h.data;
                                // The queried number is copied into the result's key before it
                                // goes to the dialog.
                                date.key = s;
                                return date;
                            }
                        }).onErrorReturn(new Func1<Throwable, AccidentHappened>() {
                            @Override
                            public AccidentHappened call(Throwable throwable) {
                                // A failed query yields null, so the phone check keeps running.
                                return null;
                            }
                        });
                    }
                }).subscribe(new Subscriber() {
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Object o) {
                showAccidentRecord((AccidentHappened) o);
            }

            @Override
            public void onCompleted() {

            }

            /**
             * 展示电话事故
             */
            public void showAccidentRecord(AccidentHappened bean) {
                // The dialog opens only for a non-null result with accidentWeek at least 2 or
                // accidentYear at least 3. Example: week 1 and year 3 shows it; week 1 and year 2
                // does not.
                if (bean != null && (bean.accidentWeek >= 2 || bean.accidentYear >= 3)) {
                    AccidentRecordDialog dialog = new AccidentRecordDialog(mContext, bean, getString(R.string.phoneAccidentCount));
                    dialog.show();
                }
            }

        });


        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
        /*车牌输入***/
        EditTextChangeSource sourcePlate = new EditTextChangeSource();
        sourcePlate.bind(et_plateNum);
        // Plate changes wait for a 1000 ms pause. The text is trimmed and upper-cased only for the
        // check, and queryPlateCount reads the field again itself instead of using the emitted
        // value.
        Observable.create(sourcePlate)
                .debounce(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())//延迟，且在主线程
                .subscribe(new Subscriber() {
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {
                        onPlateChanged((String) o);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    public void onPlateChanged(String s3) {
                        if (PhoneUtils.isCarNo(s3.toString().trim().toUpperCase())) {
                            queryPlateCount();
                        }
                    }
                });

        // 证件号输入
        et_userID.setTransformationMethod(new PlateTransformationMethod(true));
        EditTextChangeSource sourceCard = new EditTextChangeSource();
        sourceCard.bind(et_userID);
        // Works like the plate stream: a 1000 ms pause, then a trimmed, upper-cased format check.
        // Only a valid ID number calls queryCardCount.
        Observable.create(sourceCard)
                .debounce(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())//延迟，且在主线程
                .subscribe(new Subscriber() {
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {
                        onUserIdChanged((String) o);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    public void onUserIdChanged(String s3) {
                        if (PhoneUtils.isIdCardNumber(s3.toString().trim().toUpperCase())) {
                            queryCardCount();
                        }
                    }
                });


    }

    @Override
    protected void onDestroy() {
        // Both count requests are unsubscribed before teardown so their callbacks no longer reach
        // this screen's views.
        cancelCountCarSubscription();
        cancelCountCardSubscription();
        super.onDestroy();
    }

    /**
     * 车主，驾驶员赋值
     */
    private void fillForm() {
        // With no existing entry the form stays blank. Null or empty strings are shown as empty
        // text, and null picker values as an empty label.
        if (responsible != null) {
            et_userName.setText(TextUtils.isEmpty(responsible.name) ? "" : responsible.name);//驾驶员
            et_userID.setText(TextUtils.isEmpty(responsible.idNo) ? "" : responsible.idNo);//证件号
            et_plateNum.setText(TextUtils.isEmpty(responsible.carNo) ? "" : responsible.carNo);//车牌号码
            et_phoneNum.setText(TextUtils.isEmpty(responsible.phone) ? "" : responsible.phone);//联系电话
            et_insuranceNum.setText(TextUtils.isEmpty(responsible.policyNo) ? "" : responsible.policyNo);//保单号

            carType = responsible.carType;
            tv_carType.setText(carType == null ? "" : carType.name);//车辆类型

            driverDirect = responsible.driverDirect;
            tv_drivingState.setText(driverDirect == null ? "" : driverDirect.name);//行车状态

            insurance = responsible.insurance;
            tv_insurance.setText(insurance == null ? "" : insurance.name);//保险公司

            responsib = responsible.responsib;
            tv_responsib.setText(responsib == null ? "" : responsib.name);//事故责任

            illegalAction = responsible.illegalAction;
            tv_illegalAction.setText(illegalAction == null ? "" : illegalAction.name);//违法行为

            // Each detain box is checked only when its flag is exactly 1. The extra section opens
            // when any of the four flags is 1, so checked boxes are not hidden.
            cb_carDetain.setChecked(responsible.isZkCl == 1);
            cb_driveDetain.setChecked(responsible.isZkXsz == 1);
            cb_drivesDetain.setChecked(responsible.isZkJsz == 1);
            cb_userIdDetain.setChecked(responsible.isZkSfz == 1);
            if (responsible.isZkCl == 1 || responsible.isZkXsz == 1 || responsible.isZkJsz == 1 || responsible.isZkSfz == 1) {
                ll_other.setVisibility(View.VISIBLE);
            } else {
                ll_other.setVisibility(View.GONE);
            }
            et_introduce.setText(TextUtils.isEmpty(responsible.resume) ? "" : responsible.resume);//车辆损坏
        }
    }


    //车辆类型
    @SuppressWarnings("unchecked")
    private void showVehicleDialog(final AccidentCause accidentCause) {
        // No option list means no dialog. The list is cast to ArrayList, so at runtime it must be
        // one.
        if (accidentCause.vehicle == null) {
            return;
        }
        ArrayList<CommonBean> list = (ArrayList<CommonBean>) accidentCause.vehicle;
        // The current choice is passed in, and the listener replaces both the field and its label
        // with the picked item.
        EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext, list, getString(R.string.entryVehicleType2), carType);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean selectedItem) {
                carType = selectedItem;
                tv_carType.setText(carType.name);
            }
        });
        dialog.show();
    }

    /**
     * 车辆行车状态
     */
    @SuppressWarnings("unchecked")
    private void showDriverDirectDialog(AccidentCause accidentCause) {
        // Same pattern as the vehicle picker, but for the driving-state list of CommonBean2 items.
        if (accidentCause.driverDirect == null) {
            return;
        }
        ArrayList<CommonBean2> list = (ArrayList<CommonBean2>) accidentCause.driverDirect;
        EntrySelectDialog<CommonBean2> dialog = new EntrySelectDialog<>(mContext, list, getString(R.string.drivingDirection2), driverDirect);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean2>() {
            @Override
            public void onSelect(CommonBean2 selectedItem) {
                driverDirect = selectedItem;
                tv_drivingState.setText(driverDirect.name);
            }
        });
        dialog.show();
    }

    //违法行为
    @SuppressWarnings("unchecked")
    private void showIllegalActionDialog(AccidentCause accidentCause) {
        // Illegal-action picker. Its row is hidden in quick entry, so normally it is reached only
        // from a full entry.
        if (accidentCause.behaviour == null) {
            return;
        }
        ArrayList<CommonBean> list = (ArrayList<CommonBean>) accidentCause.behaviour;
        EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext, list, getString(R.string.illegalAction2), illegalAction);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean selectedItem) {
                illegalAction = selectedItem;
                tv_illegalAction.setText(illegalAction.name);
            }
        });
        dialog.show();
    }

    //保险公司
    @SuppressWarnings("unchecked")
    private void showInsuranceDialog(AccidentCause accidentCause) {
        // Insurance company picker. The chosen item is stored in insurance and returned by submit.
        if (accidentCause.insuranceCompany == null) {
            return;
        }
        ArrayList<CommonBean> list = (ArrayList<CommonBean>) accidentCause.insuranceCompany;
        EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext, list, getString(R.string.entryInsurance2), insurance);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean selectedItem) {
                insurance = selectedItem;
                tv_insurance.setText(insurance.name);
            }
        });
        dialog.show();
    }

    //事故责任
    @SuppressWarnings("unchecked")
    private void showResponsibilityDialog(AccidentCause accidentCause) {
        // Accident responsibility picker. The chosen item is stored in responsib and returned by
        // submit.
        if (accidentCause.responsibility == null) {
            return;
        }
        ArrayList<CommonBean> list = (ArrayList<CommonBean>) accidentCause.responsibility;
        EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext, list, getString(R.string.entryResponsibility2), responsib);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean selectedItem) {
                responsib = selectedItem;
                tv_responsib.setText(responsib.name);
            }
        });
        dialog.show();
    }

    private AccidentCause getAccidentCause() {
        return accidentCause;
    }

    /**
     * 是否修改过表单
     */
    public boolean isFormChanged() {
        // When editing, only the five text fields name, ID, plate, phone and resume are compared
        // with the original. Picker choices, the policy number and the checkboxes do not count.
        if (responsible != null) {
            boolean isFormChanged = isFieldChanged(responsible.name, et_userName) || isFieldChanged(responsible.idNo, et_userID) || isFieldChanged(responsible.carNo, et_plateNum)
                    || isFieldChanged(responsible.phone, et_phoneNum)
                    || isFieldChanged(responsible.resume, et_introduce);
            return isFormChanged;
        } else {
            // For a new entry, any non-empty value in those five fields counts as a change.
            return !TextUtils.isEmpty(et_userName.getText()) || !TextUtils.isEmpty(et_userID.getText())
                    || !TextUtils.isEmpty(et_plateNum.getText()) || !TextUtils.isEmpty(et_phoneNum.getText())
                    || !TextUtils.isEmpty(et_introduce.getText());
        }
    }

    /**
     * 字段是否改变
     */
    private boolean isFieldChanged(String origin, TextView tv) {
        // A null or empty original matches only empty text. Otherwise the comparison is exact,
        // with no trimming. Example: original "A" and text "A " counts as changed; a null original
        // and "" does not.
        if (TextUtils.isEmpty(origin)) {
            return TextUtils.isEmpty(tv.getText().toString()) ? false : true;
        }
        return origin.equals(tv.getText().toString()) ? false : true;
    }

    /**
     * 提交前验证
     */
    public boolean validateInput() {
        // Every field is optional: an empty value passes, and only a non-empty value that fails
        // its format check stops submission with a toast. The checks run in the order ID, plate,
        // phone, and the first failure returns false.
        String userId = et_userID.getText().toString().trim();
        if (!TextUtils.isEmpty(userId) && !PhoneUtils.isIdCardNumber(userId)) {
            showShortToastRes(R.string.inputUserId);
            return false;
        }
        String plateNo = et_plateNum.getText().toString().trim().toUpperCase();
        if (!TextUtils.isEmpty(plateNo) && !PhoneUtils.isCarNo(plateNo)) {
            showShortToastRes(R.string.inputPlateNum);
            return false;
        }
        if (!TextUtils.isEmpty(et_phoneNum.getText().toString().trim()) && !PhoneUtils.isPhoneNumber(et_phoneNum.getText().toString().trim())) {
            showShortToastRes(R.string.inputPhoneNum);
            return false;
        }
        return true;
    }

    /**
     * 扫描后根据车型名匹配车型
     */
    @SuppressWarnings("unchecked")
    private void selectCarTypeByName(String vehicleType) {
        // Used after a plate scan to preselect the vehicle type the scanner reported. No list, an
        // empty type or no match leaves the current choice unchanged.
        AccidentCause accedentCause = getAccidentCause();
        if (accedentCause.vehicle == null || TextUtils.isEmpty(vehicleType)) {
            return;
        }
        ArrayList<CommonBean> vehicles = (ArrayList<CommonBean>) accedentCause.vehicle;
        if (vehicles == null || vehicles.isEmpty()) {
            return;
        }
        // Names must be exactly equal, and the first vehicle that matches is taken.
        for (CommonBean bean : vehicles) {
            if (vehicleType.equals(bean.name)) {
                carType = bean;
                tv_carType.setText(carType.name);
                return;
            }
        }
    }

    /**
     * 拍照回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or one with no data changes nothing. A missing IdentifyResult also
        // leaves everything unchanged, including the photo path.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        IdentifyResult result = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
        String photoPath = data.getStringExtra("photoPath");
        if (result == null) {
            return;
        }
        switch (requestCode) {
            // Both the ID scan and the driving-licence scan fill the name and ID number, with the
            // cursor moved to the end of each. The text changes also reach the ID count stream.
            case REQUESTCODE_USERID:
            case REQUESTCODE_DRIVES:
                userIdPhotoPath = photoPath;
                et_userName.setText(result.name);
                et_userName.setSelection(et_userName.getText().length());
                et_userID.setText(result.idNo);
                et_userID.setSelection(et_userID.getText().length());
                break;

            // The scanned plate is written to the field, which also triggers the plate count
            // stream. The reported vehicle type is matched against the picker list.
            case REQUESTCODE_PLATE:
                et_plateNum.setText(result.carNo);
                et_plateNum.setSelection(et_plateNum.getText().length());
                driveDetainPhotoPath = photoPath;//保存车牌或驾驶证照片路径
                selectCarTypeByName(result.vehicleType);
                break;

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Leaving with edits asks for confirmation first. Leaving without edits finishes with
            // no result set.
            case R.id.iv_return:
                if (isFormChanged()) {
                    showExitConfirm();
                } else {
                    finish();
                }
                break;
            // Deleting an entry with unsaved edits asks first. Otherwise DELETE is returned at
            // once.
            case R.id.iv_menu:
                if (isFormChanged()) {
                    showDeleteConfirm();
                } else {
                    setResultAndFinish(DELETE, null);//直接返回DELETE
                }
                break;
            case R.id.tv_scanUserID:
                UserIdScanDialog userIdScanDialog = new UserIdScanDialog(mContext);
                userIdScanDialog.setListener(new UserIdScanDialog.ScanOptionListener() {
                    @Override
                    public void onScanOption(int option) {
                        // Option 0 starts the ID scan and any other option starts the
                        // driving-licence scan. Each uses its own request code, but
                        // onActivityResult handles them alike.
                        if (option == 0) {
                            ScanActivity.start(AccidenResponsibleEntryActivity.this, 2, true, REQUESTCODE_USERID);
                        } else {
                            ScanActivity.start(AccidenResponsibleEntryActivity.this, 3, true, REQUESTCODE_DRIVES);
                        }
                    }
                });
                userIdScanDialog.show();
                break;
            case R.id.tv_scanPlate:
                showShortToastRes(R.string.drivingLicense);
                // A hint toast is shown before the plate scanner opens.
                ScanActivity.start(this, 4, true, REQUESTCODE_PLATE);
                break;
            case R.id.tv_carType:
                if (getAccidentCause() != null) {
                    showVehicleDialog(getAccidentCause());
                }
                break;
            case R.id.tv_drivingState:
                if (getAccidentCause() != null) {
                    showDriverDirectDialog(getAccidentCause());
                }
                break;
            case R.id.tv_insurance:
                if (getAccidentCause() != null) {
                    showInsuranceDialog(getAccidentCause());
                }
                break;
            case R.id.tv_responsib:
                if (getAccidentCause() != null) {
                    showResponsibilityDialog(getAccidentCause());
                }
                break;
            case R.id.tv_illegalAction:
                if (getAccidentCause() != null) {
                    showIllegalActionDialog(getAccidentCause());
                }
                break;
            case R.id.tv_plate_count:
                if (TextUtils.isEmpty(et_plateNum.getText())) {
                    showShortToastRes(R.string.inputPlateNum);
                    return;
                }
                // The raw field text goes to the history list, without the trimming and
                // upper-casing used by the count query.
                AccidentHistoryListAct.launch(mContext, isQuickEntry ? 1 : 0, 1, et_plateNum.getText().toString());
                break;
            case R.id.tv_card_num_count:
                if (TextUtils.isEmpty(et_userID.getText())) {
                    showShortToastRes(R.string.inputUserId);
                    return;
                }
                // Same as the plate case, but with 2 as the third argument and the ID text.
                AccidentHistoryListAct.launch(mContext, isQuickEntry ? 1 : 0, 2, et_userID.getText().toString());
                break;

            case R.id.tv_commit:
                submit();
                break;

            case R.id.tv_more:
                // The link toggles the extra section between shown and gone.
                ll_other.setVisibility(ll_other.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }

    /**
     * 提交三者信息
     */
    private void submit() {
        // A new Responsible is built from the current views, so the caller gets a new object
        // rather than the one it passed in. The plate is upper-cased and the other text fields are
        // trimmed.
        Responsible responsible = new Responsible();
        responsible.name = et_userName.getText().toString().trim();
        responsible.idNo = et_userID.getText().toString().trim();
        responsible.carNo = et_plateNum.getText().toString().trim().toUpperCase();
        responsible.phone = et_phoneNum.getText().toString().trim();
        responsible.policyNo = et_insuranceNum.getText().toString().trim();//保单号
        responsible.carType = carType;
        responsible.driverDirect = driverDirect;//行车状态
        responsible.illegalAction = illegalAction;
        responsible.insurance = insurance;
        responsible.responsib = responsib;
        responsible.resume = et_introduce.getText().toString().trim();
        // Checkbox states are stored as 1 or 0, the same encoding fillForm reads back.
        responsible.isZkCl = cb_carDetain.isChecked() ? 1 : 0;
        responsible.isZkXsz = cb_driveDetain.isChecked() ? 1 : 0;
        responsible.isZkJsz = cb_drivesDetain.isChecked() ? 1 : 0;
        responsible.isZkSfz = cb_userIdDetain.isChecked() ? 1 : 0;
        responsible.userIdPhotoPath = userIdPhotoPath;//扫证件保存的路径
        responsible.driveDetainPhotoPath = driveDetainPhotoPath;//扫车牌保存的路径
        responsible.drivesDetainPhotoPath = drivesDetainPhotoPath;
        // Validation runs after the object is built. On failure the screen stays open and nothing
        // is returned.
        if (!validateInput()) {//手机号，身份证，车牌验证
            return;
        }
        setResultAndFinish(ADD, responsible);
    }

    /**
     * 删除确认
     */
    private void showDeleteConfirm() {
        // Confirming deletion returns DELETE with no entry. Dismissing the dialog keeps the form
        // open.
        PublicDialog dialog = new PublicDialog(this, R.string.sureDelete);
        dialog.setListener(new PublicDialog.OnConfirmListener() {
            @Override
            public void onConfirm(PublicDialog dialog) {
                setResultAndFinish(DELETE, null);//直接返回DELETE
            }
        });
        dialog.show();
    }

    /**
     * 退出表单确认
     */
    private void showExitConfirm() {
        // Confirming exit finishes without calling setResult, so the caller receives
        // RESULT_CANCELED and the entry is not saved.
        EntryBackDialog dialog = new EntryBackDialog(mContext);
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Always reports RESULT_OK; the caller tells the outcomes apart by the "state" extra. The
     * state parameter here shadows the field of the same name.
     */
    public void setResultAndFinish(int state, Responsible responsible) {
        Intent intent = new Intent();
        intent.putExtra("state", state);
        intent.putExtra("responsible", responsible);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens the form for a new entry. No responsible or position is passed, so the form starts
     * blank and the delete icon stays hidden.
     */
    public static void start(Activity activity, boolean isQuickEntry, AccidentCause accidentCause, int requestCode) {
        Intent intent = new Intent(activity, AccidenResponsibleEntryActivity.class);
        intent.putExtra("isQuickEntry", isQuickEntry);
        intent.putExtra("accidentCause", accidentCause);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 三者修改详情
     */
    public static void start(Fragment activity, boolean isQuickEntry, AccidentCause accidentCause, Responsible responsible, int requestCode, int position) {
        // Opens the form from a Fragment to edit an existing entry. The result is delivered to
        // that Fragment, and position decides whether delete is offered.
        Intent intent = new Intent(activity.getContext(), AccidenResponsibleEntryActivity.class);
        intent.putExtra("isQuickEntry", isQuickEntry);
        intent.putExtra("accidentCause", accidentCause);
        intent.putExtra("responsible", responsible);
        intent.putExtra("position", position);
        activity.startActivityForResult(intent, requestCode);
    }


    private void queryPlateCount() {
        // The field is read again, trimmed and upper-cased, and any earlier plate request is
        // cancelled so only the newest can update the label.
        final String carNo = this.et_plateNum.getText().toString().trim().toUpperCase();
        cancelCountCarSubscription();
        final HashMap<String, Object> postParams = new HashMap<>();
        postParams.clear();
        postParams.put("carNo", carNo);
        // accidentType is 2 for quick entry and 1 otherwise, following the same flag as state in
        // the phone query.
        postParams.put("queryType", 1);//1按车牌查询，2按证件查询
        postParams.put("accidentType", isQuickEntry ? 2 : 1);
        // The result arrives on the main thread. Only code 0 with non-empty data updates the
        // label, so a failed or empty reply leaves the previous count showing.
        countCarSubscription = service.countAccidents(postParams).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())//保证在主线程
                .subscribe(new Subscriber() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onNext(Object httpResult) {
                        HttpResult<String> httpResult2 = (HttpResult<String>) httpResult;
                        handlePlateCount(httpResult2);
                    }

                    public void handlePlateCount(HttpResult<String> httpResult) {
                        if (httpResult != null && httpResult.code == 0 && !TextUtils.isEmpty(httpResult.data)) {
                            showPlateCount(httpResult.data);
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                    }


                });
    }

    private void queryCardCount() {
        // Same flow as queryPlateCount, but keyed by cardNo with queryType 2, and tracked in its
        // own subscription so plate and ID queries do not cancel each other.
        final String cardNo = this.et_userID.getText().toString().trim().toUpperCase();
        cancelCountCardSubscription();
        final HashMap<String, Object> postParams = new HashMap<>();
        postParams.clear();
        postParams.put("cardNo", cardNo);
        postParams.put("queryType", 2);//1按车牌查询，2按证件查询
        postParams.put("accidentType", isQuickEntry ? 2 : 1);
        countCardSubscription = service.countAccidents(postParams)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())//保证在主线程
                .subscribe(new Subscriber() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onNext(Object httpResult) {
                        HttpResult<String> httpResult2 = (HttpResult<String>) httpResult;
                        handleCardCount(httpResult2);
                    }

                    public void handleCardCount(HttpResult<String> httpResult) {
                        // As with the plate, only code 0 with non-empty data changes the label.
                        if (httpResult != null && (httpResult != null && httpResult.code == 0) && !TextUtils.isEmpty(httpResult.data)) {
                            showCardCount(httpResult.data);
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                    }


                });
    }

    /**
     * Does nothing when no request has been made or the last one already finished or was
     * cancelled.
     */
    private void cancelCountCarSubscription() {
        if (countCarSubscription != null && !countCarSubscription.isUnsubscribed()) {
            countCarSubscription.unsubscribe();
        }
    }

    /**
     * Same guard as for the plate request, applied to the ID count request.
     */
    private void cancelCountCardSubscription() {
        if (countCardSubscription != null && !countCardSubscription.isUnsubscribed()) {
            countCardSubscription.unsubscribe();
        }
    }

    private void showPlateCount(String plateCount) {
        // The label shows a fixed prefix followed by the count text from the server, unchanged.
        tv_plate_count.setText(getHistoryPrefix() + plateCount);
    }

    private void showCardCount(String cardCount) {
        tv_card_num_count.setText(getHistoryPrefix() + cardCount);
    }

    private String getHistoryPrefix() {
        return "历史";
    }
    /**
     * Last bottom edge of the visible frame seen by the layout listener in bindViews. It stays 0
     * until the first layout pass.
     */
    private int mLastHeight;
}
