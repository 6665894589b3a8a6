package ru.solsavel.avtodelo.avtodelo;

import android.app.Application;

import com.parse.Parse;

/**
 * Connects the app to its Parse server once, before any screen starts.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any ParseUser or ParseQuery call. The application id and server address
        // come from string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
