/*
 * Shows the orders the user has saved as favorites, along with the app's navigation drawer.
 * onCreate reads the saved order ids from shared preferences. If the device is online and the list
 * is not empty, it queries the matching "Order" objects in the background and puts the results
 * back into saved-id order. onDownloadFinish then binds them through FavoritesAdapter and closes
 * the progress dialog that onCreate opened. Two AsyncTasks share the fields declared lower down
 * (ob, mProgressDialog, listView, limit) and page through orders whose clientName is the current
 * user, re-querying with a limit that grows by 20 each time the list is scrolled to its end.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends AppCompatActivity {

    /**
     * Read once in onCreate and used right away for the drawer header, so a logged-in user is
     * assumed; the logout item and both tasks' clientName filter also use it.
     */
    ParseUser currentUser;
    FavoritesAdapter adapter;
    /**
     * The built drawer; onBackPressed checks it so Back closes an open drawer before leaving the
     * screen.
     */
    Drawer result;
    ListView favoritesListView;
    /**
     * Saved order ids in the order they were saved; replaced by the deserialized list in onCreate
     * and left as this empty list if reading fails.
     */
    ArrayList<String> favoritesList = new ArrayList<String>();
    /**
     * Fetched orders arranged to follow favoritesList; filled only by the query callback and
     * handed to the adapter in onDownloadFinish.
     */
    List<ParseObject> favoriteAdsList = new ArrayList<ParseObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        currentUser = ParseUser.getCurrentUser();

        ParseACL acl = new ParseACL(currentUser);
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);

        // The identifiers 0 to 6 given here are the values the click switch below dispatches on,
        // so an item's identifier and its case must change together.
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
                        // Every case except 5 and 6 just starts another screen without finishing
                        // this one. Case 5 is this screen, so it only closes the drawer.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 0:
                                Intent goToCategory = new Intent(FavoritesActivity.this, AdsCategoryPickerActivity.class);
                                startActivity(goToCategory);
                                break;
                            case 1:
                                Intent goToSearch = new Intent(FavoritesActivity.this, SearchActivity.class);
                                startActivity(goToSearch);
                                break;
                            case 2:
                                Intent goToCreateAd = new Intent(FavoritesActivity.this, CreateAdActivity.class);
                                startActivity(goToCreateAd);
                                break;
                            case 3:
                                Intent goToMyOrders = new Intent(FavoritesActivity.this, MyOrdersActivity.class);
                                startActivity(goToMyOrders);
                                break;
                            case 4:
                                Intent goToCallsHistory = new Intent(FavoritesActivity.this, CallsHistoryActivity.class);
                                startActivity(goToCallsHistory);
                                break;
                            case 5:
                                result.closeDrawer();
                                break;
                            case 6:
                                // Logout runs in the background without being awaited, and the
                                // login screen starts at once. This activity is not finished, so
                                // it stays on the back stack below the login screen.
                                currentUser.logOutInBackground();
                                Intent goToLogin = new Intent(FavoritesActivity.this, LoginActivity.class);
                                startActivity(goToLogin);
                                break;
                        }
                        return true;
                    }
                })
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Hides the soft keyboard when the drawer opens; the check is needed
                        // because getWindowToken needs a focused view, and none may exist.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        View focused = getCurrentFocus();
                        if (focused != null) {
                            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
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


        // The header shows the user's "name" field and, as the number, the "username" field.
        TextView userName = (TextView) result.getHeader().findViewById(R.id.user_name);
        userName.setText(currentUser.getString("name"));
        TextView userNumber = (TextView) result.getHeader().findViewById(R.id.user_number);
        userNumber.setText(currentUser.getString("username"));

        favoritesListView = (ListView) findViewById(R.id.favoritesListView);
        SharedPreferences sharedPref = getSharedPreferences("MAIN_STORAGE", Context.MODE_PRIVATE);
        try {
            // The default passed to getString is a serialized empty list, so a first run with
            // nothing stored deserializes to an empty list and takes the "no favorites" branch. An
            // IOException leaves favoritesList as the empty list it was initialised with.
            favoritesList = (ArrayList<String>) ObjectSerializer.deserialize(sharedPref.getString("favoritesList", ObjectSerializer.serialize(new ArrayList<String>())));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(isOnline()) {
            // The progress dialog is created only on this path, and onDownloadFinish, reached only
            // from this query's callback, is what dismisses it.
            if (favoritesList.size() != 0) {
                mProgressDialog = new ProgressDialog(this);
                // Set progressdialog message
                mProgressDialog.setMessage("Загрузка. Пожалуйста, подождите...");
                mProgressDialog.setIndeterminate(false);
                // Show progressdialog
                mProgressDialog.show();

                // Load the saved orders and keep them in the order they were saved
                // The saved orders are queried in the background and the list is filled when the
                // query returns; on failure the user is told and the list shows nothing. Only the
                // saved ids are asked for, since a query returns at most 100 rows.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Order");
                // Matches each Order's objectId against the saved ids; an id whose order no longer
                // exists simply yields no row.
                query.whereContainedIn("objectId", favoritesList);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> allOrders, ParseException es) {
                        // On error the result is swapped for an empty list, so the loop adds
                        // nothing and onDownloadFinish still runs, closing the dialog over an
                        // empty list.
                        if (es != null) {
                            Log.e("Error", es.getMessage());
                            Toast.makeText(FavoritesActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                            allOrders = new ArrayList<ParseObject>();
                        }

                        // The outer loop walks the saved ids and the inner loop the results, so
                        // the output follows the saved order, not the server's. For example, saved
                        // [b, a] with results [a, b] gives [b, a]. A duplicated saved id adds the
                        // same order twice, and the work is (saved ids × results) comparisons.
                        for (int i = 0; i < favoritesList.size(); i++) {
                            for (int j = 0; j < allOrders.size(); j++) {
                                if (allOrders.get(j).getObjectId().equals(favoritesList.get(i))) {
                                    favoriteAdsList.add(allOrders.get(j));
                                }
                            }
                        }

                        onDownloadFinish();
                    }
                });
            }else{
                // With no saved ids, no dialog or adapter is created, so the list stays blank and
                // only the toast appears.
                Toast toast = Toast.makeText(getBaseContext(), R.string.no_favorites, Toast.LENGTH_LONG);
                toast.show();
            }
        }else
        {
            // Показываем экран об отсутствии интернета
            Intent intent = new Intent(FavoritesActivity.this, NoInternetActivity.class);
            // When offline, the no-internet screen is opened on top, and this activity stays
            // underneath with no data loaded.
            startActivity(intent);
        }
    }

    /**
     * Builds a new adapter over favoriteAdsList, replacing any previous one. It assumes
     * mProgressDialog was already created in onCreate.
     */
    public void onDownloadFinish() {
        adapter = new FavoritesAdapter(this, favoriteAdsList);
        favoritesListView.setAdapter(adapter);
        mProgressDialog.dismiss();
    }

    /**
     * Counts a network that is still connecting as online, so the query may still fail later and
     * take the error path in the callback.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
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
        //handle the back press: close the drawer first and if the drawer is closed close the activity
        if (result != null && result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    // Declare Variables
    ArrayList<ParseObject> parseObjectList;
    /**
     * The latest page fetched by either task: assigned on the background thread and read in
     * onPostExecute. If a query throws, it keeps its previous value.
     */
    List<ParseObject> ob;
    /**
     * Shared by the favorites load and both tasks; each task's onPreExecute overwrites it with a
     * new dialog, and onDestroy dismisses whichever is current.
     */
    ProgressDialog mProgressDialog;
    /**
     * The list the two tasks bind their results to and watch for scrolling; it is separate from
     * favoritesListView.
     */
    ListView listView;
    FavoritesAdapter favoritesAdapter;

    // Initial page size
    private int limit = 20;

    // RemoteDataTask AsyncTask
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on the main thread before doInBackground, so the dialog is visible for the whole
         * blocking query.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(FavoritesActivity.this);
            // Set progressdialog message
            mProgressDialog.setMessage("Загрузка. Пожалуйста, подождите...");
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        /**
         * Uses the blocking find() because it already runs off the main thread. It fetches the
         * current user's orders, newest first, up to limit rows. A ParseException is only logged.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Create the array
            parseObjectList = new ArrayList<ParseObject>();
            try {
                // Locate the class table named "Order" in Parse.com
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Order");

                // Only the current user's orders
                query.whereEqualTo("clientName", currentUser.getUsername());
                // Newest first
                query.orderByDescending("createdAt");
                query.setLimit(limit);
                ob = query.find();

            } catch (ParseException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        /**
         * After binding the first page, it installs the scroll listener that drives further
         * loading through LoadMoreDataTask.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Pass the results into FavoritesAdapter
            favoritesAdapter = new FavoritesAdapter(FavoritesActivity.this, ob);
            // Binds the Adapter to the ListView
            listView.setAdapter(favoritesAdapter);
            // Close the progressdialog
            mProgressDialog.dismiss();

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // A new page is requested when scrolling stops on the last row and the list
                    // holds at least limit rows, meaning the last page came back full. For
                    // example, with limit 20, count 20 and last visible position 19: 19 >= 19 and
                    // 20 >= 20, so it loads. A list of 15 rows never loads more.
                    int threshold = 1;
                    int count = listView.getCount();

                    if (scrollState == SCROLL_STATE_IDLE) {
                        if (listView.getLastVisiblePosition() >= count
                                - threshold && listView.getCount()>=limit) {
                            // Execute LoadMoreDataTask AsyncTask
                            new FavoritesActivity.LoadMoreDataTask().execute();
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

        /**
         * Shows a new dialog over the list while the larger page is fetched.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Create a progressdialog
            mProgressDialog = new ProgressDialog(FavoritesActivity.this);
            // Set progressdialog message
            mProgressDialog.setMessage("Загрузка. Пожалуйста, подождите...");
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        /**
         * Rather than skipping rows, it raises limit by 20 and re-fetches from the start, so each
         * load returns the whole list so far (40, then 60, ...) newest first.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Create the array
            parseObjectList = new ArrayList<ParseObject>();
            try {
                // Locate the class table named "Order" in Parse.com
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
                        "Order");
                // Only the current user's orders
                query.whereEqualTo("clientName", currentUser.getUsername());
                // Newest first
                query.orderByDescending("createdAt");
                // Load 20 more items
                query.setLimit(limit += 20);
                ob = query.find();

            } catch (ParseException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The last visible position is read before the adapter is replaced, so the list can be put
         * back near where the user was. For example, if the last visible position was 19, row 18
         * goes to the top, with the newly loaded rows below it.
         */
        @Override
        protected void onPostExecute(Void result) {

            // Save the current position of the last visible item
            int position = listView.getLastVisiblePosition();
            // Pass the results into FavoritesAdapter
            favoritesAdapter = new FavoritesAdapter(FavoritesActivity.this, ob);
            // Binds the Adapter to the ListView
            listView.setAdapter(favoritesAdapter);
            // Scroll back near the saved position

            listView.setSelectionFromTop(position-1, 0);
            // Close the progressdialog
            mProgressDialog.dismiss();

        }
    }
}
