/*
 * Drives the express-mail supervision screens end to end under Robolectric. A plate keyword search
 * lists matching vehicles, and a tapped row opens its detail, whose phone row starts a dial
 * intent. A QR code read by the shadowed camera opens the matching vehicle's detail, and the
 * collect control opens the evidence screen. Every step goes through the one Screens rule, which
 * signs in, opens menus and waits on asynchronous loads. The list activity stays alive throughout,
 * so later steps click its controls again after detail screens were opened on top of it.
 */
package com.tornerel.trafficpolice.ui.home.fastmail;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.PictureCamera;
import com.tornerel.trafficpolice.ui.QRScanActivity;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.courier.TemporaryObtainEvidenceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Express-mail supervision: the couriers' vehicles by plate or QR code, a detail, a call, evidence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp", shadows = PictureCamera.class) // the list shows all its rows
public class FastMailTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void vehiclesFoundByPlateOrQrCodeTheirDetailAndEvidence() throws Exception {
        s.signIn(ZHANG);
        FastMailListActivity list = s.menu("快递监管", FastMailListActivity.class);
        ((TextView) list.findViewById(R.id.et_keyword)).setText("浙A8D00");   // by plate
        // The keyword has no effect until the search control is clicked. The wait below requires
        // two rows, so the typed fragment must match more than one vehicle.
        list.findViewById(R.id.tv_search).performClick();
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("the vehicles", () -> Screens.find(rows, "LXD2024001\t王五") != null && Screens.find(rows, "LXD2024002\t赵六") != null);
        Screens.tapRow(rows, "LXD2024001\t王五");
        FastMailDetailActivity detail = s.open(FastMailDetailActivity.class);
        TextView phone = detail.findViewById(R.id.tv_zone_person_phone);
        // The detail loads after the activity opens, so the phone text is awaited before the plate
        // is asserted.
        s.waitFor("the vehicle's detail", () -> "13700000009".contentEquals(phone.getText()));
        assertEquals("浙A8D001", ((TextView) detail.findViewById(R.id.tv_plate_no)).getText().toString());
        detail.findViewById(R.id.ll_zone_person_phone).performClick();
        Intent dial = shadowOf(s.app).getNextStartedActivity();
        // Action and data are joined into one string, so a single assertion reports both when
        // either differs.
        assertEquals(Intent.ACTION_DIAL + " tel:13700000009", dial.getAction() + " " + dial.getDataString());

        list.findViewById(R.id.tv_scan).performClick();
        QRScanActivity scan = s.open(QRScanActivity.class);
        PictureCamera.scan(scan, "http://courier.example/vehicle/V002");
        // The scan screen's result is handed back to the list, which then opens the detail of the
        // vehicle that the code names.
        s.deliver(scan, list);
        FastMailDetailActivity scanned = s.open(FastMailDetailActivity.class);
        TextView plate = scanned.findViewById(R.id.tv_plate_no);
        s.waitFor("the scanned vehicle's detail", () -> "浙A8D002".contentEquals(plate.getText()));

        list.findViewById(R.id.tv_collect).performClick();
        s.next(TemporaryObtainEvidenceActivity.class);
    }
}
