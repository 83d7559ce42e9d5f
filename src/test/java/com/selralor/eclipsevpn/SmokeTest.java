/*
 * Checks that Robolectric loads the app's resources, by reading app_name from the test application
 * and expecting EclipseVPN.
 */
package com.selralor.eclipsevpn;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import com.selralor.EclipseVPN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        Application app = RuntimeEnvironment.getApplication();
        // A wrong value or an unresolved resource fails this test first.
        assertEquals("EclipseVPN", app.getString(R.string.app_name));
    }
}
