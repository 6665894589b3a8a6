/*
 * Exercises OrdersActivity against a running backend. Each test first signs up a user, then opens
 * the screen for a city id through open, which drains the main looper so startup work runs. It
 * then waits in rowsOf until the list has loaded and matches a category. The tests cover filtering
 * and ordering of requests and remembering the chosen category across openings. They also cover
 * push channels read back from the backend's installation record, the help dialog shown until it
 * is declined, and paging with pull-to-refresh.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.parse.ParseInstallation;
import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdersActivityTest extends BackendTest {

    /**
     * Runs before each test, so every OrdersActivity below opens after signUpUser has run.
     */
    @Before
    public void logIn() throws Exception {
        signUpUser("Мастер");
    }

    /**
     * Passes the city as the "cityId" extra. Idling the main looper afterwards lets posted startup
     * work, such as showing dialogs, finish before the test reads the activity's fields.
     */
    static OrdersActivity open(int cityId) {
        OrdersActivity activity = start(OrdersActivity.class, new Intent().putExtra("cityId", cityId));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits for the list to show the requests of the given category; 0 means any. */
    static List<ParseObject> rowsOf(final OrdersActivity activity, final int categoryId) throws Exception {
        // Polls until the adapter exists, the activity's loaded flag is set and every row has the
        // wanted category. With categoryId 0 the category check is skipped, so only loading is
        // awaited. An empty list also passes, since the loop then never returns false.
        await(() -> {
            if (activity.ordersListView.getAdapter() == null || !activity.loaded) {
                return false;
            }
            for (ParseObject row : rows(activity.ordersListView)) {
                if (categoryId != 0 && row.getInt("categoryId") != categoryId) {
                    return false;
                }
            }
            return true;
        });
        // Reads the rows again after the wait rather than keeping the ones checked inside the
        // condition.
        return rows(activity.ordersListView);
    }

    /** The current installation as the backend keeps it, read with the master key on loopback. */
    static List<String> channelsOnBackend() throws Exception {
        // Fetches the installation record by its object id with the application id and master key
        // headers, so the result is what the backend stored, not the app's local copy.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/installations/"
                + ParseInstallation.getCurrentInstallation().getObjectId()).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "avtodelo");
        connection.setRequestProperty("X-Parse-Master-Key", "avtodelo-master");
        try (InputStream in = connection.getInputStream()) {
            // The "\\A" delimiter makes Scanner return the whole body as one token. A record
            // without "channels" gives null, which the loop below treats as an empty list.
            JSONArray channels = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).optJSONArray("channels");
            List<String> list = new ArrayList<>();
            for (int i = 0; channels != null && i < channels.length(); i++) {
                list.add(channels.getString(i));
            }
            // Sorting lets tests compare with a fixed list whatever order the backend keeps the
            // channels in.
            java.util.Collections.sort(list);
            return list;
        }
    }

    @Test
    public void listsTheCitysRequestsByPickedCategoryNewestFirst() throws Exception {
        // Two requests in city 5 with categories 2 and 3, saved in this order, plus one in city 4
        // that must not appear.
        ParseObject older = saveRequest(5, 2, "старая заявка");
        ParseObject newer = saveRequest(5, 3, "новая заявка");
        saveRequest(4, 2, "другой город");

        OrdersActivity activity = open(5);
        List<ParseObject> all = rowsOf(activity, 0);
        for (ParseObject row : all) {
            assertEquals(5, row.getInt("cityId"));
        }
        List<String> ids = ids(all);
        // Newest first: the request saved second must come before the one saved first.
        assertTrue(ids.indexOf(newer.getObjectId()) < ids.indexOf(older.getObjectId()));

        // Spinner position 2 matches category 2, so only the older request should remain.
        activity.spinner.setSelection(2);
        assertEquals(Arrays.asList(older.getObjectId()), ids(rowsOf(activity, 2)));

        // A second opening starts at position 2 again, showing that the chosen category outlives
        // the first activity.
        OrdersActivity next = open(5);
        assertEquals(2, next.spinner.getSelectedItemPosition());
        assertEquals(Arrays.asList(older.getObjectId()), ids(rowsOf(next, 2)));

        // Item 1 of the result spinner opens the category dialog. Clicking its item 3 must move
        // the spinner to 3 and leave only the newer request.
        next.result.setSelection(1, true);
        assertTrue(next.changeRepairCategoryDialog.isShowing());
        ListView categories = (ListView) next.changeRepairCategoryDialog.findViewById(R.id.dialogRepairCategoriesListView);
        categories.performItemClick(null, 3, 3);
        assertEquals(3, next.spinner.getSelectedItemPosition());
        assertEquals(Arrays.asList(newer.getObjectId()), ids(rowsOf(next, 3)));
    }

    @Test
    public void subscribeDialogSetsTheInstallationsChannelsAndKeepsTicks() throws Exception {
        // Item 0 of the result spinner opens the subscribe dialog. Ticking boxes 0 and 2 must
        // store channels "number1" and "number3", so box i maps to channel number(i+1).
        OrdersActivity activity = open(1);
        activity.result.setSelection(0, true);
        assertTrue(activity.subscribeDialog.isShowing());
        activity.checkBoxes[0].setChecked(true);
        activity.checkBoxes[2].setChecked(true);
        activity.subscribeDialog.findViewById(R.id.saveSubsButton).performClick();
        await(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null
                && channelsOnBackend().equals(Arrays.asList("number1", "number3")));

        // A new opening must show the saved ticks. Changing them to boxes 2 and 7 must replace the
        // stored channels, not add to them.
        OrdersActivity next = open(1);
        assertTrue(next.checkBoxes[0].isChecked());
        assertTrue(next.checkBoxes[2].isChecked());
        assertFalse(next.checkBoxes[7].isChecked());
        next.checkBoxes[0].setChecked(false);
        next.checkBoxes[7].setChecked(true);
        next.subscribeDialog.findViewById(R.id.saveSubsButton).performClick();
        await(() -> channelsOnBackend().equals(Arrays.asList("number3", "number8")));
    }

    @Test
    public void helpShowsUntilDontShowAgainIsTicked() {
        OrdersActivity first = open(1);
        assertTrue(first.subscribeHelpDialog.isShowing());
        first.subscribeHelpDialog.findViewById(R.id.subscribeHelpDialogOkButton).performClick();
        OrdersActivity second = open(1);
        assertTrue(second.subscribeHelpDialog.isShowing());
        ((android.widget.CheckBox) second.subscribeHelpDialog.findViewById(R.id.subscribeHelpDialogCheckBox)).setChecked(true);
        second.subscribeHelpDialog.findViewById(R.id.subscribeHelpDialogOkButton).performClick();
        // Once "don't show again" is ticked, a later opening leaves the help dialog field null. A
        // plain OK, as on the first opening, does not.
        assertNull(open(1).subscribeHelpDialog);
    }

    @Test
    public void pullToRefreshReloadsAndScrollingToTheEndLoadsMore() throws Exception {
        for (int i = 0; i < 25; i++) {
            saveRequest(7, 8, "заявка " + i);
        }
        OrdersActivity activity = open(7);
        // Of the 25 requests in city 7 only 20 arrive at first, so the list loads one page at a
        // time.
        assertEquals(20, rowsOf(activity, 0).size());

        ParseObject fresh = saveRequest(7, 8, "свежая");
        activity.onRefresh();
        // Advances the looper clock past 1.1 seconds so any delayed work from the refresh can run
        // before the wait checks that the new request heads the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> fresh.getObjectId().equals(((ParseObject) activity.ordersListView.getAdapter().getItem(0)).getObjectId()));

        ListView list = activity.ordersListView;
        scrollToTheEnd(list);
        // Scrolling to the end must fetch the rest: 26 rows, the 25 saved in the loop plus the
        // fresh one.
        await(() -> list.getAdapter().getCount() == 26);
    }
}
