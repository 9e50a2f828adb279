/*
 * Checks the startup path end to end: the application object is MFApp, one section with one item
 * is seeded, and the home screen opens from an intent without a SectionId. The list must then show
 * that item with its markup removed.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndShowsTheFirstSectionsItems() {
        // Robolectric builds the application class named by the manifest, so this confirms that
        // MFApp's startup code ran.
        assertEquals(MFApp.class, RuntimeEnvironment.getApplication().getClass());
        Phone.runSql("INSERT INTO sections (_id, type, label) VALUES (5, 1, 'Local');\n"
                + "INSERT INTO content (section_id, title, description) VALUES (5, 'Bridge <i>reopens</i>', 'After repairs');");
        Phone.start();

        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class, new Intent()).setup().get();
        Phone.run(300);

        ListView list = activity.findViewById(R.id.sfListView);
        // Position 0 is the header, so the item sits at 1, and its title comes out without the
        // italic tags.
        assertEquals(2, list.getCount()); // the header and one row
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("Bridge reopens", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("After repairs", ((TextView) row.findViewById(R.id.desc)).getText().toString());
    }
}
