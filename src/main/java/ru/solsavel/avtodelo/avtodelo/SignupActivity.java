/*
 * Collects a display name, phone number and password on a portrait, title-less sign-up form and
 * registers a Parse user from them. onSignupButtonClick first checks connectivity, then validates
 * the fields in a fixed order and shows a toast for the first rule that fails. Only when every
 * rule passes does it build the user, with "+7 " put before the phone number to form the username
 * and the name stored in a "name" field. The sign-up callback ends the loading state and either
 * finishes the activity or turns the Parse error code into a toast. loadingStart and loadingFinish
 * forward to onLoadingListener only when it is set.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.parse.ui.ParseOnLoadingListener;
import com.parse.ui.ParseOnLoginSuccessListener;

public class SignupActivity extends AppCompatActivity {

    private EditText usernameField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText numberField;
    private ParseOnLoginSuccessListener onLoginSuccessListener;

    private Button createAccountButton;
    protected ParseOnLoadingListener onLoadingListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation and the no-title feature are requested before super.onCreate and
        // setContentView, because requestWindowFeature has to come before any content is added or
        // Android throws.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_form);

        // Set up the signup form.
        usernameField = (EditText) findViewById(R.id.signup_username_input);
        passwordField = (EditText) findViewById(R.id.signup_password_input);
        confirmPasswordField = (EditText) findViewById(R.id.signup_confirm_password_input);
        numberField = (EditText) findViewById(R.id.signup_number_input);
        // Formats the number while the user types, following the phone number format of the
        // device's locale.
        numberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // Find the submit button
        createAccountButton = (Button) findViewById(R.id.create_account);
    }

    /**
     * Public and taking a View so it can act as a click handler; all four fields are read before
     * any rule is checked.
     */
    public void onSignupButtonClick(View v){
        if(isOnline()) {
            String username = usernameField.getText().toString();
            String number = numberField.getText().toString();
            String password = passwordField.getText().toString();
            String passwordAgain = confirmPasswordField.getText().toString();

            // Validate the sign up data
            if (username.length() == 0) {
                showToast("Введите имя");
            } else if (password.length() == 0) {
                showToast("Введите пароль");
            } else if (password.length() < 6) {
                // The empty-password check runs first, so this length rule only fires for 1 to 5
                // characters; the plural form is chosen for quantity 6 and formatted with 6.
                showToast(getResources().getQuantityString(
                        R.plurals.com_parse_ui_password_too_short_toast, 6,
                        6));
            } else if (passwordAgain.length() == 0) {
                showToast("Введите повтор пароля");
            } else if (!password.equals(passwordAgain)) {
                showToast("Пароли не совпадают");
                // Selecting and focusing the confirm field lets the user retype it at once.
                confirmPasswordField.selectAll();
                confirmPasswordField.requestFocus();
            } else if (number != null && number.length() == 0) {
                showToast("Введите номер");
            } else {
                // Everything is okay. Try to sign the user up

                ParseUser user = new ParseUser();
                // The username is the entered text with "+7 " in front; for example "9123456789"
                // is saved as "+7 9123456789".
                number = "+7 " + number;
                user.setUsername(number);
                user.setPassword(password);
                user.put("name", username);

                // Passes true so a listener may let the user cancel; with no listener set this
                // does nothing.
                loadingStart(true);

                user.signUpInBackground(new SignUpCallback() {

                    @Override
                    public void done(com.parse.ParseException e) {
                        if (e == null) {
                            // Success
                            loadingFinish();

                            // @TODO Announce success
                            finish();
                        } else {
                            // Fail

                            loadingFinish();
                            if (e != null) {
                                // USERNAME_TAKEN is shown as a taken phone number because the
                                // number is used as the username; codes not listed here get a
                                // generic failure message.
                                switch (e.getCode()) {
                                    case ParseException.INVALID_EMAIL_ADDRESS:
                                        showToast(R.string.com_parse_ui_invalid_email_toast);
                                        break;
                                    case ParseException.USERNAME_TAKEN:
                                        showToast(R.string.phone_number_taken);
                                        break;
                                    case ParseException.EMAIL_TAKEN:
                                        showToast(R.string.com_parse_ui_email_taken_toast);
                                        break;
                                    default:
                                        showToast(R.string.signup_failed_unknown);
                                }
                            }
                        }
                    }
                });
                // Send a request to async sign up

                user.signUpInBackground(new SignUpCallback() {
                    public void done(com.parse.ParseException e) {
                        // @TODO Show success or failure message
                    }
                });
            }
        }else{

            // Notify about missing Internet Connection
            Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
        }
    }

    protected void showToast(int resId) {
        // Resolves the resource and reuses the String overload, so both overloads show the same
        // short toast.
        showToast(getString(resId));
    }

    protected void loadingFinish() {
        if (onLoadingListener != null) {
            onLoadingListener.onLoadingFinish();
        }
    }
    protected void loadingStart(boolean cancelable) {
        if (onLoadingListener != null) {
            onLoadingListener.onLoadingStart(cancelable);
        }
    }
    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }


    public boolean isOnline() {
        // True only when an active network exists and is connected or connecting.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

}
