/*
 * Checks how screens behave without a network and when requests fail. With no active network, list
 * screens open NoInternetActivity and forms show the no_internet toast. With an ended session,
 * list screens report request_failed on their first load, and detail screens asked for an unknown
 * id report it, close, and leave no progress dialog showing. openFailing resets the toast record
 * before each screen.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoConnectionTest extends BackendTest {

    @Test
    public void listScreensOpenNoInternetAndFormsShowTheToast() throws Exception {
        signUpUser("Без сети");
        // No active network info is how the connectivity manager reports no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        Class<?>[] lists = {AdsActivity.class, MyOrdersActivity.class, FavoritesActivity.class,
                SearchResultsActivity.class, OrdersActivity.class};
        for (Class<?> list : lists) {
            // A plain intent is enough, since each screen must start NoInternetActivity before
            // loading anything.
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) list, new Intent()).setup().get();
            // Idling runs work the screen posted, which may include starting NoInternetActivity.
            shadowOf(Looper.getMainLooper()).idle();
            // The simple name in the message tells which screen failed.
            assertEquals(list.getSimpleName(), NoInternetActivity.class.getName(),
                    nextStarted(activity).getComponent().getClassName());
        }

        CreateAdActivity create = Robolectric.buildActivity(CreateAdActivity.class).setup().get();
        // With the order text empty, the toast is no_internet, not write_order_text.
        create.findViewById(R.id.addAdButton).performClick();
        assertEquals(create.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_number_input)).setText("9001112233");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(login.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsReportAFailedFirstLoadAndScreensOfAMissingAdClose() throws Exception {
        signUpUser("Без сессии");
        endSession();
        Class<?>[] lists = {AdsActivity.class, MyOrdersActivity.class, SearchResultsActivity.class, OrdersActivity.class};
        for (Class<?> list : lists) {
            // SEARCH_TEXT gives SearchResultsActivity a search to run; every screen in the list
            // gets the same intent.
            openFailing(list, new Intent().putExtra("SEARCH_TEXT", "фара"));
        }

        logInAgain();
        // Dialogs from the list screens are forgotten, so only the detail screens' dialogs are
        // checked below.
        ShadowDialog.reset();
        Class<?>[] screens = {AdActivity.class, FavoriteActivity.class, MyAdActivity.class, OrderActivity.class};
        for (Class<?> screen : screens) {
            Activity activity = openFailing(screen, new Intent().putExtra("OBJECT_ID", "nonexistent"));
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A failed detail screen may show dialogs, but no progress dialog may be left showing.
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /** Opens the screen and waits for it to report its failed request. */
    static Activity openFailing(Class<?> screen, Intent intent) throws Exception {
        // Without the reset, awaitToast could match the toast left by the previous screen.
        ShadowToast.reset();
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen, intent).setup().get();
        awaitToast(activity, R.string.request_failed);
        return activity;
    }
}
