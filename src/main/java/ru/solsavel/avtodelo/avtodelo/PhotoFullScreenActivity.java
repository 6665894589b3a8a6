/*
 * Fetches the Order named by OBJECT_ID in the background. It then loads the file stored on that
 * Order under the key given as PHOTO_ID, such as "photo1", into the full-screen image view.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Shows one photo of an Order over the whole screen: the ParseFile under the key PHOTO_ID of the
 * Order OBJECT_ID.
 */
public class PhotoFullScreenActivity extends AppCompatActivity {

    ParseImageView photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_full_screen);
        photo = (ParseImageView) findViewById(R.id.fullScreenPhoto);

        final String photoId = getIntent().getStringExtra("PHOTO_ID");
        ParseQuery.getQuery("Order").getInBackground(getIntent().getStringExtra("OBJECT_ID"), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // If the fetch fails, nothing is set and the view stays empty.
                if (e == null) {
                    photo.setParseFile(object.getParseFile(photoId));
                    // setParseFile only points the view at the file; loadInBackground downloads it
                    // and displays it.
                    photo.loadInBackground();
                }
            }
        });
    }
}
