/*
 * Shows "RepairOrder" rows from Parse, newest first, for the city passed in the intent and the
 * category chosen in the toolbar spinner, and lets the user manage push channel subscriptions.
 * Data always flows the same way: a spinner pick, pull-to-refresh or scroll to the end starts an
 * AsyncTask, whose doInBackground fills the shared field ob, and whose onPostExecute wraps ob in a
 * new OrdersAdapter. Both tasks share limit, ob, categoryId and mProgressDialog. The spinner only
 * exists after onCreateOptionsMenu, so the drawer's category dialog depends on the menu having
 * been built. Category choice and subscriptions persist in this activity's private preferences.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrdersActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{
    private SwipeRefreshLayout swipeView;
    ProgressDialog mProgressDialog;
    ArrayList<ParseObject> parseObjectList;
    /**
     * Latest query result, written on the background thread and read in onPostExecute; it stays
     * null until a query first succeeds.
     */
    List<ParseObject> ob;
    OrdersAdapter ordersAdapter;
    Spinner spinner;
    Dialog changeRepairCategoryDialog;
    Dialog subscribeDialog;
    Drawer result;
    ParseUser currentUser;
    ListView ordersListView;

    /**
     * Rows requested per query: starts at 20 and grows by 20 on each load-more, and RemoteDataTask
     * reuses the current value, so a refresh after two load-mores asks for 60 rows.
     */
    private int limit = 20;
    /**
     * Read from the "cityId" intent extra, which defaults to 0 when it is absent.
     */
    int cityId = 0;
    /**
     * Equals the spinner position: 0 applies no category filter, and any other value is matched
     * against the row's categoryId field.
     */
    int categoryId;
    /**
     * Stays false until RemoteDataTask first succeeds, so the spinner's first selection, made
     * while the menu is built, does not write categoryId back to preferences.
     */
    Boolean loaded = false;
    Boolean dontShowMore = false;
    SharedPreferences activityPreferences;
    SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * Channel names "number1" to "number8" the user has ticked. It is kept as a copy because the
     * set returned by getStringSet must not be modified.
     */
    Set<String> subscribes;

    /**
     * Box i (0 to 7) stands for channel "number" + (i + 1).
     */
    CheckBox[] checkBoxes = new CheckBox[8];
    Dialog subscribeHelpDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getPreferences gives a file private to this activity, so the stored keys are not shared
        // with other screens.
        activityPreferences = getPreferences(MODE_PRIVATE);
        sharedPreferencesEditor = activityPreferences.edit();
        dontShowMore = activityPreferences.getBoolean("dontShowMore", false);
        // The help dialog appears on every creation until the user ticks its checkbox and presses
        // OK.
        if (!dontShowMore) {
            subscribeHelpDialog = new Dialog(OrdersActivity.this);
            subscribeHelpDialog.setContentView(R.layout.dialog_subscribe_help);
            subscribeHelpDialog.setTitle(R.string.attention);
            Button okButton = (Button) subscribeHelpDialog.findViewById(R.id.subscribeHelpDialogOkButton);
            final CheckBox dontShowMoreCheckBox = (CheckBox) subscribeHelpDialog.findViewById(R.id.subscribeHelpDialogCheckBox);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only OK with the box ticked stores the flag; cancelling the dialog any other
                    // way leaves it false, so the dialog returns next time.
                    if (dontShowMoreCheckBox.isChecked()) {
                        dontShowMore = true;
                        sharedPreferencesEditor.putBoolean("dontShowMore", dontShowMore);
                        sharedPreferencesEditor.commit();
                    }
                    subscribeHelpDialog.cancel();
                }
            });
            subscribeHelpDialog.setCancelable(true);
            subscribeHelpDialog.show();
        }

        currentUser = ParseUser.getCurrentUser();

        // A new HashSet is made so that the add and remove calls in the save handler never touch
        // the set instance owned by the preferences.
        subscribes = new HashSet<>(activityPreferences.getStringSet("subscribes", new HashSet<String>()));
        result = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withHeader(R.layout.nav_header_main)
                .withSelectedItem(-1)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.subscribe_to_push_notifications).withIdentifier(0).withIcon(R.drawable.ic_rss_feed_black_24dp),
                        new PrimaryDrawerItem().withName(R.string.change_repair_category).withIdentifier(1).withIcon(R.drawable.ic_swap_calls_black_24dp)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Identifiers 0 and 1 are those given to the two drawer items above. The
                        // category dialog closes the drawer itself after a pick.
                        switch((int)drawerItem.getIdentifier()){
                            case 0: subscribeDialog.show(); break;
                            case 1: changeRepairCategoryDialog.show(); break;
                            default: break;
                        }
                        return true;
                    }
                })
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerSlide(View view, float slideOffset) {

                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Hides the soft keyboard whenever the drawer opens, using the focused
                        // view's window token; with no focused view, nothing is done.
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        View currentFocus = getCurrentFocus();
                        if (currentFocus != null) {
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }
                })
                .build();

        TextView userName = (TextView) result.getHeader().findViewById(R.id.user_name);
        // The header shows the logged-in user's "name" and "username" fields.
        userName.setText(currentUser.getString("name"));

        TextView userNumber = (TextView) result.getHeader().findViewById(R.id.user_number);
        userNumber.setText(currentUser.getString("username"));

        cityId = getIntent().getIntExtra("cityId", 0);
        activityPreferences = getPreferences(MODE_PRIVATE);
        // The restored category is applied to the spinner only later, in onCreateOptionsMenu.
        categoryId = activityPreferences.getInt("categoryId", 0);
        ordersListView = (ListView) findViewById(R.id.ordersListView);
        swipeView = (SwipeRefreshLayout)findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);
        swipeView.setColorSchemeColors(getResources().getColor(android.R.color.black));
        swipeView.setDistanceToTriggerSync(20);// in dips
        swipeView.setSize(SwipeRefreshLayout.DEFAULT);

        // Serves two jobs: loading more rows at the end of the list, and allowing pull-to-refresh
        // only at its very top.
        ordersListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int threshold = 1;
                int count = ordersListView.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    // Example: with limit 20 and 20 rows, count - threshold is 19, so resting on
                    // row 19 starts a load. If fewer rows came back than were asked for, count <
                    // limit and no further request is made, as the server has no more.
                    if (ordersListView.getLastVisiblePosition() >= count - threshold && ordersListView.getCount() >= limit) {
                        new LoadMoreDataTask().execute();
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Check if the first item is already reached to top.
                boolean enable = false;
                if(ordersListView != null && ordersListView.getChildCount() > 0){
                    // check if the first item of the list is visible
                    boolean firstItemVisible = ordersListView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = ordersListView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                // With no rows shown there are no children, enable stays false, and refresh cannot
                // be pulled on an empty list.
                swipeView.setEnabled(enable);
            }
        });

        // Uses the same R.array.order_cats as the spinner, so a position here is the same category
        // position there.
        changeRepairCategoryDialog = new Dialog(OrdersActivity.this);
        changeRepairCategoryDialog.setContentView(R.layout.dialog_change_repair_category);
        ListView repairCategoriesListView = (ListView)changeRepairCategoryDialog.findViewById(R.id.dialogRepairCategoriesListView);
        ArrayAdapter<CharSequence> categoriesAdapter = ArrayAdapter.createFromResource(this, R.array.order_cats, android.R.layout.simple_spinner_item);
        categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repairCategoriesListView.setAdapter(categoriesAdapter);
        repairCategoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting the spinner fires its listener, which saves the category and reloads;
                // picking the current category again does not fire it, as Spinner ignores an
                // unchanged selection.
                spinner.setSelection(position);
                changeRepairCategoryDialog.cancel();
                result.closeDrawer();
            }
        });
        changeRepairCategoryDialog.setTitle(R.string.categories);



        // Subscribe dialog
        subscribeDialog = new Dialog(OrdersActivity.this);
        subscribeDialog.setContentView(R.layout.dialog_subscribe);
        checkBoxes[0] = (CheckBox)subscribeDialog.findViewById(R.id.checkBox);
        checkBoxes[1] = (CheckBox)subscribeDialog.findViewById(R.id.checkBox2);
        checkBoxes[2] = (CheckBox)subscribeDialog.findViewById(R.id.checkBox3);
        checkBoxes[3] = (CheckBox)subscribeDialog.findViewById(R.id.checkBox4);
        checkBoxes[4] = (CheckBox)subscribeDialog.findViewById(R.id.checkBox5);
        checkBoxes[5] = (CheckBox)subscribeDialog.findViewById(R.id.checkBox6);
        checkBoxes[6] = (CheckBox)subscribeDialog.findViewById(R.id.checkBox7);
        checkBoxes[7] = (CheckBox)subscribeDialog.findViewById(R.id.checkBox8);
        // Restores the ticks from the saved set: channel "number" + i maps to checkBoxes[i - 1].
        for (int i = 1; i < 9;i++) {
            if (subscribes.contains("number" + i)) {
                checkBoxes[i -1].setChecked(true);
            }
        }
        Button saveSubs = (Button) subscribeDialog.findViewById(R.id.saveSubsButton);
        saveSubs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For each box, the stored set is changed and committed only when it disagrees
                // with the tick. The subscribe or unsubscribe call is sent on every save, so all
                // eight channels are re-sent to match the boxes.
                for (int i = 0; i < checkBoxes.length;) {
                    int temp = i + 1;
                    if (checkBoxes[i].isChecked()) {
                        if (!subscribes.contains("number" + temp)) {
                            subscribes.add("number" + temp);
                            sharedPreferencesEditor.putStringSet("subscribes", subscribes);
                            sharedPreferencesEditor.commit();
                        }
                        ParsePush.subscribeInBackground("number" + temp);
                    } else {
                        if (subscribes.contains("number" + temp)) {
                            subscribes.remove("number" + temp);
                            sharedPreferencesEditor.putStringSet("subscribes", subscribes);
                            sharedPreferencesEditor.commit();
                        }
                        ParsePush.unsubscribeInBackground("number" + temp);
                    }
                    i++;
                }
                subscribeDialog.cancel();
            }
        });
        subscribeDialog.setTitle(R.string.categories);
    }

    @Override
    public void onRefresh() {

        swipeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeView.setRefreshing(true);

                // Fetching data from server
                handler.sendEmptyMessage(0);
            }
        }, 1000);
    }

    /**
     * Bound to the main thread's looper, since the activity is created there, so the AsyncTask
     * below is started from the UI thread.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            new RemoteDataTask().execute();
            // The indicator is hidden a fixed second after the task starts, not when the task
            // finishes; the progress dialog covers the actual wait.
            swipeView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeView.setRefreshing(false);
                }
            }, 1000);
        }
    };

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // True only when there is an active network that is connected or connecting. It is checked
        // on each spinner pick before querying.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_orders, menu);

        MenuItem item = menu.findItem(R.id.spinner);
        // The spinner lives in the action bar, so this field is null until the menu is inflated.
        spinner = (Spinner) MenuItemCompat.getActionView(item);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                categoryId = position;
                if (loaded) {
                    activityPreferences = getPreferences(MODE_PRIVATE);
                    sharedPreferencesEditor = activityPreferences.edit();
                    sharedPreferencesEditor.putInt("categoryId", categoryId);
                    sharedPreferencesEditor.commit();
                }

                // When offline, NoInternetActivity opens instead of a query being run.
                if (isOnline()) {
                    new RemoteDataTask().execute();
                } else {
                    Intent intent = new Intent(OrdersActivity.this, NoInternetActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.order_cats, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // After the adapter is set, the spinner reports its initial selection to the listener,
        // which starts the first load.
        spinner.setSelection(categoryId);
        return true;
    }

    /**
     * Loads more rows by running the whole query again with a larger limit rather than fetching a
     * next page, then replaces the adapter and restores the scroll position.
     */
    private class LoadMoreDataTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
            // Each task makes its own dialog and overwrites the shared field, so onDestroy can
            // only dismiss the most recent one.
            mProgressDialog = new ProgressDialog(OrdersActivity.this);
            mProgressDialog.setMessage("Загрузка. Пожалуйста, подождите...");
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Create the array
            parseObjectList = new ArrayList<ParseObject>();
            try {
                // Same filters and order as RemoteDataTask, so the longer list starts with the
                // rows already shown.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("RepairOrder");
                if (categoryId != 0) {
                    query.whereEqualTo("categoryId", categoryId);
                }
                query.whereEqualTo("cityId", cityId);
                query.orderByDescending("createdAt");
                // The limit is raised before the query runs. If the query fails, it is lowered
                // again, so the next scroll to the end tries the same page.
                query.setLimit(limit += 20);
                // On ParseException ob keeps its previous value. onPostExecute then rebuilds the
                // adapter from that older list.
                ob = query.find();
            } catch (ParseException e) {
                limit -= 20;
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Saved before the adapter swap, which resets scrolling. Example: last visible row 19
            // puts row 18 at the top, so rows from 20 onward appear below it.
            int position = ordersListView.getLastVisiblePosition();
            ordersAdapter = new OrdersAdapter(OrdersActivity.this, ob);
            ordersListView.setAdapter(ordersAdapter);
            ordersListView.setSelectionFromTop(position - 1, 0);

            mProgressDialog.dismiss();
        }
    }

    /**
     * Does the first load and every reload, using the current limit without raising it.
     */
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(OrdersActivity.this);
            mProgressDialog.setMessage("Загрузка. Пожалуйста, подождите...");
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Create the array
            parseObjectList = new ArrayList<ParseObject>();
            try {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("RepairOrder");
                if (categoryId != 0) {
                    query.whereEqualTo("categoryId", categoryId);
                }
                query.whereEqualTo("cityId", cityId);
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

            // The first query failed: the user is told, and nothing is listed.
            if (ob == null) {
                mProgressDialog.dismiss();
                Toast.makeText(OrdersActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // A fresh adapter scrolls the list back to the top.
            ordersAdapter = new OrdersAdapter(OrdersActivity.this, ob);
            ordersListView.setAdapter(ordersAdapter);

            mProgressDialog.dismiss();
            // From now on, spinner picks persist the category.
            loaded = true;
        }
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
        // Back closes an open drawer first, and leaves the screen only when the drawer is already
        // closed.
        if (result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
