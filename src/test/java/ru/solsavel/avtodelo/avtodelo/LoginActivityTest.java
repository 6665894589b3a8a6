/*
 * Exercises the login form: a correct password logs in and opens MainActivity, a wrong one shows a
 * toast and leaves nobody logged in, empty fields are reported number first and then password, and
 * the sign-up button opens SignupActivity. loginFormForNewUser prepares each test's form and
 * account.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends BackendTest {

    /** Opens the login form with the number and password typed, and signs a user up under it. */
    static LoginActivity loginFormForNewUser(String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText number = (EditText) activity.findViewById(R.id.login_number_input);
        // The random number avoids clashing with accounts from other tests.
        number.setText(newNumber());
        ((EditText) activity.findViewById(R.id.login_password_input)).setText(password);
        ParseUser user = new ParseUser();
        // The account's username is the typed number with the "+7 " prefix.
        user.setUsername("+7 " + number.getText());
        // The account's password is always "secret1", so only a form typed with "secret1" can log
        // in.
        user.setPassword("secret1");
        user.put("name", "Ольга");
        user.signUp();
        // Signing up logs the user in, so logging out makes the login form start with no current
        // user.
        ParseUser.logOut();
        return activity;
    }

    @Test
    public void logsInAndOpensMain() throws Exception {
        final LoginActivity activity = loginFormForNewUser("secret1");
        activity.findViewById(R.id.loginButton).performClick();
        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("Ольга", ParseUser.getCurrentUser().getString("name"));
    }

    @Test
    public void wrongPasswordShowsToastAndLogsNobodyIn() throws Exception {
        final LoginActivity activity = loginFormForNewUser("wrong-password");
        activity.findViewById(R.id.loginButton).performClick();
        // The login answer is asynchronous, so the test polls until a toast appears.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Неверный номер или пароль", ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void emptyFieldsShowTheirToastsAndSignupOpens() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals("Введите номер", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.login_number_input)).setText("9001112233");
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals("Введите пароль", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.goToSignupButton).performClick();
        assertEquals(SignupActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
