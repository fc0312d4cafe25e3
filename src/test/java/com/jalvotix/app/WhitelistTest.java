/*
 * Robolectric tests of the Whitelist activity. Its list holds one row per entry of the packages
 * array, and rows are ticked from the stored Items_size and Item_i keys. Leaving by back or by the
 * home arrow writes the ticked packages back in list order, with indices from 0 and no gaps.
 */
package com.jalvotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private View row(Whitelist whitelist, int position) {
        ListView listView = whitelist.findViewById(R.id.listview);
        // Asks the adapter for a row with no view to reuse, rather than reading the one on screen.
        return listView.getAdapter().getView(position, null, listView);
    }

    @Test
    public void listsAppsTickedAsStored() {
        preferences.edit().putInt("Items_size", 1).putString("Item_0", "org.telegram.messenger").apply();
        Whitelist whitelist = Robolectric.buildActivity(Whitelist.class).setup().get();
        String[] packages = whitelist.getResources().getStringArray(R.array.packages);
        assertEquals(packages.length, ((ListView) whitelist.findViewById(R.id.listview)).getAdapter().getCount());
        // Position 1 is the Telegram row.
        assertEquals("Telegram", ((TextView) row(whitelist, 1).findViewById(R.id.rowTextView)).getText().toString());
        for (int i = 0; i < packages.length; i++)
            assertEquals(packages[i].equals("org.telegram.messenger"), ((CheckBox) row(whitelist, i).findViewById(R.id.rowCheckBox)).isChecked());
    }

    @Test
    public void ticksAreStoredDenselyOnBack() {
        preferences.edit().putInt("Items_size", 2).putString("Item_0", "org.telegram.messenger").putString("Item_1", "com.skype.raider").apply();
        Whitelist whitelist = Robolectric.buildActivity(Whitelist.class).setup().get();
        // Row 0 becomes ticked and row 1, Telegram, unticked, while Skype stays ticked: two items,
        // numbered 0 and 1.
        row(whitelist, 0).findViewById(R.id.rowCheckBox).performClick();
        row(whitelist, 1).findViewById(R.id.rowCheckBox).performClick();
        whitelist.onBackPressed();
        assertEquals(2, preferences.getInt("Items_size", 0));
        assertEquals("com.whatsapp", preferences.getString("Item_0", null));
        assertEquals("com.skype.raider", preferences.getString("Item_1", null));
        // Robolectric leaves navigateUpTo to the system; the up target is MainActivity.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(whitelist).getComponent().getClassName());
    }

    @Test
    public void homeArrowSavesAndReturnsLikeBack() {
        Whitelist whitelist = Robolectric.buildActivity(Whitelist.class).setup().get();
        // Nothing is stored before, so ticking row 2 alone gives one item.
        row(whitelist, 2).findViewById(R.id.rowCheckBox).performClick();
        // Returns true, so the home arrow counts as handled.
        assertTrue(whitelist.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(1, preferences.getInt("Items_size", 0));
        assertEquals("us.zoom.videomeetings", preferences.getString("Item_0", null));
    }
}
