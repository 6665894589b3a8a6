/*
 * Login screen that checks for a network first and rejects an empty number or password with a
 * toast. It then asks Parse to log in with "+7 " before the typed number as the username. On
 * success it opens MainActivity and finishes itself, so Back does not return to the form. The
 * sign-up screen is reached from here.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Login form: the phone number, with the "+7 " prefix that SignupActivity puts before it, is the
 * username.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText numberField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        numberField = (EditText) findViewById(R.id.login_number_input);
        // Formats the number the same way as the signup form, so the usernames match.
        numberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        passwordField = (EditText) findViewById(R.id.login_password_input);
    }

    public void onLoginButtonClick(View view) {
        // Without a network, the button only shows the no-internet toast; no fields are read and
        // no Parse request is made.
        if (!isOnline()) {
            Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
            return;
        }
        String number = numberField.getText().toString();
        String password = passwordField.getText().toString();
        // The number is checked before the password, so with both fields empty only "Введите
        // номер" appears.
        if (number.length() == 0) {
            showToast("Введите номер");
        } else if (password.length() == 0) {
            showToast("Введите пароль");
        } else {
            // The login runs in the background and the callback comes later; a typed "900
            // 123-45-67" is sent as the username "+7 900 123-45-67".
            ParseUser.logInInBackground("+7 " + number, password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    // A null user stands for every failure, whether wrong credentials or a network
                    // error, so all of them show the same message.
                    if (user != null) {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    } else {
                        showToast("Неверный номер или пароль");
                    }
                }
            });
        }
    }

    public void onGoToSignupButtonClick(View view) {
        startActivity(new Intent(this, SignupActivity.class));
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when there is an active network that is connected or connecting; with no
     * active network, getActiveNetworkInfo returns null, and that is checked first.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
