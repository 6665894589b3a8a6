package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.parse.ParseUser;

/**
 * The launcher. Without a logged-in user it leads to the login screen; otherwise it opens the
 * ads, a new repair request, or the repair requests of the city picked in the spinner.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set only when a user is logged in. Otherwise onCreate returns before the layout exists.
     */
    Spinner citySpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No user: go to login and finish, so back does not lead here. The return skips the layout
        // and spinner set-up.
        if (ParseUser.getCurrentUser() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        ArrayAdapter<CharSequence> cityAdapter = ArrayAdapter.createFromResource(this, R.array.cities, android.R.layout.simple_spinner_item);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner = (Spinner) findViewById(R.id.citySpinner);
        citySpinner.setAdapter(cityAdapter);
    }

    public void onAdsButtonClick(View view) {
        startActivity(new Intent(this, AdsCategoryPickerActivity.class));
    }

    public void onRepairButtonClick(View view) {
        startActivity(new Intent(this, RepairActivity.class));
    }

    public void onOrdersButtonClick(View view) {
        // The city's position in R.array.cities is the cityId that the repair requests are saved
        // with.
        startActivity(new Intent(this, OrdersActivity.class)
                .putExtra("cityId", citySpinner.getSelectedItemPosition()));
    }
}
