/*
 * Shows one saved order loaded from Parse and lets the user view its photos full screen, call the
 * client, share the offer or remove it from the favorites list. onCreate builds the navigation
 * drawer, reads the order id from the "OBJECT_ID" extra and starts a background query under a
 * progress dialog. On success onLoadingFinish stores the order in the object field, fills the
 * views and wires the click handlers, which all read that field. Call history and the favorites
 * list are kept as serialized lists under two keys of the "MAIN_STORAGE" preferences.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.Manifest;
import android.app.Activity;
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

public class FavoriteActivity extends AppCompatActivity {

    /**
     * The loaded order, set by onLoadingFinish and read by the click handlers and by
     * onShareFavButtonClick.
     */
    ParseObject object;
    Drawer result;
    ParseUser currentUser;
    String objectId;
    /**
     * Kept in a field so that both the query callback and onDestroy can close the same dialog.
     */
    ProgressDialog dialog;
    ParseImageView photo0, photo1, photo2;
    Intent intent;
    ParseFile photoFile0, photoFile1, photoFile2;
    /**
     * Call history, reloaded from preferences on every call tap before the new entry is appended.
     */
    ArrayList<Call> listItems = new ArrayList<>();
    /**
     * Favorite order ids, reloaded from preferences when the remove button is tapped.
     */
    ArrayList<String> favoritesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        currentUser = ParseUser.getCurrentUser();

        // The identifiers 0 to 6 given to the items here are the values the switch in the click
        // listener matches on, so adding or reordering items means updating both.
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
                        // does nothing.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 0:
                                startActivity(new Intent(FavoriteActivity.this, AdsCategoryPickerActivity.class));
                                break;
                            case 1:
                                startActivity(new Intent(FavoriteActivity.this, SearchActivity.class));
                                break;
                            case 2:
                                startActivity(new Intent(FavoriteActivity.this, CreateAdActivity.class));
                                break;
                            case 3:
                                startActivity(new Intent(FavoriteActivity.this, MyOrdersActivity.class));
                                break;
                            case 4:
                                startActivity(new Intent(FavoriteActivity.this, CallsHistoryActivity.class));
                                break;
                            case 5:
                                // Identifier 5 opens the favorites list screen, not this
                                // single-favorite screen.
                                startActivity(new Intent(FavoriteActivity.this, FavoritesActivity.class));
                                break;
                            case 6:
                                // Logout runs in the background while the login screen is started
                                // straight away, without waiting for it to finish.
                                ParseUser.logOutInBackground();
                                startActivity(new Intent(FavoriteActivity.this, LoginActivity.class));
                                break;
                            default:
                                break;
                        }
                        // Returning true marks the click as handled by this listener for every
                        // item.
                        return true;
                    }
                }).withOnDrawerListener(new Drawer.OnDrawerListener() {

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Opening the drawer hides the soft keyboard so it does not cover the
                        // menu.
                        InputMethodManager inputMethodManager = (InputMethodManager) FavoriteActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        View focused = FavoriteActivity.this.getCurrentFocus();
                        // getCurrentFocus returns null when no view holds focus, and then there is
                        // no window token to pass.
                        if (focused != null) {
                            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }
                }).build();
        // The header shows the user's "name" and "username" fields, so a logged-in user is needed
        // before this screen opens.
        TextView userName = (TextView) result.getHeader().findViewById(R.id.user_name);
        userName.setText(currentUser.getString("name"));
        TextView userNumber = (TextView) result.getHeader().findViewById(R.id.user_number);
        userNumber.setText(currentUser.getString("username"));

        objectId = getIntent().getStringExtra("OBJECT_ID");

        // The dialog is indeterminate and stays up until the query callback cancels it.
        dialog = ProgressDialog.show(this, "", "Загрузка. Пожалуйста, подождите...", true);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Order");
        // The order is fetched by the id passed in "OBJECT_ID"; the screen is filled only on
        // success, and on an error the user is told and the screen is left.
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // The dialog is cancelled in both branches before any other work, so it never
                    // outlives the request.
                    dialog.cancel();
                    onLoadingFinish(object);
                } else {
                    dialog.cancel();
                    Toast.makeText(FavoriteActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    /**
     * Fills the screen from the loaded order and sets up every click handler; called once from the
     * query callback on the main thread. The order is stored first because the handlers set up
     * here read the field later, not the parameter.
     */
    public void onLoadingFinish(ParseObject objectIn) {
        object = objectIn;
        photo0 = (ParseImageView) findViewById(R.id.favoritePhoto0);
        photo1 = (ParseImageView) findViewById(R.id.favoritePhoto1);
        photo2 = (ParseImageView) findViewById(R.id.favoritePhoto2);

        // Each of the three photo slots follows the same rule with keys "photo", "photo1" and
        // "photo2": a present key with a file starts a background image load and sizes the view to
        // 140 by 200 pixels, and an absent key collapses the view to 0 by 0. A key that is present
        // but holds no file leaves the view at its layout size.
        if (object.containsKey("photo")) {
            photoFile0 = object.getParseFile("photo");
            if (photoFile0 != null) {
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
        if (object.containsKey("photo1")) {
            photoFile1 = object.getParseFile("photo1");
            if (photoFile1 != null) {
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
        if (object.containsKey("photo2")) {
            photoFile2 = object.getParseFile("photo2");
            if (photoFile2 != null) {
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

        // Each photo opens the full-screen viewer with the order id and the field name, so that
        // screen can load the same file on its own.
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

        TextView adTextView = (TextView) findViewById(R.id.favTextView8);
        adTextView.setText(object.getString("orderText"));

        TextView noteTextView = (TextView) findViewById(R.id.favTextView12);
        noteTextView.setText(object.getString("note"));

        TextView adAutoMarkTextView = (TextView) findViewById(R.id.favAutoMarkTextView);
        // autoMarkId is used directly as an index: 0 is the all-makes entry and 6 the last, and
        // any value outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        String[] autoMarks = new String[]{"Все марки", "Российские", "Японские", "Европейские", "Американские", "Корейские", "Китайские"};
        adAutoMarkTextView.setText(autoMarks[object.getInt("autoMarkId")]);

        TextView dateView = (TextView) findViewById(R.id.favTextView10);
        // createdAt is formatted in the device locale's default date and time style.
        dateView.setText(DateFormat.getDateTimeInstance().format(object.getCreatedAt()));

        TextView categoryTextView = (TextView) findViewById(R.id.favTextView14);
        String[] data = {"Двигатель и навесное оборудование", "Детали кузова", "Ходовая часть", "Расходники и комплектующие", "Электрика", "Шины и диски", "Топливная система", "Прочее"};
        // categoryId is 1-based: 1 maps to index 0, the first entry, and 8 to index 7, the last; a
        // value of 0 gives index -1 and throws.
        categoryTextView.setText(data[object.getInt("categoryId") - 1]);

        TextView priceTextView = (TextView) findViewById(R.id.favTextView16);
        priceTextView.setText(object.getString("price"));

        TextView numberTextView = (TextView) findViewById(R.id.favTextView18);
        numberTextView.setText(object.getString("clientPhone"));

        TextView userNameTextView = (TextView) findViewById(R.id.favTextView20);
        userNameTextView.setText(object.getString("clientName"));

        RelativeLayout callButton = (RelativeLayout) findViewById(R.id.favCallButtonLayout);
        // A tap records the call locally, bumps the order's call counter on the server and then
        // starts the phone call, in that order.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Создаю новый экземпляр класса и добавляю в общий список
                Call tempCall = new Call(object.getString("clientName"), object.getString("clientPhone"), new Date());

                SharedPreferences prefs = getSharedPreferences("MAIN_STORAGE",
                        Context.MODE_PRIVATE);
                try {
                    // An empty list is serialized as the default so deserialize always gets a
                    // string when no history is stored yet. If an IOException is thrown, listItems
                    // keeps its earlier contents and the new call is added to those.
                    listItems = (ArrayList<Call>) ObjectSerializer.deserialize(prefs.getString("callHistory",
                            ObjectSerializer.serialize(new ArrayList<Call>())));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The whole list is written back after each tap, so history grows by one entry per
                // call.
                listItems.add(tempCall);

                SharedPreferences.Editor editor = getSharedPreferences("MAIN_STORAGE", Context.MODE_PRIVATE).edit();
                try {
                    editor.putString("callHistory", ObjectSerializer.serialize(listItems));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // apply writes the preferences asynchronously and does not report failure.
                editor.apply();

                //Инкрементирую значение в БД об уровне звонков к заказу
                int calls = object.getInt("calls");
                calls++;
                // The count read from the local copy is raised by one, for example 4 becomes 5,
                // and saved in the background without waiting for the result.
                object.put("calls", calls);
                object.saveInBackground();

                // Call click event
                Intent intent;
                // ACTION_CALL dials at once and needs CALL_PHONE; without that permission
                // ACTION_DIAL only opens the dialer with the number filled in.
                if (hasPermission()) {
                    intent = new Intent(Intent.ACTION_CALL);
                } else {
                    intent = new Intent(Intent.ACTION_DIAL);
                }
                // The client phone from the order is used as-is after the "tel:" scheme.
                intent.setData(Uri.parse("tel:" + object.getString("clientPhone")));
                startActivity(intent);
            }
        });

        RelativeLayout remFromFavoritesButton = (RelativeLayout) findViewById(R.id.remFromFavoritesButton);
        // Removes this order's id from the stored favorites list, saves the list and returns to
        // the favorites list screen.
        remFromFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("MAIN_STORAGE",
                        Context.MODE_PRIVATE);
                try {
                    // The default is an empty serialized list, so the first removal works even
                    // when nothing was stored.
                    favoritesList = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString("favoritesList",
                            ObjectSerializer.serialize(new ArrayList())));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // remove takes the id as an Object, so it removes the first matching entry and
                // does nothing if the id is absent.
                favoritesList.remove(object.getObjectId());
                SharedPreferences.Editor editor = getSharedPreferences("MAIN_STORAGE", Context.MODE_PRIVATE).edit();
                try {
                    editor.putString("favoritesList", ObjectSerializer.serialize(favoritesList));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                editor.apply();
                Toast.makeText(FavoriteActivity.this, R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
                // The list screen is started anew, so it reads the updated favorites.
                startActivity(new Intent(FavoriteActivity.this, FavoritesActivity.class));
            }
        });

    }

    /**
     * Shares plain text made of the order text and client phone through the system send intent,
     * reading the order stored by onLoadingFinish.
     */
    public void onShareFavButtonClick(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Привет! Я нашел отличное предложение в приложении AvtoDelo: " + object.getString("orderText") + " - " + object.getString("clientPhone"));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    //Проверить разрешение
    private boolean hasPermission() {
        // The initial 0 is overwritten by the permission check on the next line.
        int res = 0;
        PackageManager packageManager = getPackageManager();
        res = packageManager.checkPermission(Manifest.permission.CALL_PHONE, getPackageName());

        if (res == PackageManager.PERMISSION_GRANTED) {
            //Allowed permission
            return true;
        } else {
            //Denied permission
            return false;
        }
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
        //close the drawer first and if the drawer is closed close the activity
        if (result != null && result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
