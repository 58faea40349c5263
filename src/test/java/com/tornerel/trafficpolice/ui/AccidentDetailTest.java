package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.AccidentEntryTest.choose;
import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static com.tornerel.trafficpolice.ui.Screens.find;
import static com.tornerel.trafficpolice.ui.home.accident.AccidentListNewTest.accident;
import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An accident's detail: handling, audit and remarks (jobs J37, J39), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccidentDetailTest {
    @Rule
    public final Screens s = new Screens();

    /** A stored accident of two parties (王五 and 赵六) with one remark. */
    private JsonObject twoParties(String collection, int state) {
        JsonObject stored = accident(s, collection, "庆春路口", "浙A33333", state, System.currentTimeMillis());
        JsonObject second = new JsonObject(), remark = new JsonObject();
        second.addProperty("name", "赵六");
        stored.getAsJsonArray("parties").add(second);
        remark.addProperty("accidentId", stored.get("id").getAsLong());
        remark.addProperty("contents", "双方已到场");
        remark.addProperty("createName", "张伟");
        s.backend.store.add("accidentRemarks", remark);
        return stored;
    }

    @Test
    public void aFastAccidentIsHandledThenAuditedAndShownSoWhenReopened() throws Exception {
        s.signIn(ZHANG);
        JsonObject fast = twoParties("fastAccidents", 11);
        s.start(HomeActivity.class).findViewById(R.id.tv_fast).performClick();
        AccidentListActivity list = s.open(AccidentListActivity.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("the fast accident", () -> find(rows, "地点：庆春路口") != null);
        Screens.tapRow(rows, "地点：庆春路口");
        AccidentHandledDetailActivity detail = s.open(AccidentHandledDetailActivity.class);
        TextView menu = detail.findViewById(R.id.tv_menu);
        s.waitFor("the handle action", () -> menu.getVisibility() == View.VISIBLE && "处理".contentEquals(menu.getText()));
        ((TabLayout) detail.findViewById(R.id.pager_tabs)).getTabAt(2).select();
        s.waitFor("the remark", () -> find(detail.findViewById(R.id.vp_list), "双方已到场") != null);

        menu.performClick();
        AccidentDetailHandlerActivity handler = s.open(AccidentDetailHandlerActivity.class);
        LinearLayout parties = handler.findViewById(R.id.ll_accident);
        s.waitFor("the parties", () -> parties.getChildCount() == 2);
        parties.getChildAt(0).findViewById(R.id.tv_responsib).performClick();
        choose(0);
        handler.findViewById(R.id.tv_confirm).performClick();   // 赵六 has no responsibility yet
        s.assertNoneStarted();
        assertEquals(11, fast.get("state").getAsInt());
        parties.getChildAt(1).findViewById(R.id.tv_responsib).performClick();
        choose(2);
        handler.findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the accident handled", () -> fast.get("state").getAsInt() == 0);
        assertEquals("无责任", fast.getAsJsonArray("parties").get(1).getAsJsonObject().get("responsibilityName").getAsString());

        s.waitFor("the audit action", () -> "认定".contentEquals(menu.getText()));
        menu.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the accident audited", () -> fast.get("state").getAsInt() == 9);
        s.waitFor("no more action", () -> menu.getVisibility() == View.GONE);
        assertEquals("张伟", fast.get("identPoliceName").getAsString());

        Screens.tapRow(rows, "地点：庆春路口");
        AccidentHandledDetailActivity reopened = s.open(AccidentHandledDetailActivity.class);
        s.waitFor("the responsibility shown", () -> find(reopened.findViewById(R.id.vp_list),
                reopened.getString(R.string.entryResponsibility3, "全部责任")) != null);
    }
}
