/*
 * Robolectric tests of the price tab, page 3 of the main activity's pager, which loads a town list
 * from the service into two spinners and asks the price of a chosen pair. Each test waits until
 * both spinners are filled, then drives the screen through the shared TestSupport steps and reads
 * the newest dialog's message. Failures are forced by changing the http.proxyPort system property,
 * which is always put back in a finally block so later tests still reach the service.
 */
package com.sylera.mars.activities;

import com.sylera.mars.R;

import static com.sylera.mars.activities.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.sylera.mars.adapters.RegionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PricesFragmentTest {

    private static final String DOWNLOAD_FAILED = "Nem sikerült letölteni a városok listáját. Kérem, ellenőrizze az internet kapcsolatát, vagy próbálja meg később!";

    /**
     * JUnit makes a new instance for each test, so every test starts its own activity on this tab
     * and these spinners belong to it.
     */
    ActivityController<MainActivity> app = showTab(3);
    Spinner from = app.get().findViewById(R.id.fromSpinner);
    Spinner to = app.get().findViewById(R.id.toSpinner);

    private void waitForTowns() {
        waitUntil(() -> from.getCount() == 8 && to.getCount() == 8);
    }

    private String priceBetween(int fromTown, int toTown) {
        from.setSelection(fromTown);
        to.setSelection(toTown);
        tap(app.get().findViewById(R.id.calculatePriceButton));
        // A ProgressDialog is also an AlertDialog, so while the price is fetched the newest dialog
        // is the progress one; waiting past it yields the answer's message.
        waitUntil(() -> !(dialog() instanceof ProgressDialog) && message() != null);
        return message();
    }

    @Test
    public void townsFromServiceGivePrice() {
        waitForTowns();
        assertEquals("Gödöllő", ((RegionItem) to.getItemAtPosition(7)).getName());
        assertEquals("Az út Budapest V. kerület és Gödöllő között 12 200 Ft-ba kerül", priceBetween(0, 7));
    }

    @Test
    public void pairWithoutPriceShowsServiceMessage() {
        waitForTowns();
        assertEquals("A kiinduló- és a végpont ugyanaz, kérem válasszon két különböző helyet!", priceBetween(4, 4));
    }

    @Test
    public void failedDownloadOffersRetry() {
        waitForTowns();
        // setProperty hands back the previous port, which the finally block restores.
        String port = System.setProperty("http.proxyPort", "9");
        ActivityController<MainActivity> offline = showTab(3);
        AlertDialog failed;
        try {
            waitForMessage(DOWNLOAD_FAILED);
            failed = dialog();
            tap(offline.get().findViewById(R.id.calculatePriceButton));
            assertEquals("Kérem, válassza ki az utazás kiinduló és végpontját!", message());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Retry only after the port is restored, then point the fields at the second activity's
        // spinners, since waitForTowns reads these fields.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        from = offline.get().findViewById(R.id.fromSpinner);
        to = offline.get().findViewById(R.id.toSpinner);
        waitForTowns();
    }

    @Test
    public void downloadsOnceADay() {
        waitForTowns();
        int shown = ShadowDialog.getShownDialogs().size();
        app.pause().resume();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void leavingDuringDownloadDoesNotCrash() throws Exception {
        waitForTowns();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        String port = System.getProperty("http.proxyPort");
        // Port 0 lets the system pick a free port; the app's download connects here as its proxy
        // and stays open until the test answers, and accept gives up after ten seconds instead of
        // hanging.
        try (ServerSocket service = new ServerSocket(0)) {
            service.setSoTimeout(10000);
            System.setProperty("http.proxyPort", String.valueOf(service.getLocalPort()));
            ActivityController<MainActivity> leaving = showTab(3);
            try (Socket download = service.accept()) {
                // The activity is destroyed while its request is held open, then an empty JSON
                // list answers it, and the looper runs for a second so the late result reaches the
                // destroyed screen.
                leaving.pause().stop().destroy();
                download.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n[]".getBytes());
            }
            idleFor(1000);
        } finally {
            System.setProperty("http.proxyPort", port);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }
}
