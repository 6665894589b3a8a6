/*
 * Collects a repair order (auto mark, model, year, fault description, price, city and repair
 * category) and saves it to the Parse backend as a RepairOrder object tagged with the current
 * user's name and username. onCreate builds the toolbar, the navigation drawer and two spinners
 * whose listeners keep cityId and categoryId equal to the selected positions.
 * onRepairOrderButtonClick later reads those fields together with the text inputs. A logged-in
 * Parse user is required, because the user's fields are read in onCreate and in the click handler
 * without a null check. After a confirmed save the activity relaunches itself, so the form comes
 * back empty.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class RepairActivity extends AppCompatActivity {

    /**
     * Form inputs bound in onCreate. The click handler treats an input as filled when its text is
     * not exactly empty, so text made only of spaces passes validation.
     */
    EditText repairAutoMarkEditText, repairAutoModelEditText, repairYearOfIssueEditText, repairFaultDescriptionEditText, repairPriceEditText;
    ParseObject newOrder;
    String[] cities;
    ParseUser currentUser;
    /**
     * categoryId holds the selected position in repairCats, and -1 means nothing is selected. Only
     * values above 0 pass validation, so position 0 can never be submitted. cityId holds a
     * position in the cities resource array and starts at 0, which matches the spinner's initial
     * selection.
     */
    int categoryId = -1, cityId;
    Context context;
    /**
     * Built in onCreate; its header views show the user's name and username.
     */
    Drawer result;
    /**
     * Spinner labels for the repair category. The saved categoryId is an index into this array, so
     * inserting or reordering entries shifts which label a stored number refers to.
     */
    String[] repairCats = {"Категория", "Автоэлектрика", "Шиномонтаж", "Моторист", "Ходовик", "Рихтовка-покраска",
            "Медник", "Автомойка", "Прочее"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Assumed non-null from here on: the drawer header and every saved order read the user's
        // name and username from it.
        currentUser = ParseUser.getCurrentUser();

        // Kept so that the anonymous listeners and the save callback can use the activity as a
        // Context.
        context = this;

        // The identifiers 0 to 6 given here are the values the click listener switches on, so an
        // item's identifier and its case must be changed together.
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
                        // Each case opens another screen on top of this one. None of the cases
                        // finishes this activity, so Back returns here.
                        switch ((int)drawerItem.getIdentifier()){
                            case 0:
                            {
                                startActivity(new Intent(context, AdsCategoryPickerActivity.class));
                                break;
                            }
                            case 1:
                            {
                                startActivity(new Intent(context, SearchActivity.class));
                                break;
                            }
                            case 2:
                            {
                                startActivity(new Intent(context, CreateAdActivity.class));
                                break;
                            }
                            case 3:
                            {
                                startActivity(new Intent(context, MyOrdersActivity.class));
                                break;
                            }
                            case 4:
                            {
                                startActivity(new Intent(context, CallsHistoryActivity.class));
                                break;
                            }
                            case 5:
                            {
                                startActivity(new Intent(context, FavoritesActivity.class));
                                break;
                            }
                            case 6:
                            {
                                // Logout runs in the background, and the login screen is started
                                // at once without waiting for the logout to complete.
                                ParseUser.logOutInBackground();
                                startActivity(new Intent(context, LoginActivity.class));
                                break;
                            }
                        }
                        // True is returned for every item, including any identifier that has no
                        // case.
                        return true;
                    }
                })
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Hides the soft keyboard when the drawer opens, since a form field may
                        // still hold focus. When no view has focus there is no window token to
                        // pass, so nothing is done.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focus = RepairActivity.this.getCurrentFocus();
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

        // The stored cityId is the position in this array, not the city name.
        cities = getResources().getStringArray(R.array.cities);
        ArrayAdapter<String> repairCityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cities);
        repairCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner repairCitySpinner = (Spinner) findViewById(R.id.repairCitySpinner);
        repairCitySpinner.setAdapter(repairCityAdapter);
        repairCitySpinner.setSelection(0);
        repairCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the category spinner, position 0 is an accepted value here, so any city
                // position passes at save time.
                cityId = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                cityId = 0;
            }
        });

        repairAutoMarkEditText = (EditText) findViewById(R.id.repairAutoMarkEditText);
        repairAutoModelEditText = (EditText) findViewById(R.id.repairAutoModelEditText);
        repairYearOfIssueEditText = (EditText) findViewById(R.id.repairYearOfIssueEditText);
        repairFaultDescriptionEditText = (EditText) findViewById(R.id.repairFaultDescriptionEditText);
        repairPriceEditText = (EditText) findViewById(R.id.repairPriceEditText);

        ArrayAdapter<String> repairCategoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, repairCats);
        repairCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner repairCategorySpinner = (Spinner) findViewById(R.id.repairCategorySpinner);
        repairCategorySpinner.setAdapter(repairCategoryAdapter);
        repairCategorySpinner.setSelection(0);
        repairCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing position 0 sets categoryId to 0, which still fails the > 0 check.
                categoryId = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // -1 marks no selection, and it also fails validation.
                categoryId = -1;
            }
        });
    }

    /**
     * Saves only when all five text inputs are non-empty and a category above 0 is chosen.
     * Otherwise it shows a single toast for the first missing value, checked in the order mark,
     * model, year, description, price, category. For example, with the mark filled and both model
     * and price empty, only the model toast appears.
     */
    public void onRepairOrderButtonClick(View view) {
        if (
            !repairAutoModelEditText.getText().toString().equals("") &&
            !repairAutoMarkEditText.getText().toString().equals("") &&
            !repairYearOfIssueEditText.getText().toString().equals("") &&
            !repairFaultDescriptionEditText.getText().toString().equals("") &&
            !repairPriceEditText.getText().toString().equals("") &&
            categoryId > 0
        )
        {
        // A new object is created on each click, so pressing again while a save is pending starts
        // a second, separate save.
        newOrder = new ParseObject("RepairOrder");
        newOrder.put("cityId", cityId);
        newOrder.put("autoModel", repairAutoModelEditText.getText().toString());
        newOrder.put("autoMark", repairAutoMarkEditText.getText().toString());
        // Client name and phone come from the user's name and username fields, the same values the
        // drawer header shows.
        newOrder.put("clientName", currentUser.getString("name"));
        newOrder.put("clientPhone", currentUser.getString("username"));
        // Year and price are stored as the raw typed text, not as numbers.
        newOrder.put("yearOfIssue", repairYearOfIssueEditText.getText().toString());
        newOrder.put("price", repairPriceEditText.getText().toString());
        newOrder.put("faultDescription", repairFaultDescriptionEditText.getText().toString());
        // Stored as the spinner position; for example, 2 stands for the third entry in repairCats.
        newOrder.put("categoryId", categoryId);
        // The screen restarts with the success toast once the server has confirmed the save; a
        // failed save is reported and the form is kept.
        newOrder.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    finish();
                    startActivity(getIntent());
                    Toast.makeText(context, R.string.repair_order_saved, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.request_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
        }
        else if (repairAutoMarkEditText.getText().toString().equals(""))
        {
            Toast.makeText(context, R.string.set_auto_mark_toast, Toast.LENGTH_LONG).show();
        }
        else if (repairAutoModelEditText.getText().toString().equals(""))
        {
            Toast.makeText(context, R.string.set_auto_model_toast, Toast.LENGTH_LONG).show();
        }
        else if (repairYearOfIssueEditText.getText().toString().equals(""))
        {
            Toast.makeText(context, R.string.set_year_of_issue_toast, Toast.LENGTH_LONG).show();
        }
        else if (repairFaultDescriptionEditText.getText().toString().equals(""))
        {
            Toast.makeText(context, R.string.set_fault_description_toast, Toast.LENGTH_LONG).show();
        }
        else if (repairPriceEditText.getText().toString().equals(""))
        {
            Toast.makeText(context, R.string.set_price_toast, Toast.LENGTH_LONG).show();
        }
        else if (categoryId < 1)
        {
            // Reached only when every text input is filled, so the category is the one failing
            // condition left.
            Toast.makeText(context, R.string.set_cat, Toast.LENGTH_LONG).show();
        }
    }
}
