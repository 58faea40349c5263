/*
 * Drives the single-screen form for collecting an illegal-parking, car-lock or U-turn violation,
 * with the variant chosen by the integer type passed to start(). Two photos are required, a
 * violation photo and a plate photo, and up to MAX_PHOTOS extra photos are optional; the plate
 * text, address, location and road section are also collected. Location comes either from a
 * one-shot GPS fix or from a manually picked or remembered address, depending on a toggle stored
 * in shared preferences. Once both the road list and a street name are known, matchSection links
 * them, which in turn triggers the plate history and repeat-collection checks. refreshConfirmState
 * gates submission, and commitCollect builds form fields and multipart files for an upload dialog,
 * then resets the form when the server reports success.
 */
package com.tornerel.trafficpolice.ui.collection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.AccidentService;
import app.api.IllegalCollectApi;
import app.api.IllegalParkApi;
import app.api.LocationHelper;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.Logger;
import app.util.PhoneUtils;
import app.util.SharedPrefsUtil;

import binding.EditTextChangeSource;
import binding.PlateTransformationMethod;
import binding.ViewClickSource;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.BanbreakQueryRecord;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.RepeatCollect;
import com.tornerel.trafficpolice.dialog.BanBreakCollectedDialog;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.dialog.ReCollectDialog;
import com.tornerel.trafficpolice.dialog.SecondRoadDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.BanBreakDetailActivity;
import com.tornerel.trafficpolice.ui.CameraActivity;
import com.tornerel.trafficpolice.ui.HandleLocationActivity;
import com.tornerel.trafficpolice.ui.LocationSearchActivity;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.ui.cartypezhangpu.CarTypeSearchActivity;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ToastUtil;
import com.tornerel.trafficpolice.widget.carkeyboard.CarKeyBordLayout;
import com.google.gson.Gson;

import rx.Subscriber;
import rx.Subscription;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

/** 乱停违法采集、锁车违法采集、掉头违法采集 */
@PageConfig(priority = R.layout.activity_parkedcollect)
public class ParkedCollectActivity extends BaseToolbarActivity {
	
	/**
	 * Each request code routes one onActivityResult branch, so every value must stay distinct;
	 * REQUEST_PHOTO gives the violation photo and REQUEST_PHOTO_MORE gives the extra photos.
	 */
	public static final int REQUEST_PHOTO = 1;
	private static final int REQUEST_PHOTO_MORE = 2;
	public static final int REQUEST_SEARCH = 4;
	public static final int REQUEST_CAR_TYPE = 8;
	private static final int REQUESTCODE_PLATE = 3;
	private static final int REQUESTCODE_HANDLE = 5;
	private static final int REQUESTCODE_PLATE_NEW=6;
	private static final int REQUESTCODE_CAR_NUM=7;

	/**
	 * Upper bound for morePhotos; once it is reached, the add-photo view rl_photos is hidden.
	 */
	private static final int MAX_PHOTOS = 30;
	
	private static final String TAG = "ParkedCollectActivity";
	
	@FieldOption(required = true)
	private View iv_return, rl_photos, tv_confirm;
	@FieldOption
	private EditText et_plateNum, et_address,et_addressRemark;
	@FieldOption
	private TextView tv_handle;
	@FieldOption(required = true)
	private TextView tv_accident, tv_plate, tv_scanPlate, tv_section,tv_car_type;

	@FieldOption(required = true)
	private ImageView iv_parked, iv_plate;
	@FieldOption
	private TextView tv_title;
	@FieldOption(required = true)
	private TextView tv_menu, tv_tag;
	@FieldOption(required = true)
	private ImageView iv_menu;
	@FieldOption
	private GridLayout gl_photos;
	@FieldOption
	private ScrollView sv_root;
	@FieldOption
	private LoadingView mLoadingView;
	@FieldOption
	private ConstraintLayout cl_car_type;
	@FieldOption
	private CarKeyBordLayout cl_car_palate_keyboard;
	
	/**
	 * Last seen bottom of the visible window frame, so the root view is resized only when that
	 * bottom actually changes.
	 */
	private int mLastHeight;
	
	String title;
	private String url, offonKey, lastKey;
	private LocationHelper locationService;
	private Subscription clickSubscription;
	private Subscription roadSubscription;
	/**
	 * Either path may be null when that photo is missing or was deleted. After plate recognition
	 * succeeds, platePhotoPath can hold the returned cutImageUrl instead of a local file.
	 */
	private String platePhotoPath, parkedPhotoPath;
	private String carColor;
	private LatLng currentLatLng;
	/**
	 * Sent as the isManualPos form field: 0 after an automatic GPS fix, 1 after applying a
	 * manually chosen or remembered address.
	 */
	private int isManualPos = 0;

	private IllegalParkApi mCollectService;
	private IllegalCollectApi collectUploadService;
	private CollectionFactory collectionImpl;
	/**
	 * Road sections from the server. Index 0 may hold a placeholder with id 0 that matchSection
	 * creates for an unmatched street name.
	 */
	private List<CommonBean> commonBeans;
	private CommonBean section,carType;
	/**
	 * Drive refreshConfirmState: isPlateEdited means the plate text passes PhoneUtils.isCarNo, and
	 * isAddressEdited means the trimmed address is non-empty.
	 */
	private boolean isPlateEdited, isAddressEdited;
	private int parkedType = 1;
	/**
	 * Parallel lists with the newest photo at index 0. They must always be inserted into and
	 * removed from at the same index so each photo keeps its own capture time.
	 */
	private ArrayList<String> morePhotos = new ArrayList<String>(), morePhotoTakeTimes = new ArrayList<String>();
	private String parkedCurrentTime, plateCurrentTime;
	private String mapLocation;
	private int imageWidth, imgCornner;
    private String listCode,menuCode;
	private AccidentService service;
	/**
	 * Packs the extras that initData reads back under the same keys: "type", "name", "listCode"
	 * and "menuCode".
	 */
	public static void start(Context context, String title, int parkedType,String listCode,String menuCode) {
		Intent intent = new Intent(context, ParkedCollectActivity.class);
		intent.putExtra("type", parkedType);
		intent.putExtra("name", title);
		intent.putExtra("listCode", listCode);
		intent.putExtra("menuCode", menuCode);
		context.startActivity(intent);
	}

