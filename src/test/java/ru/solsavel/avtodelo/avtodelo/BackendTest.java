package ru.solsavel.avtodelo.avtodelo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        // Ten digits from 9000000000 to 9999999998. A random value keeps reruns against the same
        // backend from reusing usernames.
        return String.valueOf(9000000000L + (long) (RANDOM.nextDouble() * 999999999L));
    }

    /** Signs a new user up on the backend; the user is then the current one. */
    static ParseUser signUpUser(String name) throws ParseException {
        ParseUser user = new ParseUser();
        // The same "+7 " prefix that LoginActivity adds, so these users could log in through the
        // form.
        user.setUsername("+7 " + newNumber());
        // logInAgain relies on this password.
        user.setPassword("secret1");
        user.put("name", name);
        user.signUp();
        return user;
    }

    /** Saves an Order of the current user with the given rubric, category, car make and text. */
    static ParseObject saveOrder(int adCatId, int categoryId, int autoMarkId, String text) throws ParseException {
        ParseObject order = new ParseObject("Order");
        order.put("adCatId", adCatId);
        order.put("categoryId", categoryId);
        order.put("autoMarkId", autoMarkId);
        order.put("orderText", text);
        order.put("note", "примечание " + text);
        order.put("price", "1000");
        order.put("withPhoto", false);
        // Needs a signed-up current user. Without one, getCurrentUser returns null and this
        // throws.
        order.put("clientName", ParseUser.getCurrentUser().getString("name"));
        order.put("clientPhone", ParseUser.getCurrentUser().getUsername());
        order.save();
        return order;
    }

    /** Logs the current user out on the backend alone, as when the session expires. */
    static void endSession() throws Exception {
        // Address and application id must match the server that backend/serve.sh starts.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Parse-Application-Id", "avtodelo");
        connection.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        // HttpURLConnection sends the request only when the response is read.
        connection.getInputStream().close();
    }

    /** Starts a new session of the current user, as logging in again does. */
    static void logInAgain() throws ParseException {
        // Replaces the session that endSession ended, with the password every test user gets.
        ParseUser.logIn(ParseUser.getCurrentUser().getUsername(), "secret1");
    }

    static void awaitToast(final Activity activity, final int text) throws Exception {
        await(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A PNG image of the given size, made with the JVM's own image writer. */
    static byte[] image(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static ParseObject saveRequest(int cityId, int categoryId, String fault) throws ParseException {
        ParseObject request = new ParseObject("RepairOrder");
        request.put("cityId", cityId);
        request.put("categoryId", categoryId);
        request.put("autoMark", "Лада");
        request.put("autoModel", "Веста");
        request.put("yearOfIssue", "2019");
        request.put("faultDescription", fault);
        request.put("price", "2000");
        request.put("clientName", "Клиент");
        request.put("clientPhone", "+7 900 000-00-02");
        request.save();
        return request;
    }

    static List<String> ids(List<ParseObject> rows) {
        List<String> ids = new ArrayList<>();
        for (ParseObject row : rows) {
            ids.add(row.getObjectId());
        }
        return ids;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The Orders that a list screen shows, once its query has come back. */
    static List<ParseObject> rows(final ListView list) throws Exception {
        await(() -> list.getAdapter() != null);
        List<ParseObject> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((ParseObject) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // A false condition after 20 seconds fails as "timed out". An exception from the condition
        // ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs callbacks posted to the main thread. The sleep gives Parse's background
            // threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Scrolls the list to its last row and lets it come to rest there, which is where paging starts. */
    static void scrollToTheEnd(ListView list) {
        // Selecting the last row and idling lays the list out at its end.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Robolectric does not scroll by itself, so the idle state is reported to the listener
        // directly.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static Intent nextStarted(Activity activity) {
        // Each call takes the next started intent off the queue, so consecutive calls see
        // consecutive starts.
        return shadowOf(activity).getNextStartedActivity();
    }
}
