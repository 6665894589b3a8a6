package ru.solsavel.avtodelo.avtodelo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs under Robolectric against the Parse server on loopback that
 * backend/serve.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    static final Random RANDOM = new Random();

    @After
    public void resetParse() {
        ParseTestReset.reset();
    }

    /** A phone number that no other test has used. */
    static String newNumber() {
        return String.valueOf(9000000000L + (long) (RANDOM.nextDouble() * 999999999L));
    }

    /** Signs a new user up on the backend; the user is then the current one. */
    static ParseUser signUpUser(String name) throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername("+7 " + newNumber());
        user.setPassword("secret1");
        user.put("name", name);
        user.signUp();
        return user;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
