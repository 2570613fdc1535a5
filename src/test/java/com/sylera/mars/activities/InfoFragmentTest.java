/*
 * Checks that the info tab at index 4 loads info.html with the asset folder as base URL and that
 * the version placeholder is replaced by the app version.
 */
package com.sylera.mars.activities;

import com.sylera.mars.R;

import static com.sylera.mars.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    @Test
    public void showsInfoPageWithAppVersion() {
        WebView web = showTab(4).get().findViewById(R.id.infoWebView);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/html/info.html", page.baseUrl);
        assertTrue(page.data.contains("Mars sofőrszolgálat"));
        // The "<" after 1.0 ensures the version is followed directly by markup, not by a longer
        // version string.
        assertTrue(page.data.contains("Verzió: 1.0<"));
        assertFalse(page.data.contains("{#APPLICATIONVERSION}"));
    }
}
