/*
 * Shows one "Order" record, fetched from Parse by the ID passed in the OBJECT_ID extra, on a
 * screen with a navigation drawer to the app's other screens. onCreate sets up the toolbar and
 * drawer, fills the drawer header from the logged-in user, shows a progress dialog and starts a
 * background query. The query callback passes the record to onLoadingFinish, which stores it in
 * the object field and then fills the photos and text fields and attaches the click handlers. The
 * call and favorites buttons keep their lists as serialized strings in the "MAIN_STORAGE"
 * preferences, reading, appending and writing back on each click. onShareAdButtonClick reads the
 * same object field, so it depends on the load having finished.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AdActivity extends AppCompatActivity {

    /**
     * Built in onCreate; onBackPressed checks it so that Back closes an open drawer before it
     * leaves the screen.
     */
    Drawer result;
    /**
     * Indeterminate dialog shown while the record loads; the query callback cancels it on both
     * paths, and onDestroy dismisses it again if it is still set.
     */
    ProgressDialog dialog;
    String objectId;
    /**
     * Null until onLoadingFinish runs; every click handler and onShareAdButtonClick read the
     * record from here.
     */
    ParseObject object;
    /**
     * Read in onCreate with no null check before the header is filled, so this screen expects a
     * logged-in user.
     */
    ParseUser currentUser;

    //List with calls, saved to storage
    ArrayList<Call> listItems = new ArrayList<Call>();

    /**
     * Shared by the three photo listeners; each one replaces it with a new intent before it starts
     * the full-screen screen.
     */
    Intent intent;

    /**
     * Replaced by the stored list on each favorites click; if reading the stored list fails, it
     * keeps whatever it held before.
     */
    ArrayList<String> favoritesList = new ArrayList<>();


    ParseImageView photo0;
    ParseImageView photo1;
    ParseImageView photo2;
    /**
     * Set only when the record has the matching key and its file is non-null; otherwise they stay
     * null.
     */
    ParseFile photoFile0;
    ParseFile photoFile1;
    ParseFile photoFile2;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        currentUser = ParseUser.getCurrentUser();


        // The identifiers 0 to 6 given to the items below are the values the click listener's
        // switch matches on.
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
                        // Each identifier from 0 to 5 opens one screen on top of this one; any
                        // identifier not listed does nothing, and the click is still reported as
                        // handled.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 0:
                                startActivity(new Intent(AdActivity.this, AdsCategoryPickerActivity.class));
                                break;
                            case 1:
                                startActivity(new Intent(AdActivity.this, SearchActivity.class));
                                break;
                            case 2:
                                startActivity(new Intent(AdActivity.this, CreateAdActivity.class));
                                break;
                            case 3:
                                startActivity(new Intent(AdActivity.this, MyOrdersActivity.class));
                                break;
                            case 4:
                                startActivity(new Intent(AdActivity.this, CallsHistoryActivity.class));
                                break;
                            case 5:
                                startActivity(new Intent(AdActivity.this, FavoritesActivity.class));
                                break;
                            case 6:
                                // The logout runs in the background, and LoginActivity is started
                                // at once without waiting for it; this activity is not finished
                                // here.
                                ParseUser.logOutInBackground();
                                startActivity(new Intent(AdActivity.this, LoginActivity.class));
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
                        // Opening the drawer hides the soft keyboard. getCurrentFocus returns null
                        // when no view has focus, so the token is only read when there is a
                        // focused view.
                        InputMethodManager inputMethodManager = (InputMethodManager) AdActivity.this.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        View focused = AdActivity.this.getCurrentFocus();
                        if (focused != null) {
                            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }
                })
                .build();
        // The header views can only be looked up after build(), because getHeader returns the
        // nav_header_main layout that the builder inflated.
        TextView userName = (TextView) result.getHeader().findViewById(R.id.user_name);
        userName.setText(currentUser.getString("name"));

        TextView userNumber = (TextView) result.getHeader().findViewById(R.id.user_number);
        userNumber.setText(currentUser.getString("username"));

        //get current object ID
        objectId = getIntent().getStringExtra("OBJECT_ID");

        // The last argument makes the dialog indeterminate, and the title is left empty.
        dialog = ProgressDialog.show(AdActivity.this,"",
                "Загрузка. Пожалуйста, подождите...", true);

        // Looks up a single record of the "Order" class by its object ID; the result arrives in
        // the callback below.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Order");
        // objectId comes from the OBJECT_ID extra; if the extra is missing it is null and the
        // fetch fails.
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // On a query error the dialog is closed, the user is told and the screen, which
                // has nothing to show, is left.
                if (e == null) {
                    // The dialog is closed before the views are filled, so the screen appears
                    // before the photos finish loading in the background.
                    dialog.cancel();
                    onLoadingFinish(object);
                } else {
                    dialog.cancel();
                    Toast.makeText(AdActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    public void onLoadingFinish(ParseObject objectIn){

        object = objectIn;

        photo0 = (ParseImageView) findViewById(R.id.photo0);
        photo1 = (ParseImageView) findViewById(R.id.photo1);
        photo2 = (ParseImageView) findViewById(R.id.photo2);


        // Each of the three photo slots follows the same rule. If the key is present and its file
        // is non-null, the image is loaded in the background and the view is sized to 140 by 200
        // pixels. If the key is absent, the view is sized to 0 by 0 so it takes no space. If the
        // key is present but the file is null, the layout is left as the XML set it.
        if (object.containsKey("photo")){
            photoFile0 = object.getParseFile("photo");
            if (photoFile0 != null){
                photo0.setParseFile(photoFile0);
                photo0.loadInBackground();

                ViewGroup.LayoutParams layoutParams = photo0.getLayoutParams();
                layoutParams.width = 140;
                layoutParams.height = 200;
                photo0.setLayoutParams(layoutParams);
            }
        } else {
            ViewGroup.LayoutParams layoutParams = photo0.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.height = 0;
            photo0.setLayoutParams(layoutParams);
        }

        if (object.containsKey("photo1")){
            photoFile1 = object.getParseFile("photo1");
            if (photoFile1 != null){
                photo1.setParseFile(photoFile1);
                photo1.loadInBackground();

                ViewGroup.LayoutParams layoutParams = photo1.getLayoutParams();
                layoutParams.width = 140;
                layoutParams.height = 200;
                photo1.setLayoutParams(layoutParams);
            }
        } else {
            ViewGroup.LayoutParams layoutParams = photo1.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.height = 0;
            photo1.setLayoutParams(layoutParams);
        }

        if (object.containsKey("photo2")){
            photoFile2 = object.getParseFile("photo2");
            if (photoFile2 != null){
                photo2.setParseFile(photoFile2);
                photo2.loadInBackground();

                ViewGroup.LayoutParams layoutParams = photo2.getLayoutParams();
                layoutParams.width = 140;
                layoutParams.height = 200;
                photo2.setLayoutParams(layoutParams);
            }
        } else {
            ViewGroup.LayoutParams layoutParams = photo2.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.height = 0;
            photo2.setLayoutParams(layoutParams);
        }

        // Each photo listener passes the record ID and the field name of its own slot ("photo",
        // "photo1" or "photo2"), so the full-screen screen can fetch that one file. The listeners
        // are attached even to views that were sized to zero.
        photo0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(v.getContext(), PhotoFullScreenActivity.class);
                intent.putExtra("OBJECT_ID",object.getObjectId());
                intent.putExtra("PHOTO_ID","photo");
                v.getContext().startActivity(intent);
            }
        });

        photo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(v.getContext(), PhotoFullScreenActivity.class);
                intent.putExtra("OBJECT_ID",object.getObjectId());
                intent.putExtra("PHOTO_ID","photo1");
                v.getContext().startActivity(intent);
            }
        });

        photo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(v.getContext(), PhotoFullScreenActivity.class);
                intent.putExtra("OBJECT_ID",object.getObjectId());
                intent.putExtra("PHOTO_ID","photo2");
                v.getContext().startActivity(intent);
            }
        });

        TextView adTextView = (TextView) findViewById(R.id.textView8);
        adTextView.setText(object.getString("orderText"));

        TextView noteTextView = (TextView) findViewById(R.id.textView12);
        noteTextView.setText(object.getString("note"));

        //Array with choices for autoMarkId
        //Where index is autoMarkId
        //Value are Auto Mark Names
        String[] autoMarks = new String[] {"Все марки", "Российские", "Японские", "Европейские", "Американские", "Корейские", "Китайские"};
        TextView adAutoMarkTextView = (TextView) findViewById(R.id.adAutoMarkTextView);
        // autoMarkId is used directly as the array index, so it must lie from 0 to 6; for example,
        // 2 picks the third name.
        adAutoMarkTextView.setText(autoMarks[object.getInt("autoMarkId")]);

        TextView dateView = (TextView) findViewById(R.id.textView10);
        // The creation time is formatted with the device's default locale and its default
        // date-time style.
        dateView.setText(DateFormat.getDateTimeInstance().format(object.getCreatedAt()));

        TextView categoryTextView = (TextView) findViewById(R.id.textView14);
        String[] data = new String[] {"Двигатель и навесное оборудование", "Детали кузова", "Ходовая часть", "Расходники и комплектующие",
                "Электрика", "Шины и диски", "Топливная система", "Прочее"};
        // categoryId is 1-based, so it must lie from 1 to 8. For example, categoryId 3 gives index
        // 2, the third entry, and categoryId 8 gives the last entry.
        categoryTextView.setText(data[object.getInt("categoryId")-1]);

        TextView priceTextView = (TextView) findViewById(R.id.textView16);
        // The price is stored as a string and shown exactly as stored, with no formatting.
        priceTextView.setText(object.getString("price"));

        TextView numberTextView = (TextView) findViewById(R.id.textView18);
        numberTextView.setText(object.getString("clientPhone"));

        TextView userNameTextView = (TextView) findViewById(R.id.textView20);
        userNameTextView.setText(object.getString("clientName"));

        //Call button click listener
        RelativeLayout callButtonLayout = (RelativeLayout) findViewById(R.id.callButtonLayout);
        //On click listener that listen call button on bottom of screen
        assert callButtonLayout != null;
        // The steps on click run in this order: record the call locally, bump the record's call
        // counter, then start the phone intent. The history and the counter are both updated even
        // if the user then cancels the call.
        callButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Temporary saved temp CALL
                Call tempCall = new Call(object.getString("clientName"),object.getString("clientPhone"), new Date());

                //Load call history array (used ArrayList)
                SharedPreferences prefs = getSharedPreferences("MAIN_STORAGE", MODE_PRIVATE);
                try {
                    // The default value is a serialized empty list, so on the first click the
                    // stored history is empty. If deserializing throws IOException, listItems
                    // keeps its earlier contents and the new call is appended to those.
                    listItems = (ArrayList<Call>) ObjectSerializer.deserialize(
                            prefs.getString("callHistory", ObjectSerializer.serialize(new ArrayList<Call>())));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //Add new call in ArrayList
                listItems.add(tempCall);

                //Save call history
                SharedPreferences.Editor editor = getSharedPreferences("MAIN_STORAGE", MODE_PRIVATE).edit();
                try {
                    editor.putString("callHistory", ObjectSerializer.serialize(listItems));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // apply() queues the write to disk asynchronously, so the call screen can start
                // without waiting for it.
                editor.apply();

                //Change value of calls in Parse
                int calls = object.getInt("calls");
                calls+=1;
                object.put("calls", calls);
                //Save object
                object.saveInBackground();

                //Check permission and make a call
                final Intent intent;
                // ACTION_CALL dials straight away and needs the CALL_PHONE permission. Without
                // that permission, ACTION_DIAL opens the dialer with the number filled in, and the
                // user presses call.
                if (hasPermission()) {
                    intent = new Intent(Intent.ACTION_CALL);
                } else {
                    intent = new Intent(Intent.ACTION_DIAL);
                }
                // The number is put in a tel: URI exactly as stored, with no cleaning.
                intent.setData(Uri.parse("tel:" + object.getString("clientPhone")));
                startActivity(intent);
            }
        });

        //Add to favorites button click listener
        RelativeLayout addFavoriteButton = (RelativeLayout) findViewById(R.id.addToFavoritesButton);
        addFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Load favorites list (used ArrayList)
                SharedPreferences prefs = getSharedPreferences("MAIN_STORAGE", MODE_PRIVATE);
                try {
                    // As with the call history, a missing key yields an empty list, because the
                    // default is a serialized empty list.
                    favoritesList = (ArrayList<String>) ObjectSerializer.deserialize(
                            prefs.getString("favoritesList", ObjectSerializer.serialize(new ArrayList<String>())));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //Add current ad ID in ArrayList
                favoritesList.add(object.getObjectId());

                //Save favorites list
                SharedPreferences.Editor editor = getSharedPreferences("MAIN_STORAGE", MODE_PRIVATE).edit();
                try {
                    editor.putString("favoritesList", ObjectSerializer.serialize(favoritesList));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                editor.apply();

                // The confirmation is shown right after the write is queued, not after it has
                // reached storage.
                Toast.makeText(AdActivity.this, R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Called when share button is clicked
     * @param view - value of current view
     */
    public void onShareAdButtonClick(View view) {
        // The shared text is made up of a fixed greeting, the order text, the client's phone and a
        // store link, and any app that accepts plain text can receive it.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Привет! Я нашел отличное предложение в приложении AvtoDelo: "
                + object.getString("orderText") + " - " + object.getString("clientPhone")
                + " https://play.google.com/store/apps/details?id=ru.solsavel.avtodelo.avtodelo");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Method that check if we have app permission to start call action
     * @return - true or false (Yes, we have permission or No we haven't it)
     */
    private boolean hasPermission() {
        // Asks the package manager whether this app's own package holds CALL_PHONE; the answer is
        // PERMISSION_GRANTED or PERMISSION_DENIED.
        PackageManager pm = getPackageManager();
        int hasPerm = pm.checkPermission(
                Manifest.permission.CALL_PHONE,
                this.getPackageName());
        return hasPerm == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onDestroy() {
        // A load still running when the screen goes, as on rotation, must not leave its progress
        // dialog's window behind.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The null check covers a Back press before onCreate has built the drawer; when the drawer
        // is open, Back only closes it.
        if (result != null && result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
