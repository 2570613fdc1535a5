/*
 * Robolectric tests of the home activity. They check the title and tab labels, each label carrying
 * a CustomTypefaceSpan with the default typeface, and two-way sync between tabs and pager. They
 * also check the exit confirmation, the one-time notification warning and the noon-next-day expiry
 * of parking details. Clock-dependent tests fix Joda time and reset it in finally so later tests
 * see the real clock.
 */
package com.sylera.mars.activities;

import com.sylera.mars.R;

import static com.sylera.mars.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Spanned;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sylera.mars.helpers.CustomTypefaceSpan;
import com.sylera.mars.helpers.FontUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithTitleFontedTabsInStepWithPages() {
        MainActivity activity = launch().get();
        assertEquals("Mars sofőrszolgálat", activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = {"Főlap", "Adataim", "Értékelés", "Árak", "Info"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            Spanned title = (Spanned) tabs.getTabAt(i).getText();
            assertEquals(titles[i], title.toString());
            // Only the first span is read; updateDrawState on a fresh paint then shows which
            // typeface it applies.
            CustomTypefaceSpan span = title.getSpans(0, title.length(), CustomTypefaceSpan.class)[0];
            android.text.TextPaint paint = new android.text.TextPaint();
            span.updateDrawState(paint);
            // assertSame requires getDefaultTypeface to return the same object on each call.
            assertSame(FontUtils.getDefaultTypeface(activity), paint.getTypeface());
        }

        tabs.getTabAt(3).select();
        idle();
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(1);
        idle();
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity activity = launch().get();
        activity.onBackPressed();
        assertEquals("Ki akar lépni az alkalmazásból?", message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationWarningShowsOnceAfterStart() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ActivityController<MainActivity> controller = launch();
        assertEquals("Kérjük, engedélyezze az értesítéseket az alkalmazás számára a beállításokban!", message());
        // Counts the dialogs after the first resume, so a second warning on the next resume would
        // change the number; MarsApplication.foreground is the flag it relies on.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void parkingDetailsExpireAtNoonNextDay() {
        SharedPreferences parking = RuntimeEnvironment.getApplication().getSharedPreferences("parkingdetails", Context.MODE_PRIVATE);
        // Example: details saved at 09:00 today are kept at 11:59 tomorrow and removed at 12:00:01
        // tomorrow.
        DateTime savedMorning = DateTime.now().withTime(9, 0, 0, 0);
        parking.edit().putString("parkingcity", "Budapest").putLong("parkingtimestamp", savedMorning.getMillis()).commit();
        try {
            DateTimeUtils.setCurrentMillisFixed(savedMorning.plusDays(1).withTime(11, 59, 0, 0).getMillis());
            ActivityController<MainActivity> controller = launch();
            assertEquals("Budapest", parking.getString("parkingcity", null));

            DateTimeUtils.setCurrentMillisFixed(savedMorning.plusDays(1).withTime(12, 0, 1, 0).getMillis());
            // The second resume checks expiry again, now with the clock just past noon.
            controller.pause().resume();
            assertFalse(parking.contains("parkingcity"));
            assertFalse(parking.contains("parkingtimestamp"));
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
