/*
 * Static Android helpers shared across screens: soft-keyboard control, connectivity
 * classification, runtime-permission checks and requests, package version lookup, reflective view
 * injection and status-bar styling. Each method reads what it needs from the Context, Activity or
 * view passed in and keeps no state of its own. The status-bar helpers instead mark views with
 * tags (the decor view, the toolbar) so that repeated calls do not add space twice.
 * setStatusBarDarkMode chains setStatusBarColor with the two reflection-based dark-icon helpers
 * and falls back to the platform flag. Both injectViews overloads resolve ids through
 * findViewIdByName when the annotation gives none.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @description : app工具类
 */
public class AppUtils {

    /**
     * Codes returned by getNetworkType. NETWORK_NONE comes back only when there is no available
     * active network, and NETWORK_OTHER when one exists but is not classified.
     */
    public static final int NETWORK_NONE = 0; // 网络不可用
    public static final int NETWORK_2G = 1; // 2G
    public static final int NETWORK_3G = 2; // 3G
    public static final int NETWORK_4G = 3; // 4G
    public static final int NETWORK_WIFI = 4; // wifi
    public static final int NETWORK_OTHER = 5; // 未知网络

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private AppUtils() {
    }

    /**
     * 隐藏键盘
     *
     * @param activity
     */
    public static void hideKeyboard(Activity activity) {
        // Only a focused view supplies a window token to hide against, so with nothing focused the
        // call does nothing.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            // isActive() with no argument asks whether any view is active in the input method, so
            // hiding is skipped when no editor is attached.
            if (inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        }
    }

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(EditText editText) {
        if (editText == null)
            return;
        InputMethodManager inputMethodManager = (InputMethodManager) editText
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only when this particular EditText is the input method's target. HIDE_NOT_ALWAYS
        // leaves the keyboard up if it was shown with SHOW_FORCED.
        if (inputMethodManager.isActive(editText)) {
            inputMethodManager.hideSoftInputFromWindow(
                    editText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * @return 键盘是否激活
     */
    public static boolean isKeyboardActive(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Reports whether any view is active in the input method, which is not the same as the
        // keyboard window being visible.
        return inputManager.isActive();
    }

    /**
     * 显示键盘
     *
     * @param activity
     */
    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The keyboard is shown only when the focused view is the input method's target.
            if (inputManager.isActive(view)) {
                // SHOW_IMPLICIT marks the request as not explicitly made by the user.
                inputManager.showSoftInput(view,
                        InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * @return 当前网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network; both null and an
        // unavailable network yield false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * 按网络类型获取网络代码
     *
     * @param context 上下文
     * @return 网络类型
     */
    public static int getNetworkType(Context context) {
        // Classifies the active network only: Wi-Fi first, then mobile by radio subtype, otherwise
        // NETWORK_OTHER. Example: a mobile connection with subtype NETWORK_TYPE_LTE returns
        // NETWORK_4G (3), while an Ethernet connection falls through to NETWORK_OTHER (5).
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // wifi的类型
                return NETWORK_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // 移动网络类型
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE: // EDGE
                    case TelephonyManager.NETWORK_TYPE_GPRS: // GPRS
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return NETWORK_2G; // 2G类型

                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSUPA: // HSUPA
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return NETWORK_3G; // 3G

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NETWORK_4G; // 4G

                    // Unlisted subtypes are matched by the name the network reports, ignoring
                    // case, so a name of "wcdma" still returns NETWORK_3G. Any other name leaves
                    // the switch and reaches NETWORK_OTHER.
                    default:
                        // 中国移动 联通 电信 三种3G制式
                        String subtypeName = networkInfo.getSubtypeName();
                        if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                                || subtypeName.equalsIgnoreCase("WCDMA")
                                || subtypeName.equalsIgnoreCase("CDMA2000")) {
                            return NETWORK_3G;
                        }
                }
            }
            // Reached by any type that is neither Wi-Fi nor mobile, and by unmatched mobile
            // subtypes.
            return NETWORK_OTHER; // 未知类型
        } else
            return NETWORK_NONE; // 无网络
    }

    /**
     * @return wifi是否可用
     */
    public static boolean isWifiAvailable(Context context) {
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the Wi-Fi network by type rather than for the active network, so the answer
        // does not depend on which network is currently the default.
        NetworkInfo wifiNetworkInfo = cm
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null when the device does not support that network type, and that
        // case is reported as false.
        if (wifiNetworkInfo != null) {
            return wifiNetworkInfo.isAvailable();
        }
        return false;
    }

    /**
     * Fades the whole activity window by writing the alpha attribute, which the window reads as
     * 0.0 (transparent) to 1.0 (opaque). The attributes must be set back on the window for the
     * change to take effect.
     */
    public static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow()
                .getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

    /**
     * Returns the telephony device id. When that id is null or empty, it falls back to the
     * ANDROID_ID secure setting. getDeviceId requires the READ_PHONE_STATE permission.
     */
    public static String getDeviceId2(Context context) {
        String deviceId = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * Context申请权限
     *
     * @param activity
     * @param permissions
     * @param permissionsRequestCode
     * @return
     */
    public static boolean requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int permissionsRequestCode) {
        // Only permissions that are still denied get requested. An empty result, including one
        // from an empty input array, returns true at once.
        final String[] deniedPermissions = getDeniedPermissions(activity, permissions);
        if (deniedPermissions.length > 0) {
            ActivityCompat.requestPermissions(activity, deniedPermissions, permissionsRequestCode);
            // false means a request is pending; the outcome arrives in the activity's
            // onRequestPermissionsResult with permissionsRequestCode.
            return false;
        }
        return true;
    }

    /**
     * Fragment申请权限
     *
     * @param fragment
     * @param permissions
     * @param permissionsRequestCode
     * @return
     */
    public static boolean requestPermissions(@NonNull Fragment fragment, @NonNull String[] permissions, int permissionsRequestCode) {
        // Denied permissions are detected with the fragment's context, but the request goes
        // through the fragment with the permissions array as given. The result is delivered to the
        // fragment's onRequestPermissionsResult.
        final String[] deniedPermissions = getDeniedPermissions(fragment.getContext(), permissions);
        if (deniedPermissions.length > 0) {
            fragment.requestPermissions(permissions, permissionsRequestCode);
            return false;
        }
        return true;
    }

    /**
     * Returns true as soon as any permission needs a rationale, and an empty list gives false. The
     * context is cast to Activity, so it must be one.
     */
    public static boolean shouldShowPermissionRationale(@NonNull Context context, @NonNull String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects, in input order, each permission whose self-check reports PERMISSION_DENIED,
     * logging each one. The requestPermissions overloads use the length of the result to decide
     * whether to ask.
     */
    public static String[] getDeniedPermissions(@NonNull Context context, @NonNull String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(context, permission)) {
                Logger.log("per check " + permission);
                deniedPermissions.add(permission);
            }
        }
        // A presized array is filled and returned; an empty list gives a zero-length array, never
        // null.
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    /**
     * 得到程序版本名
     */
    public static String getAppVersionName(Context context) {
        // Falls back to an empty string when the package info is missing or its versionName is
        // null or empty, so callers never receive null.
        PackageInfo packInfo = getPackageInfo(context, context.getPackageName());
        return packInfo != null && !TextUtils.isEmpty(packInfo.versionName) ? packInfo.versionName : "";
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo packInfo = getPackageInfo(context, context.getPackageName());
        // -1 signals that the package info could not be read.
        return packInfo != null ? packInfo.versionCode : -1;
    }

    /**
     * Looks up the installed package with no extra flags. An unknown name is caught and yields
     * null, which both version getters check.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo;
    }

    /**
     * 退出app
     */
    public static void exitApp() {
        // Kills the app's own process by its pid, so activities and services in it get no
        // lifecycle callbacks. System.exit with status 10 follows.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * 请求权限
     *
     * @param context
     * @param permission
     * @param permissionsRequestCode
     */
    public static void requestPermission(Activity context, String permission, int permissionsRequestCode) {
        // Activity.checkSelfPermission and requestPermissions exist only from API 23, and below
        // that permissions are granted at install, so the method returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when the system reports that no rationale is needed. When a
            // rationale should be shown, the method returns without asking.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                context.requestPermissions(new String[]{permission}, permissionsRequestCode);
            }
        }
    }

