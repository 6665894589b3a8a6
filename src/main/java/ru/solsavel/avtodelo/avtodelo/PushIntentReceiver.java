/*
 * Handles taps on Parse push notifications by reading the "action" field of the JSON in the
 * "com.parse.Data" extra. A missing field leaves the id empty and opens ReminderActivity. An id
 * longer than four characters opens OrderActivity with it as OBJECT_ID. One to four characters
 * opens nothing.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        String orderObjectId = "";
        try {
            JSONObject jsonObject = new JSONObject(intent.getStringExtra(
                    "com.parse.Data"));
            // getString throws JSONException when "action" is absent, and the catch then leaves
            // orderObjectId empty.
            orderObjectId = jsonObject.getString("action");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (orderObjectId.equals("")) {
            Intent i = new Intent(context, ReminderActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
            // non-activity context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if (orderObjectId.length() > 4) {
            context.startActivity(new Intent(context, OrderActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("OBJECT_ID", orderObjectId));
        }
    }
}
