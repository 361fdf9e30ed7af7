/*
 * Drives a QR-scanning screen that talks to an HTTP server. On first run it asks for a server
 * address and accepts it once a key-value lookup on it succeeds. It then lists the server's active
 * workers and checks a PIN for the chosen one. After that, each QR code the camera detects is
 * posted to the server's scan endpoint and the server's answer is shown. A Handler loop runs
 * onUpdate every 100 ms, or every second while asleep, and onUpdate moves APPSTATE from NONE to
 * REGISTER, LOGIN or SCAN depending on apiUrl and activeWorker. It drops SCAN to SLEEP after
 * wakeTime seconds with no tap, menu use, dialog dismissal or accelerometer shake, and any of
 * those wakes it again. The server address and the logged-in worker are kept in the activity's
 * SharedPreferences between sessions.
 */
package de.peldeza.wasp2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity that is both the UI and the accelerometer listener. All network calls here run
 * synchronously on the main thread, which the StrictMode policy set in onCreate permits.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Surface that shows the camera preview and also receives the taps that feed the gesture
     * detector.
     */
    SurfaceView cameraDisplay;
    String apiUrl;
    Vibrator vibrator; // vibration
    BarcodeDetector barcodeDetector; //scanner
    CameraSource mSource; //camera
    /**
     * A null value means nobody is logged in, which onUpdate turns into the LOGIN state.
     */
    WorkerDetails activeWorker; //active user
    private String android_id;
    /**
     * Sent to the scan endpoint as the "sdkversion" form field.
     */
    int android_version = Build.VERSION.SDK_INT; //SDK Number

    Handler updateHandler; //Class for update loop
    Runnable updateThread; //Class for update loop

    /**
     * Product from the last product QR scan, read by the info menu entry. Its notes field holds
     * the Base64 form that OnQR gives it.
     */
    private MinProduct currentProduct = null;

    public enum APPSTATE
    {
        NONE, REGISTER, LOGIN, SCAN, SLEEP
    }
    /**
     * Starts at NONE so that the first onUpdate decides between REGISTER, LOGIN and SCAN from the
     * loaded settings.
     */
    APPSTATE appState = APPSTATE.NONE;


    /**
     * Seconds of inactivity before SCAN falls to SLEEP; onUpdate compares milliseconds, so 13.0f *
     * 1000 gives 13000 ms.
     */
    float wakeTime = 13.0f;
    /**
     * Window brightness overrides used on wake (1.0) and on sleep (0.0).
     */
    float BRIGHT = 1.0f;
    float DARK = 0.0f;
    /**
     * Holder of cameraDisplay, set in InitCam and reused whenever the camera is restarted after a
     * wake or a scan.
     */
    SurfaceHolder mHolder;
    /**
     * Guards InitCam so the detector and camera source are built once, until releaseCamera clears
     * it.
     */
    boolean init = false;

    /**
     * Time of the last accepted detection; frames within 1000 ms of it are ignored by the detector
     * processor.
     */
    Date lastScan = new Date(System.currentTimeMillis());
    /**
     * Time of the last user activity or shake; onUpdate measures the sleep timeout from it.
     */
    Date lastMovement = new Date(System.currentTimeMillis());

    /* Sensor Stuff */
    private SensorManager sensorMan;
    private Sensor accelerometer;
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity
    /**
     * Decay factor of the movement filter: each sensor event keeps 55% of the previous filtered
     * value before adding the new change.
     */
    float movementBias = .55f;
    /**
     * Filtered acceleration change, in m/s², that counts as a shake.
     */
    float movementThreshold = 32;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        // Must come before LoadSettings, which sets the title through getSupportActionBar and
        // would get null without a support action bar.
        setSupportActionBar(myToolbar);
        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        cameraDisplay = findViewById(R.id.camera_view);
        // Fills apiUrl and activeWorker before the update loop first runs onUpdate, which reads
        // both.
        LoadSettings(); // Loads existing settings
        updateHandler = new Handler();

        //Update Thread - 10 times per second
        updateThread = new Runnable() {
            @Override
            public void run() {
                // While asleep the state machine is skipped, and only NowAction or the sensor can
                // bring the app back to SCAN.
                if (appState != APPSTATE.SLEEP)
                    onUpdate();
                // Reposts itself to keep the loop alive until onStop removes it; the delay is 1000
                // ms while asleep and 100 ms otherwise.
                updateHandler.postDelayed(this, appState == APPSTATE.SLEEP ? 1000 : 100);
            }
        };

        //Gesture Input
        final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap counts as activity and wakes the screen from SLEEP.
                NowAction();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here makes the touch listener report the gesture as consumed, so
                // the view keeps delivering the rest of the gesture and taps can be recognised.
                return true;
            }
        });

        //Input Listener
        cameraDisplay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gd.onTouchEvent(event);
            }
        });

        // InitCam registers the surface callback, so the camera starts once the surface exists and
        // not here.
        InitCam(); //Camera init
        InitSensor(); // Sensor init


        Log("CYCLE", "Init complete!");
        //Allow network access on the UI thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Lets the blocking HTTP calls in AskTheInternet, LogOnline and makeRequest run on the UI
        // thread without the platform's main-thread network exception.
        StrictMode.setThreadPolicy(policy);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resets the inactivity timer so a returning app does not fall asleep on the first update
        // tick.
        NowAction();
        updateHandler.post(updateThread);
        Log("CYCLE", "Update Loop started");
        // Paired with the unregister in onStop, so shake detection runs only while the activity is
        // visible.
        sensorMan.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI); //Init Accelerometer
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The camera comes back through surfaceCreated when the surface is recreated, or through
        // setState on waking.
        mSource.stop(); // Stop scanner
        updateHandler.removeCallbacks(updateThread); //Delete Updater
        Log("CYCLE", "Update Loop stopped");
        sensorMan.unregisterListener(this); //stop sensor
        SaveSettings(); //Save current settings
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SaveSettings();
        // Releases the camera source and clears init.
        Dispose();
    }

    private void Dispose() {
        releaseCamera();
    }

    private void setState(APPSTATE value) {
        // Repeated requests for the current state do nothing, so the brightness, vibration and
        // camera side effects fire only on real transitions.
        if (appState != value) {
            APPSTATE oldstate = appState;
            /*Set new State*/
            appState = value;

            Log("CYCLE", "State set to " + value.name());
            // Only the SLEEP to SCAN transition restarts the camera; entering SCAN from LOGIN or
            // NONE relies on the camera that surfaceCreated already started.
            if (oldstate == APPSTATE.SLEEP && appState == APPSTATE.SCAN) //Wakeup
            {
                SetBrightness(BRIGHT);
                vibrator.vibrate(200);
                try {
                    mSource.start(mHolder);
                } catch (SecurityException e) {
                    Log.d("MAIN\\Security", e.getMessage());
                } catch (IOException e) {
                    Log.d("MAIN", e.getMessage());
                }
                Log("CYCLE", "View started");
            }
            // Only SCAN to SLEEP stops the camera and darkens the window; other transitions leave
            // both as they are.
            if (oldstate == APPSTATE.SCAN && appState == APPSTATE.SLEEP) //Shutdown
            {
                SetBrightness(DARK);
                mSource.stop();
                Log("CYCLE", "View stopped");
            }
        }
    }

    private void onUpdate() //Main Method
    {
        switch (appState) {
            /*State "Machine"*/
            case REGISTER: //Register state
                // Reopens the address dialog on each tick while no server is set and it is not
                // already on screen. rd is null before the first dialog.
                if (apiUrl.isEmpty() && (rd == null || !rd.isShowing()))
                    ShowRegisterDialog();
                break;
            case LOGIN: //Login state
                // Shows the worker list only while nobody is logged in and neither the list nor a
                // PIN dialog is open.
                if (activeWorker == null && (ud == null || !ud.isShowing()) && (pd == null || !pd.isShowing()))
                    ShowUserDialog();
                break;
            case SCAN: //ScanState
                // Example: with lastMovement at 20000 ms and now at 33500 ms, the gap of 13500 ms
                // exceeds 13000 ms, so the sleep check proceeds.
                if (new Date(System.currentTimeMillis()).getTime() - lastMovement.getTime() > wakeTime * 1000) {
                    // Sleep is held back while any of the tracked dialogs is showing, so a dialog
                    // left open keeps the screen awake.
                    if ((ud == null || !ud.isShowing()) && (pd == null || !pd.isShowing()) && (cd == null || !cd.isShowing()) && (sd == null || !sd.isShowing()) && (dd == null || !dd.isShowing()) && (ind == null || !ind.isShowing()) && (wr == null || !wr.isShowing())) {
                        setState(APPSTATE.SLEEP);
                    }
                }
                break;
            case SLEEP: //Sleep
                break;
            // Reached from NONE: it picks the first step still missing. On going straight to SCAN,
            // NowAction starts a fresh inactivity period.
            default: //None or other
                if (apiUrl.isEmpty())
                    setState(APPSTATE.REGISTER);
                else if (activeWorker == null)
                    setState(APPSTATE.LOGIN);
                else {
                    setState(APPSTATE.SCAN);
                    NowAction();
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu selection counts as activity and wakes the app.
        NowAction();
        int id = item.getItemId();

        if (id == R.id.action_statistics) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("WIP \\(^v^)/");
            builder.setTitle("Statistiken");
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    NowAction();
                }
            });
            sd = builder.create();
            sd.show();
        }

        if (id == R.id.action_info) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Produktinformationen");
            if (currentProduct == null)
                builder.setMessage("Kein Produkt aktiv!");
            else {
                String msg = "";
                msg += "Ausführung: " + currentProduct.getA() + " | ";
                msg += "Nummer: " + currentProduct.getB() + "\n";
                msg += "Name: " + currentProduct.getD().getJ() + " | ";
                msg += "Fach: " + currentProduct.getD().getK() + "\n";
                msg += "Breite: " + currentProduct.getD().getB() + " | ";
                msg += "Höhe: " + currentProduct.getD().getH() + " | ";
                msg += "Farbe: " + (currentProduct.getD().getA() != null && !currentProduct.getD().getA().equals("") ? currentProduct.getD().getA() : "-") + " | ";
                msg += "DIN: " + (currentProduct.getD().getC() != null ? currentProduct.getD().getC() : "-") + "\n";
                msg += "Griff: " + (currentProduct.getD().getD() != null ? currentProduct.getD().getD() : "-") + " | ";
                msg += "Gewebe: " + (currentProduct.getD().getF() != null ? currentProduct.getD().getF() : "-") + "\n";
                msg += "Sproßen-Höhe: " + (currentProduct.getD().getE() != null ? currentProduct.getD().getE() : "-") + "\n";
                msg += "Z-Maß: " + (currentProduct.getD().getZ() != null ? currentProduct.getD().getZ() : "-") + " | ";
                msg += "X-Maß: " + (currentProduct.getD().getX() != null ? currentProduct.getD().getX() : "-") + "\n";
                msg += "Schienenlänge: " + (currentProduct.getD().getG() != null ? currentProduct.getD().getG() : "-") + " | ";
                msg += "G-Flügel: " + (currentProduct.getD().getI() != null ? currentProduct.getD().getI() : "-") + "\n";
                // Notes arrive Base64 (URL-safe) encoded from OnQR; an absent or empty note is
                // replaced by the encoding of "-", so the decode below works the same in both
                // cases.
                String Notes = currentProduct.getD().getL() != null && !currentProduct.getD().getL().equals("") ? currentProduct.getD().getL() : Base64.encodeToString("-".getBytes(), Base64.URL_SAFE);
                msg += "Sonstiges: " + new String(Base64.decode(Notes, Base64.URL_SAFE)) + "\n";

                builder.setMessage(msg);
            }
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    NowAction();
                }
            });
            ind = builder.create();
            ind.show();
        }

        if (id == R.id.action_changepin) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("PIN ändern");
            // The responsible-person text comes from the server's key-value endpoint. If the
            // request fails, this text is "error" and a connection-error dialog also appears.
            builder.setMessage("Sie können Ihre PIN bei " + GetKV("wm_responsible") + " ändern!");
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    NowAction();
                }
            });
            cd = builder.create();
            cd.show();
        }

        if (id == R.id.action_changeuser) {
            // Opens the worker list even while someone is logged in; that worker is left out of
            // the list.
            ShowUserDialog();
        }


        // The chosen item is not marked as handled, so the superclass still sees it.
        return super.onOptionsItemSelected(item);
    }


    //Registister View
    public void ShowRegisterDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("API-Serveradresse");

        final EditText addressInput = new EditText(this);
        addressInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Hides the typed address behind the password transformation, while the URI input type
        // keeps the keyboard suited to addresses.
        addressInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        addressInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        builder.setView(addressInput);


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String input = addressInput.getText().toString();
                // Wraps the typed text with the scheme and a trailing slash, so endpoint names can
                // be appended directly.
                apiUrl = "http://" + input + "/";
                // Probes the new address with a key-value lookup; an empty body or the "error"
                // sentinel rejects it.
                String result = GetKV("wm_responsible");
                // "error" means the server could not be reached
                if (!result.isEmpty() && !result.equals("error")) {
                    dialog.dismiss();
                    NowAction();
                    setState(APPSTATE.LOGIN);
                } else {
                    // Clearing apiUrl keeps the state machine in REGISTER, so the check below
                    // always reopens the dialog.
                    apiUrl = "";
                    Toast.makeText(getBaseContext(), "Server nicht gefunden! ", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    NowAction();
                    if (apiUrl.isEmpty())
                        ShowRegisterDialog();
                }
            }
        });
        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                NowAction();
                if (apiUrl.isEmpty())
                    ShowRegisterDialog();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                NowAction();
            }
        });

        // Kept in rd so that onUpdate does not open a second address dialog while this one is
        // visible.
        rd = builder.show();
    }

    //User Dialog
    AlertDialog ud;
    /**
     * These handles, with the user-list one above, point to the latest dialog of each kind.
     * onUpdate checks their isShowing to avoid duplicates and to hold off sleep.
     */
    AlertDialog pd;
    AlertDialog cd;
    AlertDialog sd;
    AlertDialog dd;
    AlertDialog ind;
    AlertDialog wr;
    AlertDialog rd;

    public void ShowUserDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Benutzer wählen:");

        // Blocking GET; returns the JSON body, or "error" after showing a connection-error dialog.
        final String jsonString = AskTheInternet(apiUrl + "getActiveWorkers.php");
        Gson gson = new Gson();
        // "error" means the server could not be reached: no worker to list
        final List<WorkerDetails> WorkerList = jsonString.isEmpty() || jsonString.equals("error") ? new ArrayList<WorkerDetails>() : gson.fromJson(jsonString, new TypeToken<List<WorkerDetails>>() {
        }.getType());

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        // Leaves out the logged-in worker, matched by name, so changing user only offers others.
        for (WorkerDetails item : WorkerList) {
            if (activeWorker != null && item.getName().equals(activeWorker.getName()))
                continue;
            arrayAdapter.add(item.getName());
        }

        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                NowAction();
                if (activeWorker == null)
                    ShowUserDialog();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String wResp = arrayAdapter.getItem(which);
                // Matches by name. If several workers share a name, each match opens a PIN dialog,
                // and each new one dismisses the one before, so the last match stays.
                for (WorkerDetails item : WorkerList) {
                    if (item.getName().equals(wResp)) {
                        dialog.dismiss();
                        ShowPinDialog(item);
                        NowAction();
                    }
                }
            }
        });
        // Back or outside-touch cancels the dialog, and it reopens while nobody is logged in.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (activeWorker == null)
                    ShowUserDialog();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                NowAction();
            }
        });
        // Stored in ud so onUpdate and ShowPinDialog can see and dismiss it.
        ud = builder.show();
    }

    //PinDialog
    private void ShowPinDialog(final WorkerDetails selectedWorker) {
        // Dismisses any earlier PIN dialog and the worker list, so only this dialog stays open.
        if (pd != null)
            pd.dismiss();
        if (ud != null)
            ud.dismiss();

        final AlertDialog.Builder passwordBuilder = new AlertDialog.Builder(this);
        passwordBuilder.setIcon(R.mipmap.ic_launcher);

        final EditText pinput = new EditText(this);
        pinput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        pinput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Numeric password input, so parseInt below normally gets digits, unless the field is
        // empty or too long for an int.
        pinput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);


        passwordBuilder.setView(pinput);

        passwordBuilder.setMessage(selectedWorker.getName());
        passwordBuilder.setTitle("Bitte PIN eingeben");

        passwordBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                int input = -1;
                try {
                    input = Integer.parseInt(pinput.getText().toString());
                } catch (NumberFormatException e) {
                    // no number typed: input stays -1 and matches no worker
                }
                int qs = GetQS(input);
                // Compared with the worker's stored PIN value. Example: input 1234 has digit sum
                // 10, 1234 % 10 = 4, and 4 * 1234 = 4936. A digit sum of 0 (input 0 or -1) uses
                // divisor 1, giving 0. Long inputs can exceed int range in the product and wrap.
                int hashedPin = (input % (qs != 0 ? qs : 1)) * input;

                // The input >= 0 test keeps the -1 of unparsable input from matching a stored PIN
                // of 0.
                if (input >= 0 && selectedWorker.getPin() == hashedPin) {
                    dialog.dismiss();
                    NowAction();
                    setActiveWorker(selectedWorker);
                } else {
                    Toast.makeText(getBaseContext(), "Falsche PIN eingegeben! ", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    NowAction();
                    // A wrong PIN reopens the PIN dialog for the same worker while nobody is
                    // logged in.
                    if (activeWorker == null)
                        ShowPinDialog(selectedWorker);
                }
            }
        });

        passwordBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                NowAction();
                // Cancel returns to the worker list instead of leaving the app without a user.
                if (activeWorker == null)
                    ShowUserDialog();
            }
        });
        passwordBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                NowAction();
            }
        });
        pd = passwordBuilder.show();
    }

    //---------------//
    // Online Log    //
    //---------------//
    public void LogOnline(String Category, String Msg)
    {
        try {
            HttpPost httpPost = new HttpPost(apiUrl+"log.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // With no worker logged in, reading the id throws inside the try, so nothing is posted
            // and the stack trace is printed.
            params.add(new BasicNameValuePair("workerid", Integer.toString(activeWorker.getWorkerid())));
            params.add(new BasicNameValuePair("deviceid", android_id));
            params.add(new BasicNameValuePair("category", Category));
            params.add(new BasicNameValuePair("message", Msg));
            params.add(new BasicNameValuePair("appversion", Integer.toString(29)));
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            // A new client is built for every log line, and the response is not read.
            HttpClient httpClient = HttpClientBuilder.create().build();
            httpClient.execute(httpPost);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String AskTheInternet(String URL) {
        HttpClient client = HttpClientBuilder.create().build();
        String responseBody;

        try {
            HttpGet request = new HttpGet(URL);
            ResponseHandler<String> handler = new BasicResponseHandler();
            // BasicResponseHandler returns the body for a success status and throws for status
            // codes of 300 and above, so those also end in the catch.
            responseBody = client.execute(request, handler);
        } catch (Exception e) {
            // Every failure shows a dialog with the exception message, including failures from
            // background probes such as the worker list fetch.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(e.getMessage());
            builder.setTitle("Verbindungsfehler");
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
            // Callers test for this literal "error" sentinel to tell a failed request from a
            // server answer.
            responseBody = "error";
        }

        return responseBody;
    }

    public String GetKV(String key) {
        // Returns the value text from the server, or "error" after the connection dialog.
        return AskTheInternet(apiUrl + "kv.php?key=" + key);
    }

    /**
     * Posts the scan message with the worker id, device id and SDK number as form fields. Returns
     * the raw response, or null when anything fails, including having no worker logged in.
     */
    public HttpResponse makeRequest(String URL, String Msg) {

        try {
            HttpPost httpPost = new HttpPost(URL);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("workerid", Integer.toString(activeWorker.getWorkerid())));
            params.add(new BasicNameValuePair("deviceid", android_id));
            params.add(new BasicNameValuePair("sdkversion", Integer.toString(android_version)));
            params.add(new BasicNameValuePair("message", Msg));
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            HttpClient httpClient = HttpClientBuilder.create().build();
            return httpClient.execute(httpPost);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Accepts (message) or (category, message)
    private void Log(String... Information)
    {
        String msg = "";
        String cat = "ALL";

        // Any call with zero or more than two strings is ignored.
        if (!(Information.length > 0 && Information.length < 3))
            return;

        if(Information.length == 1)
        {
            msg = Information[0];
        }
        if (Information.length == 2)
        {
            msg = Information[1];
            cat = Information[0];
        }

        // These messages are only posted to the server, and nothing reaches the device log.
        LogOnline(cat, msg);
    }

    //------------------//
    //   Set Active     //
    //      Worker      //
    //------------------//
    private void setActiveWorker(WorkerDetails details) {
        activeWorker = details;
        try {
            // The action bar can be missing; a failure here only skips the title and does not
            // block login.
            getSupportActionBar().setTitle(activeWorker.getName());
        } catch (Exception ex) {
            Log.d("MAIN", ex.getMessage());
        }
        Log("CYCLE",details.getName()+" logged in!");
        // Moves to SCAN. From LOGIN this does not restart the camera, which is already running
        // from surfaceCreated.
        setState(APPSTATE.SCAN);
        // Saves at once so the login survives the app being killed before onStop.
        SaveSettings();
    }

    //---------------//
    //    Crypto     //
    //---------------//
    private int GetQS(int i) {
        // Digit sum of i: 1234 gives 4 + 3 + 2 + 1 = 10. Zero or negative input gives 0, because
        // the loop never runs.
        int qs = 0;
        for (; i > 0; i /= 10)
            qs += i % 10;
        return qs;
    }

    //------------------//
    //  Set tmp Brightn.//
    //------------------//
    private void SetBrightness(float value)
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Skips the window update when the override already has this value.
        if (lp.screenBrightness == value)
            return;
        // Per-window override: 1.0 is full brightness and 0.0 is the darkest the platform allows.
        lp.screenBrightness = value;
        getWindow().setAttributes(lp);
    }

    //--------------------//
    // Action Registrator //
    //--------------------//
    private void NowAction()
    {
        // Central activity hook: resets the sleep timer and wakes the app if it is asleep.
        lastMovement = new Date(System.currentTimeMillis());
        if (appState == APPSTATE.SLEEP)
            setState(APPSTATE.SCAN);
    }

    //---------------//
    //  Handle QR    //
    //---------------//
    private void OnQR(Barcode input) {
        String message = input.rawValue;
        vibrator.vibrate(300);
        // Stops the camera during the blocking server call, so no frames are processed meanwhile;
        // it is restarted at the end.
        mSource.stop();


        //Special Handling
        if (message.equals("REGISTER")) {
            // The literal code "REGISTER" is replaced by a JSON message with type "D" carrying
            // this device's id.
            message = "{\"t\":\"D\", \"d\":\"" + android_id + "\"}";
        } else if (message.contains("\"t\":\"P\"")) {
            Gson gson = new Gson();
            MinProductScan scan = gson.fromJson(message, MinProductScan.class);
            MinProduct p = scan.getD();
            MinProductDetails details = p.getD();
            if (details.getL() != null)
                details.setL(Base64.encodeToString(details.getL().getBytes(), Base64.URL_SAFE));

            p.setD(details);
            scan.setD(p);
            currentProduct = p;
            message = gson.toJson(scan);
        }

        HttpResponse resp = makeRequest(apiUrl + "registerScan.php", message);
        String answer = "";
        try {
            // A null response from makeRequest throws here and is reported as an unsaved scan.
            answer = EntityUtils.toString(resp.getEntity());
        } catch (Exception ex) {
            Log.d("MAIN", "OnQR: " + ex.getMessage());
            answer = "Fehler: Scan nicht gespeichert!";
        }

        // While this dialog is showing, the detector processor drops all detections.
        wr = new AlertDialog.Builder(this).setTitle("Code gescannt").setMessage(answer).create();
        wr.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                NowAction();
            }
        });
        wr.show();

        try {
            mSource.start(mHolder);
        } catch (SecurityException ex) {
            Log.d("MAIN", "OnQR: " + ex.getMessage());
        } catch (IOException ex) {
            Log.d("MAIN", ex.getMessage());
        }
        NowAction();
        // Restarts the 1000 ms block after the scan has finished.
        lastScan = new Date(System.currentTimeMillis());
    }

    private void InitCam() {
        if (init)
            return;

        barcodeDetector =
                new BarcodeDetector.Builder(this)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();
        mSource = new CameraSource
                .Builder(this, barcodeDetector)
                .setAutoFocusEnabled(true)
                .build();


        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                // Detections arrive on the detector's own thread; none are taken while the result
                // dialog of the previous scan is open.
                if (wr != null && wr.isShowing())
                    return;


                Date d = new Date(System.currentTimeMillis());
                if (d.getTime() - lastScan.getTime() > 1000) {
                    final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    if (barcodes.size() != 0) {
                        lastScan = d; // the frames that follow before OnQR runs post no second scan
                        cameraDisplay.post(new Runnable() {    // Use the post method of the SurfaceView
                            public void run() {
                                // Only the first detected code of the frame is handled, on the UI
                                // thread where dialogs and the camera can be used.
                                OnQR(barcodes.valueAt(0));
                            }
                        });

                    }
                }
            }

        });




        if (mSource == null) {
            Toast.makeText(this,
                    "Camera is not available.",
                    Toast.LENGTH_SHORT).show();
            init = false;
        } else {
            // The preview starts when the surface is created and stops when it is destroyed, so
            // starting and stopping follow the surface lifecycle.
            mHolder = cameraDisplay.getHolder();
            mHolder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        // Starts the preview on the newly created surface; if camera permission is
                        // missing, the SecurityException is only logged.
                        mSource.start(cameraDisplay.getHolder());
                    } catch (SecurityException ex) {
                        Log.e("CAMERA SOURCE: ", ex.getMessage());
                    } catch (IOException ex) {
                        Log.e("CAMERA: ", ex.getMessage());
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    mSource.stop();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }
            });
            // Marks setup done so later InitCam calls return early.
            init = true;
        }
    }

    //----------------//
    // Release Camera //
    //----------------//
    private void releaseCamera() {
        if (mSource != null) {
            // Clearing the source and init lets a later InitCam rebuild both.
            mSource.release();
            mSource = null;
            init = false;
        }
    }

    //---------------//
    // Motion Sensor //
    //---------------//
    private void InitSensor() {
        sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mAccel = 0.00f;
        // Starting both readings at standard gravity makes the first delta close to zero for a
        // device at rest.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The array is copied before reading; the framework can reuse event arrays.
            float[] values = event.values.clone();
            float x = values[0];
            float y = values[1];
            float z = values[2];
            mAccelLast = mAccelCurrent;
            // Magnitude of the acceleration vector; at rest it is about 9.81 m/s², whatever the
            // device's orientation.
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // Example: deltas of 20, 20, 20 give 20, then 20 * 0.55 + 20 = 31, then 31 * 0.55 + 20
            // = 37.05, which passes 32. A single delta of 40 passes at once.
            mAccel = mAccel * movementBias + delta; // perform low-cut filter
            if (mAccel > movementThreshold) {
                // Each detected shake is also posted to the server log.
                Log("HARDWARE","Act. Force: "+Float.toString(mAccel));
                lastMovement = new Date(System.currentTimeMillis());
                // A shake wakes the app in the same way as a tap.
                if (appState == APPSTATE.SLEEP)
                    setState(APPSTATE.SCAN);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    //-----------------------//
    // Save the next Sesssion//
    //-----------------------//

    private void SaveSettings()
    {
        Gson gson = new Gson();
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Gson writes a null worker as "null", and LoadSettings reads that back as null.
        edit.putString(getString(R.string.setting_activeworker), gson.toJson(activeWorker));
        edit.putString(getString(R.string.setting_apiurl), apiUrl);
        // commit writes synchronously, so the values are stored before onStop or onDestroy
        // returns.
        edit.commit();
    }

    private void LoadSettings()
    {
        try {
            Gson gson = new Gson();
            SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
            // An unset address loads as an empty string, which sends the state machine to
            // REGISTER.
            apiUrl = pref.getString(this.getString(R.string.setting_apiurl), "");
            // An empty or "null" string gives a null worker; the getName call below then throws
            // and ends in the catch.
            activeWorker = gson.fromJson(pref.getString(this.getString(R.string.setting_activeworker), ""), WorkerDetails.class);

            getSupportActionBar().setTitle(activeWorker.getName());
        } catch (Exception ex) {
            //None saved
            activeWorker = null;
        }
    }
}
