/*
 * Checks the push receiver by broadcasting the open action that Parse sends for a tapped
 * notification, then reading which activity was started. A payload with "action" opens
 * OrderActivity with that value as OBJECT_ID. One with only "alert" opens ReminderActivity, and
 * one without "alert" starts nothing. A second test checks that the reminder's button leads to the
 * signed-up user's own ads.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushIntentReceiverTest extends BackendTest {

    /** Taps a push with the given data: the broadcast that Parse sends to the app's receiver. */
    static Intent tap(String data) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps delivery to the app's own receivers. The JSON text goes in
        // "com.parse.Data", where Parse puts the push payload.
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when the broadcast started no activity, which the last assertion of the first
        // test relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappedPushOpensRequestOrReminder() {
        Intent order = tap("{\"alert\":\"Новый заказ\",\"action\":\"Xy12AbCd9\"}");
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("Xy12AbCd9", order.getStringExtra("OBJECT_ID"));

        assertEquals(ReminderActivity.class.getName(), tap("{\"alert\":\"Напоминание\"}").getComponent().getClassName());
        assertNull(tap("{\"action\":\"abc\"}"));
    }

    @Test
    public void reminderLeadsToOwnAds() throws Exception {
        ParseUser user = signUpUser("Напомненный");
        ReminderActivity reminder = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        reminder.findViewById(R.id.goToMyAdsButton).performClick();
        Intent intent = nextStarted(reminder);
        assertEquals(MyOrdersActivity.class.getName(), intent.getComponent().getClassName());
        // The signed-up user's username travels as CLIENT_NAME, so MyOrdersActivity is opened for
        // that user.
        assertEquals(user.getUsername(), intent.getStringExtra("CLIENT_NAME"));
    }
}
