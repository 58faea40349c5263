/*
 * Bundles the steps that the collection tests share, built on a Screens rule it holds for opening
 * screens, waiting and delivering results. Screen-opening steps follow one pattern: click the
 * control, take the started screen with s.open, act on it, then hand its result back to the caller
 * with s.deliver. The located flag and address are meant to be used together: located is attached
 * before the fix can arrive, and address waits on it, so the typed address is not overwritten by
 * the fix's own write. wifi changes the connectivity shadow for the whole application.
 */
package com.tornerel.trafficpolice.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;

import java.io.File;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Steps that the violation-collection tests share: the home menu, stored records,
 * photos through the app's camera screen, picker rows, dialogs, the entry screens' GPS fix.
 */
public final class Collecting {
    /** data.json's officer of 漳浦交警大队 (ZPJJ), whose collections take a car type. */
    public static final String WANG = "13700000020";
    /** What recognition reads from a plate photo. */
    public static final String PLATE = "{\"carNo\":\"浙A12345\",\"color\":\"蓝\"}";
    /**
     * Every step goes through this rule, so the helpers act on the same application, backend and
     * clock as the test that created them.
     */
    private final Screens s;

    public Collecting(Screens s) {
        this.s = s;
    }

    /** Signs in and taps the menu tile; answers the screen it opens. */
    public <T extends Activity> T menu(String phone, String menu, Class<T> screen) throws InterruptedException {
        s.signIn(phone);
        return s.menu(menu, screen);
    }

    /** A record as the collection screens store it: of this officer, type and plate, collected (state 1). */
    public JsonObject stored(String collection, long policeId, String type, String carNo) {
        JsonObject record = new JsonObject();
        record.addProperty("policeId", policeId);
        record.addProperty("type", type);
        record.addProperty("carNo", carNo);
        record.addProperty("roadName", "解放路");
        // collectTime is the current clock, so the record counts as collected at the moment the
        // test runs.
        record.addProperty("collectTime", System.currentTimeMillis());
        record.addProperty("address", "解放路12号");
        record.addProperty("state", 1);
        record.addProperty("stateName", "已采集");
        record.add("picList", new JsonArray());
        // Returns the store's own record, so tests can watch fields the app adds to it later.
        return s.backend.store.add(collection, record);
    }

    public void waitForRow(Activity screen, String text) throws InterruptedException {
        // Only the screen's mRecyclerView is searched, so the same text elsewhere on the screen
        // does not count.
        s.waitFor("the row " + text, () -> Screens.find(screen.findViewById(R.id.mRecyclerView), text) != null);
    }

    /** Takes a photo with the app's camera screen, which the control starts for its result. */
    public void photo(Activity caller, int control, String text) throws Exception {
        scan(caller, control, CameraActivity.class, text);
    }

    /** Takes a photo with this camera or scan screen, which the control starts for its result; answers the screen. */
    public Activity scan(Activity caller, int control, Class<? extends Activity> camera, String text) throws Exception {
        // The order matters: the click starts the camera for a result, shoot takes the picture
        // with the text as what recognition reads, and deliver hands the result back to the
        // caller.
        caller.findViewById(control).performClick();
        Activity screen = s.open(camera);
        s.shoot(screen, text);
        s.deliver(screen, caller);
        return screen;
    }

    /**
     * Adds two photos through the form's 更多照片 tile with this camera screen, then deletes the newer
     * (the grid's first after the plate and scene tiles) in the preview that its tile opens; answers
     * the file name of the one kept.
     */
    public String morePhotos(Activity form, Class<? extends Activity> camera) throws Exception {
        String kept = null;
        for (int i = 0; i < 2; i++) {
            // Without the pause both photos could get the same name, and the second would replace
            // the first.
            Screens.pump(1000);  // the camera names its files by the second
            Activity screen = scan(form, R.id.rl_photos, camera, null);
            // Only the first photo's name is kept, read from the photoPath extra of the camera's
            // result intent; the second, newer photo is the one deleted below.
            if (kept == null) {
                kept = new File(shadowOf(screen).getResultIntent().getStringExtra("photoPath")).getName();
            }
        }
        ((ViewGroup) form.findViewById(R.id.gl_photos)).getChildAt(2).performClick();
        // The preview's menu icon deletes the photo; the pump lets the grid update before the
        // caller goes on.
        s.open(PhotoPreviewActivity.class).findViewById(R.id.iv_menu).performClick();
        Screens.pump(100);
        return kept;
    }

