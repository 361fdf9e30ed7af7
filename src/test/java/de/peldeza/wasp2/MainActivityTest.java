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
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ApiServer server;

    @Before
    public void setUp() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        server = new ApiServer(0, "stubs/api/data.properties");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static List<String> showingTitles() {
        List<String> titles = new ArrayList<String>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                titles.add(title(dialog));
        return titles;
    }

    static EditText input(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = input(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    // Types the text into the latest dialog's field and presses OK
    static void type(String text) {
        AlertDialog dialog = latestDialog();
        input(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    static List<String> listed(AlertDialog dialog) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            names.add((String) dialog.getListView().getItemAtPosition(i));
        return names;
    }

    static void pick(String name) {
        ListView list = latestDialog().getListView();
        int position = listed(latestDialog()).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }

    String address() {
        return "127.0.0.1:" + server.getPort();
    }

    MainActivity start(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.setup().get();
        idle(200);
        return activity;
    }

    MainActivity loggedIn(ActivityController<MainActivity> controller) {
        MainActivity activity = start(controller);
        type(address());
        idle(200);
        pick("Anna Berger");
        type("1234");
        return activity;
    }

    static void clickMenu(MainActivity activity, int id) {
        activity.getSupportActionBar();
        idle(0);
        ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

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
        type("127.0.0.1:1");
        assertEquals("Server nicht gefunden! ", ShadowToast.getTextOfLatestToast());
        List<String> titles = showingTitles();
        assertTrue(titles.remove("Verbindungsfehler"));
        assertEquals(List.of("API-Serveradresse"), titles);
        assertEquals("", activity.apiUrl);

        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("API-Serveradresse", title(latestDialog()));
        type(address());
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
        assertEquals(List.of("Anna Berger", "Jonas Keller"), listed(latestDialog()));

        pick("Anna Berger");
        assertEquals("Bitte PIN eingeben", title(latestDialog()));
        type("4321");
        assertEquals("Falsche PIN eingegeben! ", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Bitte PIN eingeben"), showingTitles());
        assertNull(activity.activeWorker);

        type("1234");
        assertEquals("Anna Berger", activity.getSupportActionBar().getTitle().toString());
        assertEquals(MainActivity.APPSTATE.SCAN, activity.appState);
        assertTrue(hasEntry(server.logs, "message", "Anna Berger logged in!"));
    }

    @Test
    public void menuChangePinAndChangeUser() {
        MainActivity activity = loggedIn(Robolectric.buildActivity(MainActivity.class));
        clickMenu(activity, R.id.action_changepin);
        assertEquals("PIN ändern", title(latestDialog()));
        assertEquals("Sie können Ihre PIN bei Herrn Peters ändern!", message(latestDialog()));

        clickMenu(activity, R.id.action_changeuser);
        assertEquals(List.of("Jonas Keller"), listed(latestDialog()));
    }

    @Test
    public void settingsComeBackAtNextStart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        loggedIn(first);
        first.pause().stop().destroy();
        ShadowDialog.reset();

        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        assertEquals(MainActivity.APPSTATE.SCAN, activity.appState);
        assertEquals("Anna Berger", activity.getSupportActionBar().getTitle().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
