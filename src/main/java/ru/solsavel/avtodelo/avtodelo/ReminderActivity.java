/*
 * Shows the reminder screen, and its button handler opens MyOrdersActivity, passing the logged-in
 * user's "username" as CLIENT_NAME. The user is read once in onCreate.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.parse.ParseUser;

public class ReminderActivity extends AppCompatActivity {
    ParseUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);
        currentUser = ParseUser.getCurrentUser();
    }

    /**
     * The public method taking a View has the signature a layout's onClick attribute calls.
     */
    public void onGoToMyAdsButtonClick(View view) {
        Intent intent = new Intent(this, MyOrdersActivity.class);
        intent.putExtra("CLIENT_NAME", currentUser.getString("username"));
        startActivity(intent);
    }
}
