/*
 * Runs AdActivity against the live backend on an Order with two photos, saved by a seller and
 * viewed by a second, newly signed-up user. The tests cover the shown fields and photo slot sizes,
 * opening a photo full-screen, and the call button's intents, saved history and server call count.
 * They also cover adding to favourites and sharing. Each test opens the screen with the Order's id
 * and waits for its fetch before checking views.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdActivityTest extends BackendTest {

    ParseObject order;

    @Before
    public void saveOrderWithTwoPhotos() throws Exception {
        // The seller must be the current user while saving, because saveOrder copies the current
        // user's name and username into clientName and clientPhone.
        signUpUser("Продавец");
        // Rubric 0, category 2 and make 3 are expected to show as "Детали кузова" and
        // "Европейские"; the random number keeps the text unique on each run.
        order = saveOrder(0, 2, 3, "Капот на Опель " + newNumber());
        // The two widths, 30 and 40, let each view be matched to its own image once that image has
        // loaded.
        ParseFile photo = new ParseFile("photo0.jpg", image(30, 20));
        ParseFile photo1 = new ParseFile("photo1.jpg", image(40, 10));
        photo.save();
        photo1.save();
        order.put("photo", photo);
        order.put("photo1", photo1);
        order.put("withPhoto", true);
        order.save();
        // Switching users makes the viewer a different account from the seller.
        ParseUser.logOut();
        signUpUser("Покупатель");
    }

    AdActivity open() throws Exception {
        final AdActivity activity = start(AdActivity.class, new Intent().putExtra("OBJECT_ID", order.getObjectId()));
        // Waiting on object ensures the fetch has returned before any assertion reads the views.
        await(() -> activity.object != null);
        return activity;
    }

    /** Waits until the view shows the downloaded image of the given width, not its placeholder. */
    static void awaitImageOfWidth(final ImageView view, final int width) throws Exception {
        // Checking the bitmap width tells the downloaded image apart from whatever the view shows
        // before loading.
        await(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width);
    }

    @Test
    public void showsEveryFieldAndThePhotosItHas() throws Exception {
        AdActivity activity = open();
        assertEquals(order.getString("orderText"), text(activity, R.id.textView8));
        assertEquals(order.getString("note"), text(activity, R.id.textView12));
        assertEquals("Европейские", text(activity, R.id.adAutoMarkTextView));
        assertEquals("Детали кузова", text(activity, R.id.textView14));
        // "1000" is the price that saveOrder sets.
        assertEquals("1000", text(activity, R.id.textView16));
        assertEquals(order.getString("clientPhone"), text(activity, R.id.textView18));
        assertEquals("Продавец", text(activity, R.id.textView20));
        assertEquals(DateFormat.getDateTimeInstance().format(order.getCreatedAt()), text(activity, R.id.textView10));

        // A filled photo slot is expected to be 140 wide and 200 high, while the third slot, which
        // has no file, collapses to 0 by 0.
        assertEquals(140, activity.photo0.getLayoutParams().width);
        assertEquals(200, activity.photo1.getLayoutParams().height);
        assertEquals(0, activity.photo2.getLayoutParams().width);
        assertEquals(0, activity.photo2.getLayoutParams().height);
        awaitImageOfWidth(activity.photo0, 30);
        awaitImageOfWidth(activity.photo1, 40);
    }

    @Test
    public void photoTapShowsThatPhotoFullScreen() throws Exception {
        AdActivity activity = open();
        activity.photo1.performClick();
        Intent intent = nextStarted(activity);
        assertEquals(PhotoFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The extra is the Order key of the tapped photo, which PhotoFullScreenActivity passes to
        // getParseFile.
        assertEquals("photo1", intent.getStringExtra("PHOTO_ID"));

        PhotoFullScreenActivity full = start(PhotoFullScreenActivity.class, intent);
        // A width of 40 shows that the second photo, not the first, was loaded.
        awaitImageOfWidth(full.photo, 40);
    }

    @Test
    public void callSavesHistoryCountsAndDials() throws Exception {
        AdActivity activity = open();
        activity.findViewById(R.id.callButtonLayout).performClick();
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // With CALL_PHONE requested, the seller's number is called directly.
        assertEquals("tel:" + order.getString("clientPhone"), call.getData().toString());

        // Without CALL_PHONE the dialer opens instead.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = new String[0];
        activity.findViewById(R.id.callButtonLayout).performClick();
        assertEquals(Intent.ACTION_DIAL, nextStarted(activity).getAction());

        SharedPreferences prefs = activity.getSharedPreferences("MAIN_STORAGE", 0);
        ArrayList<Call> calls = (ArrayList<Call>) ObjectSerializer.deserialize(prefs.getString("callHistory", null));
        // Both clicks, the ACTION_CALL one and the ACTION_DIAL one, add an entry to the history.
        assertEquals(2, calls.size());
        assertEquals("Продавец", calls.get(0).name);
        assertEquals(order.getString("clientPhone"), calls.get(0).phone);
        // The server's "calls" counter is awaited because its update arrives in the background;
        // two clicks give 2.
        await(() -> ParseQuery.getQuery("Order").get(order.getObjectId()).getInt("calls") == 2);
    }

    @Test
    public void favouriteAndShare() throws Exception {
        AdActivity activity = open();
        activity.findViewById(R.id.addToFavoritesButton).performClick();
        assertEquals(activity.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        ArrayList<String> favorites = (ArrayList<String>) ObjectSerializer.deserialize(
                activity.getSharedPreferences("MAIN_STORAGE", 0).getString("favoritesList", null));
        // Favourites are kept as a serialized list of Order ids under "favoritesList".
        assertEquals(order.getObjectId(), favorites.get(0));

        activity.findViewById(R.id.shareAdButton).performClick();
        Intent share = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Only the ad text and the phone are looked for in the shared text, not an exact format.
        assertTrue(text.contains(order.getString("orderText")));
        assertTrue(text.contains(order.getString("clientPhone")));
    }
}
