/*
 * Shows one of the current user's ads, a Parse "Order" object fetched by the id in the OBJECT_ID
 * extra, and lets the user delete it. onCreate sets up the toolbar and the navigation drawer,
 * fills the drawer header from the logged-in ParseUser, shows a progress dialog and starts a
 * background fetch. onLoadingFinish runs only after a successful fetch and binds the photos, text
 * fields and delete button to the loaded object. The object is kept in a field so the photo and
 * delete click listeners act on it later. onDestroy and onBackPressed handle the dialog and drawer
 * when the screen is left.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.DateFormat;

public class MyAdActivity extends AppCompatActivity {

    /**
     * Read once in onCreate, and the header code dereferences it right away, so this screen
     * expects a logged-in user.
     */
    ParseUser currentUser;
    /**
     * Built in onCreate; onBackPressed also reads it, so a Back press closes an open drawer before
     * the screen.
     */
    Drawer result;
    String objectId;
    /**
     * Shown before the fetch starts, cancelled in the fetch callback, and dismissed again in
     * onDestroy in case the fetch never finished.
     */
    ProgressDialog dialog;

    /**
     * Set by onLoadingFinish; the photo and delete listeners read it when clicked, so they act on
     * the loaded ad and not on a fresh query.
     */
    ParseObject object;
    ParseFile photoFile0;
    ParseFile photoFile1;
    ParseFile photoFile2;

    ParseImageView photo0;
    ParseImageView photo1;
    ParseImageView photo2;

    /**
     * Shared by all three photo listeners; each click overwrites it with a new Intent before
     * starting the activity.
     */
    Intent intent;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ad);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        currentUser = ParseUser.getCurrentUser();


        // Each item gets an identifier from 0 to 6, and the click listener below switches on these
        // numbers, so an item's identifier and its case must stay in step.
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


                        // The identifier is cast to int for the switch; an identifier with no case
                        // matches nothing, and no activity is started.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 0:
                                startActivity(new Intent(MyAdActivity.this, AdsCategoryPickerActivity.class));

                                break;
                            case 1:
                                startActivity(new Intent(MyAdActivity.this, SearchActivity.class));

                                break;
                            case 2:
                                startActivity(new Intent(MyAdActivity.this, CreateAdActivity.class));

                                break;
                            case 3:
                                startActivity(new Intent(MyAdActivity.this, MyOrdersActivity.class));

                                break;
                            case 4:
                                startActivity(new Intent(MyAdActivity.this, CallsHistoryActivity.class));

                                break;
                            case 5:
                                startActivity(new Intent(MyAdActivity.this, FavoritesActivity.class));

                                break;
                            case 6:
                                // The logout is not awaited, so LoginActivity is started while the
                                // logout may still be running.
                                ParseUser.logOutInBackground();
                                startActivity(new Intent(MyAdActivity.this, LoginActivity.class));

                                break;
                        }


                        return true;
                    }
                }).withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Hides the soft keyboard whenever the drawer opens; with no focused view
                        // a null window token is passed.
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                                        getCurrentFocus().getWindowToken(),
                                0);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }
                })
                .build();


        // The header views come from nav_header_main; the second line shows the user's "username"
        // field, not a separate phone field.
        TextView userName = (TextView) result.getHeader().findViewById(R.id.user_name);
        userName.setText(currentUser.getString("name"));
        TextView userNumber = (TextView) result.getHeader().findViewById(R.id.user_number);
        userNumber.setText(currentUser.getString("username"));

        objectId = getIntent().getStringExtra("OBJECT_ID");

        // This four-argument show makes an indeterminate dialog that Back cannot cancel, so it
        // stays up until the fetch callback or onDestroy removes it.
        dialog = ProgressDialog.show(MyAdActivity.this, "", "Загрузка. Пожалуйста, подождите...", true);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Order");
        // objectId comes from the OBJECT_ID extra put in by the list adapter. If it is null, the
        // lookup fails.
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                // On any error onLoadingFinish never runs: the user is told and the screen is left.
                if (e == null) {
                    // The dialog is cancelled before the views are bound, so it is gone even if
                    // binding throws.
                    dialog.cancel();
                    onLoadingFinish(object);
                } else {
                    dialog.cancel();
                    Toast.makeText(MyAdActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    /**
     * Called only from the successful fetch callback, which Parse runs on the main thread, so the
     * view updates here are allowed. The photo slots must be handled before the listeners are
     * attached, because the listeners reuse the same photo0 to photo2 references.
     */
    public void onLoadingFinish(ParseObject objectIn){
        object = objectIn;

        photo0 = (ParseImageView) findViewById(R.id.myAdPhoto0);

        photo1 = (ParseImageView) findViewById(R.id.myAdPhoto1);

        photo2 = (ParseImageView) findViewById(R.id.myAdPhoto2);


        // Each photo slot has three outcomes: the key holds a file, so it loads and the view is
        // sized 140 by 200; the key is absent, so the view shrinks to 0 by 0 and is hidden; the
        // key is present but the file is null, so the view keeps its layout size and shows
        // nothing.
        if (object.containsKey("photo")){
            photoFile0 = object.getParseFile("photo");
            if (photoFile0 != null) {
                photo0.setParseFile(photoFile0);
                photo0.loadInBackground();
                ViewGroup.LayoutParams params=photo0.getLayoutParams();

                // LayoutParams sizes are in pixels, not dp, so the 140 by 200 thumbnail looks
                // smaller on denser screens.
                params.width=140;
                params.height=200;


                photo0.setLayoutParams(params);
            }
        } else {
            ViewGroup.LayoutParams params = photo0.getLayoutParams();

            params.width=0;
            params.height=0;


            photo0.setLayoutParams(params);

        }

        // Same three outcomes as the first slot, using the "photo1" key.
        if (object.containsKey("photo1")){
            photoFile1 = object.getParseFile("photo1");
            if (photoFile1 != null) {
                photo1.setParseFile(photoFile1);
                photo1.loadInBackground();
                ViewGroup.LayoutParams params=photo1.getLayoutParams();

                params.width=140;
                params.height=200;

                photo1.setLayoutParams(params);
            }
        } else {
            ViewGroup.LayoutParams params = photo1.getLayoutParams();

            params.width=0;
            params.height=0;

            photo1.setLayoutParams(params);
        }

        // Same three outcomes again, using the "photo2" key.
        if (object.containsKey("photo2")){
            photoFile2 = object.getParseFile("photo2");
            if (photoFile2 != null) {
                photo2.setParseFile(photoFile2);
                photo2.loadInBackground();
                ViewGroup.LayoutParams params=photo2.getLayoutParams();

                params.width=140;
                params.height=200;

                photo2.setLayoutParams(params);
            }
        } else {
            ViewGroup.LayoutParams params = photo2.getLayoutParams();

            params.width=0;
            params.height=0;

            photo2.setLayoutParams(params);
        }



        // PHOTO_ID carries the field key the tapped view was loaded from ("photo", "photo1" or
        // "photo2"), so the full-screen screen can read the same file from the same object.
        photo0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                intent = new Intent(v.getContext(), PhotoFullScreenActivity.class);
                intent.putExtra("OBJECT_ID", object.getObjectId());
                intent.putExtra("PHOTO_ID", "photo");
                v.getContext().startActivity(intent);

            }
        });

        photo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                intent = new Intent(v.getContext(), PhotoFullScreenActivity.class);
                intent.putExtra("OBJECT_ID", object.getObjectId());
                intent.putExtra("PHOTO_ID", "photo1");
                v.getContext().startActivity(intent);

            }
        });

        photo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                intent = new Intent(v.getContext(), PhotoFullScreenActivity.class);
                intent.putExtra("OBJECT_ID", object.getObjectId());
                intent.putExtra("PHOTO_ID", "photo2");
                v.getContext().startActivity(intent);

            }
        });

        TextView adTextView = (TextView) findViewById(R.id.myAdTextView8);

        adTextView.setText(object.getString("orderText"));

        TextView noteTextView = (TextView) findViewById(R.id.myAdTextView12);

        noteTextView.setText(object.getString("note"));

        TextView adAutoMarkTextView = (TextView) findViewById(R.id.myAdAutoMarkTextView);
        String[] autoMarks = {"Все марки", "Российские", "Японские", "Европейские", "Американские", "Корейские", "Китайские"};
        // autoMarkId is used directly as a 0-based index into the seven labels, so 0 picks the
        // first label and 6 the last. getInt returns 0 when the key is absent, and any value
        // outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        adAutoMarkTextView.setText(autoMarks[object.getInt("autoMarkId")]);

        TextView dateView = (TextView) findViewById(R.id.myAdDateTextView);
        // Shows the server's creation time in the device's default locale and time zone.
        dateView.setText(DateFormat.getDateTimeInstance().format(object.getCreatedAt()));

        TextView categoryTextView = (TextView) findViewById(R.id.myAdTextView14);
        String[] data = {"Двигатель и навесное оборудование", "Детали кузова", "Ходовая часть",
                "Расходники и комплектующие", "Электрика", "Шины и диски", "Топливная система", "Прочее"};
        // categoryId is 1-based: 1 gives the first of the eight labels and 8 the last. An absent
        // key reads as 0, which gives index -1 and throws, as does any value above 8.
        categoryTextView.setText(data[object.getInt("categoryId") - 1]);

        TextView priceTextView = (TextView) findViewById(R.id.myAdTextView16);

        // The price is read with getString, so it is shown exactly as it is stored, with no number
        // formatting.
        priceTextView.setText(object.getString("price"));

        TextView numberTextView = (TextView) findViewById(R.id.myAdTextView18);

        numberTextView.setText(object.getString("clientPhone"));

        TextView userNameTextView = (TextView) findViewById(R.id.myAdTextView20);

        userNameTextView.setText(object.getString("clientName"));

        // The button is wired only after a successful load, so Delete always acts on a fetched
        // object.
        Button deleteAdButton = (Button) findViewById(R.id.deleteAdButton);
        deleteAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast and navigation wait for the server to confirm the delete; a failed
                // delete is reported and the ad stays on screen.
                object.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Toast.makeText(MyAdActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(MyAdActivity.this, R.string.ad_deleted, Toast.LENGTH_SHORT).show();

                        // After the delete the user goes to the order list and this screen is
                        // finished, so Back cannot return to the deleted ad.
                        startActivity(new Intent(MyAdActivity.this, MyOrdersActivity.class));
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A load still running when the screen goes, as on rotation, must not leave its progress
        // dialog's window behind.
        if (dialog != null) {
            // Calling dismiss after the callback has already cancelled the dialog does nothing, so
            // this does not depend on whether the fetch finished.
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // close the drawer first and if the drawer is closed close the activity
        if (result != null && result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
