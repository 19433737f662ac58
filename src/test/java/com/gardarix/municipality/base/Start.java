/*
 * Runs the app once, as a Robolectric test with no assertions, against whatever server server_url
 * names. It fakes Play Services and an ANDROID_ID and launches through the shared test helpers. It
 * then waits until the list has an adapter and a registration id is stored, and prints the drawer
 * titles, the shown screen's class and each notification's title and date.
 */
package com.gardarix.municipality.base;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarix.municipality.base.activities.MunicipalityBaseActivity;
import com.gardarix.municipality.base.utils.ApplicationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The README's start, against stubs/server.py: prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        // Without the installed package and ANDROID_ID, registration would not start and the wait
        // below would run out.
        MunicipalityBaseActivityTest.playServicesDevice("kalkandere-device-1");
        MunicipalityBaseActivity activity = MunicipalityBaseActivityTest.launch();
        ListView left = (ListView) activity.findViewById(R.id.left_drawer);
        ListView right = (ListView) activity.findViewById(R.id.right_listview);
        // The result is ignored, so after about 5 s whatever is ready gets printed.
        MunicipalityBaseActivityTest.waitFor(() -> right.getAdapter() != null && !ApplicationUtils.getRegistrationId(activity).isEmpty());
        for (int i = 0; i < left.getCount(); i++) {
            System.out.println("Left drawer: " + left.getItemAtPosition(i));
        }
        System.out.println("Screen: " + MunicipalityBaseActivityTest.shown(activity).getClass().getSimpleName());
        // getCount includes footer rows; with no headers, the positions before the footers are the
        // notification rows.
        for (int i = 0; i < right.getCount() - right.getFooterViewsCount(); i++) {
            View row = right.getAdapter().getView(i, null, right);
            System.out.println("Notification: " + ((TextView) row.findViewById(R.id.textview_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.textview_date)).getText());
        }
    }
}
