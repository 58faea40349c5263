/*
 * A JUnit rule and helper for the Robolectric UI tests. Before each test it resets the app's
 * singletons, grants permissions, gives the device an id and starts BackendStandIn; after the test
 * it forgets the GPS position and stops the backend. Screens are driven as a user would drive
 * them: start and open build an activity from the next recorded start, deliver passes a finished
 * screen's result back, and find, row and tapRow locate views by their text. All waiting goes
 * through waitFor and pump, which step the paused main looper in 20 ms slices matched by real
 * sleeps, and report a GPS position about every half second once at has been called.
 */
package com.tornerel.trafficpolice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.api.LoginApi;

import backend.BackendStandIn;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.SmsCode;
import com.tornerel.trafficpolice.fragment.home.HomePageAllFragment;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.LoginHttpFactory;
import com.tornerel.trafficpolice.socket.SocketManager;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.tornerel.trafficpolice.widget.camera.CameraManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: starts the backend stand-in around each test and drives the app's screens under
 * Robolectric, whose main looper is paused: it is idled, with small real sleeps, until a condition
 * holds or a deadline passes.
 */
public class Screens extends ExternalResource {
    /** data.json's users: 张伟 of 城区交警大队 (A01) and 李强 of 高速交警大队 (B02). */
    public static final String ZHANG = "13800000001", LI = "13900000002";
    /**
     * waitFor gives up after this many milliseconds of wall-clock time.
     */
    private static final long TIMEOUT_MS = 20000;
    /** Where the device is (see {@link #at}), or null when it has no GPS fix. */
    private static double[] position;
    /**
     * Counts pump's 20 ms slices across calls; every 25th slice reports the position again.
     */
    private static int ticks;
    /**
     * The test's Application, which before replaces for every test.
     */
    public App app;
    public BackendStandIn backend;

