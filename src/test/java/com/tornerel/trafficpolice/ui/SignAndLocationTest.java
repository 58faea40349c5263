package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.service.LocationUploadService;
import com.tornerel.trafficpolice.ui.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Clocking in and out at the device's position, and the live location it then reports. */
@RunWith(RobolectricTestRunner.class)
public class SignAndLocationTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void clockInAndOutAtThePositionTurnsReportingOnAndOff() throws Exception {
        s.signIn(ZHANG);
        s.at(30.2741, 120.1551);
        HomeActivity home = s.start(HomeActivity.class);
        home.findViewById(R.id.iv_sign).performClick();
        SignInActivity sign = s.open(SignInActivity.class);
        RecyclerView list = sign.findViewById(R.id.mRecyclerView);
        s.waitFor("the sign header", () -> list.getChildCount() > 0);
        while (shadowOf(s.app).getNextStartedService() != null) {
            continue; // the home screen's socket
        }

        list.getChildAt(0).findViewById(R.id.ll_sign).performClick();
        s.waitFor("the sign-out offer", () -> Screens.find(list, sign.getString(R.string.signOut)) != null);
        JsonObject in = s.backend.store.all("signs").get(0);
        assertEquals(1, in.get("type").getAsInt());
        assertEquals("张伟", in.get("name").getAsString());
        assertEquals(30.27, Double.parseDouble(in.get("latitude").getAsString()), 0.01);
        assertService(1, 0);

        list.getChildAt(0).findViewById(R.id.ll_sign).performClick();      // not meant: cancelled
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        s.assertNoneStarted();
        assertEquals(1, s.backend.store.all("signs").size());
        list.getChildAt(0).findViewById(R.id.ll_sign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the sign-in offer", () -> Screens.find(list, sign.getString(R.string.signIn)) != null);
        assertEquals(2, s.backend.store.all("signs").get(0).get("type").getAsInt());
        assertService(0, 1);

        SignInActivity again = s.start(SignInActivity.class);
        RecyclerView rows = again.findViewById(R.id.mRecyclerView);
        s.waitFor("both signs listed", () -> rows.getAdapter().getItemCount() == 3);
        rows.scrollToPosition(2);                                          // the oldest: the sign-in
        Screens.pump(100);
        assertNotNull(Screens.find(rows, again.getString(R.string.signIned)));
    }

    private void assertService(int workState, int tag) {
        assertEquals(workState, AccountManager.getInstance().getWorkState());
        Intent started = shadowOf(s.app).getNextStartedService();
        assertEquals(LocationUploadService.class.getName(), started.getComponent().getClassName());
        assertEquals(tag, started.getIntExtra("tag", -1));
    }
}
