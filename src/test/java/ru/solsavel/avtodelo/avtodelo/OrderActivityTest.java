/*
 * Checks the screen for one repair request against the backend: every field is shown, the call
 * button dials the client, records the call in the local history and increments the server
 * counter, and sharing sends the description and phone.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;

import java.text.DateFormat;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OrderActivityTest extends BackendTest {

    @Test
    public void showsFieldsCallsAndShares() throws Exception {
        signUpUser("Мастер");
        // Category, mark, model, year, price and client come from what saveRequest stores; the
        // test expects these exact texts.
        ParseObject request = saveRequest(3, 5, "Помять крыло " + newNumber());
        final OrderActivity activity = start(OrderActivity.class, new Intent().putExtra("OBJECT_ID", request.getObjectId()));
        await(() -> activity.object != null);
        assertEquals("Рихтовка-покраска", text(activity, R.id.orderCategoryTextView));
        assertEquals("Лада", text(activity, R.id.orderItemAutoMarkTextView));
        assertEquals("Веста", text(activity, R.id.orderItemAutoModelTextView));
        assertEquals("2019", text(activity, R.id.orderItemYearOfIssueTextView));
        assertEquals(request.getString("faultDescription"), text(activity, R.id.orderItemFaultDescriptionTextView));
        assertEquals("2000", text(activity, R.id.orderItemPriceTextView));
        assertEquals("Клиент", text(activity, R.id.orderItemClientNameTextView));
        assertEquals("+7 900 000-00-02", text(activity, R.id.orderItemClientPhoneTextView));
        // The date uses the default date-time format of the device locale applied to the server's
        // createdAt.
        assertEquals(DateFormat.getDateTimeInstance().format(request.getCreatedAt()),
                text(activity, R.id.orderItemDateTextView));

        activity.findViewById(R.id.orderCallButton).performClick();
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+7 900 000-00-02", call.getData().toString());
        // The call history is kept in MAIN_STORAGE under callHistory as a list serialized by
        // ObjectSerializer; the newest call's name is read from entry 0.
        ArrayList<Call> calls = (ArrayList<Call>) ObjectSerializer.deserialize(
                activity.getSharedPreferences("MAIN_STORAGE", 0).getString("callHistory", null));
        assertEquals("Клиент", calls.get(0).name);
        // The calls counter on RepairOrder is updated asynchronously, so it is polled until it
        // reads 1.
        await(() -> ParseQuery.getQuery("RepairOrder").get(request.getObjectId()).getInt("calls") == 1);

        activity.findViewById(R.id.shareOrderButton).performClick();
        Intent share = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must carry both the fault description and the client's phone.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(request.getString("faultDescription")));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("+7 900 000-00-02"));
    }
}
