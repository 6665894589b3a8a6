/*
 * Checks the current user's order list against the backend: only their own orders are listed,
 * newest first, a row opens MyAdActivity where deleting removes the order from the server, and a
 * page that failed to load is tried again on the next scroll.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MyOrdersActivityTest extends BackendTest {

    @Test
    public void listsOnlyOwnOrdersAndDeleteRemovesOne() throws Exception {
        signUpUser("Чужой");
        // Another user's order is saved first, so the list must filter by owner and not show it.
        saveOrder(0, 1, 1, "чужое объявление");
        ParseUser.logOut();
        ParseUser me = signUpUser("Свой");
        ParseObject older = saveOrder(0, 1, 1, "моё старое");
        ParseObject newer = saveOrder(1, 2, 2, "моё новое");

        MyOrdersActivity list = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
        List<ParseObject> rows = rows(list.listView);
        // Two rows, the newer first, though the older was saved first.
        assertEquals(2, rows.size());
        assertEquals(newer.getObjectId(), rows.get(0).getObjectId());
        assertEquals(older.getObjectId(), rows.get(1).getObjectId());
        assertEquals(me.getUsername(), rows.get(1).getString("clientPhone"));

        // Row 1 is the older order.
        list.listView.getAdapter().getView(1, null, list.listView).performClick();
        Intent open = nextStarted(list);
        assertEquals(MyAdActivity.class.getName(), open.getComponent().getClassName());
        // The intent the list sent is reused to start the ad screen, so its extras are what the
        // screen reads.
        final MyAdActivity ad = start(MyAdActivity.class, open);
        await(() -> ad.object != null);
        assertEquals("моё старое", ((TextView) ad.findViewById(R.id.myAdTextView8)).getText().toString());

        ad.findViewById(R.id.deleteAdButton).performClick();
        await(ad::isFinishing);
        assertEquals(ad.getString(R.string.ad_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(MyOrdersActivity.class.getName(), nextStarted(ad).getComponent().getClassName());
        // Deletion reaches the server asynchronously, so the test polls until fetching the id
        // fails with OBJECT_NOT_FOUND.
        await(() -> {
            try {
                ParseQuery.getQuery("Order").get(older.getObjectId());
                return false;
            } catch (ParseException e) {
                return e.getCode() == ParseException.OBJECT_NOT_FOUND;
            }
        });
    }

    @Test
    public void aNextPageThatFailedIsTriedAgain() throws Exception {
        signUpUser("Продавец");
        // 21 orders with a first page of 20 rows leave one for the next page.
        for (int i = 0; i < 21; i++) {
            saveOrder(0, 1, 1, "моё " + i);
        }
        MyOrdersActivity list = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
        assertEquals(20, rows(list.listView).size());
        endSession();
        // With the session ended, scrolling to the end requests page two and fails; the wait for
        // the hidden progress dialog shows the failure was handled.
        scrollToTheEnd(list.listView);
        await(() -> !list.mProgressDialog.isShowing());
        logInAgain();
        // After logging back in, a second scroll must request the failed page again and bring the
        // count to 21.
        scrollToTheEnd(list.listView);
        await(() -> list.listView.getAdapter().getCount() == 21);
    }
}
