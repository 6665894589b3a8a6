/*
 * Shows one order from the Parse "RepairOrder" class, identified by the OBJECT_ID extra, and lets
 * the user call the client or share the order. onCreate shows a progress dialog, starts the
 * background fetch and binds the text views. The fetch callback passes the loaded object to
 * onLoadingFinish, which fills the views and stores the object for the button handlers. The call
 * button adds an entry to a serialized call history in shared preferences, raises the order's
 * calls counter on the server and opens the phone app. The share button sends a plain-text
 * summary.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderActivity extends AppCompatActivity {

    ProgressDialog dialog;
    TextView orderItemDateTextView;
    TextView orderCategoryTextView;
    TextView orderItemAutoMarkTextView;
    TextView orderItemAutoModelTextView;
    TextView orderItemYearOfIssueTextView;
    TextView orderItemFaultDescriptionTextView;
    TextView orderItemPriceTextView;
    TextView orderItemClientNameTextView;
    TextView orderItemClientPhoneTextView;
    String objectId;
    ParseObject object;
    /**
     * Call history as last read from preferences; it is replaced in full on each call click before
     * the new entry is added.
     */
    ArrayList<Call> listItems = new ArrayList<>();

    /**
     * Category names indexed by categoryId minus one, so ids run from 1 to 8; for example,
     * categoryId 2 shows the second entry.
     */
    String[] orderCats = {"Автоэлектрика","Шиномонтаж","Моторист","Ходовик",
            "Рихтовка-покраска","Медник","Автомойка","Прочее"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get object ID
        Intent intent = getIntent();
        objectId = intent.getStringExtra("OBJECT_ID");

        dialog = ProgressDialog.show(OrderActivity.this, "",
                "Загрузка. Пожалуйста, подождите...", true);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("RepairOrder");
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            // The object parameter hides the field of the same name; the field is set only inside
            // onLoadingFinish.
            public void done(final ParseObject object, ParseException e) {
                // On an error object stays null, so the screen, whose call and share buttons need
                // it, is left.
                if (e == null) {
                    //Closing dialog when loading is finished
                    dialog.cancel();
                    onLoadingFinish(object);
                } else {
                    dialog.cancel();
                    Toast.makeText(OrderActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });

        // These lookups come after the fetch starts. The fetch callback is delivered later on the
        // main thread, by which time onCreate has bound the views that onLoadingFinish writes to.
        orderItemDateTextView = (TextView)findViewById(R.id.orderItemDateTextView);
        orderCategoryTextView = (TextView)findViewById(R.id.orderCategoryTextView);
        orderItemAutoMarkTextView = (TextView)findViewById(R.id.orderItemAutoMarkTextView);
        orderItemAutoModelTextView = (TextView)findViewById(R.id.orderItemAutoModelTextView);
        orderItemYearOfIssueTextView = (TextView)findViewById(R.id.orderItemYearOfIssueTextView);
        orderItemFaultDescriptionTextView = (TextView)findViewById(R.id.orderItemFaultDescriptionTextView);
        orderItemPriceTextView = (TextView)findViewById(R.id.orderItemPriceTextView);
        orderItemClientNameTextView = (TextView)findViewById(R.id.orderItemClientNameTextView);
        orderItemClientPhoneTextView = (TextView)findViewById(R.id.orderItemClientPhoneTextView);

    }

    public void onLoadingFinish(ParseObject loadedObject){
        object = loadedObject;
        // Creation time in the device's default date-time style.
        orderItemDateTextView.setText(DateFormat.getDateTimeInstance().
                format(object.getCreatedAt()));
        orderCategoryTextView.setText(orderCats[object.getInt("categoryId")-1]);
        orderItemAutoMarkTextView.setText(object.getString("autoMark"));
        orderItemAutoModelTextView.setText(object.getString("autoModel"));
        orderItemYearOfIssueTextView.setText(object.getString("yearOfIssue"));
        orderItemFaultDescriptionTextView.setText(object.getString("faultDescription"));
        orderItemPriceTextView.setText(object.getString("price"));
        orderItemClientNameTextView.setText(object.getString("clientName"));
        orderItemClientPhoneTextView.setText(object.getString("clientPhone"));
    }

    public void onOrderItemCallButtonClick(View view) {
        Call tempCall = new Call(object.getString("clientName"),
                object.getString("clientPhone"), new Date());

        SharedPreferences pref = getSharedPreferences("MAIN_STORAGE", MODE_PRIVATE);
        try {
            // Reads the stored history, using a serialized empty list when the key is absent. If
            // deserializing throws IOException, listItems keeps its previous contents, which is an
            // empty list the first time.
            listItems = (ArrayList<Call>) ObjectSerializer.deserialize(pref.getString("callHistory", ObjectSerializer.serialize(new ArrayList<Call>())));
        } catch (IOException e) {
            e.printStackTrace();
        }
        listItems.add(tempCall);
        // The whole list, new entry included, is serialized back under the same key, and apply
        // saves it asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences("MAIN_STORAGE", MODE_PRIVATE).edit();
        try {
            editor.putString("callHistory", ObjectSerializer.serialize(listItems));
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();

        //++1 call to advertisement statistics
        int calls = object.getInt("calls");
        calls++;
        object.put("calls", calls);
        object.saveInBackground();

        //Calling to clientPhone
        Intent intent;
        // With CALL_PHONE granted the number is called at once; otherwise the dialer opens with
        // the number filled in for the user to confirm.
        if (hasPermission()) {
            intent = new Intent(Intent.ACTION_CALL);
        } else {
            intent = new Intent(Intent.ACTION_DIAL);
        }
        intent.setData(Uri.parse("tel:" + object.getString("clientPhone")));
        startActivity(intent);
    }

    /**
     * The shared text joins make, model, fault description, price and client phone with a store
     * link, and the system chooser picks the receiving app.
     */
    public void onShareOrderButtonClick(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Привет! Я нашел отличный заказ в приложении " +
                "AvtoDelo: " + object.getString("autoMark") + " " + object.getString("autoModel") + " " +
                object.getString("faultDescription") + " " + object.getString("price") +
                " - " + object.getString("clientPhone") + " https://play.google.com/store/apps/details?id=ru.solsavel.avtodelo.avtodelo");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    @Override
    protected void onDestroy() {
        // A load still running when the screen goes, as on rotation, must not leave its progress
        // dialog's window behind.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Checks the grant for this package through PackageManager without asking the user; a missing
     * grant falls back to ACTION_DIAL.
     */
    private boolean hasPermission() {
        final PackageManager packageManager = getPackageManager();
        return packageManager.checkPermission(Manifest.permission.CALL_PHONE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
}
