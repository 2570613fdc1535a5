/*
 * Robolectric tests of the order-confirmation push: a payload is sent through the Parse SDK's open
 * broadcast, the activity it starts is built, and the dialog it shows is answered. Orders are
 * created through the SDK and read back from the local Parse server with the master key, so each
 * test checks what was really stored. The custom shadow makes the SDK's activity start visible to
 * getNextStartedActivity, and refuse toggles class permissions to force failed saves, undone in
 * finally. Other tests cover retries after failures, pushes that must show nothing, and the
 * support call button's permission flow.
 */
package com.sylera.mars.activities;

import static com.sylera.mars.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import bolts.Task;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushConfirmationTest.TaskStackInstrumentation.class)
public class PushConfirmationTest {

    /** Records the SDK's TaskStackBuilder start, which Robolectric's own shadow leaves out. */
    @Implements(Instrumentation.class)
    public static class TaskStackInstrumentation extends ShadowInstrumentation {
        /**
         * Passes the intents on to the shadow's execStartActivities, which records them, so
         * openPush can read back the activity the SDK started.
         */
        @Implementation
        protected int execStartActivitiesAsUser(Context who, IBinder thread, IBinder token, Activity target, Intent[] intents, Bundle options, int user) {
            execStartActivities(who, thread, token, target, intents, options);
            return 0;
        }
    }

    private static final String ALERT = "Sofőrünk 22:30-kor érkezik. Elfogadja?";
    private static final String QUERY_FAILED = "Nem sikerült lekérdezni a megrendelést";

    Application app = RuntimeEnvironment.getApplication();

    private String newOrder() {
        ParseObject order = new ParseObject("Order");
        order.setACL(new ParseACL(ParseUser.getCurrentUser()));
        order.put("name", "Kiss Anna");
        // The objectId is only known once the save has finished, so the looper runs until the
        // background task completes.
        Task<Void> saving = order.saveInBackground();
        waitUntil(saving::isCompleted);
        return order.getObjectId();
    }

    /** Opens a push as the push service does: the Parse SDK's open broadcast starts the app. */
    private MainActivity openPush(String data) {
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
        idle();
        // The receiver starts the activity through the shadowed instrumentation; that recorded
        // intent is then built into a real activity and set up, as a real launch would.
        Intent started = shadowOf(app).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        idle();
        return activity;
    }

    private MainActivity openConfirmation(String orderId) throws Exception {
        return openPush(new JSONObject().put("orderID", orderId).put("venusCustomAction", "ConfirmOrder").put("alert", ALERT).toString());
    }

    private void answer(int button, String stored) throws Exception {
        String id = newOrder();
        openConfirmation(id);
        waitForMessage(ALERT);
        press(button);
        waitForMessage("Köszönjük, válaszát rögzítettük!");
        // Read with the master key, so the order's ACL does not hide it from the test.
        assertEquals(stored, server("GET", "classes/Order/" + id, null).getString("userConfirmation"));
    }

    @Test
    public void acceptingStoresConfirmation() throws Exception {
        answer(DialogInterface.BUTTON_POSITIVE, "Elfogadva");
        // Answering must also leave an installation with this device's id on the server.
        assertNotNull(find("_Installation", "installationId", ParseInstallation.getCurrentInstallation().getInstallationId()));
    }

    @Test
    public void decliningStoresCancellation() throws Exception {
        answer(DialogInterface.BUTTON_NEGATIVE, "Lemondva");
    }

    @Test
    public void unknownOrderOffersRetry() throws Exception {
        openConfirmation("nincsilyen");
        waitForMessage(QUERY_FAILED);
        AlertDialog failed = dialog();
        press(DialogInterface.BUTTON_POSITIVE);
        // A new dialog instance with the same message shows that pressing retry ran the query
        // again and it failed again.
        waitUntil(() -> dialog() != failed && QUERY_FAILED.equals(message()));
    }

    @Test
    public void failedSaveRetriesSameAnswer() throws Exception {
        String id = newOrder();
        openConfirmation(id);
        waitForMessage(ALERT);
        refuse("Order", "update", true);
        try {
            press(DialogInterface.BUTTON_NEGATIVE);
            waitForMessage("Nem sikerült elküldeni a választ");
        } finally {
            refuse("Order", "update", false);
        }
        // The failure dialog's positive button retries; the stored value is the earlier decline,
        // so the retry resends the first answer rather than reading this button.
        press(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("Köszönjük, válaszát rögzítettük!");
        assertEquals("Lemondva", server("GET", "classes/Order/" + id, null).getString("userConfirmation"));
    }

    @Test
    public void otherPushesShowNothing() throws Exception {
        openPush(new JSONObject().put("alert", ALERT).toString());
        openPush(new JSONObject().put("orderID", newOrder()).put("venusCustomAction", "news").put("alert", ALERT).toString());
        // Neither a payload without the custom action nor one with a different action may show a
        // dialog.
        assertNull(dialog());
    }

    @Test
    public void supportCallAsksForPermissionThenCalls() throws Exception {
        MainActivity activity = openConfirmation("nincsilyen");
        waitForMessage(QUERY_FAILED);
        press(DialogInterface.BUTTON_NEUTRAL);
        // Without the permission the first press only requests CALL_PHONE instead of calling.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result callback is invoked by hand after granting, and it then starts the call to
        // the support number.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:+36208009090", shadowOf(activity).getNextStartedActivity().getDataString());
        // With the permission already held, a second press calls at once.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
