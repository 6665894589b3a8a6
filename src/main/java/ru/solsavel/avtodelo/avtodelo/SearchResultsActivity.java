/*
 * Shows the Order records from Parse that match the filters passed in by the launching Intent, on
 * a screen with the app's navigation drawer. onCreate sets up the toolbar and drawer and fills the
 * drawer header from the current user's "name" and "username" fields. Only when a network is
 * connected or connecting does it read the filter extras into fields and start RemoteDataTask;
 * otherwise it opens NoInternetActivity. The task shows a progress dialog and runs the filtered
 * query off the main thread into the shared field ob. Back on the main thread it either binds ob
 * to an AdsAdapter on the list or shows a failure toast.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.app.Activity;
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
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsActivity extends AppCompatActivity {
    // Declare Variables
    int categoryId = 0;
    int adsCat;
    String searchText;
    int autoMarkId;
    int onlyWithPhoto;
    /**
     * Query result written by doInBackground and read by onPostExecute; it stays null when the
     * query throws, which onPostExecute treats as failure.
     */
    List<ParseObject> ob;
    AdsAdapter adsAdapter;
    ListView listView;
    ArrayList<ParseObject> parseObjectList;
    /**
     * Created in onPreExecute and dismissed in onPostExecute or, if the screen goes first, in
     * onDestroy.
     */
    ProgressDialog mProgressDialog;
    ParseQueryAdapter.OnQueryLoadListener onQueryLoadListener;
    /**
     * Navigation drawer built in onCreate; onBackPressed checks it for null before asking whether
     * it is open.
     */
    Drawer result = null;
    ParseUser currentUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        currentUser = ParseUser.getCurrentUser();

        // Each item's identifier, 0 to 6, is the value the click listener switches on, so adding,
        // reordering or renumbering items must keep that switch in step.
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
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        // Determine which activity to start
                        switch ((int) iDrawerItem.getIdentifier()) {
                            // Lenta
                            case 0:
                                Intent adsIntent;
                                adsIntent = new Intent(
                                        SearchResultsActivity.this,
                                        AdsCategoryPickerActivity.class);
                                SearchResultsActivity.this.startActivity(adsIntent);
                                break;
                            // Search
                            case 1:
                                Intent searchIntent;
                                searchIntent = new Intent(
                                        SearchResultsActivity.this,
                                        SearchActivity.class);
                                SearchResultsActivity.this.startActivity(searchIntent);
                                break;
                            // Add ad
                            case 2:
                                Intent addIntent;
                                addIntent = new Intent(
                                        SearchResultsActivity.this,
                                        CreateAdActivity.class);
                                SearchResultsActivity.this.startActivity(addIntent);
                                break;
                            // My orders
                            case 3:
                                Intent myAdsIntent;
                                myAdsIntent = new Intent(
                                        SearchResultsActivity.this,
                                        MyOrdersActivity.class);
                                SearchResultsActivity.this.startActivity(myAdsIntent);
                                break;
                            // Calls
                            case 4:
                                Intent callsIntent;
                                callsIntent = new Intent(
                                        SearchResultsActivity.this,
                                        CallsHistoryActivity.class);
                                SearchResultsActivity.this.startActivity(callsIntent);
                                break;
                            // favorites
                            case 5:
                                Intent favoritesIntent;
                                favoritesIntent = new Intent(
                                        SearchResultsActivity.this,
                                        FavoritesActivity.class);
                                SearchResultsActivity.this.startActivity(favoritesIntent);
                                break;
                            // Logout
                            case 6:
                                // Log out
                                ParseUser.logOutInBackground();
                                // LoginActivity is started right away; the code does not wait for
                                // the background logout to complete.
                                Intent logoutIntent;
                                logoutIntent = new Intent(
                                        SearchResultsActivity.this,
                                        LoginActivity.class);
                                SearchResultsActivity.this.startActivity(logoutIntent);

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

                        // Hides the soft keyboard when the drawer opens, using whichever view has
                        // focus; with no focused view there is no window token to pass, so nothing
                        // is hidden.
                        InputMethodManager inputMethodManager = (InputMethodManager)
                                getSystemService(Activity.INPUT_METHOD_SERVICE);
                        View focusedView = getCurrentFocus();
                        if (focusedView != null) {
                            inputMethodManager.hideSoftInputFromWindow(
                                    focusedView.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }
                })
                .build();

        // Both header lookups go to the same drawer header view: one shows the user's "name"
        // field, the other the username, which SignupActivity sets to the "+7 "-prefixed phone
        // number.
        View view = result.getHeader();
        TextView textView = (TextView) view.findViewById(R.id.user_name);
        textView.setText(currentUser.getString("name"));

        view = result.getHeader();
        textView = (TextView) view.findViewById(R.id.user_number);
        textView.setText(currentUser.getString("username"));

        // The filters are read and the list view found only on this branch, so when offline
        // listView stays null and no task runs.
        if(isOnline()) {
            // Retrieve the selected values from previous activity

            Intent i = getIntent();
            // A missing extra falls back to the value that switches its filter off: 0 for mark and
            // category, -1 for ad category and the photo flag. SEARCH_TEXT has no default and is
            // null when absent.
            autoMarkId = i.getIntExtra("AUTO_MARK_ID", 0);
            categoryId = i.getIntExtra("CATEGORY_ID", 0);
            adsCat = i.getIntExtra("AD_CAT_ID", -1);
            searchText = i.getStringExtra("SEARCH_TEXT");
            onlyWithPhoto = i.getIntExtra("ONLY_WITH_PHOTO", -1);

            listView = (ListView) findViewById(R.id.searchResultsListView);

            // Execute RemoteDataTask AsyncTask
            new RemoteDataTask().execute();
        }else{
            Intent i = new Intent(this, NoInternetActivity.class);
            startActivity(i);
        }
    }

    // Connection detector
    public boolean isOnline() {
        // True only when an active network exists and reports itself connected or connecting; each
        // call to getActiveNetworkInfo asks the system anew.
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
        // Close the drawer first and if the drawer is closed close the activity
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
            // Runs on the main thread before doInBackground starts, so the dialog is already on
            // screen while the query runs.
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(SearchResultsActivity.this);
            // Set progressdialog message
            mProgressDialog.setMessage("Загрузка. Пожалуйста, подождите...");
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Create the array
            parseObjectList = new ArrayList<ParseObject>();
            // A failed query is logged here; onPostExecute then tells the user, as ob stays null.
            try {
                // Locate the class table named "Order" in Parse.com
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
                        "Order");
                // Apply the selected filters
                if (adsCat!=-1){
                    //adsCatId
                    query.whereEqualTo("adCatId", adsCat);
                }
                // Each filter is added only when its value differs from its "not set" default. For
                // example, categoryId 3 with autoMarkId 0 and adsCat -1 adds only the categoryId
                // constraint, alongside the text match and sort.
                if (categoryId != 0){
                    query.whereEqualTo("categoryId", categoryId);
                }
                if (autoMarkId != 0){
                    query.whereEqualTo("autoMarkId", autoMarkId);
                }
                if (onlyWithPhoto == 1){
                    query.whereEqualTo("withPhoto", true);
                }
                // Unlike the other filters, the text filter is added unconditionally: orderText
                // must contain searchText.
                query.whereContains("orderText", searchText);
                // Newest first
                query.orderByDescending("createdAt");

                // find() blocks until the server answers, which is why it runs here in
                // doInBackground rather than on the main thread.
                ob = query.find();


            } catch (com.parse.ParseException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the query. Both the failure and success paths dismiss
            // the dialog, so it never outlives the load.
            if (ob == null) {
                mProgressDialog.dismiss();
                Toast.makeText(SearchResultsActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // send info to adapter
            adsAdapter = new AdsAdapter(SearchResultsActivity.this, adsCat, categoryId, ob);
            // Binds the listview to adapterview
            listView.setAdapter(adsAdapter);
            // Close the progressdialog
            mProgressDialog.dismiss();
        }
    }

}
