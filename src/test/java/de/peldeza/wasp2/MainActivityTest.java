/*
 * Drives MainActivity through Robolectric against a local HTTP API server that each test starts on
 * a free port, then checks dialogs, toasts, app state and what the server received. The helpers
 * build on each other: start creates the activity and runs its looper, loggedIn types the server
 * address, picks a worker and enters the PIN, scanning also fires surfaceCreated so the camera
 * source starts, and show feeds codes through that source. Shared state is the per-test server and
 * ShadowDialog's latest dialog, which type and pick act on, so each helper relies on the expected
 * dialog being on top.
 */
package de.peldeza.wasp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import server.ApiServer;

/**
 * Each helper that triggers UI or network work calls idle afterwards, so posted tasks and new
 * dialogs exist before the assertions read them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Created anew in setUp for each test and stopped in tearDown; tests read its logs and scans
     * lists to see what the activity posted, and some stop it early to force network failures.
     */
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        // The last test looks up the default accelerometer and sends events to its listeners,
        // which needs one registered with the shadow sensor manager here.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Port 0 lets the system choose a free port, which address() reads back; the data file
        // supplies the workers and key-value answers.
        server = new ApiServer(0, "stubs/api/data.properties");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Advances the main looper's clock by the given time, running tasks that fall due; idle(0)
     * runs only what is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The cast throws ClassCastException if the latest dialog is not an AppCompat AlertDialog.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Walks every dialog ever shown but keeps only those still on screen, in the order they were
     * shown.
     */
    static List<String> showingTitles() {
        List<String> titles = new ArrayList<String>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                titles.add(title(dialog));
        return titles;
    }

    // Types the text into the latest dialog's field and presses OK
    static void type(String text) {
        // Assumes the EditText is the first child of the dialog's custom view; clicking OK runs
        // the activity's handler, and idle(0) runs what it posts.
        AlertDialog dialog = latestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /**
     * Reads items straight from the list view's adapter and assumes they are Strings.
     */
    static List<String> listed(AlertDialog dialog) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            names.add((String) dialog.getListView().getItemAtPosition(i));
        return names;
    }

    static void pick(String name) {
        ListView list = latestDialog().getListView();
        // A name that is not listed gives position -1.
        int position = listed(latestDialog()).indexOf(name);
        // performItemClick needs an item view, so one is built from the adapter; the position
        // doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }

    /**
     * Host and port without a scheme, as typed into the address dialog.
     */
    String address() {
        return "127.0.0.1:" + server.getPort();
    }

    MainActivity start(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.setup().get();
        // Gives delayed start-up tasks time to run before the first dialog is inspected.
        idle(200);
        return activity;
    }

    MainActivity loggedIn(ActivityController<MainActivity> controller) {
        MainActivity activity = start(controller);
        type(address());
        // Waits for the worker list to be fetched and its chooser shown before picking.
        idle(200);
        pick("Anna Berger");
        type("1234");
        return activity;
    }

    // Logged in, with the camera view's surface made, as the device does when the view shows
    MainActivity scanning() {
        MainActivity activity = loggedIn(Robolectric.buildActivity(MainActivity.class));
        SurfaceView view = activity.findViewById(R.id.camera_view);
        // The fake holder never creates a surface by itself; calling surfaceCreated on each
        // registered callback lets the activity start mSource, and see() passes codes on only
        // while it is started.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(view.getHolder());
        return activity;
    }

    // Shows a code to the camera in two frames, past the one-second guard after the last scan
    static void show(MainActivity activity, String code) {
        // The epoch lies far before now, so the guard never blocks this scan.
        activity.lastScan = new Date(0);
        activity.mSource.see(code);
        activity.mSource.see(code);
        idle(0);
    }

    /**
     * Triggers the toolbar menu item as a tap would.
     */
    static void clickMenu(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    /**
     * Calling equals on value tolerates entries that lack the field.
     */
    static boolean hasEntry(List<Map<String, String>> entries, String field, String value) {
        for (Map<String, String> entry : entries)
            if (value.equals(entry.get(field)))
                return true;
        return false;
    }

    @Test
    public void startAsksForTheServerAddress() {
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.camera_view));
        assertEquals("API-Serveradresse", title(latestDialog()));
    }

    @Test
    public void registerServerAfterWrongAddress() {
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        // Nothing listens on port 1 of the loopback address, so the connection fails.
        type("127.0.0.1:1");
        assertEquals("Server nicht gefunden! ", ShadowToast.getTextOfLatestToast());
        List<String> titles = showingTitles();
        // remove succeeds only if the error dialog is showing; what is left must be exactly the
        // re-shown address prompt.
        assertTrue(titles.remove("Verbindungsfehler"));
        assertEquals(List.of("API-Serveradresse"), titles);
        assertEquals("", activity.apiUrl);

        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("API-Serveradresse", title(latestDialog()));
        // An address with a space is refused, and the address prompt stays up.
        type("127.0.0.1 :1");
        assertEquals("API-Serveradresse", title(latestDialog()));
        type(address());
        // The state switches to LOGIN as soon as OK is pressed, before the worker list arrives.
        assertEquals(MainActivity.APPSTATE.LOGIN, activity.appState);
        idle(200);
        assertEquals("Benutzer wählen:", title(latestDialog()));
    }

    @Test
    public void chooseWorkerAndLogInWithPin() {
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        type(address());
        idle(200);
        AlertDialog users = latestDialog();
        users.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(users.isShowing());
        // After cancelling, the chooser is shown again; the server lists workers in workerid
        // order.
        assertEquals(List.of("Anna Berger", "Jonas Keller"), listed(latestDialog()));

        pick("Anna Berger");
        assertEquals("Bitte PIN eingeben", title(latestDialog()));
        type("4321");
        assertEquals("Falsche PIN eingegeben! ", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Bitte PIN eingeben"), showingTitles());
        assertNull(activity.activeWorker);
        // An empty PIN leaves only the PIN prompt open.
        type("");
        assertEquals(List.of("Bitte PIN eingeben"), showingTitles());

        type("1234");
        assertEquals("Anna Berger", activity.getSupportActionBar().getTitle().toString());
        assertEquals(MainActivity.APPSTATE.SCAN, activity.appState);
        assertTrue(hasEntry(server.logs, "message", "Anna Berger logged in!"));
    }

    @Test
    public void menuStatisticsChangePinAndChangeUser() {
        MainActivity activity = loggedIn(Robolectric.buildActivity(MainActivity.class));
        clickMenu(activity, R.id.action_statistics);
        assertEquals("Statistiken", title(latestDialog()));

        clickMenu(activity, R.id.action_changepin);
        assertEquals("PIN ändern", title(latestDialog()));
        assertEquals("Sie können Ihre PIN bei Herrn Peters ändern!", message(latestDialog()));

        clickMenu(activity, R.id.action_changeuser);
        // Changing user lists only the workers other than the active one.
        assertEquals(List.of("Jonas Keller"), listed(latestDialog()));

        server.stop();
        clickMenu(activity, R.id.action_changeuser);
        // With the server gone, the chooser opens with an empty list.
        assertEquals(List.of(), listed(latestDialog()));
    }

    @Test
    public void settingsComeBackAtNextStart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        loggedIn(first);
        // Full teardown, then ShadowDialog.reset clears the recorded dialogs, so the assertNull
        // below proves the second start shows none.
        first.pause().stop().destroy();
        ShadowDialog.reset();

        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        assertEquals(MainActivity.APPSTATE.SCAN, activity.appState);
        assertEquals("Anna Berger", activity.getSupportActionBar().getTitle().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void scanProductAndShowItsInformation() {
        MainActivity activity = scanning();
        clickMenu(activity, R.id.action_info);
        assertEquals("Kein Produkt aktiv!", message(latestDialog()));
        latestDialog().dismiss();

        show(activity, "{\"t\":\"P\",\"d\":{\"a\":\"Dreh-Kipp\",\"b\":\"4711\",\"d\":{\"j\":\"Fenster\",\"k\":\"3\",\"l\":\"Griff rechts\"}}}");
        assertEquals("Code gescannt", title(latestDialog()));
        assertEquals("Produkt 4711 erfasst von Anna Berger", message(latestDialog()));
        MinProductScan posted = new Gson().fromJson(server.scans.get(0).get("message"), MinProductScan.class);
        // The server receives the Sonstiges field Base64-encoded with the URL-safe alphabet, while
        // the info dialog below shows it decoded.
        assertEquals(Base64.encodeToString("Griff rechts".getBytes(), Base64.URL_SAFE), posted.getD().getD().getL());
        latestDialog().dismiss();

        clickMenu(activity, R.id.action_info);
        String info = message(latestDialog());
        assertTrue(info.contains("Ausführung: Dreh-Kipp | Nummer: 4711\nName: Fenster | Fach: 3\n"));
        assertTrue(info.contains("Sonstiges: Griff rechts\n"));
        latestDialog().dismiss();

        // A product without the l field still registers.
        show(activity, "{\"t\":\"P\",\"d\":{\"a\":\"Kipp\",\"b\":\"4712\",\"d\":{\"j\":\"Fenster\",\"k\":\"4\"}}}");
        assertEquals("Produkt 4712 erfasst von Anna Berger", message(latestDialog()));
    }

    @Test
    public void scanRegisterAndPlainCodes() {
        // REGISTER posts the device id, so the test fixes ANDROID_ID to a known value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        MainActivity activity = scanning();
        show(activity, "REGISTER");
        // The exact text, including the space after the comma, is what the activity posts for a
        // registration.
        assertEquals("{\"t\":\"D\", \"d\":\"a1b2c3\"}", server.scans.get(0).get("message"));
        latestDialog().dismiss();

        show(activity, "Auftrag 815");
        assertEquals("Auftrag 815", server.scans.get(1).get("message"));
        assertEquals("Code Auftrag 815 erfasst von Anna Berger", message(latestDialog()));
        latestDialog().dismiss();

        // With the server stopped the scan post fails, and the activity reports it in the dialog.
        server.stop();
        show(activity, "Auftrag 816");
        assertEquals("Fehler: Scan nicht gespeichert!", message(latestDialog()));
    }

    static void assertAwake(MainActivity activity) {
        assertEquals(MainActivity.APPSTATE.SCAN, activity.appState);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The shadow vibrator records the duration of the last vibration.
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(activity.mSource.isStarted());
    }

    static void fallAsleep(MainActivity activity) {
        // Moving the last movement 14 seconds into the past makes the next update-loop pass put
        // the app to sleep.
        activity.lastMovement = new Date(System.currentTimeMillis() - 14000);
        idle(1000); // the update loop runs once a second while asleep, ten times while awake
        assertEquals(MainActivity.APPSTATE.SLEEP, activity.appState);
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(activity.mSource.isStarted());
    }

    @Test
    public void sleepAndWakeOnTapAndShake() {
        MainActivity activity = scanning();
        fallAsleep(activity);
        // The camera source is stopped while asleep, so see() drops the codes and nothing reaches
        // the server.
        show(activity, "Auftrag 815");
        assertTrue(server.scans.isEmpty());

        View view = activity.findViewById(R.id.camera_view);
        long now = SystemClock.uptimeMillis();
        // A tap is a down and an up 50 ms apart at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(500);
        assertAwake(activity);

        fallAsleep(activity);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A value of 50 on one axis is taken as a shake; awake is asserted without idling, so
        // waking happens inside the sensor callback, which also sends a HARDWARE log entry.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{50, 0, 0}).setTimestamp(1).build());
        assertAwake(activity);
        assertTrue(hasEntry(server.logs, "category", "HARDWARE"));
    }
}
