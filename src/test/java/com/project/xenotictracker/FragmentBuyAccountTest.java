/*
 * Runs MainActivity under Robolectric against an in-process HTTP server whose answers each test
 * sets per path. setUp starts the server once and points server.url at it. open seeds settings
 * with user 7 and two devices and opens the buy screen. until polls while idling the main looper
 * so network callbacks get delivered. Tests then check spinner rows, toasts, dialogs, the posted
 * form and the started intent.
 */
package com.project.xenotictracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The buy screen, against a server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class FragmentBuyAccountTest {

    /**
     * Shared by every test and started once, so its address stays the one the cached ServiceHelper
     * client uses.
     */
    static HttpServer server;
    /** Path to {status, body}; status -1 drops the connection. */
    static final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * Body of the latest POST, written on a handler thread and read on the test thread, hence
     * volatile.
     */
    static volatile String posted;
    /**
     * While true, the handler stalls any /renew/banks request until a test clears it.
     */
    static volatile boolean holdBanks;
    /**
     * Two price rows; in each, payPrice is price plus tax, e.g. 800000 + 72000 = 872000.
     */
    static final String PRICES = "[{\"id\":1,\"time\":\"30\",\"price\":150000,\"tax\":13500,\"payPrice\":163500},"
            + "{\"id\":2,\"time\":\"180\",\"price\":800000,\"tax\":72000,\"payPrice\":872000}]";
    static final String BANKS = "[{\"id\":1},{\"id\":2}]";

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A pool rather than one thread, so a stalled banks request does not hold up the
            // prices request.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                while (holdBanks && exchange.getRequestURI().getPath().equals("/renew/banks")) LockSupport.parkNanos(10_000_000);
                if (exchange.getRequestMethod().equals("POST")) posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Paths without a set answer get 404 with an empty body.
                Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, ""});
                byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                // For -1 no headers are sent and close drops the connection, which the client sees
                // as a failed call, not an HTTP status.
                if ((int) answer[0] > 0) {
                    exchange.sendResponseHeaders((int) answer[0], body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
            // Port 0 let the system pick a free port, which is read back here; the trailing slash
            // is needed for Retrofit's base URL.
            System.setProperty("server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        // Each test starts with both lists answering 200 and nothing stalled, then overrides
        // single paths.
        holdBanks = false;
        answers.clear();
        answers.put("/renew/prices/7", new Object[]{200, PRICES});
        answers.put("/renew/banks", new Object[]{200, BANKS});
    }

    void open(String language) throws InterruptedException {
        // commit writes at once, so onCreate reads user 7 and the devices Car (pkId 11, expired)
        // and Bike (pkId 12, not expired).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user", "{\"pkId\":7}")
                .putString("devices", "[{\"pkId\":11,\"deviceName\":\"Car\",\"deviceImei\":\"111\",\"expire\":true},"
                        + "{\"pkId\":12,\"deviceName\":\"Bike\",\"deviceImei\":\"222\",\"expire\":false}]")
                .putString("language", language).commit();
        // setup takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_direct).performClick();
        // Waits until a dialog, the loader in these tests, has been shown.
        until(() -> ShadowDialog.getLatestDialog() != null);
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so
        // posted callbacks run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never came true in time.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Relies on the latest dialog still being the loader.
     */
    static boolean loaderClosed() {
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    static boolean loaderFailed() {
        Dialog loader = ShadowDialog.getLatestDialog();
        // Failure means both the try button visible and the text reading Loading failed.
        return loader.findViewById(R.id.btn_try).getVisibility() == View.VISIBLE
                && ((TextView) loader.findViewById(R.id.txt_loder)).getText().toString().equals("Loading failed");
    }

    Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void opensBuyScreenWithDevicesPricesAndBanks() throws Exception {
        // With Persian settings the test expects Persian digits in the price rows and
        // right-to-left text.
        open("fa");
        until(FragmentBuyAccountTest::loaderClosed);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_direct).getVisibility());
        Spinner devices = spinner(R.id.spinnerDevice), prices = spinner(R.id.sp_namePrice), banks = spinner(R.id.sp_bank_list);
        // Three rows: a hint row, then Car and Bike, so device row n is stored device n-1.
        assertEquals(3, devices.getCount());
        assertEquals("Select the device", devices.getItemAtPosition(0));
        assertEquals("Bike", devices.getItemAtPosition(2));
        assertEquals(2, prices.getCount());
        assertEquals("One month (۱۵۰۰۰۰)", prices.getItemAtPosition(0));
        assertEquals("Six months (۸۰۰۰۰۰)", prices.getItemAtPosition(1));
        assertEquals("Second Bank", banks.getItemAtPosition(1));
        assertEquals(View.TEXT_DIRECTION_RTL, prices.getSelectedView().getTextDirection());
    }

    @Test
    public void failedLoadShowsFailureAndTryAgainLoads() throws Exception {
        // Prices fail with 500 while banks succeed, and that alone is expected to show the failure
        // state.
        answers.put("/renew/prices/7", new Object[]{500, ""});
        open("en");
        until(FragmentBuyAccountTest::loaderFailed);
        answers.put("/renew/prices/7", new Object[]{200, PRICES});
        // Second round: prices now succeed but the banks connection drops, which must fail again,
        // so try again is expected to request both lists.
        answers.put("/renew/banks", new Object[]{-1, ""});
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_try).performClick();
        until(FragmentBuyAccountTest::loaderFailed);
        answers.put("/renew/banks", new Object[]{200, BANKS});
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_try).performClick();
        // Third round, with both answering 200, closes the loader and fills the English price
        // rows.
        until(FragmentBuyAccountTest::loaderClosed);
        assertEquals("One month (150000)", spinner(R.id.sp_namePrice).getItemAtPosition(0));
    }

    @Test
    public void backLeavesBuyScreen() throws Exception {
        open("en");
        until(FragmentBuyAccountTest::loaderClosed);
        // Back pops the buy fragment from the back stack.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_direct).getVisibility());
        assertEquals(null, activity.findViewById(R.id.spinnerDevice));
        // After back, the test expects first to be recorded as the active fragment.
        assertEquals("first", PreferenceManager.getDefaultSharedPreferences(activity).getString("activeFragment", null));
    }

    @Test
    public void buySendsThePickedRowAndOpensThePaymentPage() throws Exception {
        answers.put("/renew/buy", new Object[]{200, "http://127.0.0.1/pay/9"});
        // Banks answer after the prices show, or the screen asks for prices again and a late answer resets the row.
        holdBanks = true;
        open("en");
        // Price rows are in place while the banks answer is still held.
        until(() -> spinner(R.id.sp_namePrice).getAdapter() != null);
        holdBanks = false;
        until(FragmentBuyAccountTest::loaderClosed);
        activity.findViewById(R.id.send).performClick();
        // Sending with the hint row still picked is expected to toast this text.
        assertEquals("Please specify the device", ShadowToast.getTextOfLatestToast());
        // Row 1 is Car (pkId 11). Price row 1 is the 180-day row with id 2. The bank spinner stays
        // on its first row, id 1.
        spinner(R.id.spinnerDevice).setSelection(1);
        spinner(R.id.sp_namePrice).setSelection(1);
        // Lets the selection callbacks run before sending.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Device: Car\nIMEI: 111\nPeriod: Six months\nBank: First Bank\nTax: 72000\nAmount to pay: 872000",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> application.peekNextStartedActivity() != null);
        Intent intent = application.getNextStartedActivity();
        // Shows that priceId 2, deviceId 11 and bankId 1 reached the server as form fields.
        assertEquals("priceId=2&deviceId=11&bankId=1", posted);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/pay/9", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void emergencyRenewalOnlyForAnExpiredDevice() throws Exception {
        open("en");
        until(FragmentBuyAccountTest::loaderClosed);
        View renew = activity.findViewById(R.id.btn_renew);
        renew.performClick();
        assertEquals(activity.getString(R.string.please_specify_the_device), ShadowToast.getTextOfLatestToast());
        // Row 2 is Bike, not expired, which is expected to be refused.
        spinner(R.id.spinnerDevice).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        renew.performClick();
        assertEquals(activity.getString(R.string.device_cannot_renewed_emergency), ShadowToast.getTextOfLatestToast());
        spinner(R.id.spinnerDevice).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Each status paired with the toast expected for Car: 200 success, 403 once a year, and a
        // dropped connection failure.
        int[][] answersAndToasts = {{200, R.string.emergency_extension_was_successful},
                {403, R.string.emergency_renewal_once_year}, {-1, R.string.emergency_renewal_failed}};
        for (int[] answer : answersAndToasts) {
            answers.put("/renew/emergency/11", new Object[]{answer[0], ""});
            // Counted before the click, so the wait looks for a new toast and not the previous
            // one.
            int toasts = ShadowToast.shownToastCount();
            renew.performClick();
            until(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(activity.getString(answer[1]), ShadowToast.getTextOfLatestToast());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No loading fragment may remain once the requests have finished.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("loading"));
    }
}
