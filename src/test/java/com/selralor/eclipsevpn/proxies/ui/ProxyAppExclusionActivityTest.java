/*
 * Drives the app-picker screen under Robolectric against three packages put into the shadow
 * package manager before each test. launch starts the screen with an incoming package name and
 * waits, pumping the main looper, until the save item exists and is enabled. It then lays out the
 * list at a fixed size so its rows exist as child views, which row and checked read by label. The
 * tests cover the initial radio choice, search and the empty view, the save path through its
 * empty-selection snackbar and warning dialog, and the help dialog.
 */
package com.selralor.eclipsevpn.proxies.ui;

import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.await;
import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.click;
import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.install;
import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.latestDialog;
import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.message;
import static com.selralor.eclipsevpn.proxies.ui.ProxyScreens.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.selralor.EclipseVPN.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyAppExclusionActivityTest {
    /**
     * The Robolectric application, used both to build the launch intent and to resolve expected
     * strings, so assertions follow the current resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installApps() {
        // These run before every test, so each launch sees exactly three apps; their labels are
        // what row() matches and what the search filters.
        install("org.example.maps", "Maps");
        install("org.example.proxyapp", "Proxy App");
        install("org.example.notes", "Notes");
    }

    /**
     * An empty packageName means nothing comes preselected, as the save test shows by first
     * getting the none-selected snackbar.
     */
    private ProxyAppExclusionActivity launch(String packageName) throws InterruptedException {
        Intent intent = new Intent(context, ProxyAppExclusionActivity.class).putExtra("packageName", packageName);
        ProxyAppExclusionActivity activity = Robolectric.buildActivity(ProxyAppExclusionActivity.class, intent).setup().get();
        // The tests take an enabled save item as the list being ready; await fails the test after
        // 30 seconds.
        await(() -> activity.saveMenuItem != null && activity.saveMenuItem.isEnabled());
        // Without a layout pass the RecyclerView has no child views and row() would find nothing.
        relayout(activity);
        return activity;
    }

    /**
     * Drains pending main-looper work such as adapter updates, then measures and lays out the list
     * at exactly 1000 by 2000 pixels, room enough for all three rows to be bound.
     */
    private void relayout(ProxyAppExclusionActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 1000, 2000);
    }

    /**
     * Searches only the currently bound children, not the adapter, so relayout must follow any
     * change; a label with no bound row fails with an AssertionError.
     */
    private View row(ProxyAppExclusionActivity activity, String label) {
        RecyclerView list = activity.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.appLabel)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    /**
     * Reads the row's radio button; the save test relays out after a click before reading it, so
     * the rebound state is what is seen.
     */
    private boolean checked(ProxyAppExclusionActivity activity, String label) {
        return ((RadioButton) row(activity, label).findViewById(R.id.checkButton)).isChecked();
    }

    @Test
    public void listsTheAppsWithTheIncomingChoiceAndSearches() throws Exception {
        ProxyAppExclusionActivity activity = launch("org.example.proxyapp");
        // All three installed apps are listed, and the package passed to launch is the one
        // checked.
        assertEquals(3, activity.adapter.getItemCount());
        assertTrue(checked(activity, "Proxy App"));
        assertFalse(checked(activity, "Maps"));

        // The query matches regardless of case: "MA" leaves only Maps in the sorted list.
        activity.onQueryTextChange("MA");
        assertEquals(1, activity.adapter.getItemCount());
        assertEquals("Maps", activity.adapter.sortedList.get(0).label);
        // A query that matches nothing empties the adapter, and the screen then swaps the list for
        // the empty view.
        activity.onQueryTextChange("zzz");
        assertEquals(0, activity.adapter.getItemCount());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }

    @Test
    public void saveReturnsTheChosenApp() throws Exception {
        ProxyAppExclusionActivity activity = launch("");
        // With nothing chosen, Save shows the none-selected snackbar instead of finishing;
        // snackbar() polls for that text for up to about 5 seconds.
        activity.onOptionsItemSelected(activity.saveMenuItem);
        String none = context.getString(R.string.proxy_local_apps_none_selected);
        assertEquals(none, snackbar(activity.getWindow().getDecorView(), none));

        // Tapping a row selects its app; the relayout rebinds rows so the radio state can be read.
        row(activity, "Notes").performClick();
        relayout(activity);
        assertTrue(checked(activity, "Notes"));

        // Cancel on the warning enables Save again; OK returns the choice.
        activity.onOptionsItemSelected(activity.saveMenuItem);
        // Save stays disabled while its warning dialog is open.
        assertFalse(activity.saveMenuItem.isEnabled());
        AlertDialog warning = latestDialog();
        assertEquals(context.getString(R.string.proxy_exclusion_warning), message(warning));
        click(warning, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.saveMenuItem.isEnabled());

        activity.onOptionsItemSelected(activity.saveMenuItem);
        // Confirming finishes the screen with RESULT_OK and the chosen package under the same
        // packageName extra the screen is launched with.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("org.example.notes", shadowOf(activity).getResultIntent().getStringExtra("packageName"));
    }

    @Test
    public void helpDialogReenablesItsItem() throws Exception {
        ProxyAppExclusionActivity activity = launch("");
        // Like Save, the help item is disabled while its dialog shows and enabled again once the
        // dialog is dismissed with its negative button.
        activity.onOptionsItemSelected(activity.helpMenuItem);
        assertFalse(activity.helpMenuItem.isEnabled());
        AlertDialog help = latestDialog();
        assertEquals(context.getString(R.string.proxy_app_exclusion_explanation), message(help));
        click(help, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.helpMenuItem.isEnabled());
    }
}