	/**
	 * Reads the launch extras, keeping parkedType at 1 when "type" is absent, and creates the API
	 * services, a one-shot location client and the per-type CollectionFactory whose config
	 * initAfterViews uses.
	 */
	@Override
	protected void initData(Bundle savedInstanceState) {
		parkedType = getIntent().getIntExtra("type", parkedType);
		title = getIntent().getStringExtra("name");
		listCode=getIntent().getStringExtra("listCode");
		menuCode=getIntent().getStringExtra("menuCode");
		imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
		imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
		mCollectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
		collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
		service = HttpFactory.getInstance(app).create(AccidentService.class);
		locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
		collectionImpl = new CollectionFactory(parkedType);
	}

	/**
	 * Wires views: the keyboard-aware resize, the throttled handle-location click, the photo grid
	 * preview, the custom plate keyboard, the debounced plate validation, the address watcher and
	 * the org-based car type row.
	 */
	@Override
	protected void bindViews(View view) {
		iv_menu.setImageResource(R.mipmap.ic_list);
		iv_menu.setVisibility(View.GONE);
		tv_title.setText(title);
		tv_menu.setText(R.string.collect_location);
		tv_menu.setTextColor(ContextCompat.getColor(this, R.color.white));
		tv_menu.setTextSize(13.0f);
		
		final View decorView = getWindow().getDecorView();
		
		// Sets the content view's height to the visible frame bottom minus its top, so the form
		// stays above the soft keyboard. For example, a bottom of 1200 px and a view top of 200 px
		// gives a height of 1000 px.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				decorView.getWindowVisibleDisplayFrame(rect);
				
				if (mLastHeight != rect.bottom) {
					mLastHeight = rect.bottom;
					ViewGroup.LayoutParams params = view.getLayoutParams();
					params.height = rect.bottom - view.getTop();
					view.setLayoutParams(params);
				}
			}
		});
		
		ViewClickSource source = new ViewClickSource();
		source.bind(tv_handle);
		// throttleFirst passes the first click and drops any further clicks within one second, so
		// a double tap opens HandleLocationActivity only once.
		clickSubscription = rx.Observable.create(source).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(new rx.functions.Action1<View>() {
			
			@Override
			public void call(View v) {
				switch (v.getId()) {
					case R.id.tv_handle:
						HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
						break;
	
					default:
						break;
				}
			}
		});
		
		gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				// Grid positions are offset by two from the extra photos, matching
				// addViewAtIndexTwo and the i + 2 child index used on delete. For example, with
				// both main photos present, tapping position 2 becomes 0, then +1 +1 = 2, which is
				// the first extra photo in [parked, plate, extras...].
				int index = 0;
			    position = position - 2;
				ArrayList<String> list = new ArrayList<String>();
				if (parkedPhotoPath != null) {
					list.add(parkedPhotoPath);
					position++;
				}
				if (platePhotoPath != null) {
					list.add(platePhotoPath);
					position++;
				}
				list.addAll(morePhotos);
				index = position;
				PhotoPreviewActivity.launchFromContext(mContext, list, index);
				
			}
		});
		
		setupPlateInput();
		
		EditTextChangeSource plateSource = new EditTextChangeSource();
		plateSource.bind(et_plateNum);
		// The plate check runs only after typing has paused for one second, and on the main thread
		// because it updates views and may start a network query through checkPlateBanbreak.
		rx.Observable.create(plateSource).debounce(1000L, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
			
			@Override
			public void onNext(String text) {
				// Validates the trimmed, upper-cased text, which is the same form
				// checkPlateBanbreak and commitCollect send.
				isPlateEdited = PhoneUtils.isCarNo(text.trim().toUpperCase());
				et_plateNum.setSelected(isPlateEdited);
				refreshConfirmState();
				checkPlateBanbreak();
			}
			
			@Override
			public void onError(Throwable e) {
			}
			
			@Override
			public void onCompleted() {
			}
		});
		
		et_address.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
				et_address.setSelected(isAddressEdited);
				refreshConfirmState();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
		
		// The car type row is shown only for accounts whose orgCode equals "ZPJJ". commitCollect
		// then requires a car type whenever the row is visible.
		if(AccountManager.getInstance().getAccount()==null||!AccountManager.getInstance().getAccount().orgCode.equals("ZPJJ"))
		{
			cl_car_type.setVisibility(View.GONE);
		}else {
			cl_car_type.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs after the views exist: it loads per-type keys from the collection config, installs the
	 * location callback, applies the stored locate toggle, and starts the road list load and the
	 * location request when the network is available.
	 */
	@Override
	protected void initAfterViews(Bundle savedInstanceState) {
		url = collectionImpl.config.getSaveUrl();
		offonKey = collectionImpl.config.getHandleKey();
		lastKey = collectionImpl.config.getAddressKey();
		// Replaces the intent title set in bindViews with the config's title resource, so this
		// later call decides what is shown.
		tv_title.setText(collectionImpl.config.getTitleRes());
		
		
		locationService.setLocationListener(new AMapLocationListener() {
			
			@Override
			public void onLocationChanged(AMapLocation aMapLocation) {
				if (isFinishing()) {
					return;
				}
				dismissProgressDialog();
				
				// While automatic location is off, the manual address and position are kept.
				if (!isAutoLocate()) {
					return;
				}
				
				if (aMapLocation == null) {
					showShortToastRes(R.string.refreshLocationError);
					return;
				}
				
				// Error code 0 means a valid fix. The street name goes to mapLocation for section
				// matching, and the full address fills the address field, which in turn updates
				// isAddressEdited through its watcher.
				if (aMapLocation.getErrorCode() == 0) {
					currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
					mapLocation = LocationHelper.getStreet(aMapLocation);
					et_address.setText(LocationHelper.getAddress(aMapLocation));
					et_address.setSelection(et_address.getText().length());
					matchSection();
					refreshConfirmState();
					isManualPos = 0;
					
				} else {
					showShortToastRes(R.string.refreshLocationError);
				}
			}
		});
		// Defaults to true, so a fresh install starts in automatic location mode.
		boolean offon = (Boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
		updateLocateToggle(offon);
		mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
			
			@Override
			public void onRetry() {
				if (checkNetworkAvailable()) {
					mLoadingView.showLoading();
					loadRoadList();
					locationService.startLocation();
				}
				
			}
		});
		
		// The road list request and the location request run in parallel. Whichever finishes
		// second completes the section match, because matchSection returns early until both
		// commonBeans and mapLocation are set.
		if (checkNetworkAvailable()) {
			loadRoadList();
			locationService.startLocation();
		} else {
			mLoadingView.showError();
		}
	}
	
	/**
	 * Links the located street name to a road section. An exact name match selects that section.
	 * Otherwise a placeholder with id 0 is put at the front of the list and selected, so
	 * commitCollect sends its roadName. The second-road dialog may then follow, and the plate and
	 * repeat checks run only for a real match.
	 */
	private void matchSection() {
		if (commonBeans == null || TextUtils.isEmpty(mapLocation)) {
			return;
		}
		
		boolean isMatched = false;
		for (CommonBean common : commonBeans) {
			if (mapLocation.equals(common.name)) {
				isMatched = true;
				section = common;
				tv_section.setText(common.name);
				break;
			}
		}
		
		if (!isMatched) {
			CommonBean common = new CommonBean();
			common.id = 0;
			common.name = mapLocation;
			// The placeholder goes at index 0 because removeNewSectionPlaceholder and
			// isSectionListEmpty look only at the first element to detect it.
			commonBeans.add(0, common);
			section = common;
			tv_section.setText(common.name);
		}
		showSecondRoadDialog();
		if (isMatched) {
			checkRepeatCollect();
			checkPlateBanbreak();
		}
	}

	/**
	 * Routes all clickable views. Preview clicks build the same ordered list [parked, plate,
	 * extras] used by the grid so that index positions stay consistent.
	 */
	@Override
	public void onClick(View v) {
		int photoIndex = 0;
		
		switch (v.getId()) {
		case R.id.iv_parked:
			// 违停抓拍照片
			if (parkedPhotoPath != null) {
				int size = morePhotos.size() + 2;
				ArrayList<String> list = new ArrayList<>(size);
				list.add(parkedPhotoPath);
				if (platePhotoPath != null) {
					list.add(platePhotoPath);
				}
				if (!morePhotos.isEmpty()) {
					list.addAll(morePhotos);
				}
				PhotoPreviewActivity.launchFromContext(mContext, list, 0);
			}
			break;
			
		case R.id.iv_plate:
			// 车牌抓拍照片
			if (platePhotoPath != null) {
				int size = morePhotos.size() + 2;
				ArrayList<String> list = new ArrayList<>(size);
				if (parkedPhotoPath != null) {
					list.add(parkedPhotoPath);
					// The plate photo sits at index 1 only when a violation photo precedes it;
					// otherwise it is at index 0.
					photoIndex = 1;
				}
				list.add(platePhotoPath);
				if (!morePhotos.isEmpty()) {
					list.addAll(morePhotos);
				}
				PhotoPreviewActivity.launchFromContext(mContext, list, photoIndex);
			}
			break;
			
		case R.id.iv_return:
			// 点击返回箭头
			if (!TextUtils.isEmpty(et_plateNum.getText()) 
					|| !TextUtils.isEmpty(platePhotoPath) 
					|| !TextUtils.isEmpty(parkedPhotoPath)) {
				// 采集了数据
				showExitConfirm();
			} else {
				finish();
			}
			break;
			
		case R.id.rl_photos:
			// 摄像头被按下
			CameraActivity.start(mContext, REQUEST_PHOTO_MORE);
			break;
			
		case R.id.tv_accident:
			// 摄像头被按下
			CameraActivity.start(mContext, REQUEST_PHOTO);;
			break;
			
		case R.id.tv_car_type:
			CarTypeSearchActivity.start(mContext, REQUEST_CAR_TYPE);
			break;
			
		case R.id.tv_confirm:
			// 提交
			if (refreshConfirmState()) {
				if (checkNetworkAvailable()) {
					commitCollect();
				}
			}
			break;
			
		case R.id.tv_menu:
			// 定位按键被按下
			boolean offon = !(Boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
			SharedPrefsUtil.putValue(mContext, offonKey, offon);
			updateLocateToggle(offon);
			if (offon) {
				relocate();
			}
			break;
			
		case R.id.tv_section:
			// 道路被按下
			openSectionPicker();
			break;
			
		case R.id.tv_scanPlate:
			ScanActivity.start(mContext, 1, false, REQUESTCODE_PLATE);
			break;
		case R.id.tv_plate:
			// 号牌拍摄
			CameraActivity.start(mContext, REQUESTCODE_PLATE_NEW);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected String[] getBroadcastActions() {
		// Registers for the delete broadcast sent when a photo is removed from the preview screen.
		return new String[]{ "PHOTO_PREVIEW_DELETE" };
	}
	
	@Override
	protected void onBroadcastReceived(String action, Intent intent) {
		if ("PHOTO_PREVIEW_DELETE".equals(action)) {
			String photoPath = intent.getStringExtra("photoPath");
			if (photoPath == null) {
				return;
			}
			// Removing the plate photo also drops carColor, because that color came from
			// recognizing the same image.
			if (photoPath.equals(platePhotoPath)) {
				platePhotoPath = null;
				plateCurrentTime = null;
				tv_plate.setVisibility(View.VISIBLE);
				iv_plate.setImageDrawable(null);
				iv_plate.setVisibility(View.GONE);
				carColor = null;
				refreshConfirmState();
			} else if (photoPath.equals(parkedPhotoPath)) {
				parkedPhotoPath = null;
				parkedCurrentTime = null;
				tv_accident.setVisibility(View.VISIBLE);
				iv_parked.setImageDrawable(null);
				iv_parked.setVisibility(View.GONE);
				refreshConfirmState();
			} else {
				// Only the first matching extra photo is removed, searching from the end. Its grid
				// child sits at i + 2, and the last grid child is never removed here.
				for (int i = morePhotos.size() - 1; i >= 0; i--) {
					if (photoPath.equals(morePhotos.get(i))) {
						morePhotos.remove(i);
						morePhotoTakeTimes.remove(i);
						int childIndex = i + 2;
						if (childIndex < gl_photos.getChildCount() - 1) {
							gl_photos.removeViewAt(childIndex);
						}
						
						// After any removal the count is below MAX_PHOTOS, so the add-photo view
						// is shown again.
						if (morePhotos.size() < MAX_PHOTOS) {
							rl_photos.setVisibility(View.VISIBLE);
						}
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result or missing data leaves the form unchanged for every request code.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		
		String photoPath;
		switch (requestCode) {
		case REQUEST_PHOTO:
			photoPath = data.getStringExtra("photoPath");
			if (photoPath == null) {
				return;
			}
			parkedPhotoPath = photoPath;
			// The capture time is taken when the result arrives and is later sent in the
			// comma-separated taketimes field.
			parkedCurrentTime = DateUtils.getCurrentDateTime();
			tv_accident.setVisibility(View.GONE);
			iv_parked.setVisibility(View.VISIBLE);
			Glide.with(mContext).load(parkedPhotoPath).fitCenter()
			.override(imageWidth, imageWidth).transform(new BitmapTransformation[] { new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner) })
					.into(iv_parked);
			refreshConfirmState();
			// Plate recognition is attempted on the violation photo only when the network is
			// available. On success it may fill the plate photo and text.
			if(AppUtils.isNetworkAvailable(mContext)){
				uploadPlatePhoto(parkedPhotoPath);
			}
			
			break;
			
		case REQUESTCODE_PLATE:
			// Result from the scan screen: the plate image path, recognized plate and color. A
			// plate text that fails isCarNo is cleared and a toast is shown, but the photo is
			// still kept.
			IdentifyResult result= (IdentifyResult) data.getSerializableExtra("IdentifyResult");
			platePhotoPath	= data.getStringExtra("photoPath");
			plateCurrentTime = DateUtils.getCurrentDateTime();
			carColor=result.color;
			if(PhoneUtils.isCarNo(result.carNo)){
				et_plateNum.setText(result.carNo);
				et_plateNum.setSelection(et_plateNum.getText().length());
			}else{
				et_plateNum.setText("");
				ToastUtil.show(mContext);
			}
			tv_plate.setVisibility(View.GONE);
			iv_plate.setVisibility(View.VISIBLE);
			Glide.with(mContext).load(platePhotoPath).fitCenter().override(imageWidth, imageWidth)
					.transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
					.into(iv_plate);
			refreshConfirmState();
			break;
			
		case REQUESTCODE_PLATE_NEW:
			// Plain plate photo: no recognition runs here, so the plate text and carColor stay as
			// they were.
			platePhotoPath = data.getStringExtra("photoPath");
			plateCurrentTime = DateUtils.getCurrentDateTime();
			tv_plate.setVisibility(View.GONE);
			iv_plate.setVisibility(View.VISIBLE);
			Glide.with(mContext).load(platePhotoPath).fitCenter().override(imageWidth, imageWidth)
					.transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
					.into(iv_plate);
			refreshConfirmState();
			break;
		
		case REQUEST_SEARCH:
			CommonBean sec = (CommonBean) data.getSerializableExtra("commonBean");
			if (sec == null) {
				return;
			}
			// A section picked from the search list. Both server checks are run again because they
			// depend on section.id.
			section = sec;
			tv_section.setText(sec.name);
			refreshConfirmState();
			checkPlateBanbreak();
			checkRepeatCollect();
			break;
		case REQUESTCODE_HANDLE:
			LocationAddress address = (LocationAddress) data.getSerializableExtra("locationAddress");
			applyLocationAddress(address);
			isManualPos = 1;
			break;
			
		case REQUEST_PHOTO_MORE:
			photoPath = data.getStringExtra("photoPath");
			if (photoPath == null) {
				return;
			}
			// Inserted at index 0 in both lists, and its grid view at index two, so the newest
			// extra photo appears first.
			morePhotos.add(0, photoPath);
			morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());
			
			View childView = mInflater.inflate(R.layout.public_morephoto_collect, null);
			ImageView imageView = (ImageView) childView.findViewById(R.id.iv_more);
			
			Glide.with(mContext).load(photoPath).fitCenter().override(imageWidth, imageWidth)
			.transform(new BitmapTransformation[] { new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner) })
					.into(imageView);
			gl_photos.addViewAtIndexTwo(childView);
			
			rl_photos.setVisibility(morePhotos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
			break;
		case REQUEST_CAR_TYPE: {
			CommonBean carType = (CommonBean) data.getSerializableExtra("commonBean");
			if (carType == null) {
				return;
			}
			this.carType=carType;
			tv_car_type.setText(carType.name);
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the custom plate keyboard, then asks for confirmation if any plate
		// text or photo has been collected.
		if (cl_car_palate_keyboard.getVisibility() == View.VISIBLE) {
			cl_car_palate_keyboard.setVisibility(View.GONE);
			return;
		}
		if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath)
				&& TextUtils.isEmpty(parkedPhotoPath)) {
			super.onBackPressed();
		} else {
			showExitConfirm();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases the location client and both subscriptions before the activity goes away. The
		// plate debounce and the network check calls are not tracked here.
		if (locationService != null) {
			locationService.destroy();
		}
		if (roadSubscription != null) {
			roadSubscription.unsubscribe();
		}
		if (clickSubscription != null) {
			clickSubscription.unsubscribe();
		}
		
		super.onDestroy();
	}
	
	/**设置号牌输入键盘*/
	private void setupPlateInput() {
		// Attaches the custom plate keyboard and stops the system soft keyboard from showing on
		// focus. Below API 21 this is done through reflection, and any failure is ignored.
		cl_car_palate_keyboard.bindEditText((ClearEditText) et_plateNum);
		
		if (Build.VERSION.SDK_INT >= 21) {
			et_plateNum.setShowSoftInputOnFocus(false);
		} else {
			try {
				final Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
				method.setAccessible(true);
				method.invoke(et_plateNum, false);
			} catch (final Exception e) {
				// ignore
			}
		}
		et_plateNum.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus shows the custom keyboard and hides the system one; losing focus hides the
				// custom keyboard.
				if(hasFocus){
					cl_car_palate_keyboard.setVisibility(View.VISIBLE);
					AppUtils.hideKeyboard(et_plateNum);

				}else{
					cl_car_palate_keyboard.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/** 填入定位结果 */
	private void applyLocationAddress(LocationAddress address) {
		// Applies a manual or remembered address. It drops any earlier placeholder section first,
		// so matchSection can match or add a placeholder for the new street name without stacking
		// placeholders. A null address changes nothing.
		if (address == null) {
			return;
		}
		removeNewSectionPlaceholder();
		currentLatLng = address.latLng.toGaodeLatLng();
		mapLocation = address.section;
		et_address.setText(address.address);
		et_address.setSelection(et_address.getText().length());
		matchSection();
		refreshConfirmState();
		isManualPos = 1;
	}
	
	/**
	 * Submission needs all five of: a valid plate, a non-empty address, both main photos and a
	 * selected section. Location and car type are checked later in commitCollect.
	 */
	private boolean refreshConfirmState() {
		boolean enabled = isPlateEdited && isAddressEdited && platePhotoPath != null
				&& parkedPhotoPath != null && section != null;
		tv_confirm.setEnabled(enabled);
		return enabled;
	}

	/** 加载路段列表 */
	private void loadRoadList() {
		// Cancels any earlier load so that only the latest response fills commonBeans.
		if (roadSubscription != null) {
			roadSubscription.unsubscribe();
		}
		roadSubscription = mCollectService.getRoadList().subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<List<CommonBean>>>() {
					
					@Override
					public void onNext(HttpResult<List<CommonBean>> result) {
						handleRoadResult(result);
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
					
					private void handleRoadResult(HttpResult<List<CommonBean>> result) {
						if (result == null) {
							mLoadingView.showError();
							return;
						}
						// Code 0 with data shows the form and then matches the section, because a
						// location may already be waiting in mapLocation.
						if (result.code == 0 && result.data != null) {
							sv_root.setVisibility(View.VISIBLE);
							mLoadingView.setVisibility(View.GONE);
							commonBeans = result.data;
							matchSection();
						} else {
							mLoadingView.showError();
							showShortToast(result.msg);
						}
					}
				});
	}

	/** 打开路段选择页面 */
	private void openSectionPicker() {
		// Does nothing until the road list has loaded. The cast assumes the list object is an
		// ArrayList.
		if (commonBeans == null || commonBeans.isEmpty()) {
			return;
		}
		ArrayList<CommonBean> sections = (ArrayList<CommonBean>) commonBeans;
		String current = tv_section.getText().toString();
		LocationSearchActivity.launch(mContext, sections, current, REQUEST_SEARCH);
	}
	
	/** 二次确认路段 */
	private void showSecondRoadDialog() {
		// Asks for a second confirmation of the road, only for accounts whose orgCode is "SSJJ"
		// and whose secRoadStatus is "1".
		Account account = AccountManager.getInstance().getAccount();
		if (account == null) {
			return;
		}
		
		if (!"SSJJ".equals(account.orgCode) || !account.secRoadStatus.equals("1")) {
			return;
		}
		
		if (commonBeans == null || commonBeans.isEmpty()) {
			return;
		}
		
		ArrayList<CommonBean> sections = (ArrayList<CommonBean>) commonBeans;
		String current = tv_section.getText().toString();
		SecondRoadDialog dialog = new SecondRoadDialog(mContext, sections, current);
		dialog.setListener(new SecondRoadDialog.RoadSelectListener() {
			
			@Override
			public void onRoadSelected(CommonBean section2) {
				// A road from the dialog is accepted only if the list contains an equal element,
				// and the list's own instance is stored as the section.
				if (commonBeans.contains(section2)) {
					section = commonBeans.get(commonBeans.indexOf(section2));
					tv_section.setText(section2.name);
				}
			}
			
			@Override
			public void onRoadSelectError(String msg) {
				showShortToast(msg);
			}
		});
		dialog.show();
	}
	
	/** 重新定位 */
	private void relocate() {
		// Clears the location-derived state before a new fix, so currentLatLng stays null, and
		// submission is refused, until the callback fires.
		if (checkNetworkAvailable()) {
			removeNewSectionPlaceholder();
			showProgressDialog();
			et_address.setText("");
			tv_section.setText("");
			currentLatLng = null;
			locationService.startLocation();
			refreshConfirmState();
		}
	}
	
	/**
	 * Queries the server for earlier records of this plate on this section and type. It runs only
	 * with a valid plate and a chosen section, so calls made before both are known return early.
	 */
	private void checkPlateBanbreak() {
		String plateNum = et_plateNum.getText().toString().trim().toUpperCase();
		if (!isPlateEdited || section == null || !PhoneUtils.isCarNo(plateNum)) {
			return;
		}
		
		mCollectService.queryParkCarNoRecord(plateNum, section.id,parkedType).subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<BanbreakQueryRecord>>() {
					
					@Override
					public void onNext(HttpResult<BanbreakQueryRecord> result) {
						handleBanbreakResult(result);
					}
					
					@Override
					public void onStart() {
						showProgressDialog();
					}
					
					@Override
					public void onCompleted() {
						dismissProgressDialog();
					}
					
					@Override
					public void onError(Throwable e) {
						dismissProgressDialog();
					}
					
					private void handleBanbreakResult(HttpResult<BanbreakQueryRecord> result) {
						// Only codes 110 and 1 open the dialog. Any other code, or a null result,
						// is ignored.
						if (result == null || (result.code != 110 && result.code != 1)) {
							return;
						}
						dismissProgressDialog();
						showBanbreakDialog(result.data.deckCarNo, result.data.syleTo,result.code);
					}
				});
	}
	
	/**
	 * On confirm, code 110 clears the form for a new entry while code 1 keeps it; cancel leaves
	 * the screen; choosing a record opens its detail page.
	 */
	private void showBanbreakDialog(String plateNum, List<BanbreakQueryRecord.SyleTo> syleTo, final int code) {
		// 显示封盘对话框
		BanBreakCollectedDialog dialog = new BanBreakCollectedDialog(mContext, plateNum, syleTo,code);
		dialog.setListener(new BanBreakCollectedDialog.ActionListener() {
			
			@Override
			public void onConfirm() {
				if (code == 110) {
					resetForm();
				}
			}
			
			@Override
			public void onCancel() {
				finish();
			}
			
			@Override
			public void onRecordSelected(int recordIndex) {
				BanBreakDetailActivity.start(mContext, recordIndex);
			}
		});
		dialog.show();
	}

	/** 清除新路段占位数据 */
	private void removeNewSectionPlaceholder() {
		// Removes only a front element whose id is 0, the placeholder made by matchSection; real
		// sections stay.
		if (commonBeans == null || commonBeans.isEmpty()) {
			return;
		}
		CommonBean first = commonBeans.get(0);
		if (first.id == 0) {
			// 清掉占位数据
			Logger.log("remove new...");
			commonBeans.remove(0);
		}
	}
	
	private void showExitConfirm() {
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

	/**提交采集*/
	private void commitCollect() {
		// Runs a series of checks before building the upload: menu permission, the device-number
		// flag for "ZPJJ" accounts, a known location, a car type when that row is shown, and the
		// network type.
		if (!AccountManager.getInstance().checkPermission(this,menuCode)){
			return;
		}



		if (AccountManager.getInstance().getAccount() != null && "ZPJJ".equals(AccountManager.getInstance().getAccount().orgCode) && !AccountManager.getInstance().getAccount().checkCollect) {
			showShortToast("未配置设备编号");
			return;
		}

		if (currentLatLng == null) {
			showShortToast("请重新定位");
			return;
		}
		if(cl_car_type.getVisibility()==View.VISIBLE&&carType==null)
		{
			showShortToast("请选择车辆类型");
			return;
		}
		// Type 0 stops the submission. Types 1, 2, 5, 6 and any unlisted value show a warning but
		// still submit, with 1, 2, 5 and 6 falling through to the break. Types 3 and 4 submit
		// without a message.
		switch (AppUtils.getNetworkType(mContext)) {
			case 0:
				showShortToastRes(R.string.loadNetworkError);
				return;
			case 1:
			case 2:
			case 5:
			case 6:
				showShortToastRes(R.string.loadNetwork4GError);
				// 无法判断也先提交
			case 3:
			case 4:
				// 有网络
				break;
			default:
				showShortToastRes(R.string.loadNetwork4GError);
				break;
		}
		long currentTime = System.currentTimeMillis();
		String plateNum = et_plateNum.getText().toString().trim().toUpperCase();
		String address = et_address.getText().toString().trim();
		String address2=et_addressRemark.getText().toString().trim();
		Map<String, String> datasMap = new HashMap<>();
		datasMap.put("roadId", String.valueOf(section.id));
		// Section id 0 marks the unmatched placeholder, so its street name is sent as roadName
		// along with the id.
		if (section.id == 0) {
			datasMap.put("roadName", section.name);
		}
		if(carType!=null)
		{
			datasMap.put("carTypeName",carType.name);
		}
		datasMap.put("carNo", plateNum);
		if (carColor != null) {
			datasMap.put("carColor", carColor);
		}
		datasMap.put("address", address);
		if(!android.text.TextUtils.isEmpty(address2))
		{
		datasMap.put("addressRemark", address2);
		}

		datasMap.put("longitude", String.valueOf(currentLatLng.longitude));
		datasMap.put("latitude", String.valueOf(currentLatLng.latitude));
		datasMap.put("type", String.valueOf(parkedType));
		datasMap.put("isManualPos", String.valueOf(isManualPos));
		
		List<MultipartBean> photos = new ArrayList<>();
		StringBuilder descs = new StringBuilder();
		StringBuilder times = new StringBuilder();
		int index = 0, max = 0;
		// A plate path that is not a local file, such as the recognized cutImageUrl, is sent as
		// the cutImageUrl and taketime fields instead of as an uploaded file.
		File plateFile = new File(platePhotoPath);
		if (plateFile != null && plateFile.isFile()) {
			photos.add(new MultipartBean("files", plateFile));
			descs.append(getString(R.string.platePhoto));
			times.append(plateCurrentTime);
			
			index++;
		}else {
			datasMap.put("cutImageUrl",platePhotoPath);
			datasMap.put("taketime",plateCurrentTime);
		}
		// remarks and taketimes are comma-separated lists in the same order as the files. For
		// example, a plate file, a violation file and two extra photos give four entries each.
		File accidentFile = new File(parkedPhotoPath);
		if (accidentFile != null && accidentFile.isFile()) {
			photos.add(new MultipartBean("files", accidentFile));
			if (index > 0) {
				descs.append(",");
				times.append(",");
			}
			index++;
			descs.append(getString(R.string.parkedPhoto));
			times.append(parkedCurrentTime);
		}
		
		max = morePhotos.size();
		if (!morePhotos.isEmpty()) {
			for(index = 0; index < max; index++){
				File photo = new File(morePhotos.get(index));
				if (photo != null && photo.isFile()) {
					photos.add(new MultipartBean("files", photo));
					descs.append(",");
					descs.append(getString(R.string.parkedMorePhoto));
					times.append(",");
					times.append(morePhotoTakeTimes.get(index));
				}
			}
		}
		
		datasMap.put("remarks", descs.toString());
		datasMap.put("taketimes", times.toString());
		
		// In manual mode the submitted location is saved under lastKey, so the next manual session
		// starts from it.
		if (!isAutoLocate()) {
			LocationAddress address2save = new LocationAddress(currentLatLng.latitude, currentLatLng.longitude, section.name, 
					address);
			SharedPrefsUtil.saveLocationAddress(mContext, address2save, lastKey);
		}
		
		Logger.d(TAG, "commitDatas: " + new Gson().toJson(datasMap));
		Logger.d(TAG, "commitDatas: " + new Gson().toJson(photos));
		
		// The dialog receives the raw map and files and passes converted request bodies to
		// onUpload. The dialog is closed on completion, on error, or on a success code.
		new MapUploadDialog(mContext, datasMap, photos) {
			
			@Override
			protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> params,
					List<MultipartBody.Part> photos) {
				collectUploadService.uploadParkIllegal(url, params, photos)
						.subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(new Subscriber<HttpResult<String>>() {
							
							@Override
							public void onNext(HttpResult<String> result) {
								handleCommitResult(result);
							}
							
							@Override
							public void onCompleted() {
								dialog.cancel();
							}
							
							@Override
							public void onError(Throwable e) {
								dialog.cancel();
								showShortToastRes(R.string.commitError);
								Logger.error(e);
							}
							
							private void handleCommitResult(HttpResult<String> result) {
								if (result == null) {
									return;
								}
								
								if (result.code == 0) {
									showShortToastRes(R.string.commitSuccess);
									sendBroadcast(new Intent("COLLECTION_SUCEESS"));
									dialog.cancel();
									
									// Along with the general success broadcast, each type sends
									// its own: 1 sends PARKED_COLLECTED, 1002 sends
									// LOCK_COLLECTED, and 1001 sends DIRECTION_COLLECTED.
									switch (parkedType) {
									case 1:
										sendBroadcast(new Intent("PARKED_COLLECTED"));
										break;
									case 1002:
										sendBroadcast(new Intent("LOCK_COLLECTED"));
										break;
									case 1001:
										sendBroadcast(new Intent("DIRECTION_COLLECTED"));
										break;
									default:
										break;
									}
									
									resetForm();
								} else {
									showShortToast(result.msg);
								}
							}
						});
			}
		}.show();
	}
	
	/** 重置表单 */
	private void resetForm() {
		// Clears the plate, photos, capture times and car type for the next entry. It also clears
		// section selection flags, starts a new location fix in automatic mode, and reloads the
		// road list if that list holds nothing real.
		et_plateNum.setText("");
		carColor = null;
		parkedPhotoPath = null;
		platePhotoPath = null;
		morePhotos.clear();
		morePhotoTakeTimes.clear();
		parkedCurrentTime = null;
		plateCurrentTime = null;
		gl_photos.recycleMiddleViews();

		tv_plate.setVisibility(View.VISIBLE);
		iv_plate.setImageDrawable(null);
		iv_plate.setVisibility(View.GONE);
		
		tv_accident.setVisibility(View.VISIBLE);
		iv_parked.setImageDrawable(null);
		iv_parked.setVisibility(View.GONE);
		
		tv_confirm.setEnabled(false);
		
		// A list that is empty or that starts with a placeholder counts as empty, so it is cleared
		// fully and reloaded below.
		if (isSectionListEmpty()) {
			commonBeans.clear();
		} else {
			// 清除已选中的标记
			for (CommonBean section : commonBeans) {
				section.isSelect = false;
			}
		}
		
		resetAddress();
		
		if(isSectionListEmpty()) {
			// 如果列表为空，则重新加载一次路段列表
			if (checkNetworkAvailable()) {
				showProgressDialog();
				loadRoadList();
			} else {
				sv_root.setVisibility(View.INVISIBLE);
				mLoadingView.showError();
			}
		}
		this.carType=null;
		tv_car_type.setText("请选择车辆类型");
	}
	
	/** 重置位置 */
	private void resetAddress() {
		// In manual mode the address and section stay as they are, so repeated collections can
		// reuse the same place.
		if (isAutoLocate()) {
			et_address.setText("");
			tv_section.setText("");
			currentLatLng = null;
			mapLocation = null;
			locationService.startLocation();
		}
	}
	
	/** 判断路段列表是否为空 */
	private boolean isSectionListEmpty() {
		// True for a null or empty list, or when the list starts with a placeholder (id 0), since
		// a placeholder alone carries no server roads.
		return commonBeans == null || commonBeans.isEmpty() 
				|| commonBeans.get(0).id == 0;
	}
	
	/**
	 * Sends the photo to the recognition service with an eight-second timeout. A success with a
	 * cutImageUrl replaces the plate photo, its time, the plate text and carColor. Errors show a
	 * timeout toast and leave the form as it was.
	 */
	private void uploadPlatePhoto(String platePhotoPath){

		if(platePhotoPath!=null){
			File descImgFile=new File(platePhotoPath);
			if(descImgFile.isFile()&&descImgFile.exists())
			{
				RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), descImgFile);
				MultipartBody.Part part= MultipartBody.Part.createFormData("file", descImgFile.getName(), requestBody);
				// The service receives a text part "1" beside the image file.
				RequestBody tag=RequestBody.create(null,"1");
				service.identifyImage(tag, part).timeout(8L, TimeUnit.SECONDS).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
							@Override
							public void onNext(HttpResult<IdentifyResult> result) {
								handleIdentifyResult(result);
							}

							@Override
							public void onStart() {
								showProgressDialog();
							}

							@Override
							public void onCompleted() {
								dismissProgressDialog();
							}

							@Override
							public void onError(Throwable e) {
								dismissProgressDialog();
								Logger.error(e);
								showShortToastRes(R.string.uploadTimeout);
							}

							private void handleIdentifyResult(HttpResult<IdentifyResult> result) {
								if (result == null){
									return;
								}
								if(result.code ==0){
									IdentifyResult identifyResult=result.data;
									if(identifyResult!=null){
										if(identifyResult.cutImageUrl!=null){
											ParkedCollectActivity.this.platePhotoPath =identifyResult.cutImageUrl;
											plateCurrentTime = DateUtils.getCurrentDateTime();

											// The recognized plate text fires the debounced plate
											// watcher, which validates it and may query the plate
											// history.
											et_plateNum.setText(identifyResult.carNo);
											carColor=identifyResult.color;
											et_plateNum.setSelection(et_plateNum.getText().length());
											tv_plate.setVisibility(View.GONE);
											iv_plate.setVisibility(View.VISIBLE);
											Glide.with(mContext).load(ParkedCollectActivity.this.platePhotoPath).fitCenter().override(imageWidth, imageWidth)
													.transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
													.into(iv_plate);
											refreshConfirmState();
										}
									}
								}
							}
						});
			}
		}

	}
	/**
	 * Asks the server whether this section was already collected. An isCollect value of 0 opens a
	 * dialog where cancel closes the screen and confirm keeps the form. The caller must ensure
	 * section is set, since section.id is read directly.
	 */
	public void checkRepeatCollect(){
		mCollectService.checkRoadCollect(String.valueOf(section.id)).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<RepeatCollect>>() {

			@Override
			public void onNext(HttpResult<RepeatCollect> result) {
				handleRepeatResult(result);
			}

			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onCompleted() {
				dismissProgressDialog();
			}

			@Override
			public void onError(Throwable e) {
				dismissProgressDialog();
			}

			private void handleRepeatResult(HttpResult<RepeatCollect> result) {
				if (result == null || (result.code != 0)) {
					return;
				}
				if(result.data!=null){
					if(result.data.getIsCollect()==0){
						ReCollectDialog reCollectDialog=new ReCollectDialog(mContext);
						reCollectDialog.setListener(new ReCollectDialog.OnCollectListener() {
							@Override
							public void onConfirm() {

							}

							@Override
							public void onCancel() {
								finish();
							}
						});
						reCollectDialog.show();
					}
				}
				dismissProgressDialog();
			}
		});
	}
	/** 是否自动定位 */
	private boolean isAutoLocate() {
		// Reads the same preference as the toggle, so it always reflects the latest tv_menu click.
		return (boolean) SharedPrefsUtil.getValue(mContext, offonKey, true);
	}
	
	/** 更新定位图标 */
	private void updateLocateToggle(boolean offon) {
		// The handle-location entry is enabled only in manual mode. Switching to manual also
		// applies the last remembered address, and the toggle icon reflects the current mode.
		tv_handle.setEnabled(! offon);
		if (tv_handle.isEnabled()) {
			tv_handle.setTextColor(getColorCompat(R.color.color_3396FC));
		}else {
			tv_handle.setTextColor(getColorCompat(R.color.color_999999));
		}

		if (!offon) {
			LocationAddress address = SharedPrefsUtil.getLocationAddress(mContext, lastKey);
			applyLocationAddress(address);
		}

		Drawable drawable;
		if (offon) {
			drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_on);
		} else {
			drawable = getResources().getDrawable(R.mipmap.ic_routine_patrol_off);
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		tv_menu.setCompoundDrawables(null, null, drawable, null);
		tv_menu.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.size_05dp));
		tv_menu.setGravity(Gravity.CENTER_VERTICAL);
	}
}
