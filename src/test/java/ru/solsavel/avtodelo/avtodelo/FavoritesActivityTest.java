/*
 * Covers the favourites list and a single favourite against the backend. addToFavorites saves an
 * order as a favourite by opening its AdActivity and tapping the button, so the favourites kept in
 * MAIN_STORAGE are filled the same way the app fills them. The list test checks order, deleted ads
 * and the progress dialog, and the single favourite test checks its fields, the call, sharing and
 * removal.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FavoritesActivityTest extends BackendTest {

    @Before
    public void logIn() throws Exception {
        signUpUser("Избранный");
    }

    /** Adds the Order to the favourites the way a user does, through AdActivity. */
    static void addToFavorites(ParseObject order) throws Exception {
        // The favourites button acts on the loaded order, so the test waits for the object before
        // tapping it.
        final AdActivity ad = start(AdActivity.class, new Intent().putExtra("OBJECT_ID", order.getObjectId()));
        await(() -> ad.object != null);
        ad.findViewById(R.id.addToFavoritesButton).performClick();
    }

    @Test
    public void showsSavedFavoritesInOrderAmongManyAdsWhileDrawnAndDropsGoneOnes() throws Exception {
        // More ads than one query returns by default.
        for (int i = 0; i < 110; i++) {
            saveOrder(3, 7, 0, "другое " + i);
        }
        // These three share values distinct from the 110 fillers, so fillers can't be mistaken for
        // them.
        ParseObject first = saveOrder(0, 1, 1, "первое избранное");
        ParseObject second = saveOrder(0, 1, 1, "второе избранное");
        ParseObject gone = saveOrder(0, 1, 1, "удалённое");
        // Added as second, gone, first; the list must follow this adding order, not creation
        // order.
        addToFavorites(second);
        addToFavorites(gone);
        addToFavorites(first);
        // Deleted from the server after being added, so the list must drop it though its id stays
        // stored: the expected rows are second, then first.
        gone.delete();

        // The screen is drawn with its progress dialog while the saved ads load.
        ActivityController<FavoritesActivity> opening = Robolectric.buildActivity(FavoritesActivity.class).create();
        FavoritesActivity favorites = opening.get();
        assertTrue(favorites.mProgressDialog.isShowing());
        assertNull(favorites.favoritesListView.getAdapter());
        // By the time the activity is visible the rows are loaded and the dialog is dismissed.
        opening.start().resume().visible();
        assertEquals(Arrays.asList(second.getObjectId(), first.getObjectId()), ids(rows(favorites.favoritesListView)));
        assertFalse(favorites.mProgressDialog.isShowing());

        // Row 0 is the second order, so the FavoriteActivity it opens must carry that id.
        favorites.favoritesListView.getAdapter().getView(0, null, favorites.favoritesListView).performClick();
        Intent open = nextStarted(favorites);
        assertEquals(FavoriteActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(second.getObjectId(), open.getStringExtra("OBJECT_ID"));
    }

    @Test
    public void noneSavedShowsItsToast() {
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // A user with no saved favourites gets the no_favorites toast on opening.
        assertEquals(favorites.getString(R.string.no_favorites), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoriteShowsFieldsCallsRemovesAndShares() throws Exception {
        ParseObject order = saveOrder(3, 6, 2, "Диски R15 " + newNumber());
        addToFavorites(order);
        final FavoriteActivity favorite = start(FavoriteActivity.class, new Intent().putExtra("OBJECT_ID", order.getObjectId()));
        await(() -> favorite.object != null);
        assertEquals(order.getString("orderText"), text(favorite, R.id.favTextView8));
        assertEquals(order.getString("note"), text(favorite, R.id.favTextView12));
        // Auto mark, category and price come from the values saveOrder stores; the test expects
        // "Японские", "Шины и диски" and "1000".
        assertEquals("Японские", text(favorite, R.id.favAutoMarkTextView));
        assertEquals("Шины и диски", text(favorite, R.id.favTextView14));
        assertEquals("1000", text(favorite, R.id.favTextView16));
        assertEquals(ParseUser.getCurrentUser().getUsername(), text(favorite, R.id.favTextView18));
        assertEquals("Избранный", text(favorite, R.id.favTextView20));
        // The first photo view is expected to collapse to zero width.
        assertEquals(0, favorite.photo0.getLayoutParams().width);

        favorite.findViewById(R.id.favCallButtonLayout).performClick();
        Intent call = nextStarted(favorite);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + order.getString("clientPhone"), call.getData().toString());
        // A call also increments the order's calls counter on the server, polled until it reads 1.
        await(() -> com.parse.ParseQuery.getQuery("Order").get(order.getObjectId()).getInt("calls") == 1);

        favorite.findViewById(R.id.shareFavButton).performClick();
        String text = nextStarted(favorite).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(order.getString("orderText")));
        assertTrue(text.contains(order.getString("clientPhone")));

        favorite.findViewById(R.id.remFromFavoritesButton).performClick();
        assertEquals(favorite.getString(R.string.removed_from_favorites), ShadowToast.getTextOfLatestToast());
        Intent list = nextStarted(favorite);
        assertEquals(FavoritesActivity.class.getName(), list.getComponent().getClassName());
        // Favourites are kept in MAIN_STORAGE under favoritesList as a list serialized by
        // ObjectSerializer; after removal the id must be gone.
        ArrayList<String> saved = (ArrayList<String>) ObjectSerializer.deserialize(
                favorite.getSharedPreferences("MAIN_STORAGE", 0).getString("favoritesList", null));
        assertFalse(saved.contains(order.getObjectId()));
    }
}