    /**
     * Is jelly bean or later boolean.
     *
     * @return the boolean
     */
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Is kit kat or later boolean.
     *
     * @return the boolean
     */
    public static boolean isKitKatOrLater() {
        // 19 is the KitKat API level; every status-bar helper below does nothing unless this check
        // passes.
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Is lollipop or later boolean.
     *
     * @return the boolean
     */
    public static boolean isLollipopOrLater() {
        // 21 is the Lollipop API level.
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * 注入View
     *
     * @param view 上层view
     * @param obj  页面对象
     */
    public static void injectViews(View view, Object obj, View.OnClickListener listener) {
        // The class's own fields and those it inherits: a screen may extend another screen.
        List<Field> fields = new ArrayList<>();
        for (Class<?> type = obj.getClass(); type != null; type = type.getSuperclass()) {
            // Subclass fields are added before superclass fields, so they are injected first.
            fields.addAll(Arrays.asList(type.getDeclaredFields()));
        }
        for (Field field : fields) {
            if (!field.isAnnotationPresent(FieldOption.class)) {
                continue;
            }
            FieldOption op = field.getAnnotation(FieldOption.class);
            // The annotation's maxLength value is read as the view id, and required decides
            // whether the click listener is attached. An id of 0 means the id is resolved from the
            // field name.
            int id = op.maxLength();
            boolean isClick = op.required();
            field.setAccessible(true);
            if (id == 0) {
                id = findViewIdByName(field.getName());
            }
            // Unresolved (0) or negative ids are skipped, leaving the field unchanged.
            if (id <= 0) {
                continue;
            }
            try {
                View target = view.findViewById(id);
                // A view missing from this hierarchy leaves the field as it was rather than
                // setting it to null.
                if (target == null) {
                    continue;
                }
                if (isClick) {
                    // One listener is shared by every flagged view, so its onClick must tell them
                    // apart by the View argument.
                    target.setOnClickListener(listener);
                }
                field.set(obj, target);
            } catch (IllegalAccessException e) {
                // The failure is logged with the context's description, and the loop goes on to
                // the next field.
                Logger.error(e);
                Logger.log(view.getContext().toString());
            }
        }
    }

    /**
     * 注入View
     *
     * @param activity 上层activity
     * @param obj      页面对象
     */
    public static void injectViews(Activity activity, Object obj, View.OnClickListener listener) {
        // Unlike the View overload, only fields declared directly on the object's class are
        // scanned, so annotated superclass fields are not injected. Views are searched in the
        // whole activity.
        Field[] fields = obj.getClass().getDeclaredFields();
        if (fields == null || fields.length == 0) {
            return;
        }
        for (Field field : fields) {
            if (!field.isAnnotationPresent(FieldOption.class)) {
                continue;
            }

            FieldOption op = field.getAnnotation(FieldOption.class);
            // The annotation is read the same way as in the View overload: maxLength is the id (0
            // resolves by name) and required is the click flag.
            int id = op.maxLength();
            boolean isClick = op.required();
            field.setAccessible(true);
            if (id == 0) {
                id = findViewIdByName(field.getName());
            }
            if (id <= 0) {
                continue;
            }
            View target;
            try {
                target = activity.findViewById(id);
                if (target == null) {
                    continue;
                }
                if (isClick) {
                    target.setOnClickListener(listener);
                }
                field.set(obj, target);
            } catch (IllegalAccessException e) {
                // An access failure prints the stack trace and the loop continues with the next
                // field.
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves an id by reading the public static field of that name on the generated R.id class;
     * a field named "btn_submit" reads R.id.btn_submit. A missing name prints a stack trace and
     * returns 0, which callers treat as no id.
     */
    private static int findViewIdByName(String viewName) {
        try {
            Field field = R.id.class.getField(viewName);
            return field.getInt(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取状态栏高度
     *
     * @param context
     * @return
     */
    public static final int getStatusBarHeight(Context context) {
        // Stays 0 when the framework has no "status_bar_height" dimen, so the status-bar helpers
        // then add no space.
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // getDimensionPixelOffset converts the dimen to pixels and truncates it to an int.
            result = context.getResources().getDimensionPixelOffset(resourceId);
        }
        return result;
    }

    /**
     * 根据给定的颜色给状态栏设置颜色
     */
    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // Looked up before the version check. Its first child is the layout set by setContentView,
        // which is used only on the first call.
        ViewGroup mContentView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        if (AppUtils.isKitKatOrLater()) {
            // FLAG_TRANSLUCENT_STATUS lets content draw under the status bar, which is why space
            // is added back below.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decorView = (ViewGroup) window.getDecorView();

            Object shouldMarked = decorView.getTag();
            // A Boolean true tag on the decor view records that the placeholder was already
            // inserted at index 0. Later calls only recolour that first child, so the content is
            // not pushed down twice.
            if (shouldMarked instanceof Boolean && (boolean) shouldMarked) {
                //设置过，直接修改颜色，不再处理
                View decorChild = decorView.getChildAt(0);
                if (decorChild != null) {
                    decorChild.setBackgroundColor(color);
                }
            } else {
                int height = getStatusBarHeight(activity);
                // The child's layout params are cast to FrameLayout.LayoutParams, so it must sit
                // in a FrameLayout. Example: with a 75px status bar and topMargin 0, the margin
                // becomes 75 and a 75px coloured view fills the gap.
                View mContentChildView = mContentView.getChildAt(0);
                if (mContentChildView != null) {
                    // 修改系统属性，然contentview布局在statusbar之下
                    ViewCompat.setFitsSystemWindows(mContentChildView, false);
                    // 改contentview的上margin,让其高度正确
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContentChildView.getLayoutParams();
                    // Adds to the existing margin rather than replacing it; only the decor tag
                    // prevents this from being applied again.
                    lp.topMargin += height;
                    mContentChildView.setLayoutParams(lp);
                }
                //新建一个占位View，挤开statusbar， 让需要的contentview布局在下面
                View statusBarView = new View(activity);
                statusBarView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
                statusBarView.setBackgroundColor(color);
                // Index 0 places the placeholder first among the decor's children, which is where
                // the tagged branch looks for it.
                decorView.addView(statusBarView, 0);
                // Setting this tag replaces any other tag the decor view carried.
                decorView.setTag(true);
            }
        }
    }

    /**
     * Apply status bar padding.
     *
     * @param view the view
     */
    public static void applyStatusBarPadding(Activity activity, @Nullable View view) {
        if (AppUtils.isKitKatOrLater()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (view == null) {
                return;
            }
            // Top padding becomes the status bar height, and left, right and bottom padding are
            // reset to 0. Because the values are set rather than added, repeated calls give the
            // same result.
            view.setPadding(0, getStatusBarHeight(activity), 0, 0);
        }
    }

    /**
     * Apply toolbar padding.
     *
     * @param toolbar the toolbar
     */
    public static void applyToolbarPadding(Activity activity, Toolbar toolbar) {
        if (AppUtils.isKitKatOrLater()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // A null tag means the padding has not been applied yet, and after the first call the
            // tag is true. A toolbar carrying any other tag is skipped.
            if (toolbar.getTag() == null) {
                ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
                int height = getStatusBarHeight(activity);
                // Height and top padding grow by the same amount, so the toolbar's content keeps
                // its size below the status bar. Example: a 168px toolbar under a 75px status bar
                // becomes 243px with 75px more top padding.
                lp.height += height;
                toolbar.setLayoutParams(lp);
                toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + height,
                        toolbar.getPaddingRight(), toolbar.getPaddingBottom());
                toolbar.setTag(true);
            }
        }
    }

    /**
     * 通过flags和方法设置状态栏深色模式
     */
    public static int setStatusBarDarkMode(Activity activity) {
        // The status bar is painted white first, then dark icons are requested so that they remain
        // visible against it.
        setStatusBarColor(activity, Color.WHITE);
        // Result codes: 0 means nothing was applied (or the API is below 19), 1 or 2 means one of
        // the reflection helpers succeeded, and 3 means the platform light-status-bar flag was set
        // on API 23+.
        int result = 0;
        if (AppUtils.isKitKatOrLater()) {
            // The helpers are tried in order and the first success ends the chain, so the platform
            // flag is used only when both reflection attempts fail.
            if (setMiuiDarkIcon(activity, true)) {
                result = 1;
            } else if (AppUtils.setMeizuDarkIcon(activity.getWindow(), true)) {
                result = 2;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// android 6.0
                // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR draws dark status-bar icons. The flags given
                // here replace the decor view's previous visibility flags.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                result = 3;
            }
        }
        return result;
    }

    /**
     * 设置Flyme深色模式
     */
    public static boolean setMeizuDarkIcon(Window window, boolean dark) {
        // Returns false for a null window or for any reflection failure, for example when
        // WindowManager.LayoutParams lacks these fields.
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The bit is read from a static field (hence the null receiver), and the flag word
                // from this window's attributes. Example: bit 0x200 and value 0 give 0x200 when
                // dark, and clearing turns 0x200 back into 0.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // Changing the attributes object alone does nothing; setAttributes applies the
                // change to the window.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
                //ignore
            }
        }
        return result;
    }

    /**
     * 设置小米深色模式
     */
    public static boolean setMiuiDarkIcon(final Activity activity, boolean dark) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag;
                // The class and field are looked up by name at run time. Where they do not exist,
                // forName or getField throws and result stays false.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                // setExtraFlags takes a value and a mask: (flag, flag) sets the bit and (0, flag)
                // clears it, leaving other extra flags untouched.
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    //黑色字体
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);

                } else {
                    //清除黑色字体
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
                result = true;
            } catch (Exception e) {
                //ignore
            }
            // The platform flag is applied on API 23+ only after the reflective call succeeded.
            // Clearing uses setSystemUiVisibility(0), which resets every visibility flag, not only
            // the light status bar.
            if (result) {
                //同时通过系统API设置状态栏深色模式
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (dark) {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        } else {
                            activity.getWindow().getDecorView().setSystemUiVisibility(0);
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
        return result;
    }

    public static int pxToDp(Context context, float pxValue) {
        // density is pixels per dp, and adding 0.5 before the int cast rounds positive results to
        // the nearest integer. Example: 100px at density 1.5 gives 66.67 + 0.5 = 67.17, returned
        // as 67.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
