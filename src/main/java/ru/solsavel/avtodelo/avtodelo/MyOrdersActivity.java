/*
 * Shows the signed-in user's orders from the Parse "Order" class, newest first, and loads more of
 * them each time the list is scrolled to its end. onCreate builds the navigation drawer and fills
 * its header from the current user. It then starts RemoteDataTask if a network is present, and
 * opens NoInternetActivity if not. RemoteDataTask fetches the first 20 orders and attaches a
 * scroll listener that launches LoadMoreDataTask. That task raises the limit, queries again from
 * the newest order and replaces the adapter. Both tasks share ob, limit and mProgressDialog with
 * the activity, and onDestroy dismisses the dialog.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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

public class MyOrdersActivity extends AppCompatActivity {

    ListView listView;
    MyAdsAdapter myAdsAdapter;
    /**
     * Latest query result, written on the background thread by either task and read in their
     * onPostExecute; it stays null until a query succeeds.
     */
    List<ParseObject> ob;
    /**
     * Holds the dialog of whichever task started last, so onDestroy can dismiss only that one.
     */
    ProgressDialog mProgressDialog;
    ArrayList<ParseObject> parseObjectList;
    Drawer result;
    /**
     * Read once in onCreate and used for the drawer header, the order filter and logout.
     */
    ParseUser currentUser;
    /**
     * Number of orders the next query asks for: 20 at first, then 40, 60 and so on as pages load.
     */
    private int limit = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        listView = (ListView) findViewById(R.id.listView);
        currentUser = ParseUser.getCurrentUser();

        //Create NavDrawer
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
                        // Identifiers 0 to 6 match the drawer items built above; item 3 is this
                        // screen, so choosing it only closes the drawer.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 0:
                                startActivity(new Intent(MyOrdersActivity.this, AdsCategoryPickerActivity.class));
                                break;
                            case 1:
                                startActivity(new Intent(MyOrdersActivity.this, SearchActivity.class));
                                break;
                            case 2:
                                startActivity(new Intent(MyOrdersActivity.this, CreateAdActivity.class));
                                break;
                            case 3:
                                result.closeDrawer();
                                break;
                            case 4:
                                startActivity(new Intent(MyOrdersActivity.this, CallsHistoryActivity.class));
                                break;
                            case 5:
                                startActivity(new Intent(MyOrdersActivity.this, FavoritesActivity.class));
                                break;
                            case 6:
                                // Logout runs in the background and LoginActivity opens without
                                // waiting for it; this activity is not finished and stays on the
                                // back stack.
                                ParseUser currentUser = MyOrdersActivity.this.currentUser;
                                currentUser.logOutInBackground();
                                startActivity(new Intent(MyOrdersActivity.this, LoginActivity.class));
                                break;
                        }
                        return true;
                    }
                })
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        //hide keyboard
                        InputMethodManager inputMethodManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focusedView = getCurrentFocus();
                        if (focusedView != null) {
                            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }
                })
                .build();
        //NavDrawer end

        TextView userName = (TextView) result.getHeader().findViewById(R.id.user_name);
        // The header shows the user's "name" field and their username, and the query also matches
        // the username against each order's clientPhone.
        userName.setText(currentUser.getString("name"));

        TextView userNumber = (TextView) result.getHeader().findViewById(R.id.user_number);
        userNumber.setText(currentUser.getString("username"));

        // Connectivity is checked only once, at creation; when offline, this activity stays under
        // NoInternetActivity with an empty list.
        if (isOnline()) {
            new RemoteDataTask().execute();
        } else {
            Intent intent = new Intent(this, NoInternetActivity.class);
            startActivity(intent);
        }
    }

    /**
     * True when an active network exists and is connected or connecting; getActiveNetworkInfo is
     * called twice, once for the null check and once for the state.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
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
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // shut.
        if (result != null && result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    // RemoteDataTask AsyncTask
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(MyOrdersActivity.this);
            // Set progressdialog message
            mProgressDialog.setMessage("Загрузка. Пожалуйста, подождите...");
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        /**
         * Runs off the UI thread: it matches clientPhone to the username, sorts by createdAt
         * descending and asks for at most limit rows, which is 20 on this first load.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Create the array
            parseObjectList = new ArrayList<>();
            try {
                // Locate the class table named "Order" in Parse.com
                ParseQuery<ParseObject> query = new ParseQuery<>("Order");
                query.whereEqualTo("clientPhone", currentUser.getUsername());
                query.orderByDescending("createdAt");
                query.setLimit(limit);
                // On a ParseException ob keeps its previous value, which is null on the first
                // load.
                ob = query.find();
            } catch (ParseException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The first query failed: the user is told and nothing is listed.
            if (ob == null) {
                // The dialog must be dismissed here as well, since the early return skips the
                // dismiss further down.
                mProgressDialog.dismiss();
                Toast.makeText(MyOrdersActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // Pass the results into the adapter
            myAdsAdapter = new MyAdsAdapter(MyOrdersActivity.this, ob);
            // Binds the Adapter to the ListView
            listView.setAdapter(myAdsAdapter);
            // Close the progressdialog
            mProgressDialog.dismiss();
            // Paging is wired up only after a first load succeeds; each stop at the end of a full
            // list starts one LoadMoreDataTask.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                // Scroll state 0 is the idle state, so the check runs once scrolling stops;
                // getCount minus one is the position of the last row.
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Total number of items in the list
                    int lastvisibleitempostition = listView.getCount();
                    // If we scrolled down and reached the last item
                    if (scrollState == 0
                            && listView.getLastVisiblePosition() >= lastvisibleitempostition - 1) {
                        // A list shorter than limit means the last query returned fewer rows than
                        // it asked for, so there is nothing further to load; for example, limit 40
                        // with 33 rows starts no task.
                        if (listView.getCount() >= limit){
                            new LoadMoreDataTask().execute();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }

            });
        }
    }


    // LoadMoreDataTask AsyncTask
    private class LoadMoreDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(MyOrdersActivity.this);
            // Set progressdialog message
            mProgressDialog.setMessage("Загрузка. Пожалуйста, подождите...");
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }


        /**
         * Fetches the whole list again rather than only the next page: the query starts from the
         * newest order with the raised limit, so a success replaces ob entirely, for example 40
         * rows after the first 20.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Create the array
            parseObjectList = new ArrayList<>();
            try {
                // Locate the class table named "Order" in Parse.com
                ParseQuery<ParseObject> query = new ParseQuery<>("Order");
                query.whereEqualTo("clientPhone", currentUser.getUsername());
                query.orderByDescending("createdAt");
                // Runs on the background thread. A failed query takes the raise back, so the next
                // scroll to the end tries the same page again.
                limit = limit + 20;
                query.setLimit(limit);
                ob = query.find();
            } catch (ParseException e) {
                limit = limit - 20;
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The last visible position is saved before setAdapter resets the scroll, and the row just
         * before it is then put at the top. For example, last visible 19 puts row 18 at the top,
         * with the new rows below. On a failed query ob still holds the previous list, which is
         * simply redrawn.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Get the last visible position of the ListView
            int currentPosition = listView.getLastVisiblePosition();
            // Pass the results into the adapter
            myAdsAdapter = new MyAdsAdapter(MyOrdersActivity.this, ob);
            // Binds the Adapter to the ListView
            listView.setAdapter(myAdsAdapter);
            // Keep the list scrolled near the previous position
            listView.setSelectionFromTop(currentPosition - 1, 0);
            // Close the progressdialog
            mProgressDialog.dismiss();
        }
    }

}
