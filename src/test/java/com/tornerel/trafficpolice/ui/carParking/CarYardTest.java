/*
 * Drives the car yard screens under Robolectric, checking both the rows they show and the
 * "carYards" and "carYardImages" records they store. park() seeds cars straight into the store
 * with status 0, so the list and search tests start from known plates. The gallery helper supplies
 * photos whose recognition result is given per photo, and the scan steps pick them by index. The
 * detail test follows one seeded car to its record pages and its release. The last test adds a car
 * through every form control, the officer search and the photo picker.
 */
package com.tornerel.trafficpolice.ui.carParking;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.PhotoAddActivity;
import com.tornerel.trafficpolice.ui.PhotoPickerActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The car yard: a car put in with its photos, listed, searched, its record and its release. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // lists show all their rows
public class CarYardTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void carsListedAndSearchedByTypedOrRecognisedPlate() throws Exception {
        s.signIn(ZHANG);
        park("浙A11111");
        park("浙A22222");
        // Photo 0 is recognised as 浙A22222; photo 1 yields "停车场", which is not a plate, so
        // scanning it must fail.
        s.gallery(s.photo("plate", "{\"carNo\":\"浙A22222\"}"), s.photo("sign", "{\"carNo\":\"停车场\"}"));
        CarListActivity list = s.menu("停车场", CarListActivity.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("the cars", () -> Screens.find(rows, "浙A11111") != null && Screens.find(rows, "浙A22222") != null);
        list.findViewById(R.id.et_search).performClick();
        SearchActivity search = s.open(SearchActivity.class);
        TextView word = search.findViewById(R.id.et_search);
        word.setText("浙A11111");
        // Fires the keyboard's search action on the field, which is what runs the search here.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View found = search.findViewById(R.id.mRecyclerView);
        s.waitFor("the car found", () -> Screens.find(found, "浙A11111") != null);
        // The search uses the full plate, so the other car is left out.
        assertNull(Screens.find(found, "浙A22222"));

        scan(list, 1);                                                       // not a plate
        s.waitForToast("车牌识别失败，请重试或手动输入");
        // A failed recognition starts no screen, so the search page opened below can only come
        // from photo 0.
        s.assertNoneStarted();
        scan(list, 0);
        // A recognised plate opens the search page with that plate as its word, so only 浙A22222 is
        // found.
        SearchActivity scanned = s.open(SearchActivity.class);
        View hits = scanned.findViewById(R.id.mRecyclerView);
        s.waitFor("the recognised car found", () -> Screens.find(hits, "浙A22222") != null);
        assertNull(Screens.find(hits, "浙A11111"));
    }

    /** Scans a plate from the list: the scan screen recognises the gallery's photo at index. */
    private void scan(CarListActivity list, int photo) throws InterruptedException {
        list.findViewById(R.id.iv_scan).performClick();
        s.scanFromGallery(ScanActivity.class, list, photo);
    }

