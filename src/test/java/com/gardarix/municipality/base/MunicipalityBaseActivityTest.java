/*
 * Robolectric tests that drive MunicipalityBaseActivity against a MockWebServer on port 8000. The
 * dispatcher logs every request as "METHOD path body" into requests and answers POSTs with
 * registrationStatus. It serves GETs as pages of two entries from notifications starting at the
 * requested offset, or as HTTP 500 from failFromOffset on. Each test adjusts these fields before
 * launching, then drives the activity through helpers that drain the paused main looper, settle
 * drawer slides and poll with waitFor for answers that arrive on network threads. Start also calls
 * these static helpers.
 */
package com.gardarix.municipality.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarix.municipality.base.activities.MunicipalityBaseActivity;
import com.gardarix.municipality.base.fragments.MainFragment;
import com.gardarix.municipality.base.fragments.MayorFragment;
import com.gardarix.municipality.base.fragments.PhotoListFragment;
import com.gardarix.municipality.base.utils.ApplicationUtils;
import com.gardarix.municipality.base.utils.DateUtils;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A server at server_url serves `notifications` two a page and records each request.
@RunWith(RobolectricTestRunner.class)
public class MunicipalityBaseActivityTest {

    /**
     * Three entries that differ in which content keys are present: the first has content and one
     * photo, the second has empty content with a place and an empty photo list, and the third has
     * only a title.
     */
    private final List<String> notifications = new ArrayList<>(Arrays.asList(
            "{\"date\":\"2026-12-01T09:30:00\",\"notification_content\":{\"title\":\"Su kesintisi\",\"content\":\"Saat 12\",\"photos\":[\"http://localhost:8000/1.png\"]}}",
            "{\"date\":\"2026-12-02T10:00:00\",\"notification_content\":{\"title\":\"Pazar\",\"content\":\"\",\"place\":\"Çarşı\",\"photos\":[]}}",
            "{\"date\":\"2026-12-03T11:00:00\",\"notification_content\":{\"title\":\"Kermes\"}}"));
    /**
     * MockWebServer's threads write this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Offsets at or above this value get HTTP 500; MAX_VALUE lets every page succeed.
     */
    private int failFromOffset = Integer.MAX_VALUE;
    /**
     * Status sent for every POST; 200 accepts the registration, while the refusal test sets 400.
     */
    private int registrationStatus = 200;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is recorded for GET too, where it is empty, so GET entries end in a
                // trailing space, as the expected strings show.
                requests.add(request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
                if (request.getMethod().equals("POST")) {
                    return new MockResponse().setResponseCode(registrationStatus).setBody("{\"message\":\"ok\"}");
                }
                // Keeps everything after "offset=", so the query must end with the offset:
                // "/api/v1/notification/?offset=2" parses to 2.
                int offset = Integer.parseInt(request.getPath().replaceAll(".*offset=", ""));
                // Both bounds are clamped to the list size: with three entries, offset 2 gives
                // subList(2,3), one item, and offset 4 gives subList(3,3), an empty page.
                List<String> page = notifications.subList(Math.min(offset, notifications.size()), Math.min(offset + 2, notifications.size()));
                // Failure is checked first, so an offset past the end still gets a 500 once it
                // reaches failFromOffset; total_count is always the whole list size, not the page
                // size.
                return offset >= failFromOffset ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(
                        "{\"meta\":{\"total_count\":" + notifications.size() + "},\"objects\":[" + String.join(",", page) + "]}");
            }
        });
        // The port is fixed, so the app reaches this server only if server_url points at
        // localhost:8000.
        server.start(8000);
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * Installing a package named com.google.android.gms makes checkPlayServices pass, and the
     * ANDROID_ID set here is what the registration POST carries as device_id.
     */
    static void playServicesDevice(String androidId) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /**
     * setup() runs create, start, resume and visible; draining the looper afterwards runs the work
     * those steps posted, such as fragment transactions.
     */
    static MunicipalityBaseActivity launch() {
        MunicipalityBaseActivity activity = Robolectric.buildActivity(MunicipalityBaseActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns whichever fragment now fills main_content_frame, or null if there is none.
     */
    static Fragment shown(MunicipalityBaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /**
     * Runs everything queued on the main looper up to now; posted work, including network
     * callbacks handed to the main thread, waits for this call.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, 50 ms apart, about 5 s in all, and drains the looper each round so
     * callbacks from HTTP threads get delivered. It returns the last check, so false means time
     * ran out, and a check that stays false always costs the full 5 s.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return condition.getAsBoolean();
    }

    // DrawerLayout ends a slide only while drawing, which Robolectric doesn't do.
    static void settle(DrawerLayout drawerLayout) {
        // Advances the paused clock by one second, past the slide animation, then lets the drawer
        // finish its scroll and drains what that posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawerLayout.computeScroll();
        idle();
    }

    @Test
    public void startListsTheDrawerTitlesAndShowsTheMainScreen() {
        MunicipalityBaseActivity activity = launch();
        ListView left = (ListView) activity.findViewById(R.id.left_drawer);
        String[] entries = activity.getResources().getStringArray(R.array.left_drawer_titles);
        // Twelve rows, one per screen; positions 1 to 11 are reused by the grid test below.
        assertEquals(12, left.getCount());
        for (int i = 0; i < entries.length; i++) {
            // Each resource entry carries an "i|" prefix that the list item lacks: entry 3 must
            // equal "3|" followed by item 3.
            assertEquals(entries[i], i + "|" + left.getItemAtPosition(i));
        }
        // A launch without extras shows the main screen.
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    public void drawerRowShowsItsScreenOnceChecksTheRowAndClosesTheDrawer() {
        MunicipalityBaseActivity activity = launch();
        ListView left = (ListView) activity.findViewById(R.id.left_drawer);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer is opened and settled first, so the click happens with it fully open.
        drawer.openDrawer(Gravity.LEFT);
        settle(drawer);
        // Row 3 must show PhotoListFragment, check row 3, close the drawer and push exactly one
        // back-stack entry.
        shadowOf(left).performItemClick(3);
        settle(drawer);
        Fragment photos = shown(activity);
        assertTrue(photos instanceof PhotoListFragment);
        assertEquals(3, left.getCheckedItemPosition());
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // Clicking the row already shown keeps the same fragment instance instead of replacing it.
        shadowOf(left).performItemClick(3);
        idle();
        assertSame(photos, shown(activity));
        // Row 0 returns to the main screen and empties the back stack.
        shadowOf(left).performItemClick(0);
        idle();
        assertTrue(shown(activity) instanceof MainFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void eachGridButtonOpensTheScreenOfItsDrawerRow() {
        MunicipalityBaseActivity activity = launch();
        ListView left = (ListView) activity.findViewById(R.id.left_drawer);
        // Each grid button in the main screen's view is found by a tag equal to its drawer
        // position as a string, "1" to "11".
        for (int position = 1; position < 12; position++) {
            shown(activity).getView().findViewWithTag(String.valueOf(position)).performClick();
            idle();
            assertEquals(position, left.getCheckedItemPosition());
            assertFalse(shown(activity) instanceof MainFragment);
            // Back returns to the main screen, whose view the next round searches for its button.
            activity.onBackPressed();
            idle();
        }
    }

    @Test
    public void homeTogglesTheDrawerOrActsAsBackAndBackPopsChildScreensFirst() {
        MunicipalityBaseActivity activity = launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // With the drawer indicator enabled, home opens the left drawer.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Shows the fragment for position 1, which is MayorFragment, as asserted below.
        activity.setFragment(1, true, true);
        idle();
        Fragment mayor = shown(activity);
        // Pushes a child back-stack entry inside the mayor screen, so back has something nested to
        // pop.
        mayor.getChildFragmentManager().beginTransaction().add(new Fragment(), null).addToBackStack(null).commit();
        idle();
        // Back pops the child entry first, and the mayor screen stays.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof MayorFragment);
        assertEquals(0, mayor.getChildFragmentManager().getBackStackEntryCount());
        // With the indicator off, home acts as back and leaves the mayor screen for the main one.
        activity.getDrawerToggle().setDrawerIndicatorEnabled(false);
        activity.onOptionsItemSelected(home);
        idle();
        assertTrue(shown(activity) instanceof MainFragment);
    }

    // Scrolls to the end until paging has ended: the footer is gone and `rows` rows are shown.
    // While shown, a tap on the footer reaches no row.
    private static ListView loadList(MunicipalityBaseActivity activity, int rows) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.right_listview);
        assertTrue(waitFor(() -> {
            assertTrue(list.getFooterViewsCount() == 0 || !list.getAdapter().isEnabled(list.getCount() - 1));
            // Scrolls well past the loaded rows on each poll, so the end of the list comes into
            // view again after each page arrives.
            list.scrollListBy(999);
            // The count includes the footer, so both conditions together mean paging has stopped
            // with exactly the expected rows.
            return list.getFooterViewsCount() == 0 && list.getCount() == rows;
        }));
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listLoadsEachNextPageFromTheLoadedCountUntilAnEmptyPage() throws Exception {
        // Duplicating the third entry gives four entries, so the pages are offset 0 with 2 items,
        // offset 2 with 2 items and offset 4 empty.
        notifications.add(notifications.get(2));
        ListView list = loadList(launch(), 4);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0's date is 2026-12-01T09:30:00 reformatted.
        assertEquals("Su kesintisi 01.12.2026 09:30", text(row, R.id.textview_title) + " " + text(row, R.id.textview_date));
        // Each offset equals the number of rows already loaded, and the empty page at offset 4 is
        // the last request.
        assertEquals(Arrays.asList("GET /api/v1/notification/?offset=0 ", "GET /api/v1/notification/?offset=2 ",
                "GET /api/v1/notification/?offset=4 "), requests);
    }

    @Test
    public void aFailedPageRemovesTheFooterAndDatesItCannotParseStayAsTheyAre() throws Exception {
        // The page at offset 2 fails with 500, so only the first two rows stay and the footer must
        // still go away.
        failFromOffset = 2;
        loadList(launch(), 2);
        // Only the offset-0 and offset-2 requests: the failed page is not asked for again.
        assertEquals(2, requests.size());
        // Text that doesn't match the server pattern comes back unchanged.
        assertEquals("yarın", DateUtils.parseDate("yarın"));
    }

    @Test
    public void iconShowsUnseenOnesAndTappingItOpensTheDrawerAndMarksThemSeen() throws Exception {
        MunicipalityBaseActivity activity = launch();
        loadList(activity, 3);
        // Once the list has loaded, unseen notifications show the active icon.
        assertIcon(activity, R.drawable.notification_active);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Tapping the notification action opens the right drawer and marks everything seen,
        // switching to the passive icon.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_notification));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        assertIcon(activity, R.drawable.notification_passive);
        // The close button inside the right drawer shuts it again.
        activity.findViewById(R.id.imagebutton_close_notification).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
    }

    /**
     * A fresh menu makes onCreateOptionsMenu choose the icon for the current state; drawables are
     * compared by constant state because the instances differ.
     */
    private static void assertIcon(MunicipalityBaseActivity activity, int drawable) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(activity.getDrawable(drawable).getConstantState(), menu.findItem(R.id.action_notification).getIcon().getConstantState());
    }

    @Test
    public void rowOpensItsDetailWithThePlaceWhenThereIsNoContent() throws Exception {
        MunicipalityBaseActivity activity = launch();
        ListView list = loadList(activity, 3);
        // Row 0 opens its detail: the title, then the formatted date as subtitle, then the content
        // text.
        shadowOf(list).performItemClick(0);
        idle();
        View detail = shown(activity).getView();
        assertEquals("Su kesintisi 01.12.2026 09:30 Saat 12", text(detail, R.id.textview_title) + " "
                + text(detail, R.id.textview_subtitle) + " " + text(detail, R.id.textview_content));
        assertEquals(5, ((ViewGroup) detail.findViewById(R.id.layout_photos)).getChildCount());

        // Row 1 has empty content, so its place fills the content view, and its empty photo list
        // passes no "photos" argument.
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals("Çarşı", text(shown(activity).getView(), R.id.textview_content));
        assertFalse(shown(activity).getArguments().containsKey("photos"));
    }

    @Test
    public void launchIntentWithATitleOpensTheDetail() {
        // A "title" extra on the launch intent makes the activity open the detail screen directly,
        // with that title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MunicipalityBaseActivity.class).putExtra("title", "Duyuru");
        MunicipalityBaseActivity activity = Robolectric.buildActivity(MunicipalityBaseActivity.class, intent).setup().get();
        idle();
        assertEquals("Duyuru", text(shown(activity).getView(), R.id.textview_title));
    }

    @Test
    public void offlineTheAppSaysSoAndListsTheCachedAnswers() throws Exception {
        // The first launch runs online, so every page of the list lands in the HTTP cache.
        loadList(launch(), 3);
        // Removing the active network makes isNetworkAvaliable false, so every later request
        // carries only-if-cached.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        requests.clear();
        // A fresh launch while offline must show the toast and rebuild the same three rows from
        // the cache, with no request reaching the server.
        loadList(launch(), 3);
        assertEquals("Internet Bağlantısı Bulunamadı, önbellek kullanılacak", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), requests);
    }

    /**
     * True once any POST, which here can only be a registration, has reached the server.
     */
    private boolean posted() {
        return requests.stream().anyMatch(request -> request.startsWith("POST"));
    }

    @Test
    public void registersOnceAndStoresTheIdTheServerAccepted() throws Exception {
        // device-7 becomes ANDROID_ID, and so the device_id in the POST body.
        playServicesDevice("device-7");
        MunicipalityBaseActivity activity = launch();
        // The id is stored only after the server accepts the POST, so waiting for it also waits
        // for the request.
        assertTrue(waitFor(() -> !ApplicationUtils.getRegistrationId(activity).isEmpty()));
        String id = ApplicationUtils.getRegistrationId(activity);
        // The stored id must be exactly the registration_id that was sent.
        assertTrue(requests.contains("POST /api/v1/gcm/ {\"device_id\":\"device-7\",\"registration_id\":\"" + id + "\"}"));
        requests.clear();
        // A second launch with an id already stored sends no POST; waitFor uses its full 5 s and
        // returns false.
        launch();
        assertFalse(waitFor(this::posted));
    }

    @Test
    public void storesNothingWhenTheServerRefuses() throws Exception {
        // A 400 makes the server refuse the registration.
        registrationStatus = 400;
        playServicesDevice("device-7");
        MunicipalityBaseActivity activity = launch();
        // The refusal is awaited through the app's log under tag "Belediye"; after it, the stored
        // id must still be the "" default.
        assertTrue(waitFor(() -> !ShadowLog.getLogsForTag("Belediye").isEmpty()));
        assertEquals("", ApplicationUtils.getRegistrationId(activity));
    }

    @Test
    public void withoutPlayServicesNothingRegistersAndTheListStillLoads() throws Exception {
        // Without playServicesDevice, checkPlayServices fails, yet the list must still get its
        // adapter.
        ListView list = (ListView) launch().findViewById(R.id.right_listview);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        // No POST may appear within waitFor's full 5 s.
        assertFalse(waitFor(this::posted));
    }
}
