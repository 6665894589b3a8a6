/*
 * Builds a search form for ads (rubric, auto mark group, parts category, free text and a
 * photo-only flag) and hands the choices to SearchResultsActivity as intent extras. Spinner
 * listeners keep adCatId, autoMarkId and categoryId equal to the selected positions, and
 * onSearchButtonClick copies them into one reusable Intent. When the screen is launched with
 * IS_ADS_ACTIVITY_PARENT set to 1, the spinners start from positions passed in by the caller. A
 * notice about writing the auto mark correctly is shown on every onCreate and dismissed in
 * onDestroy. The navigation drawer matches the other screens, except that its search item only
 * closes the drawer.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.parse.ParseUser;

public class SearchActivity extends AppCompatActivity {

    /**
     * Spinner positions: autoMarkId indexes autoMarks, categoryId indexes data, and adCatId
     * indexes rubrics. A value of -1 means not yet selected, and only adCatId is checked before
     * searching.
     */
    int autoMarkId, categoryId = -1, adCatId = -1;
    CheckBox onlyWithPhotoCheckBox;
    ParseUser currentUser;
    /**
     * intent is built once in onCreate and reused by every search click, each of which overwrites
     * the same extras. oldIntent is the intent this screen was launched with.
     */
    Intent intent, oldIntent;
    EditText searchTextInput;
    Drawer result;
    /**
     * Kept as a field so that onDestroy can dismiss the dialog.
     */
    AlertDialog alert;

    /**
     * The positions in these three arrays are what travel as extras, so their order is shared with
     * the results screen and with any caller that passes preset positions.
     */
    String[] rubrics = {"Продаю", "Куплю", "Обмен", "Заказ запчастей из Японии", "Заказ из Владивостока"};
    String[] autoMarks = {"Все", "Российские", "Японские", "Европейские", "Американские", "Корейские", "Китайские"};
    String[] data = {"Все запчасти", "Двигатель и навесное оборудование", "Детали кузова", "Ходовая часть",
            "Расходники и комплектующие", "Электрика", "Шины и диски", "Топливная система", "Прочее"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable by Back or by an outside touch, so pressing OK is the only way to close
        // it.
        builder.setTitle("Внимание")
                .setMessage("Пишите марку автомобиля правильно, чтобы было легче найти объявление")
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        alert = builder.create();
        alert.show();

        // Read before the spinners are set up, so that the preset positions can be applied at the
        // end of onCreate.
        oldIntent = getIntent();

        currentUser = ParseUser.getCurrentUser();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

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
                        new PrimaryDrawerItem().withName(R.string.logout ).withIdentifier(6).withIcon(R.drawable.ic_clear_black_24dp)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        switch ((int)drawerItem.getIdentifier()){
                            case 0:
                            {
                                startActivity(new Intent(SearchActivity.this, AdsCategoryPickerActivity.class));
                                break;
                            }
                            case 1:
                            {
                                // This is already the search screen, so the drawer is closed
                                // instead of starting a new copy.
                                result.closeDrawer();
                                break;
                            }
                            case 2:
                            {
                                startActivity(new Intent(SearchActivity.this, CreateAdActivity.class));
                                break;
                            }
                            case 3:
                            {
                                startActivity(new Intent(SearchActivity.this, MyOrdersActivity.class));
                                break;
                            }
                            case 4:
                            {
                                startActivity(new Intent(SearchActivity.this, CallsHistoryActivity.class));
                                break;
                            }
                            case 5:
                            {
                                startActivity(new Intent(SearchActivity.this, FavoritesActivity.class));
                                break;
                            }
                            case 6:
                            {
                                // Logout runs in the background, and the login screen is started
                                // at once without waiting for the logout to complete.
                                ParseUser.logOutInBackground();
                                startActivity(new Intent(SearchActivity.this, LoginActivity.class));
                                break;
                            }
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
                        // Hides the soft keyboard when the drawer opens; with no focused view
                        // there is no window token to pass, so nothing is done.
                        InputMethodManager imm = (InputMethodManager) SearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focus = SearchActivity.this.getCurrentFocus();
                        if (focus != null) {
                            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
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

        onlyWithPhotoCheckBox = (CheckBox) findViewById(R.id.onlyWithPhotoCheckBox);

        ArrayAdapter<String> rubricAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rubrics);
        rubricAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner rubricSpinner = (Spinner) findViewById(R.id.searchRubricSpinner);
        rubricSpinner.setAdapter(rubricAdapter);
        rubricSpinner.setSelection(0);
        // The listeners are attached before the preset selections at the end of onCreate, so those
        // selections update the ids once the spinners report them.
        rubricSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adCatId = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Resetting to -1 blocks searching until a rubric is chosen again.
                adCatId = -1;
            }
        });

        ArrayAdapter<String> autoMarksAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, autoMarks);
        autoMarksAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner autoMarksSpinner = (Spinner) findViewById(R.id.searchAutoMarkSpinner);
        autoMarksSpinner.setAdapter(autoMarksAdapter);
        autoMarksSpinner.setSelection(0);
        autoMarksSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                autoMarkId = position;
            }

            // Nothing is reset here, so autoMarkId keeps its last value, which starts at 0.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(R.id.searchSpinner);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                categoryId = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Created once and refilled on each click. Earlier extras stay until they are overwritten,
        // and every search sets the same keys.
        intent = new Intent(this, SearchResultsActivity.class);

        searchTextInput = (EditText) findViewById(R.id.searchTextInput);

        // Missing extras read as 0, so without the flag or a given position each spinner stays on
        // its first entry. For example, ADS_CAT 2 with CATEGORY_ID 5 selects the third rubric and
        // the sixth category. The incoming auto mark key is AUTOMARK_ID, while searches send
        // AUTO_MARK_ID.
        if(oldIntent.getIntExtra("IS_ADS_ACTIVITY_PARENT", 0) == 1)
        {
            rubricSpinner.setSelection(oldIntent.getIntExtra("ADS_CAT", 0));
            spinner.setSelection(oldIntent.getIntExtra("CATEGORY_ID", 0));
            autoMarksSpinner.setSelection(oldIntent.getIntExtra("AUTOMARK_ID", 0));
        }
    }

    /**
     * Fills the shared intent and starts the results screen only if a rubric is selected. The
     * search text may be empty and is sent as is.
     */
    public void onSearchButtonClick(View view) {
        intent.putExtra("AUTO_MARK_ID", autoMarkId);
        intent.putExtra("CATEGORY_ID", categoryId);
        intent.putExtra("SEARCH_TEXT", searchTextInput.getText().toString());
        // The photo flag is sent as the int 1 or 0, not as a boolean.
        if(onlyWithPhotoCheckBox.isChecked())
        {
            intent.putExtra("ONLY_WITH_PHOTO", 1);
        }
        else
        {
            intent.putExtra("ONLY_WITH_PHOTO", 0);
        }
        // adCatId is -1 only before the rubric spinner reports a selection, or after it reports
        // that nothing is selected.
        if(adCatId != -1) {
            intent.putExtra("AD_CAT_ID", adCatId);
            startActivity(intent);
        }
        else if(adCatId == -1)
        {
            // No search is started, and the extras already put on the intent remain until the next
            // click.
            Toast.makeText(getBaseContext(), R.string.ad_cat_id, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The notice is shown again by the next onCreate, as on rotation, so this one is closed.
        alert.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first Back press closes an open drawer; only a second press leaves the screen.
        if (result != null && result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