    @Override
    protected void before() throws Exception {
        // Robolectric gives each test a new Application, and the app's code casts it to App.
        app = (App) RuntimeEnvironment.getApplication();
        // These are one per process and keep the first Application (and camera); each test has a new
        // Application, so they are made anew.
        for (Field instance : new Field[] {HttpFactory.class.getDeclaredField("instance"),
                CameraManager.class.getDeclaredField("instance"), SocketManager.class.getDeclaredField("INSTANCE"),
                com.tornerel.trafficpolice.qrscan.CameraManager.class.getDeclaredField("instance")}) {
            // The fields are private and static, so reflection is needed to clear them; the next
            // getInstance then builds them against this test's Application.
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The user allows what the screens ask for; the device has an id (sent with the login).
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        // The backend starts once the app's state is ready, because signIn and the screens call
        // it.
        backend = new BackendStandIn().start();
    }

    @Override
    protected void after() {
        // position is static, so clearing it stops pump from reporting positions in the next test
        // until that test calls at.
        position = null;
        backend.stop();
    }

    /** Signs in as SmsValidateActivity does, with the stand-in's answers: service and account saved. */
    public Account signIn(String phone) {
        LoginApi api = LoginHttpFactory.create(app);
        // The first answer gives the service address, the account id and the user id.
        // toBlocking().first() waits for it on this thread, so no looper pumping is needed.
        SmsCode sms = api.getMobileSmsCode(phone, null).toBlocking().first().data;
        // The service address is saved so the app's later HttpFactory calls go to it.
        HttpFactory.getInstance(app).saveService(sms.interfaceUrl);
        Map<String, Object> params = new HashMap<>();
        params.put("acId", sms.acId);
        params.put("userId", sms.userId);
        // The code is the one the backend issued for this phone, read directly instead of from an
        // SMS.
        params.put("authCode", backend.smsCode(phone));
        params.put("mobile", phone);
        // The login URL is built from the interfaceUrl of the first answer.
        Account account = api.loginWithParams("http://" + sms.interfaceUrl + "/app/loginCheck.json", params)
                .toBlocking().first().data;
        // Saving the account makes every screen started afterwards run as signed in.
        AccountManager.getInstance().saveAccount(account);
        return account;
    }

    public <T extends Activity> T start(Class<T> type) throws InterruptedException {
        // setup() takes the screen through create, start and resume, and the pump lets its first
        // requests and timers run.
        T activity = Robolectric.buildActivity(type).setup().get();
        pump(100);
        return activity;
    }

    /** Waits for the next activity start and checks that it is of the expected type. */
    public Intent next(Class<? extends Activity> expected) throws InterruptedException {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from Robolectric's record, so each started
        // screen is waited for only once.
        waitFor("a screen started", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Builds the next started activity, which must be of the expected type. */
    public <T extends Activity> T open(Class<T> expected) throws InterruptedException {
        // The screen is built from the exact intent the app started, so its extras reach it.
        T activity = Robolectric.buildActivity(expected, next(expected)).setup().get();
        pump(100);
        return activity;
    }

    /** Taps a view until it starts a screen (the login button takes one tap per 4 s). */
    public <T extends Activity> T tapUntilOpened(View view, Class<T> expected) throws InterruptedException {
        // The tap repeats on each poll, about every 20 ms, until a start is recorded. peek leaves
        // that start in the record for open to take.
        waitFor("a screen started by a tap", () -> {
            view.performClick();
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        return open(expected);
    }

    /**
     * Hands a finished screen's result to the screen that started it for that result, as the system
     * does when the started screen closes.
     */
    public void deliver(Activity finished, Activity caller) throws InterruptedException {
        // A screen sets its result before finishing, so waiting for isFinishing means the result
        // is already there.
        waitFor("the screen finished with its result", finished::isFinishing);
        // The finished screen's own intent is passed as the request intent, from which Robolectric
        // looks up the request code the caller used.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        pump(100);
    }

    /** Picks 延安路 on the form's map screen (tv_handle), where the user pans the map. */
    public void pickOnMap(Activity form) throws InterruptedException {
        // These are the same steps as PickerTest's map test: pan to a fixed point, wait for 延安路,
        // tap it and hand the result back to the form.
        form.findViewById(R.id.tv_handle).performClick();
        HandleLocationActivity handle = open(HandleLocationActivity.class);
        ((MapView) handle.findViewById(R.id.mMapView)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2601, 120.1701), 16));
        View places = handle.findViewById(R.id.mRecyclerView);
        waitFor("the roads around", () -> find(places, "延安路") != null);
        tapRow(places, "延安路");
        deliver(handle, form);
    }

    /** The device is at this GPS position from now on: Android's location service reports it. */
    public void at(double latitude, double longitude) {
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Location and the GPS provider are switched on, otherwise the app's location requests
        // would get nothing.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The position is kept so pump can report it again while the test runs.
        position = new double[] {latitude, longitude};
        reportPosition();
    }

    private static void reportPosition() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(position[0]);
        fix.setLongitude(position[1]);
        // A 5 m accuracy and the current times make the reported position look fresh.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the position to the listeners registered with LocationManager.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /**
     * A JPEG photo file on the device. The text, when not null, is what a recognition server reads from
     * it: JSON in the picture's comment segment, as the backend stand-in expects (e.g. {"carNo":"浙A12345"}).
     */
    public String photo(String name, String text) throws IOException {
        // The 64x48 picture is black with a filled rectangle; its content matters only in that it
        // is a valid JPEG.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(8, 8, 48, 32);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] bytes = jpeg.toByteArray();
        File file = new File(app.getExternalFilesDir(null), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The comment segment must sit right after the two-byte SOI marker, and the rest of
            // ImageIO's JPEG follows unchanged.
            out.write(bytes, 0, 2); // SOI, then the comment segment
            if (text != null) {
                byte[] comment = text.getBytes(StandardCharsets.UTF_8);
                // The segment is marker 0xFF 0xFE followed by a big-endian length that counts its
                // own two bytes. For example, a 20-byte text gives length 22, written as 0x00
                // 0x16.
                out.write(new byte[] {(byte) 0xff, (byte) 0xfe, (byte) ((comment.length + 2) >> 8),
                        (byte) (comment.length + 2)});
                out.write(comment);
            }
            out.write(bytes, 2, bytes.length - 2);
        }
        // Files go under the app's external files directory as name.jpg, so reusing a name
        // overwrites the earlier photo.
        return file.getAbsolutePath();
    }

    /** The gallery (MediaStore's images) holds these photos, newest first, as the picker lists them. */
    public void gallery(String... paths) {
        // The photos are kept in a static field, because the provider that reads them is built by
        // Robolectric, not here.
        Gallery.photos = paths;
        // This registers Gallery under MediaStore's authority, so the app's image queries reach
        // it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /**
     * Picks photos of the gallery in the app's picker (PhotoPickerActivity) as the user taps them: in
     * its single mode a tap chooses the photo; in its select mode the photos are checked, then confirmed.
     */
    public void pick(Activity picker, int... photos) throws InterruptedException {
        RecyclerView grid = picker.findViewById(R.id.mRecyclerView);
        // The grid is complete once it holds every gallery photo plus the camera tile, if there is
        // one.
        waitFor("the gallery's photos", () -> grid.getChildCount() > 0
                && grid.getChildCount() >= Gallery.photos.length + offset(grid));
        // offset shifts photo indexes past the camera tile: with the tile present, photo 0 is grid
        // child 1.
        int offset = offset(grid);
        View confirm = picker.findViewById(R.id.tv_confirm);
        // A visible confirm button marks the picker's select mode.
        boolean select = confirm.getVisibility() == View.VISIBLE;
        for (int photo : photos) {
            ((ViewGroup) grid.getChildAt(photo + offset)).getChildAt(select ? 1 : 0).performClick();
        }
        if (select) {
            confirm.performClick();
        }
        // The pump lets the picker act on the taps and finish with its result.
        pump(100);
    }

    /** 1 when the picker's grid starts with its camera tile (a tile of one view), else 0. */
    private static int offset(RecyclerView grid) {
        // Only the first child is checked, because photo tiles hold more than one view.
        return grid.getChildCount() > 0 && ((ViewGroup) grid.getChildAt(0)).getChildCount() == 1 ? 1 : 0;
    }

    /** The device's media provider, answering image queries with the photos of {@link #gallery}. */
    public static class Gallery extends ContentProvider {
        static String[] photos = new String[0];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection. Selection, arguments and sort order are
            // ignored, so rows always come in the order given to gallery.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < photos.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        // Ids start at 1, so photo i has id i+1.
                        case MediaStore.Images.Media._ID: row[c] = i + 1L; break;
                        case MediaStore.Images.Media.DATA: row[c] = photos[i]; break;
                        case MediaStore.Images.Media.BUCKET_ID: row[c] = "1"; break;
                        // Every other column, such as a bucket name, reads "Camera", so all photos
                        // fall in one album.
                        default: row[c] = "Camera";
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // There is nothing to prepare, because the photos live in the static field.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The gallery is read-only here: insert returns null, and delete and update change
            // nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public void assertNoneStarted() throws InterruptedException {
        // Pending work runs first, so any start it makes is caught by the check.
        pump(100);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    public void waitForToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so an earlier toast with the same text does not
        // count.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time, because pump also sleeps for real.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // One idle before the first check runs the tasks already posted, so a condition they make
        // true is seen without a pump.
        shadowOf(Looper.getMainLooper()).idle(); // what is already posted (a broadcast) comes first
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The last toast often shows why a screen did not reach the expected state.
                throw new AssertionError("no " + what + " within " + TIMEOUT_MS + " ms; last toast: "
                        + ShadowToast.getTextOfLatestToast());
            }
            pump(20);
        }
    }

    /** Runs the main looper for about ms (its clock and the real one), so Rx results and timers arrive. */
    public static void pump(long ms) throws InterruptedException {
        // Time advances in 20 ms steps, rounded up: pump(100) is five steps, and pump(30) is two.
        for (long t = 0; t < ms; t += 20) {
            if (position != null && (++ticks % 25) == 0) {
                reportPosition(); // a GPS fix about every half second, as the device gives them
            }
            // The looper's clock advances alongside the real sleep, so both scheduled tasks and
            // results posted from background threads arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The text view under root that shows text, or null. */
    public static TextView find(View root, String text) {
        // contentEquals compares the shown CharSequence without converting it. The search is
        // depth-first in child order and returns the first match.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the list row that shows text. */
    public static void tapRow(View root, String text) {
        View view = find(root, text);
        // This climbs from the text to its row, the view whose parent is the RecyclerView. The
        // text must be present, or view is null here.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The first text field under view (the SMS code boxes keep theirs inside). */
    public static EditText field(View view) {
        // Like find, the search is depth-first in child order and returns the first match.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Selects the home screen's "全部" tab; answers its menu grid once the stand-in's menus show there. */
    public RecyclerView menuGrid(HomeActivity home) throws InterruptedException {
        ((TabLayout) home.findViewById(R.id.tl_layout)).getTabAt(1).select();
        RecyclerView[] grid = new RecyclerView[1];
        waitFor("the menu grid", () -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                // The fragment's view exists only once the fragment is created, so the grid is
                // looked up again on every poll.
                if (fragment instanceof HomePageAllFragment && fragment.getView() != null) {
                    grid[0] = fragment.getView().findViewById(R.id.mRecyclerView);
                }
            }
            // The grid counts as ready only once its adapter holds menu items from the backend.
            return grid[0] != null && grid[0].getAdapter().getItemCount() > 0;
        });
        return grid[0];
    }

    /** Taps the menu of that name in the home screen's "全部" grid, scrolled to it. */
    public void tapMenu(HomeActivity home, String name) throws InterruptedException {
        row(menuGrid(home), name).performClick();
    }

    /** The row of the list that shows text, the list scrolled until it shows. */
    public static View row(RecyclerView list, String text) throws InterruptedException {
        // Rows that are not bound are not in the view tree, so positions are scrolled to one by
        // one, 20 ms each, until the text is bound or the last position is reached.
        for (int i = 0; find(list, text) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            pump(20);
        }
        View view = find(list, text);
        // The row is the list's direct child that holds the text.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * The device has a back camera and an accelerometer, by which the camera screens turn their
     * pictures upright; call it before a camera screen opens. The test class runs with
     * {@code @Config(shadows = PictureCamera.class)}.
     */
    public static void camera() {
        // Camera id 0 gets a default CameraInfo, which describes a back camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The camera screens listen to this sensor to turn their pictures upright.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Takes a picture in one of the app's camera screens (CameraActivity, ScanActivity and the like),
     * the device held sideways (so the screen keeps the picture as taken): the screen's preview surface
     * comes up and a tap on the shutter gives the camera's JPEG. The picture shows a QR code holding the
     * text, when not null: what a recognition server reads from it, as the backend stand-in does (e.g.
     * {"carNo":"浙A12345"}); else a plain scene.
     */
    public void shoot(Activity camera, String text) throws Exception {
        // The picture is 480x480 and white, with the QR code drawn in its centre when text is
        // given.
        BufferedImage image = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
        // UTF-8 is set so that non-ASCII text, such as a plate, survives encoding.
        BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 140, 140,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        for (int x = 0; x < 480; x++) {
            for (int y = 0; y < 480; y++) {  // the code in the middle, where the scan screens crop to
                // Pixels with x and y from 171 to 309 fall inside the code square; subtracting 170
                // gives module columns and rows 1 to 139 of the 140-pixel matrix.
                boolean dark = code != null && Math.abs(x - 240) < 70 && Math.abs(y - 240) < 70
                        && code.get(x - 170, y - 170);
                image.setRGB(x, y, dark ? 0 : 0xffffff);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        // The JPEG goes to PictureCamera, whose takePicture hands it to the app.
        PictureCamera.picture = jpeg.toByteArray();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Gravity of 9.8 along x, the device's width, reads as the device held sideways.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()  // gravity along its width
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {9.8f, 0, 0})
                .build());
        // previewReady brings the surface up, so the screen opens the camera before the shutter is
        // pressed.
        previewReady(camera);
        camera.findViewById(R.id.mProgressbar).performClick();
        pump(100);
    }


    /** The app's services that the system runs for it, by class (see {@link #runService}). */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    /**
     * Runs the app's next start of this service (Robolectric only records starts; those of other
     * services before it are passed over), as the system does: the service is created on its first
     * start and each start hands it the intent.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T runService(Class<T> expected) {
        // Starts of other services are taken and dropped until a start of the expected class
        // appears; running out of starts fails the assertion.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("a start of " + expected.getSimpleName(), intent);
        } while (!expected.getName().equals(intent.getComponent().getClassName()));
        // The controller is kept per class, so later starts reach the service already created
        // instead of a new one.
        ServiceController<T> service = (ServiceController<T>) services.get(expected);
        if (service == null) {
            service = Robolectric.buildService(expected, intent).create();
            services.put(expected, service);
        }
        // Every start is given start id 1 and flags 0.
        return service.withIntent(intent).startCommand(0, 1).get();
    }

    /** Opens home and taps the menu tile named so in its "全部" tab, as the officer does; answers home. */
    public HomeActivity tapMenu(String menu) throws InterruptedException {
        // Home is started anew on each call, so the menu is always tapped from a fresh home
        // screen.
        HomeActivity home = start(HomeActivity.class);
        tapMenu(home, menu);
        return home;
    }

    /** From the home screen's "全部" tab, taps the menu tile named name; answers the screen it opens. */
    public <T extends Activity> T menu(String name, Class<T> expected) throws InterruptedException {
        tapMenu(name);
        return open(expected);
    }

    /**
     * Builds the next started screen from a parceled copy of its intent, as the system hands it over
     * (Robolectric otherwise shares the caller's extras, lists included, with the started screen).
     */
    public <T extends Activity> T openCopy(Class<T> expected) throws InterruptedException {
        Parcel parcel = Parcel.obtain();
        // next takes the started intent from the record, and the copy is made through a parcel.
        next(expected).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The screen gets the unparcelled copy, so changes to its extras do not reach the caller's
        // objects.
        T activity = Robolectric.buildActivity(expected, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        parcel.recycle();
        pump(100);
        return activity;
    }

    /** A camera screen's preview surface comes up (Robolectric's TextureView never makes one). */
    public static void previewReady(Activity screen) {
        ((TextureView) screen.findViewById(R.id.mTextureView)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
    }

    /**
     * Recognises gallery photo number photo through the scan screen that the caller has just opened
     * (its picker button), and hands the answer back to the caller.
     */
    public void scanFromGallery(Class<? extends Activity> scanScreen, Activity caller, int photo)
            throws InterruptedException {
        // The order matters: the picker returns to the scan screen, which recognises the photo and
        // finishes, and only then does its result reach the caller.
        Activity scan = open(scanScreen);
        scan.findViewById(R.id.tv_photo).performClick();
        Activity picker = open(PhotoPickerActivity.class);
        pick(picker, photo);
        deliver(picker, scan);
        deliver(scan, caller);
    }
}
