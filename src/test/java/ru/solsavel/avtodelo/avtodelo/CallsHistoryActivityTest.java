/*
 * Places one call each from an ad, a favourite and a repair request. It then checks that the
 * history screen lists three rows, with the ad's row first and the repair request's row last, each
 * starting with the name and phone used.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CallsHistoryActivityTest extends BackendTest {

    @Test
    public void showsCallsFromAdFavoriteAndRepairRequest() throws Exception {
        // The seller's name and username become the Order's clientName and clientPhone, which the
        // first history row must show.
        ParseUser seller = signUpUser("Звонок из объявления");
        ParseObject order = saveOrder(0, 1, 1, "звонок");
        // saveRequest sets the client to "Клиент" with phone "+7 900 000-00-02", the values the
        // last row is checked against.
        ParseObject repair = saveRequest(1, 1, "звонок по ремонту");

        final AdActivity ad = start(AdActivity.class, new Intent().putExtra("OBJECT_ID", order.getObjectId()));
        // Each click waits until that screen's fetch has returned, so the tap happens only after
        // the record has loaded.
        await(() -> ad.object != null);
        ad.findViewById(R.id.callButtonLayout).performClick();
        final FavoriteActivity favorite = start(FavoriteActivity.class, new Intent().putExtra("OBJECT_ID", order.getObjectId()));
        await(() -> favorite.object != null);
        favorite.findViewById(R.id.favCallButtonLayout).performClick();
        final OrderActivity request = start(OrderActivity.class, new Intent().putExtra("OBJECT_ID", repair.getObjectId()));
        await(() -> request.object != null);
        request.findViewById(R.id.orderCallButton).performClick();

        CallsHistoryActivity history = Robolectric.buildActivity(CallsHistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.callsListView);
        // Three rows, one per click; the middle row, from the favourite, is not checked.
        assertEquals(3, list.getAdapter().getCount());
        String first = (String) list.getAdapter().getItem(0);
        assertTrue(first.startsWith("Звонок из объявления\n" + seller.getUsername() + "\n"));
        assertTrue(((String) list.getAdapter().getItem(2)).startsWith("Клиент\n+7 900 000-00-02\n"));
    }
}
