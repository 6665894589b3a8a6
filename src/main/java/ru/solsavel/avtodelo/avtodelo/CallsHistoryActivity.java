/*
 * Reads the call list saved in the MAIN_STORAGE preferences and shows each Call as a three-line
 * row of name, phone and localized date-time in a plain list.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Lists the calls that the call buttons saved under "callHistory": name, phone and date.
 */
public class CallsHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls_history);

        // Starts as an empty list so that, if decoding the stored string throws, the screen still
        // opens with no rows.
        ArrayList<Call> calls = new ArrayList<>();
        try {
            // If no history was ever saved, the default is a freshly serialized empty list, so a
            // first visit decodes to zero calls.
            calls = (ArrayList<Call>) ObjectSerializer.deserialize(getSharedPreferences("MAIN_STORAGE", MODE_PRIVATE)
                    .getString("callHistory", ObjectSerializer.serialize(new ArrayList<Call>())));
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<String> rows = new ArrayList<>();
        for (Call call : calls) {
            rows.add(call.name + "\n" + call.phone + "\n" + DateFormat.getDateTimeInstance().format(call.date));
        }
        ListView callsListView = (ListView) findViewById(R.id.callsListView);
        callsListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
