/*
 * Shows a list of ads ("Order" records) fetched from Parse, newest first. The list is filtered by
 * ad category, part category and car-make group taken from the launching intent. onCreate builds
 * the navigation drawer, reads the filters and starts RemoteDataTask, which queries up to limit
 * rows and installs a fresh AdsAdapter. Scrolling to the end runs LoadMoreDataTask, which raises
 * limit by 20 and re-queries the whole set. A pull-to-refresh goes through onRefresh and handler
 * to rerun RemoteDataTask at the current limit. Both tasks share ob, limit and mProgressDialog,
 * and their pre- and post-execute steps run on the main thread.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class AdsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    ListView listView;
    AdsAdapter adsAdapter;
    /**
     * Holds the result of the last successful query and stays null until one succeeds; each new
     * adapter receives it by reference.
     */
    List<ParseObject> ob;
    /**
     * Replaced by whichever task starts last, so onDestroy and each task's onPostExecute dismiss
     * whatever dialog the field holds at that moment.
     */
    ProgressDialog mProgressDialog;
    ArrayList<ParseObject> parseObjectList;
    ParseUser currentUser;
    Drawer result;
    /**
     * Filters read from the intent, where -1 means the extra was absent.
     */
    int adsCat, categoryId, autoMarkId;
    String[] data = {"Все запчасти", "Двигатель и навесное оборудование",
            "Детали кузова", "Ходовая часть", "Расходники и комплектующие",
            "Электрика", "Шины и диски", "Топливная система", "Прочее"};
    private SwipeRefreshLayout swipeView;
    /**
     * Row cap for the query. It starts at 20, grows by 20 with each load-more and is reused by
     * refreshes, so a refresh keeps as many rows as were already loaded.
     */
    private int limit = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The drawer header below reads name and username from this user directly, so the screen
        // expects someone to be logged in.
        currentUser = ParseUser.getCurrentUser();

        // The built drawer is kept in result so onBackPressed can check and close it.
        result = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withHeader(R.layout.nav_header_main)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.ads).withIdentifier(0).withIcon(R.drawable.ic_receipt_black_24dp),
                        new PrimaryDrawerItem().withName(R.string.search).withIdentifier(1).withIcon(R.drawable.ic_search_black_24dp),
                        new PrimaryDrawerItem().withName(R.string.add_ad).withIdentifier(2).withIcon(R.drawable.ic_note_add_black_24dp),
                        new PrimaryDrawerItem().withName(R.string.my_orders).withIdentifier(3).withIcon(R.drawable.ic_description_black_24dp),
                        new PrimaryDrawerItem().withName(R.string.calls).withIdentifier(4).withIcon(R.mipmap.ic_calls_history),
                        new PrimaryDrawerItem().withName(R.string.favorites).withIdentifier(5).withIcon(R.drawable.ic_star_border_black_24dp),
                        new PrimaryDrawerItem().withName(R.string.logout).withIdentifier(6).withIcon(R.drawable.ic_clear_black_24dp)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Identifiers 0 to 6 match the order of the items added above, and each
                        // one opens its screen. Item 6 starts a background logout and shows the
                        // login screen without waiting for it.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 0:
                                startActivity(new Intent(AdsActivity.this, AdsCategoryPickerActivity.class));
                                break;
                            case 1:
                                startActivity(new Intent(AdsActivity.this, SearchActivity.class));
                                break;
                            case 2:
                                startActivity(new Intent(AdsActivity.this, CreateAdActivity.class));
                                break;
                            case 3:
                                startActivity(new Intent(AdsActivity.this, MyOrdersActivity.class));
                                break;
                            case 4:
                                startActivity(new Intent(AdsActivity.this, CallsHistoryActivity.class));
                                break;
                            case 5:
                                startActivity(new Intent(AdsActivity.this, FavoritesActivity.class));
                                break;
                            case 6:
                                ParseUser.logOutInBackground();
                                startActivity(new Intent(AdsActivity.this, LoginActivity.class));
                                break;
                        }
                        return true;
                    }
                })
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Hides the soft keyboard when the drawer opens, if any view holds focus,
                        // so it does not cover the drawer.
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        View focused = getCurrentFocus();
                        if (focused != null) {
                            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }
                })
                .build();

        TextView userName = (TextView) result.getHeader().findViewById(R.id.user_name);
        userName.setText(currentUser.getString("name"));
        TextView userNumber = (TextView) result.getHeader().findViewById(R.id.user_number);
        userNumber.setText(currentUser.getString("username"));

        Intent intent = getIntent();
        // Each missing extra becomes -1. The queries treat -1 as no filter, and for CAT_ID and
        // AUTO_MARK they also treat 0 that way.
        adsCat = intent.getIntExtra("ADS_CAT", -1);
        categoryId = intent.getIntExtra("CAT_ID", -1);
        autoMarkId = intent.getIntExtra("AUTO_MARK", -1);

        listView = (ListView) findViewById(R.id.adsListView);

        // Without a connection the no-internet screen opens and no first load runs, but the swipe
        // and scroll listeners below are still set up.
        if (isOnline()) {
            new RemoteDataTask().execute();
        } else {
            Intent noInternetIntent = new Intent(this, NoInternetActivity.class);
            startActivity(noInternetIntent);
        }

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);
        swipeView.setColorSchemeColors(Color.BLACK);
        // A pull of 20 pixels is enough to start a refresh.
        swipeView.setDistanceToTriggerSync(20);
        swipeView.setSize(SwipeRefreshLayout.DEFAULT);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int threshold = 1;
                int count = listView.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    // A load starts only when scrolling stops with the last row in view and the
                    // list holds at least limit rows. With limit 20 and 20 rows shown, a load asks
                    // for 40; if it returns 35, 35 is below 40 and no further load is tried.
                    if (listView.getLastVisiblePosition() >= count - threshold && listView.getCount() >= limit) {
                        new LoadMoreDataTask().execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only while the first row sits exactly at the top
                // edge, so pulling down anywhere else scrolls the list instead of refreshing.
                boolean enable = false;
                if (listView != null && listView.getChildCount() > 0) {
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;

                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;

                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeView.setEnabled(enable);
            }
        });
    }


    /**
     * Runs on the main thread: it reloads with the current limit and stops the refresh spinner one
     * second later, whether or not the load has finished.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            new RemoteDataTask().execute();
            swipeView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeView.setRefreshing(false);
                }
            }, 1000);
        }
    };

    @Override
    public void onRefresh() {
        // Waits one second, shows the spinner and then posts to handler, which starts the reload.
        swipeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeView.setRefreshing(true);
                handler.sendEmptyMessage(0);
            }
        }, 1000);
    }

    /**
     * Fetches a larger window of the same query rather than only the next page, then replaces the
     * adapter with the full result.
     */
    private class LoadMoreDataTask extends AsyncTask<Void, Void, Void> {

        // Show Progress dialog before the task
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(AdsActivity.this);
            // set progressdialog message
            mProgressDialog.setMessage("Загрузка. Пожалуйста, подождите...");
            mProgressDialog.setIndeterminate(false);
            // show progressdialog
            mProgressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            parseObjectList = new ArrayList<>();
            try {
                ParseQuery<ParseObject> query = new ParseQuery<>("Order");
                // adCatId is filtered for any value except -1, including 0, unlike the two filters
                // below.
                if (adsCat != -1) {
                    query.whereEqualTo("adCatId", adsCat);
                }
                if (categoryId != -1 && categoryId != 0) {
                    query.whereEqualTo("categoryId", categoryId);
                }
                if (autoMarkId != -1 && autoMarkId != 0) {
                    query.whereEqualTo("autoMarkId", autoMarkId);
                }
                // Newest first, so a larger limit adds older ads at the end of the list.
                query.orderByDescending("createdAt");
                // Raised before the query runs, so 20 becomes 40 on the first load-more.
                limit = limit + 20;
                query.setLimit(limit);
                // On ParseException, ob keeps its previous list, onPostExecute rebuilds the
                // adapter from it, and the limit goes back so that the next scroll tries again.
                ob = query.find();
            } catch (ParseException e) {
                limit = limit - 20;
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Read before the adapter is replaced, because setting a new adapter returns the list
            // to the top. Restoring to position - 1 turns a last visible row 19 into row 18 at the
            // top edge.
            int position = listView.getLastVisiblePosition();

            adsAdapter = new AdsAdapter(AdsActivity.this, adsCat, categoryId, ob);
            listView.setAdapter(adsAdapter);

            listView.setSelectionFromTop(position - 1, 0);

            mProgressDialog.dismiss();
        }
    }

    /**
     * True only when there is an active network that is connected or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Handles the first load and pull refresh. It uses the same filters as load-more but leaves
     * limit unchanged, so a refresh after two load-mores still asks for 60 rows.
     */
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {

        // Show Progress dialog before the task
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(AdsActivity.this);
            // set progressdialog message
            mProgressDialog.setMessage("Загрузка. Пожалуйста, подождите...");
            mProgressDialog.setIndeterminate(false);
            // show progressdialog
            mProgressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            parseObjectList = new ArrayList<>();
            try {
                ParseQuery<ParseObject> query = new ParseQuery<>("Order");
                if (adsCat != -1) {
                    query.whereEqualTo("adCatId", adsCat);
                }
                if (categoryId != -1 && categoryId != 0) {
                    query.whereEqualTo("categoryId", categoryId);
                }
                if (autoMarkId != -1 && autoMarkId != 0) {
                    query.whereEqualTo("autoMarkId", autoMarkId);
                }
                query.orderByDescending("createdAt");
                query.setLimit(limit);
                ob = query.find();
            } catch (ParseException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // ob is still null when the first query failed: the user is told, and a pull reloads.
            if (ob == null) {
                mProgressDialog.dismiss();
                Toast.makeText(AdsActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                return;
            }
            adsAdapter = new AdsAdapter(AdsActivity.this, adsCat, categoryId, ob);
            listView.setAdapter(adsAdapter);

            mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_ads, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both actions pass the current filters on to the next screen, with IS_ADS_ACTIVITY_PARENT
        // set to 1.
        if (id == R.id.action_create_ad) {
            startActivity(new Intent(this, CreateAdActivity.class)
                    .putExtra("IS_ADS_ACTIVITY_PARENT", 1)
                    .putExtra("CATEGORY_ID", categoryId)
                    .putExtra("ADS_CAT", adsCat)
                    .putExtra("AUTOMARK_ID", autoMarkId)
            );
        } else if (id == R.id.action_search_from_ads) {
            startActivity(new Intent(this, SearchActivity.class)
                    .putExtra("IS_ADS_ACTIVITY_PARENT", 1)
                    .putExtra("CATEGORY_ID", categoryId)
                    .putExtra("ADS_CAT", adsCat)
                    .putExtra("AUTOMARK_ID", autoMarkId)
            );
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // A load still running when the screen goes, as on rotation, must not leave its progress
        // dialog's window behind.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        if (result != null && result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
