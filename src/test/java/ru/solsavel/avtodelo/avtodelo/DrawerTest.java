/*
 * Checks the navigation drawer shared by the screens: its header shows the logged-in user, items 0
 * to 5 open their screens, the current screen's own item only closes the drawer, and item 6 logs
 * out. Each test signs a user up first, since the header reads the current user.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends BackendTest {

    @Test
    public void headerShowsUserAndItemsOpenTheirScreens() throws Exception {
        ParseUser user = signUpUser("Сергей");
        RepairActivity activity = Robolectric.buildActivity(RepairActivity.class).setup().get();
        // The name given at sign-up and the username, which serves as the phone number, appear in
        // the header.
        assertEquals("Сергей", ((TextView) activity.result.getHeader().findViewById(R.id.user_name)).getText().toString());
        assertEquals(user.getUsername(), ((TextView) activity.result.getHeader().findViewById(R.id.user_number)).getText().toString());

        // Array index equals drawer identifier, so identifier 0 opens AdsCategoryPickerActivity
        // and identifier 5 opens FavoritesActivity.
        Class<?>[] screens = {AdsCategoryPickerActivity.class, SearchActivity.class, CreateAdActivity.class,
                MyOrdersActivity.class, CallsHistoryActivity.class, FavoritesActivity.class};
        for (int identifier = 0; identifier < screens.length; identifier++) {
            // The second argument fires the item's listener as a real tap would.
            activity.result.setSelection(identifier, true);
            assertEquals(screens[identifier].getName(), nextStarted(activity).getComponent().getClassName());
        }
    }

    @Test
    public void screensOwnItemClosesTheDrawer() throws Exception {
        signUpUser("Сергей");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Opened without animation so the drawer is open at once.
        activity.result.getDrawerLayout().openDrawer(GravityCompat.START, false);
        assertTrue(activity.result.isDrawerOpen());
        // Identifier 1 is SearchActivity, the screen already showing.
        activity.result.setSelection(1, true);
        // The drawer slides shut as it is drawn, over the main looper's clock.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // At most 100 frames of 20 ms each, so the closing animation gets up to two seconds of
        // looper time before the assertion.
        for (int frame = 0; frame < 100 && activity.result.isDrawerOpen(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(activity.result.isDrawerOpen());
        // Picking the screen's own item must start nothing.
        assertEquals(null, nextStarted(activity));
    }

    @Test
    public void logOutLeavesNoUserAndOpensLogin() throws Exception {
        signUpUser("Сергей");
        RepairActivity activity = Robolectric.buildActivity(RepairActivity.class).setup().get();
        // Identifier 6 is log out, one past the six screens.
        activity.result.setSelection(6, true);
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The current user may be cleared after the login screen is started, so this is polled.
        await(() -> ParseUser.getCurrentUser() == null);
    }
}
