/*
 * Records one illegally parked vehicle from a scanned plate photo and plate number, an address,
 * coordinates and a road section. The address comes either from a device location fix or from a
 * saved or hand-picked location. The road section is matched against a road list loaded from the
 * server, and location fixes, manual picks and the road list all meet in matchSectionToLocation.
 * That method may insert a made-up section with id 0 at the head of the list, and removeNewSection
 * and isFirstSectionNew only look at that head slot. Submitting builds a multipart field map and a
 * LitePal bean from the same values, then uploads through MapUploadDialog or offers local caching
 * through CacheDialog.
 */
package com.tornerel.trafficpolice.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.IllegalCollectApi;
import app.api.IllegalParkApi;
import app.api.AccidentService;
import app.api.LocationHelper;

import binding.PlateTransformationMethod;
import binding.ViewClickSource;

import app.util.Logger;
import app.util.PhoneUtils;
import app.util.SharedPrefsUtil;
import app.util.AppUtils;
import app.util.DateUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.IllegalCollectionBean;
import com.tornerel.trafficpolice.bean.IllegalCollectionImageBean;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.CacheDialog;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.HandleLocationActivity;
import com.tornerel.trafficpolice.ui.LocationSearchActivity;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ToastUtil;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.litepal.LitePal;

import com.bumptech.glide.Glide;

public class IllegalCollectionParkedEntryFragment extends BaseFragment{
	
	@FieldOption
	private TextView tv_title;
	@FieldOption(required = true)
	private View iv_return;

	@FieldOption
	private ScrollView sv_root;

	@FieldOption(required = true)
	private TextView tv_section;
	@FieldOption
	private EditText et_address;
	
	@FieldOption
	private EditText et_addressRemark;
	@FieldOption
	private TextView tv_handle;
	
	/**
	 * Road section that is sent with the record. It is set by matchSectionToLocation or by a
	 * search result, and updateConfirmButton requires it. An id of 0 marks a section made from the
	 * located street name rather than one taken from the server list.
	 */
	private CommonBean section;

	@FieldOption(required = true)
	private View rl_photos;

	@FieldOption
	private EditText et_plateNum;

	@FieldOption(required = true)
	private TextView tv_plate;

	@FieldOption(required = true)
	private ImageView iv_plate;

	@FieldOption(required = true)
	private TextView tv_scanPlate;

	
	@FieldOption(required = true)
	private View tv_confirm;

	@FieldOption
	private CheckBox cb_location;

	@FieldOption
	private LoadingView mLoadingView;

	private IllegalParkApi mCollectService;

	/**
	 * 地址定位
	 */
	private LocationHelper locationService;
	/**
	 * 道路列表
	 */
	private List<CommonBean> commonBeans;
	/**
	 * Coordinates that are submitted. They are null after a location reset until a new fix or
	 * saved address arrives, and submitIllegalCollection stops with a toast while they are null.
	 */
	private LatLng currentLatLng;
	/**
	 * Each subscription is kept so onDestroy can unsubscribe it; loadSections also cancels any
	 * earlier road request before starting a new one.
	 */
	private Subscription roadSubscription;
	private Subscription clickSubscription;
	private Subscription uploadSubscription;
	private int isManualPos;// 位置是否手动设置,0-由手机定位,1-手动输入设置

	public static final int REQUEST_SEARCH = 4;
	/**
	 * 车牌
	 */
	private String platePhotoPath;
	
	/**
	 * Corner radius in pixels for the plate thumbnail; imageWidth below is the side in pixels of
	 * its square box.
	 */
	private int imgCornner;
	/**
	 * Read from the fragment arguments; it is sent as "type" and picks the upload url in
	 * onViewCreated.
	 */
	private int  parkedType;
	private int imageWidth;

	/**
	 * Reused on every submit: it is cleared and refilled, and the same list object is attached to
	 * the bean and handed to saveToCache.
	 */
	private List<IllegalCollectionImageBean> illegalCollectionImageBeanList;
	
	/**
	 * Timestamp recorded when the plate scan result is handled; it is sent as "taketimes" and
	 * stored on the image bean.
	 */
	private String plateCurrentTime;

	/**
	 * Street name from the last fix or saved address; it is compared with road names to pick the
	 * section.
	 */
	private String mapLocation;

	/**
	 * Plate colour from recognition; it is left out of the upload when null.
	 */
	private String carColor;

