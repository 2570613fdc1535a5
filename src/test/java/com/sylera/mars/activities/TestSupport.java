package com.sylera.mars.activities;

import com.sylera.mars.R;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;


import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the app's start, dialogs, waiting, and the local Parse server. */
final class TestSupport {

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static ActivityController<MainActivity> showTab(int tab) {
        ActivityController<MainActivity> app = launch();
        ((ViewPager) app.get().findViewById(R.id.pager)).setCurrentItem(tab);
        idle();
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps as a user does, past the app's one-second double-tap guard. */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        AlertDialog dialog = dialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; last dialog: " + message());
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for a while, as after the user has left a screen. */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Waits until the server holds the object, then lets the app's save callback run. */
    static void waitForSaved(String className, String field, String value) throws Exception {
        for (int i = 0; i < 500 && find(className, field, value) == null; i++) {
            Thread.sleep(20);
        }
        idleFor(1000);
    }

    static void waitForMessage(String text) {
        waitUntil(() -> text.equals(message()));
    }

    /** The newest object of the class whose field has the value, read with the master key. */
    static JSONObject find(String className, String field, String value) throws Exception {
        String where = URLEncoder.encode(new JSONObject().put(field, value).toString(), "UTF-8");
        JSONObject found = server("GET", "classes/" + className + "?order=-createdAt&where=" + where, null);
        return found.getJSONArray("results").optJSONObject(0);
    }

    /** Lets the server refuse (or again allow) one operation on a class; the others stay public. */
    static void refuse(String className, String operation, boolean refuse) throws Exception {
        JSONObject permissions = new JSONObject();
        for (String each : new String[]{"find", "count", "get", "create", "update", "delete", "addField"}) {
            permissions.put(each, refuse && each.equals(operation) ? new JSONObject() : new JSONObject().put("*", true));
        }
        server("PUT", "schemas/" + className, new JSONObject().put("classLevelPermissions", permissions).toString());
    }

    static JSONObject server(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "mars");
        connection.setRequestProperty("X-Parse-Master-Key", "mars-master");
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
