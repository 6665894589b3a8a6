package ru.solsavel.avtodelo.avtodelo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opened by the list screens when there is no network: tells the user so.
 */
public class NoInternetActivity extends AppCompatActivity {

    /**
     * Holds no logic. Back returns to the screen that opened it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
    }
}