	/**
	 * True only while the trimmed, upper-cased plate text passes PhoneUtils.isCarNo.
	 */
	private boolean isPlateEdited;

	private boolean isAddressEdited;

	private static final int REQUESTCODE_PLATE = 3;
	private static final int REQUESTCODE_HANDLE = 5;
	private AccidentService service;

	private IllegalCollectApi illegalCollectApi;

	/**
	 * Upload path chosen in onViewCreated from parkedType.
	 */
	private String url;
	
	/**
	 * parkedType goes into the arguments Bundle so initData can read it back through getArguments.
	 */
	public static IllegalCollectionParkedEntryFragment newInstance(int parkedType) {
		Bundle bundle = new Bundle();
		bundle.putInt("parkedType", parkedType);
		IllegalCollectionParkedEntryFragment fragment = new IllegalCollectionParkedEntryFragment();
		fragment.setArguments(bundle);
		return fragment;
	}


	@Override
	protected void initData(Bundle bundle) {
		illegalCollectionImageBeanList = new ArrayList<>();
		parkedType = getArguments().getInt("parkedType");
		imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
		imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
		mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
		service = HttpFactory.getInstance(app).create(AccidentService.class);
		illegalCollectApi = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
		locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_parkedentry;
	}

	@Override
	protected void initView(View view) {
		

		ViewClickSource clickSource = new ViewClickSource();
		// Only tv_handle is bound to this throttled source, so the switch below sees only that id;
		// the picker's answer comes back in onActivityResult under REQUESTCODE_HANDLE.
		clickSource.bind(tv_handle);
		// 1秒内的重复点击只响应一次
		clickSubscription = Observable.create(clickSource).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(new rx.functions.Action1() {
			@Override
			public void call(Object o) {
				handleClick((View) o);
			}
			private void handleClick(View v) {
				switch (v.getId()) {
					case R.id.tv_handle:
						HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
						break;
				}
			}
		});
		
		et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
		
		et_plateNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				isPlateEdited = PhoneUtils.isCarNo(s.toString().trim().toUpperCase());
				et_plateNum.setSelected(isPlateEdited);
				updateConfirmButton();
			}
		});

		et_address.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
				et_address.setSelected(isAddressEdited);
				updateConfirmButton();
			}
		});

		cb_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPrefsUtil.putValue(mContext, "location_handle_entry", isChecked);
				tv_handle.setEnabled(!isChecked);
				if (isChecked) {
					resetLocation();
				} else {
					LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext, "location_address_entry");
					applyLocationAddress(locationAddress);
				}
			}
		});
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A parkedType of exactly 2002 uses the saveCarNo endpoint, and every other value uses
		// save.
		url = (parkedType == 2002) ? "app/illegalPark/saveCarNo.json" : "app/illegalPark/save.json";
		// 地址定位监听
		locationService.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation aMapLocation) {
				// Fixes that arrive after the host activity starts finishing are dropped without
				// touching views.
				if (mContext.isFinishing()) {
					return;
				}
				// Closes the progress dialog opened by resetLocation or resetForm, whatever the
				// outcome of this fix.
				dismissProgressDialog();
				LatLng currLocation = null;
				if (aMapLocation == null) {
					showToastResId(R.string.refreshLocationError);
					return;
				}
				if (aMapLocation.getErrorCode() != 0) {
					showToastResId(R.string.refreshLocationError);
					return;
				}
				currLocation = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
				currentLatLng = currLocation;

				// The street name drives section matching, while the full address fills the
				// editable field.
				mapLocation = LocationHelper.getStreet(aMapLocation);
				et_address.setText(LocationHelper.getAddress(aMapLocation));
				et_address.setSelection(et_address.getText().length());
				matchSectionToLocation();
				updateConfirmButton();
				isManualPos = 0;// 由手机定位
			}
		});
		
		// Defaults to true, so automatic location is on until the user unchecks it.
		boolean locationHandle = (boolean) SharedPrefsUtil.getValue(mContext, "location_handle_entry", true);
		cb_location.setChecked(locationHandle);
		tv_handle.setEnabled(!locationHandle);
		if (!locationHandle) {
			LocationAddress locationAddress = SharedPrefsUtil.getLocationAddress(mContext, "location_address_entry");
			applyLocationAddress(locationAddress);
		}
		// 重新加载错误后,重新加载数据
		mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
			@Override
			public void onRetry() {
				// A retry does nothing while offline, so the error view stays up.
				if (checkNetwork()) {
					mLoadingView.showLoading();
					loadSections();
					if (cb_location.isChecked()) {
						locationService.startLocation();
					}
				}
			}
		});

		if (checkNetwork()) {
			loadSections();
			if (locationHandle) {
				locationService.startLocation();
			}
		} else {
			mLoadingView.showError();
		}
	}

	@Override
	protected String[] getBroadcastActions() {
		return new String[]{"PHOTO_PREVIEW_DELETE"};
	}

	@Override
	protected void onBroadcastReceived(String action, Intent intent) {
		if ("PHOTO_PREVIEW_DELETE".equals(action)) {
			String photoPath = intent.getStringExtra("photoPath");
			if (photoPath == null) {
				return;
			}
			if (photoPath.equals(platePhotoPath)) {// 删除车牌
				platePhotoPath = null;
				plateCurrentTime = null;
				tv_plate.setVisibility(View.VISIBLE);
				iv_plate.setImageDrawable(null);
				iv_plate.setVisibility(View.GONE);
				et_plateNum.setText("");
				carColor = null;
				updateConfirmButton();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			
			case R.id.iv_return:// 返回
				// The exit prompt appears only when a plate number or plate photo exists; a typed
				// address alone does not trigger it.
				if (!TextUtils.isEmpty(et_plateNum.getText()) || !TextUtils.isEmpty(platePhotoPath)) {
					showBackConfirmDialog();
				} else {
					mContext.finish();
				}
				break;
			case R.id.tv_confirm:// 提交
				// The enabled state is computed again here so a stale enabled button cannot submit
				// an incomplete form.
				if (updateConfirmButton()) {
					submitIllegalCollection();
				}

				break;


			case R.id.tv_plate:// 开启车牌识别
			case R.id.tv_scanPlate:// 开启车牌识别
				ScanActivity.start(this, 1, false, REQUESTCODE_PLATE);
				break;
			case R.id.tv_section:
				// Does nothing until the road list has loaded with at least one entry.
				prepareSectionList();
				break;
			case R.id.iv_plate:// 车牌照片预览
				if (platePhotoPath != null) {
					ArrayList<String> paths = new ArrayList<>();
					paths.add(platePhotoPath);
					PhotoPreviewActivity.launchFromFragment(IllegalCollectionParkedEntryFragment.this, paths, 0);
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled screens and results without data are ignored for every request code.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		IdentifyResult identifyResult;
		switch (requestCode) {
			case REQUEST_SEARCH:
				CommonBean commonBean = (CommonBean) data.getSerializableExtra("commonBean");
				if (commonBean == null) {
					return;
				}
				section = commonBean;
				tv_section.setText(section.name);
				updateConfirmButton();
			
				break;
			case REQUESTCODE_PLATE:
				identifyResult = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
				platePhotoPath = data.getStringExtra("photoPath");
				// The capture time is taken here, when the result is handled.
				plateCurrentTime = DateUtils.getCurrentDateTime();
				// An unrecognised plate number clears the field and shows a toast, but the photo
				// is still kept and shown, so the number can be typed by hand.
				if (!PhoneUtils.isCarNo(identifyResult.carNo)) {
					et_plateNum.setText("");
					ToastUtil.show(mContext);
				} else {
					et_plateNum.setText(identifyResult.carNo);
					et_plateNum.setSelection(et_plateNum.getText().length());
				}
				carColor = identifyResult.color;
				tv_plate.setVisibility(View.GONE);
				iv_plate.setVisibility(View.VISIBLE);
				// The thumbnail is limited to imageWidth square, centre-cropped, then given
				// rounded corners of imgCornner pixels.
				Glide.with(mContext).load(platePhotoPath).fitCenter().override(imageWidth, imageWidth).transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_plate);
				updateConfirmButton();
				break;
			case REQUESTCODE_HANDLE:
				LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
				applyLocationAddress(locationAddress);
				isManualPos = 1;// 手动设置
				break;
		}
	}

	@Override
	public void onDestroy() {
		if (locationService != null) {
			locationService.destroy();
		}
		if (roadSubscription != null) {
			roadSubscription.unsubscribe();
		}
		if (clickSubscription != null) {
			clickSubscription.unsubscribe();
		}
		if (uploadSubscription != null) {
			uploadSubscription.unsubscribe();
		}
		super.onDestroy();
	}

	/**
	 * A null address is ignored. Any earlier made-up section is removed before matching, so the
	 * list holds at most one id-0 entry at its head.
	 */
	private void applyLocationAddress(LocationAddress locationAddress) {
		if (locationAddress == null) {
			return;
		}
		removeNewSection();

		currentLatLng = locationAddress.latLng.toGaodeLatLng();
		mapLocation = locationAddress.section;
		et_address.setText(locationAddress.address);
		et_address.setSelection(et_address.getText().length());
		matchSectionToLocation();
		updateConfirmButton();

		isManualPos = 1;// 手动设置
	}

	/**
	 * The road list and a location fix can arrive in either order. Both paths call
	 * matchSectionToLocation, so the section is filled once both are present.
	 */
	private void loadSections() {
		if (roadSubscription != null) {
			roadSubscription.unsubscribe();
		}
		roadSubscription = mCollectService.getRoadList().subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
			@Override
			public void onNext(HttpResult<List<CommonBean>> result) {
				handleResult(result);
			}

			@Override
			public void onCompleted() {
				dismissProgressDialog();
			}

			@Override
			public void onError(Throwable e) {
				mLoadingView.showError();
				dismissProgressDialog();
			}

			private void handleResult(HttpResult<List<CommonBean>> result) {
				if (result == null) {
					mLoadingView.showError();
					return;
				}
				// Only code 0 with non-null data shows the form; a null result, a non-zero code or
				// null data leaves the error view showing.
				if (result.code == 0 && result.data != null) {
					sv_root.setVisibility(View.VISIBLE);
					mLoadingView.setVisibility(View.GONE);
					commonBeans = result.data;
					matchSectionToLocation();
				} else {
					mLoadingView.showError();
					showToast(result.msg);
				}
			}
		});
	}

	private void matchSectionToLocation() {
		// Both the road list and a street name are needed; if either is missing the match waits
		// for the other path to call again.
		if (commonBeans == null || TextUtils.isEmpty(mapLocation)) {
			return;
		}
		for (CommonBean commonBean : commonBeans) {
			if (mapLocation.equals(commonBean.name)) {
				section = commonBean;
				tv_section.setText(commonBean.name);
				return;
			}
		}

		CommonBean commonBean = new CommonBean();
		commonBean.id = 0;
		commonBean.name = mapLocation;
		commonBeans.add(0, commonBean);
		section = commonBean;
		tv_section.setText(commonBean.name);

	}

	private void resetLocation() {
		// Does nothing offline. Clearing the address text makes isAddressEdited false, so submit
		// stays off until a fix fills it again.
		if (checkNetwork()) {
			removeNewSection();
			showProgressDialog();
			et_address.setText("");
			tv_section.setText("");
			currentLatLng = null;
			locationService.startLocation();
			updateConfirmButton();
		}
	}

	/**
	 * Only index 0 is checked, because matchSectionToLocation always inserts its id-0 entry there.
	 */
	private void removeNewSection() {// 去掉新增的街道选项
		if (commonBeans == null || commonBeans.isEmpty()) {
			return;
		}
		CommonBean commonBean = commonBeans.get(0);
		if (commonBean.id == 0) {// 新增
			Logger.log("remove new...");
			commonBeans.remove(0);
		}
	}

	private void showBackConfirmDialog() {
		EntryBackDialog dialog = new EntryBackDialog(mContext);
		dialog.setListener(new EntryBackDialog.EntryBackListener() {
			@Override
			public void onConfirm(EntryBackDialog dialog) {
				dialog.cancel();
				mContext.finish();
			}
		});
		dialog.show();
	}

	/**
	 * Both sets the button state and serves as the submit gate: plate valid, address filled, photo
	 * present and a section chosen.
	 */
	private boolean updateConfirmButton() {
		boolean enabled = isPlateEdited && isAddressEdited && platePhotoPath != null && section != null;
		tv_confirm.setEnabled(enabled);
		return enabled;
	}

	private void prepareSectionList() {
		// The current section text is passed along, and the chosen section returns under
		// REQUEST_SEARCH.
		if (commonBeans == null || commonBeans.isEmpty()) {
			return;
		}
		ArrayList<CommonBean> commonBeanArrayList = (ArrayList<CommonBean>) commonBeans;
		LocationSearchActivity.launchFromFragment(this, commonBeanArrayList, tv_section.getText().toString(), REQUEST_SEARCH);
	}

	private void submitIllegalCollection() {
		// Coordinates can be null here after a reset whose fix has not yet arrived.
		if (currentLatLng == null) {
			showToast("请重新定位");
			return;
		}
		IllegalCollectionBean illegalCollectionBean = new IllegalCollectionBean();
		illegalCollectionBean.setUserId(AccountManager.getInstance().getUserIdString());

		long currentTime = System.currentTimeMillis();
		String plateNum = et_plateNum.getText().toString().trim().toUpperCase();
		String address = et_address.getText().toString().trim();
		String addressRemark = et_addressRemark.getText().toString().trim();

		// This map and the bean carry the same values: the map becomes the multipart upload, and
		// the bean is what gets cached locally.
		Map<String, String> remarks = new HashMap<>();
		remarks.put("roadId", String.valueOf(section.id));
		illegalCollectionBean.setRoadId(String.valueOf(section.id));
		// A road name is sent only for the made-up id-0 section, since the server list has no
		// entry for it.
		if (section.id == 0) {
			remarks.put("roadName", section.name);
			illegalCollectionBean.setRoadName(section.name);
		}
		
		remarks.put("carNo", plateNum);// 车牌号码
		illegalCollectionBean.setCarNo(plateNum);
		if (carColor != null) {
			remarks.put("carColor", carColor);// 车牌颜色
			illegalCollectionBean.setCarColor(carColor);
		}
		remarks.put("address", address);// 事发地点
		illegalCollectionBean.setAddress(address);
		if (!TextUtils.isEmpty(addressRemark)) {// 地址备注
			remarks.put("addressRemark", addressRemark);
			illegalCollectionBean.setAddressRemark(addressRemark);
		}
		remarks.put("longitude", String.valueOf(currentLatLng.longitude));
		illegalCollectionBean.setLongitude(currentLatLng.longitude);
		remarks.put("latitude", String.valueOf(currentLatLng.latitude));
		illegalCollectionBean.setLatitude(currentLatLng.latitude);
		remarks.put("type", String.valueOf(this.parkedType));
		illegalCollectionBean.setType(this.parkedType);
		remarks.put("isManualPos", String.valueOf(isManualPos));
		illegalCollectionBean.setIsManualPos(isManualPos);
		// Creation time is the submit moment, formatted to the minute.
		illegalCollectionBean.setCreatTime(DateUtils.formatDateMinute(currentTime + ""));// 录入时间
		illegalCollectionBean.setStatus(0);

		List<MultipartBean> multipartBeanList = new ArrayList<>();
		StringBuilder imageNameBuilder = new StringBuilder();
		StringBuilder takeTimeBuilder = new StringBuilder();
		File file = new File(platePhotoPath);
		// The photo is attached only if its path names an existing regular file. Otherwise
		// "remarks" and "taketimes" are sent as empty strings.
		if (file != null && file.isFile()) {
			multipartBeanList.add(new MultipartBean("files", file));
			imageNameBuilder.append(getString(R.string.platePhoto));
			takeTimeBuilder.append(plateCurrentTime);
		}
		
		remarks.put("remarks", imageNameBuilder.toString());// 照片说明
		remarks.put("taketimes", takeTimeBuilder.toString());// 车牌拍照时间
		
		illegalCollectionImageBeanList.clear();
		IllegalCollectionImageBean illegalCollectionImageBean = new IllegalCollectionImageBean();
		illegalCollectionImageBean.setIllegalCollectionBean(illegalCollectionBean);
		// The single image entry has type 1 and carries the plate photo's path, label and capture
		// time.
		illegalCollectionImageBean.setType(1);
		illegalCollectionImageBean.setPath(platePhotoPath);
		illegalCollectionImageBean.setImageName(getString(R.string.platePhoto));
		illegalCollectionImageBean.setCreatTime(plateCurrentTime);
		illegalCollectionImageBeanList.add(illegalCollectionImageBean);
		illegalCollectionBean.setImagePathList(illegalCollectionImageBeanList);

		// 未勾选自动定位时保存当前地址
		boolean locationNotify = cb_location.isChecked();
		// This saved address is what applyLocationAddress restores when the checkbox is off, both
		// in onViewCreated and on unchecking.
		if (!locationNotify) {
			SharedPrefsUtil.saveLocationAddress(mContext, new LocationAddress(currentLatLng.latitude, currentLatLng.longitude, section.name, address), "location_address_entry");
		}
		// Only network types 3 and 4 from AppUtils.getNetworkType offer the upload dialog; any
		// other value goes straight to the cache dialog.
		switch (AppUtils.getNetworkType((Context) mContext)) {
			case 3:
			case 4:
				MapUploadDialog mapUploadDialog = new MapUploadDialog(mContext, remarks, multipartBeanList) {
					@Override
					protected void onUpload(MapUploadDialog dialog, Map<String, RequestBody> remarks, List<MultipartBody.Part> photos) {
						// Posts to the url chosen in onViewCreated; the request runs on the io
						// scheduler and results arrive on the main thread.
						uploadSubscription = illegalCollectApi.uploadParkIllegal(url, remarks, photos).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<String>>() {
							@Override
							public void onNext(HttpResult<String> result) {
								handleResult(result);
							}

							@Override
							public void onCompleted() {
								dialog.cancel();
							}

							@Override
							public void onError(Throwable e) {
								dialog.cancel();
								showToastResId(R.string.commitError);
								saveToCache(illegalCollectionBean,illegalCollectionImageBeanList);
								Logger.error(e);
							}

							private void handleResult(HttpResult<String> result) {
								if (result == null) {
									return;
								}
								// On code 0 the form is reset and "CARINFO_COLLECTED" is
								// broadcast. Other codes only show the server message, and the
								// dialog is then closed by onCompleted.
								if (result.code == 0) {
									showToastResId(R.string.commitSuccess);
									dialog.cancel();

									sendLocalBroadcast(new Intent("CARINFO_COLLECTED"));
									resetForm();
								} else {
									showToast(result.msg);
								}
							}
						});
					}
				};
				mapUploadDialog.show();
				break;
			default:
				saveToCache(illegalCollectionBean,illegalCollectionImageBeanList);
				break;
		}
	}
	/**
	 * In CacheDialog, onCancel saves the record to the local LitePal store, while onConfirm runs
	 * the whole submit again, including the network-type check.
	 */
	private void saveToCache(IllegalCollectionBean bean, List<IllegalCollectionImageBean> imgList) {
		CacheDialog cacheDialog = new CacheDialog(mContext);
		cacheDialog.setListener(new CacheDialog.CacheActionListener() {
			@Override
			public void onCancel(CacheDialog dialog) {
				// Image rows are saved before the bean. The form is reset and
				// "SAVE_ILLEGAL_COLLECTION_CACHE" broadcast only when bean.save() returns true.
				LitePal.saveAll(imgList);//保存图片路径
				if (bean.save()) {//保存本体
					resetForm();
					showToast("保存数据成功");
					sendLocalBroadcast(new Intent("SAVE_ILLEGAL_COLLECTION_CACHE"));
				}
			}

			@Override
			public void onConfirm(CacheDialog dialog) {
				submitIllegalCollection();
			}
		});
		cacheDialog.show();
	}

	/**
	 * Clears plate state and, in automatic mode, the location. When the head section is made up or
	 * the list is empty, the road list is cleared and fetched again, or the error view is shown
	 * while offline.
	 */
	private void resetForm() {
		et_plateNum.setText("");

		carColor = null;
		platePhotoPath = null;
		plateCurrentTime = null;
		tv_plate.setVisibility(View.VISIBLE);
		iv_plate.setImageDrawable(null);
		iv_plate.setVisibility(View.GONE);
		tv_confirm.setEnabled(false);

		resetLocationFields();
		if (isFirstSectionNew()) {
			commonBeans.clear();

			if (checkNetwork()) {
				showProgressDialog();
				loadSections();
			} else {
				sv_root.setVisibility(View.INVISIBLE);
				mLoadingView.showError();
			}
		}
	}

	/**
	 * In manual mode the address and coordinates are kept, so the next record reuses the same
	 * place.
	 */
	private void resetLocationFields() {
		if (cb_location.isChecked()) {
			et_address.setText("");
			tv_section.setText("");
			currentLatLng = null;
			mapLocation = null;
			locationService.startLocation();
		}
	}

	/**
	 * Also true for a null or empty list, which makes resetForm reload the roads in that case.
	 */
	private boolean isFirstSectionNew() {
		return (commonBeans == null || commonBeans.isEmpty()) || commonBeans.get(0).id == 0;
	}
	
}
