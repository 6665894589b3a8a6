/*
 * Tests SignupActivity through its form. fill builds a fresh activity and types the four fields,
 * and each test presses the create button. A valid form must create a user whose username is the
 * number prefixed with "+7 ". A number already registered must give the taken-number toast. Each
 * missing or bad input must give its own toast before any account is made. With no active network,
 * the no-internet toast must appear.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SignupActivityTest extends BackendTest {

    static SignupActivity fill(String name, String password, String again, String number) {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.signup_username_input)).setText(name);
        ((EditText) activity.findViewById(R.id.signup_password_input)).setText(password);
        ((EditText) activity.findViewById(R.id.signup_confirm_password_input)).setText(again);
        ((EditText) activity.findViewById(R.id.signup_number_input)).setText(number);
        return activity;
    }

    static String typedNumber(SignupActivity activity) {
        return ((EditText) activity.findViewById(R.id.signup_number_input)).getText().toString();
    }

    @Test
    public void createsUserWithPrefixedNumberAndName() throws Exception {
        // newNumber gives a number no earlier test has registered, so sign-up can succeed.
        final SignupActivity activity = fill("Пётр", "secret1", "secret1", newNumber());
        activity.findViewById(R.id.create_account).performClick();
        await(activity::isFinishing);

        ParseUser.logOut();
        // Logging in as "+7 " plus the typed number proves the stored username carries that prefix
        // and that the name field was saved.
        ParseUser user = ParseUser.logIn("+7 " + typedNumber(activity), "secret1");
        assertEquals("Пётр", user.getString("name"));
    }

    @Test
    public void takenNumberShowsItsToast() throws Exception {
        SignupActivity activity = fill("Второй", "secret1", "secret1", newNumber());
        // Registers the same prefixed number beforehand, then logs out, so the activity's sign-up
        // collides with an existing user.
        ParseUser first = new ParseUser();
        first.setUsername("+7 " + typedNumber(activity));
        first.setPassword("secret1");
        first.signUp();
        ParseUser.logOut();

        activity.findViewById(R.id.create_account).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.phone_number_taken), ShadowToast.getTextOfLatestToast());
        // Exactly one toast, so the taken-number message is the only one shown.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void eachCheckShowsItsToastInOrder() {
        // Each row breaks one check and passes all earlier ones, so the expected text in column 4
        // also fixes the order of checks. For example, "abc" fails only the six-character rule.
        String[][] cases = {
                {"", "secret1", "secret1", "9001112233", "Введите имя"},
                {"Анна", "", "secret1", "9001112233", "Введите пароль"},
                {"Анна", "abc", "abc", "9001112233", "Пароль должен содержать не менее 6 символов"},
                {"Анна", "secret1", "", "9001112233", "Введите повтор пароля"},
                {"Анна", "secret1", "secret2", "9001112233", "Пароли не совпадают"},
                {"Анна", "secret1", "secret1", "", "Введите номер"},
        };
        for (String[] c : cases) {
            fill(c[0], c[1], c[2], c[3]).findViewById(R.id.create_account).performClick();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // None of the failed attempts may leave a user logged in.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void noConnectionShowsItsToast() {
        SignupActivity activity = fill("Анна", "secret1", "secret1", "9001112233");
        // With no active network the toast is asserted right after the click, without waiting, so
        // the check happens before any request is sent.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.create_account).performClick();
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }
}