    /** Picks a row of a picker screen (road section, car type) that the control starts for its result. */
    public <T extends Activity> void choose(Activity caller, int control, Class<T> picker, String row)
            throws InterruptedException {
        caller.findViewById(control).performClick();
        T screen = s.open(picker);
        // Rows are searched in the whole decor view, so pickers work alike whatever their list's
        // id.
        s.waitFor("the row " + row, () -> Screens.find(screen.getWindow().getDecorView(), row) != null);
        Screens.tapRow(screen.getWindow().getDecorView(), row);
        s.deliver(screen, caller);
    }

    /**
     * Whether the entry screen has its GPS fix, which sets its address field (to nothing here, where
     * the fix has no street address: the officer types it then).
     */
    public static boolean[] located(Activity entry) {
        // A one-element array, so the anonymous watcher can set it and the caller can read it
        // after this method returns.
        boolean[] located = new boolean[1];
        Screens.field(entry.findViewById(R.id.et_address)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is not checked: any change to the field is taken as the sign of the
                // fix.
                located[0] = true;
            }
        });
        return located;
    }

    /**
     * Fills a real-time or street parking form as the officer does once its confirm was refused while
     * empty: road section, this plate recognised through the parking scan screen, scene photo and
     * address; answers the confirm control, enabled.
     */
    public View fillParkingForm(Activity collect, String plate, String road, String address) throws Exception {
        boolean[] located = located(collect);
        View confirm = collect.findViewById(R.id.tv_confirm);
        // Clicking while empty first exercises the form's refusal before anything is filled in.
        confirm.performClick();  // nothing taken yet: refused
        choose(collect, R.id.tv_section, LocationSearchActivity.class, road);
        // The plate is recognised through the parking scan screen, not the app's camera screen.
        scan(collect, R.id.tv_plate, SmartParkingCollectScanActivity.class, plate);
        // A null text is passed because the scene photo needs no recognised content.
        photo(collect, R.id.tv_accident, null);
        address(collect, located, address);
        s.waitFor("the form complete", confirm::isEnabled);
        return confirm;
    }

    /** Taps a control that opens a list; answers the list, once that shows this title and row. */
    public <T extends Activity> T listControl(View control, Class<T> list, String title, String row)
            throws InterruptedException {
        control.performClick();
        T screen = s.open(list);
        // The title is asserted at once, so a wrong list fails here rather than as a timeout on
        // the row.
        assertEquals(title, ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        waitForRow(screen, row);
        return screen;
    }

    /** Types the address once the entry screen has its fix (see {@link #located}). */
    public void address(Activity entry, boolean[] located, String address) throws InterruptedException {
        // An address typed before the fix would be replaced when the fix writes the field.
        s.waitFor("the GPS fix", () -> located[0]);
        Screens.field(entry.findViewById(R.id.et_address)).setText(address);
    }

    /** Taps a button of the dialog on top. */
    public void tapDialog(int button) throws InterruptedException {
        // Waits until the latest dialog is showing and contains the button, since a background
        // step may create the dialog late.
        s.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(button) != null);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Screens.pump(100);
    }

    /** The device is on wifi (Robolectric's default is a 2G mobile network). */
    public void wifi() {
        // Replaces the active network info with a connected wifi network, so any network-type
        // check sees wifi for the rest of the test.
        shadowOf(s.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }
}
