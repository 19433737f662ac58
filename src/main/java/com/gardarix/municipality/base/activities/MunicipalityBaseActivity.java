/*
 * Hosts one content frame and swaps feature fragments into it when the user taps the left
 * navigation drawer or a grid button, taps a notification, or an intent arrives. A right drawer
 * lists server notifications, loaded page by page through the endpoint. The server's total count
 * is kept in shared preferences beside a device-side count, so the action bar icon can show
 * whether unseen notifications exist. On creation it also gets a GCM registration id when Play
 * Services are present: a background task registers and sends the id with the device's ANDROID_ID
 * to the server, and the id is stored only after the server accepts it. Left menu positions map to
 * fragment tags through "tag|title" entries in a string array, and mCurrentFragmentTag stops the
 * fragment already shown from being rebuilt.
 */
package com.gardarix.municipality.base.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardarix.municipality.base.MunicipalityApplication;
import com.gardarix.municipality.base.R;
import com.gardarix.municipality.base.adapters.SimpleListAdapter;
import com.gardarix.municipality.base.fragments.AboutFragment;
import com.gardarix.municipality.base.fragments.BusFragment;
import com.gardarix.municipality.base.fragments.EmunicipalityFragment;
import com.gardarix.municipality.base.fragments.EventsFragment;
import com.gardarix.municipality.base.fragments.LocationFragment;
import com.gardarix.municipality.base.fragments.MainFragment;
import com.gardarix.municipality.base.fragments.MayorFragment;
import com.gardarix.municipality.base.fragments.NewsAndAnnouncementsFragment;
import com.gardarix.municipality.base.fragments.NotificationOfComplaintFragment;
import com.gardarix.municipality.base.fragments.PharmacyDutyFragment;
import com.gardarix.municipality.base.fragments.PhotoListFragment;
import com.gardarix.municipality.base.fragments.PostDetailFragment;
import com.gardarix.municipality.base.fragments.ProjectsFragment;
import com.gardarix.municipality.base.listeners.EndlessScrollListener;
import com.gardarix.municipality.base.network.MunicipalityEndpoint;
import com.gardarix.municipality.base.pojos.ArrayResponse;
import com.gardarix.municipality.base.pojos.GCMRegisterBody;
import com.gardarix.municipality.base.pojos.Message;
import com.gardarix.municipality.base.pojos.News;
import com.gardarix.municipality.base.pojos.Notification;
import com.gardarix.municipality.base.utils.ApplicationUtils;
import com.gardarix.municipality.base.utils.DateUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MunicipalityBaseActivity extends FragmentActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mLeftList;
    private ListView mRightList;
    private LinearLayout mFooterView;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Holds every loaded page of notifications in load order. Its size is the offset for the next
     * page, and its indices match the rows of the right list, which the item click handler relies
     * on.
     */
    private ArrayList<Notification> mNotificationList = new ArrayList<>();
    /**
     * Tag, not list position, of the last selection recorded by setLeftListItemChecked; -1 means
     * nothing has been selected yet.
     */
    private int mCurrentFragmentTag = -1;
    /**
     * Fragment built by the last setFragment that changed the screen, consulted by onBackPressed
     * for a child back stack. Post detail fragments opened from notifications or intents do not
     * replace it.
     */
    private Fragment mCurrentFragment = null;
    /**
     * Created on the first non-empty page so that it wraps mNotificationList itself; later pages
     * only notify it.
     */
    private SimpleListAdapter mNotificationAdapter = null;
    private boolean mBackButtonPressedOnce = false;

    /**
     * Raw entries of the left drawer title array. Each is split on '|' into a numeric fragment tag
     * before the bar and a display title after it, and indices match left list positions.
     */
    private String[] mLeftMenuTitleMap;
    private GoogleCloudMessaging gcm;
    /**
     * Registration id read from storage in onCreate; registerInBackground overwrites it on a
     * worker thread.
     */
    private String regid;
    private static final String  TAG = "Belediye";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // BEGIN Initialize GCM
        if (!ApplicationUtils.isNetworkAvaliable(this)){
            Toast.makeText(this, "Internet Bağlantısı Bulunamadı, önbellek kullanılacak", Toast.LENGTH_LONG).show();
        }
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (ApplicationUtils.checkPlayServices(this)) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = ApplicationUtils.getRegistrationId(this);
            // An empty stored id means the device has no registration yet, so one is started off
            // the main thread.
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        // END Initialize GCM

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftList = (ListView) findViewById(R.id.left_drawer);
        mRightList = (ListView) findViewById(R.id.right_listview);
        // Loading row for the right list, added and removed by requestNotificationList rather than
        // declared in the layout.
        mFooterView = (LinearLayout) inflater.inflate(R.layout.list_footer_white, null);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // The toggle ties the home button and drawer icon to the drawer layout. Its overrides only
        // touch the right drawer: they unlock it while it is open and lock it closed again once it
        // shuts, so it cannot be swiped open from the edge.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.nav_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                if (view.getId() == R.id.right_drawer) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.right_drawer));
                }
            }

            public void onDrawerOpened(View view) {
                if (view.getId() == R.id.right_drawer) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, findViewById(R.id.right_drawer));
                }
            }
        };
        // Requests the first page at offset 0; the adapter is attached later, in the callback.
        requestNotificationList(0);

        // Left Navigation Drawer
        mLeftMenuTitleMap = getResources().getStringArray(R.array.left_drawer_titles);

        ArrayList<String> leftDrawerTitles = new ArrayList<>();
        for (String str : mLeftMenuTitleMap) {
            // split takes a regex, so the bar must be quoted or it would match the empty string.
            // An entry such as "3|Photos" yields ["3", "Photos"], and only the title is shown.
            String arr[] = str.split(Pattern.quote("|"));
            leftDrawerTitles.add(arr[1]);
        }

        mLeftList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_drawer, leftDrawerTitles));

        mRightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexing mNotificationList by position holds because the right list has no
                // header views.
                News news = mNotificationList.get(position).getNotificationContent();
                Bundle args = new Bundle();
                args.putString("image_url", news.getImage());
                args.putString("title", news.getTitle());
                args.putString("subtitle", DateUtils.parseDate(mNotificationList.get(position).getDate()));
                // Falls back to the place text when the news content is empty.
                args.putString("content", TextUtils.isEmpty(news.getContent()) ? news.getPlace() : news.getContent());
                // The "photos" key is set only when at least one photo exists.
                if (news.getPhotos() != null && !news.getPhotos().isEmpty()) {
                    args.putStringArrayList("photos", news.getPhotos());
                }
                Fragment fragment = new PostDetailFragment();
                fragment.setArguments(args);
                // Pushed onto the back stack so Back returns to the screen that was showing.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment).addToBackStack(null).commit();
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                mRightList.setItemChecked(position, true);
            }
        });

        findViewById(R.id.imagebutton_close_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawers();
            }
        });

        // The right drawer starts locked closed, so it opens only through openRightDrawer.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.right_drawer));
        // The toggle receives drawer events, which drive its indicator and the lock-mode overrides
        // above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mLeftList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Menu taps clear the whole back stack and then push at most one entry, so Back
                // from a menu screen leads straight to the home screen or exits.
                setFragment(position, true, true);
            }
        });

        // The page argument is not used; the offset comes from the number of notifications already
        // loaded.
        mRightList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The request's offset counts items: ask from the notifications already loaded on.
                requestNotificationList(mNotificationList.size());
            }
        });
        // On a fresh start only; after recreation the fragment manager restores the shown fragment
        // itself. Position 0 is shown with the stack cleared and nothing pushed.
        if (savedInstanceState == null) {
            setFragment(0, false, true);
        }
        if (getIntent() != null) {
            // Routing the launch intent through onNewIntent lets a notification's extras open
            // their post on a cold start too.
            onNewIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set Action Bar font
        setActionBarFont("Roboto-Regular");

        // Check device for Play Services, for GCM
        ApplicationUtils.checkPlayServices(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Fetches one page starting at an item offset; for example, with 20 notifications loaded the
     * next call passes 20. Every response stores the server's total count and rebuilds the menu so
     * the icon can compare it with the device count. An empty page or a failure counts as the end
     * of the list and removes the footer. A non-empty page is appended and the footer is ensured.
     */
    public void requestNotificationList(int offset) {
        MunicipalityEndpoint.getEndpoint(this).requestNotificationList(offset, new Callback<ArrayResponse<Notification>>() {
            @Override
            public void success(ArrayResponse<Notification> baseResponse, Response response) {
                PreferenceManager.getDefaultSharedPreferences(MunicipalityBaseActivity.this).edit().putInt(MunicipalityApplication.PREF_NOTIFICATION_COUNT_SERVER, baseResponse.getMeta().getTotalCount()).commit();
                invalidateOptionsMenu();
                if (baseResponse.getObjects().size() == 0) {
                    // End of the list
                    if (mRightList.getFooterViewsCount() > 0)
                        mRightList.removeFooterView(mFooterView);
                } else {
                    if (mRightList.getFooterViewsCount() < 1) {
                        // Added as non-selectable, so tapping the footer fires no item click. On
                        // the first page it is added before the adapter is set, which older
                        // ListView versions require.
                        mRightList.addFooterView(mFooterView, null, false);
                    }
                    mNotificationList.addAll(baseResponse.getObjects());
                    if (mNotificationAdapter == null) {
                        mNotificationAdapter = new SimpleListAdapter<>(MunicipalityBaseActivity.this, R.layout.list_item_notification, mNotificationList);
                        mRightList.setAdapter(mNotificationAdapter);
                    } else {
                        mNotificationAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // End of the list
                if (mRightList.getFooterViewsCount() > 0)
                    mRightList.removeFooterView(mFooterView);
            }
        });
    }

    public void onGridButtonClicked(View view) {
        // The button's tag string is parsed as a left list position, not a fragment tag, and a
        // non-numeric tag throws NumberFormatException. The stack is kept, so Back returns to the
        // previous screen.
        setFragment(Integer.parseInt((String) view.getTag()), true, false);
    }

    /**
     * Replaces the content with the fragment for a left list position unless that tag is already
     * current. Either way it closes the left drawer and checks the row, which also records the new
     * current tag. clearStack first pops the whole back stack. addToStack pushes every tag except
     * 0, so the home fragment is never a stack entry.
     */
    public void setFragment(int position, boolean addToStack, boolean clearStack) {
        int tag = indexToTag(position);
        if (mCurrentFragmentTag != tag) {
            // Cases are tags from the title array, so menu order can differ from this order; any
            // tag outside 0 to 11 falls back to MainFragment.
            switch (tag) {
                case 0:
                    mCurrentFragment = new MainFragment();
                    break;
                case 1:
                    mCurrentFragment = new MayorFragment();
                    break;
                case 2:
                    mCurrentFragment = new NewsAndAnnouncementsFragment();
                    break;
                case 3:
                    mCurrentFragment = new PhotoListFragment();
                    break;
                case 4:
                    mCurrentFragment = new BusFragment();
                    break;
                case 5:
                    mCurrentFragment = new PharmacyDutyFragment();
                    break;
                case 6:
                    mCurrentFragment = new LocationFragment();
                    break;
                case 7:
                    mCurrentFragment = new ProjectsFragment();
                    break;
                case 8:
                    mCurrentFragment = new NotificationOfComplaintFragment();
                    break;
                case 9:
                    mCurrentFragment = new EventsFragment();
                    break;
                case 10:
                    mCurrentFragment = new EmunicipalityFragment();
                    break;
                case 11:
                    mCurrentFragment = new AboutFragment();
                    break;
                default:
                    mCurrentFragment = new MainFragment();
                    break;
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, synchronously, before
            // the new replace is committed.
            if (clearStack)
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            fragmentTransaction.replace(R.id.main_content_frame, mCurrentFragment);

            if (addToStack && tag != 0)
                fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();
        }

        mDrawerLayout.closeDrawer(Gravity.LEFT);

        setLeftListItemChecked(position);
    }

    /**
     * Maps a left list position to the tag prefix of its title entry, so "3|Photos" at position 2
     * gives 3. Negative positions are returned unchanged, and a position past the array throws.
     */
    int indexToTag(int index) {
        int retVal = index;
        if (index >= 0) {
            String arr[] = mLeftMenuTitleMap[index].split(Pattern.quote("|"));
            retVal = Integer.parseInt(arr[0]);
        }

        return retVal;
    }

    public void setLeftListItemChecked(int position) {
        // Keeps the current tag in step with the checked row; setFragment compares against it to
        // skip rebuilding the shown fragment.
        mCurrentFragmentTag = indexToTag(position);
        mLeftList.setItemChecked(position, true);
    }

    /**
     * Copies the server count into the device count, marking every notification as seen, and
     * rebuilds the menu so the icon turns passive. It then toggles the right drawer; the count is
     * copied even when the drawer is being closed.
     */
    public void openRightDrawer(View view) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int serverNotificationCount = preferences.getInt(MunicipalityApplication.PREF_NOTIFICATION_COUNT_SERVER, 0);
        preferences.edit().putInt(MunicipalityApplication.PREF_NOTIFICATION_COUNT_DEVICE, serverNotificationCount).apply();
        invalidateOptionsMenu();

        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawers();
        } else {
            mDrawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        // Extras carrying "title" are treated as a post and passed whole as the detail fragment's
        // arguments, pushed onto the back stack. Intents without it change nothing.
        if (extras != null && extras.containsKey("title")) {
            Fragment fragment = new PostDetailFragment();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Runs on each invalidateOptionsMenu. Both counts default to 0, and the icon is active
        // only while the server count is higher: server 12 and device 10 shows active, while equal
        // counts show passive.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int serverNotificationCount = preferences.getInt(MunicipalityApplication.PREF_NOTIFICATION_COUNT_SERVER, 0);
        int deviceNotificationCount = preferences.getInt(MunicipalityApplication.PREF_NOTIFICATION_COUNT_DEVICE, 0);
        if (serverNotificationCount > deviceNotificationCount) {
            menu.findItem(R.id.action_notification).setIcon(getResources().getDrawable(R.drawable.notification_active));
        } else {
            menu.findItem(R.id.action_notification).setIcon(getResources().getDrawable(R.drawable.notification_passive));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int itemId = item.getItemId();

        // Close all drawers on any option item clicked
        mDrawerLayout.closeDrawers();

        if (itemId == android.R.id.home) {
            // When the toggle shows its drawer indicator, home opens or closes the left drawer;
            // otherwise it acts as Back.
            if (mDrawerToggle.isDrawerIndicatorEnabled())
                mDrawerToggle.onOptionsItemSelected(item);
            else
                onBackPressed();
        } else if (itemId == R.id.action_notification) {
            // The drawer layout is only passed to fill the view parameter.
            openRightDrawer(mDrawerLayout);
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Nested fragments get Back first. If the current fragment's child back stack has entries,
        // one is popped and the activity's own stack is left alone.
        if (mCurrentFragment != null && mCurrentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            mCurrentFragment.getChildFragmentManager().popBackStack();
        } else {
            // No nested fragment back stack
            super.onBackPressed();
        }
    }

    private void setActionBarFont(String fontFamily) {
        // Looks up the platform's own action bar title view by its "action_bar_title" id, since
        // the activity's layout does not declare it.
        int actionBarTitle = this.getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTextView = (TextView) findViewById(actionBarTitle);
        // Padding values passed to setPadding are pixels, not dp.
        actionBarTextView.setPadding(16, 0, 0, 0);
        // The font is read from assets, for example "fonts/Roboto-Regular.ttf" for
        // "Roboto-Regular".
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/" + fontFamily + ".ttf");
        actionBarTextView.setTypeface(tf);
    }

    /**
     * Lets other code reach the toggle; turning its indicator off makes the home button act as
     * Back in onOptionsItemSelected.
     */
    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * gcm.register blocks on the network, so it runs in an AsyncTask. The new id is written to
     * regid, then sent to the server with ANDROID_ID. An IOException skips the server call, so
     * nothing is stored, and the result text is only logged.
     */
    private void registerInBackground() {
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(MunicipalityBaseActivity.this);
                    }
                    regid = gcm.register(getString(R.string.gcm_sender_id));
                    msg = "Device registered";

                    String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    registerToGCM(regid, deviceID);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d("RegisterActivity", "AsyncTask completed: " + msg);
            }
        }.execute();
    }

    /**
     * Posts the device and registration ids to the server. On success the regid field, set just
     * before this call and the same value as registrationID here, is stored; a failure is only
     * logged and nothing is stored.
     */
    private void registerToGCM(String registrationID, String deviceID) {
        MunicipalityEndpoint.getEndpoint(this).registerToGCM(new GCMRegisterBody(deviceID, registrationID), new Callback<Message>() {

            @Override
            public void success(Message message, Response response) {
                ApplicationUtils.storeRegistrationId(MunicipalityBaseActivity.this, regid);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, error.toString());
            }
        });
    }
}