    @Test
    public void aYardRecordAndTheCarsRelease() throws Exception {
        s.signIn(ZHANG);
        JsonObject image = new JsonObject();
        image.addProperty("imgUrl", "http://service.example/files/0/car.jpg");
        // imgIds names the one stored image, so the detail's photo grid below should end with
        // exactly one child.
        park("浙A33333").addProperty("imgIds", s.backend.store.add("carYardImages", image).get("id").getAsString());
        CarListActivity list = s.menu("停车场", CarListActivity.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("the car", () -> Screens.find(rows, "浙A33333") != null);
        Screens.tapRow(rows, "浙A33333");
        DetailActivity detail = s.open(DetailActivity.class);
        ViewPager pages = detail.findViewById(R.id.vp_list);
        // The pager gets its adapter only once the record has loaded; before that there are no
        // pages to switch to.
        s.waitFor("the record", () -> pages.getAdapter() != null);
        s.waitFor("the photo", () -> ((ViewGroup) detail.findViewById(R.id.gl_photos)).getChildCount() == 1);
        // Page 2 shows the handling officer; the 100 ms pump lets the switch lay that page out.
        pages.setCurrentItem(2);
        Screens.pump(100);
        assertNotNull(Screens.find(pages, "经办人：张伟"));
        detail.findViewById(R.id.tv_menu).performClick();                   // 出库
        // Releasing changes the list row to "已出库", changes the stored status from 0 to 1, and
        // hides the release control.
        s.waitFor("the car released", () -> Screens.find(rows, "已出库") != null);
        assertEquals(1, s.backend.store.all("carYards").get(0).get("status").getAsInt());
        assertEquals(View.GONE, detail.findViewById(R.id.tv_menu).getVisibility());
    }

    /** A car in the yard, as the yard's own system lists it. */
    private JsonObject park(String plate) {
        JsonObject car = new JsonObject();
        car.addProperty("carNo", plate);
        // mandatoryNo is "QZ" plus the plate from index 3 on: "浙A11111" gives "QZ1111".
        car.addProperty("mandatoryNo", "QZ" + plate.substring(3));
        car.addProperty("yardName", "城东扣车场");
        car.addProperty("detainRealName", "张伟");
        car.addProperty("detainDateStr", "2024-05-01 09:30:00");
        // Status 0 is the in-yard state that the release turns into 1.
        car.addProperty("status", 0);
        // add writes the new id into car itself, and that id is read back here to fill collectId
        // on the stored record.
        s.backend.store.add("carYards", car).add("collectId", car.get("id"));
        return car;
    }

    @Test
    public void aCarPutInIsStoredAndListed() throws Exception {
        s.signIn(ZHANG);
        s.gallery(s.photo("scene", null));
        CarListActivity list = s.menu("停车场", CarListActivity.class);
        list.findViewById(R.id.iv_add).performClick();
        AddCarActivity add = s.open(AddCarActivity.class);
        ((TextView) add.findViewById(R.id.et_mandatory_number)).setText("QZ2024001");
        // Each picker takes wheel entry 1; the assertion below checks these as 酒后驾驶, 大型汽车 and 黑色.
        choose(add, R.id.tv_illegal_type, 1);
        choose(add, R.id.tv_car_type, 1);
        choose(add, R.id.tv_car_color, 1);
        add.findViewById(R.id.tv_select_police).performClick();
        SearchPoliceActivity police = s.open(SearchPoliceActivity.class);
        View officers = police.findViewById(R.id.mRecyclerView);
        s.waitFor("the officers", () -> Screens.find(officers, "李强") != null);
        Screens.tapRow(officers, "李强");
        // The tapped officer row is handed back to the form, whose stored record then carries that
        // officer's name as realName.
        s.deliver(police, add);
        ((TextView) add.findViewById(R.id.et_buckle_car_address)).setText("解放路12号");
        add.findViewById(R.id.tv_addImg).performClick();
        PhotoAddActivity photos = s.open(PhotoAddActivity.class);
        ((RecyclerView) photos.findViewById(R.id.mRecyclerView)).getChildAt(0).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        // Picks the gallery's only photo, at index 0.
        s.pick(picker, 0);
        s.deliver(picker, photos);
        photos.findViewById(R.id.tv_confirm).performClick();
        s.deliver(photos, add);
        assertFalse(add.findViewById(R.id.tv_confirm).isEnabled());          // no plate yet
        ((TextView) add.findViewById(R.id.et_car_no)).setText("浙A7K321");
        add.findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the car listed", () -> Screens.find(list.findViewById(R.id.mRecyclerView), "浙A7K321") != null);
        JsonObject car = s.backend.store.all("carYards").get(0);
        assertEquals("李强 大型汽车 黑色 酒后驾驶", car.get("realName").getAsString() + " "
                + car.get("carTypeName").getAsString() + " " + car.get("carColor").getAsString() + " "
                + car.get("illegalName").getAsString());
        // The stored car's imgIds is the id of the uploaded photo's record, which links the two
        // collections.
        assertEquals(s.backend.store.all("carYardImages").get(0).get("id").getAsString(), car.get("imgIds").getAsString());
    }

    /** Taps a picker control and chooses the entry at index of its wheel. */
    private void choose(AddCarActivity add, int control, int index) throws InterruptedException {
        // The form shows sv_root only after its lists have loaded, so every choice waits for it
        // first.
        s.waitFor("the lists", () -> add.findViewById(R.id.sv_root).getVisibility() == View.VISIBLE);
        add.findViewById(control).performClick();
        // The latest dialog is the picker that the tap just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wv_select)).setCurrentItem(index);
        dialog.findViewById(R.id.iv_confirm).performClick();
    }
}
