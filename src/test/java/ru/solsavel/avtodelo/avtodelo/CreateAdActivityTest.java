/*
 * Drives the ad creation form end to end against the backend: photos come in from a camera and a
 * gallery answered by MediaStoreStandIn, a failed save leaves the form open for a retry, and
 * missing choices are reported one at a time. pickPhoto and chooseItem copy the taps a user makes.
 * addCamera registers the provider and a camera app before any camera pick. MediaStoreStandIn.path
 * is static and is shared by every test, so each gallery pick sets it and writes the file first.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts with a freshly signed-up user from logIn, whose name "Автор" and username later
 * turn up as clientName and clientPhone on the saved order.
 */
public class CreateAdActivityTest extends BackendTest {

    /**
     * The phone's media store: it answers the gallery's content URI with the file's path, and
     * scans the camera's output file when the camera is started.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; tests write the gallery
         * file here before answering a gallery pick.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the single DATA column and one row, whatever URI, projection or
            // selection is asked, so any media URI resolves to the current path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Every call, whatever its method name, answers with the same media URI under
            // EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the PNG type, matching the images the tests write.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    ParseUser user;

    @Before
    public void logIn() throws Exception {
        // Signing up leaves this user logged in for the whole test, so the form's save runs as
        // this account.
        user = signUpUser("Автор");
    }

    static void write(String path, byte[] bytes) throws Exception {
        // Creates missing folders first, so paths under the cache dir or the app's image path can
        // be written on a fresh test filesystem.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
    }

    static void chooseItem(int item) {
        // The chooser dialog is shown from work posted to the main looper, so the looper is idled
        // first or getLatestDialog would not return it yet.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /**
     * Taps a preview and picks the chooser's item: 0 takes a photo, which the camera writes to the
     * file that the app names; 1 picks one from the gallery. Then waits for the preview to show it.
     */
    static void pickPhoto(CreateAdActivity activity, ImageView preview, int item, Intent answer) throws Exception {
        // The drawable is kept before the tap so the wait below can tell by reference when the
        // preview has been replaced.
        final Drawable placeholder = preview.getDrawable();
        preview.performClick();
        chooseItem(item);
        // Taking the request from the shadow consumes it, so the result is matched to the exact
        // intent and request code the activity sent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (item == 0) {
            // A camera result carries no data, so the photo must already exist at the path the app
            // chose before the result arrives; here it is 640×480.
            write(activity.getImagePath(), image(640, 480));
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        // Loading the picked image is asynchronous, so the test polls until the preview no longer
        // holds the placeholder.
        await(() -> preview.getDrawable() != placeholder);
    }

    /** A camera app on the device, and the media store. */
    static void addCamera(Activity activity) {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Without a resolve entry the package manager reports no activity for
        // ACTION_IMAGE_CAPTURE.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void savesTheFormWithGalleryAndCameraPhotosOrKeepsItWhenTheSaveFails() throws Exception {
        CreateAdActivity activity = Robolectric.buildActivity(CreateAdActivity.class).setup().get();

        addCamera(activity);
        // The camera photo goes to preview 1 and the gallery photo to preview 0, which the saved
        // photo and photo1 fields are checked against below.
        pickPhoto(activity, activity.photoPreview1, 0, null);

        // The gallery file is 700×700 in the cache dir; the URI handed back below is never read by
        // the provider, which always answers with this path.
        MediaStoreStandIn.path = new File(activity.getCacheDir(), "gallery.png").getPath();
        write(MediaStoreStandIn.path, image(700, 700));
        pickPhoto(activity, activity.photoPreview0, 1, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // The random number keeps this run's order text unique, so the queries below find only
        // this order.
        String text = "Двигатель 1.6 " + newNumber();
        ((Spinner) activity.findViewById(R.id.rubricSpinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.categorySpinner)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.autoMarkSpinner)).setSelection(4);
        ((EditText) activity.findViewById(R.id.orderText)).setText(text);
        ((EditText) activity.findViewById(R.id.note)).setText("как новый");
        ((EditText) activity.findViewById(R.id.price)).setText("15000");
        // With the session ended, the first save must fail with request_failed while the activity
        // stays open and the typed form is kept.
        endSession();
        activity.findViewById(R.id.addAdButton).performClick();
        awaitToast(activity, R.string.request_failed);
        assertFalse(activity.isFinishing());

        // The same form, unchanged, is saved again after logging back in.
        logInAgain();
        activity.findViewById(R.id.addAdButton).performClick();
        await(activity::isFinishing);
        assertEquals(activity.getString(R.string.order_create), ShadowToast.getTextOfLatestToast());
        assertEquals(MyOrdersActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Polling until exactly one order carries the text also shows that the failed attempt
        // stored nothing.
        await(() -> ParseQuery.getQuery("Order").whereEqualTo("orderText", text).count() == 1);
        ParseObject saved = ParseQuery.getQuery("Order").whereEqualTo("orderText", text).getFirst();
        // Spinner positions are not stored as is: rubric position 2 becomes adCatId 1 and auto
        // mark position 4 becomes autoMarkId 3, while category position 3 stays 3.
        assertEquals(1, saved.getInt("adCatId"));
        assertEquals(3, saved.getInt("categoryId"));
        assertEquals(3, saved.getInt("autoMarkId"));
        assertEquals("как новый", saved.getString("note"));
        assertEquals("15000", saved.getString("price"));
        assertEquals("Автор", saved.getString("clientName"));
        assertEquals(user.getUsername(), saved.getString("clientPhone"));
        assertTrue(saved.getBoolean("withPhoto"));
        assertTrue(saved.getParseFile("photo").getData().length > 0);
        assertTrue(saved.getParseFile("photo1").getData().length > 0);
        // Preview 2 was never filled, so no photo2 key may be written.
        assertFalse(saved.containsKey("photo2"));
    }

    @Test
    public void eachMissingChoiceShowsItsToast() {
        CreateAdActivity activity = Robolectric.buildActivity(CreateAdActivity.class).setup().get();
        // Checks run in a fixed order, text, rubric, category, then auto mark, and each click
        // reports only the first missing one.
        activity.findViewById(R.id.addAdButton).performClick();
        assertEquals(activity.getString(R.string.write_order_text), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.orderText)).setText("Фара");
        activity.findViewById(R.id.addAdButton).performClick();
        assertEquals(activity.getString(R.string.ad_cat_id), ShadowToast.getTextOfLatestToast());
        ((Spinner) activity.findViewById(R.id.rubricSpinner)).setSelection(1);
        activity.findViewById(R.id.addAdButton).performClick();
        assertEquals(activity.getString(R.string.set_ad_category), ShadowToast.getTextOfLatestToast());
        ((Spinner) activity.findViewById(R.id.categorySpinner)).setSelection(1);
        activity.findViewById(R.id.addAdButton).performClick();
        assertEquals(activity.getString(R.string.pick_auto_mark), ShadowToast.getTextOfLatestToast());
        // No validation failure may close the form.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void hintShowsUntilDontShowAgainIsTicked() {
        CreateAdActivity first = Robolectric.buildActivity(CreateAdActivity.class).setup().get();
        // The hint dialog appears on every opening until the box is ticked.
        assertTrue(first.writeAutoModelCorrectlyDialog.isShowing());
        first.writeAutoModelCorrectlyDialog.findViewById(R.id.writeAutoModelCorrectlyOkButton).performClick();
        assertFalse(first.writeAutoModelCorrectlyDialog.isShowing());

        CreateAdActivity second = Robolectric.buildActivity(CreateAdActivity.class).setup().get();
        assertTrue(second.writeAutoModelCorrectlyDialog.isShowing());
        ((CheckBox) second.writeAutoModelCorrectlyDialog.findViewById(R.id.dontShowMoreCheckBox)).setChecked(true);
        second.writeAutoModelCorrectlyDialog.findViewById(R.id.writeAutoModelCorrectlyOkButton).performClick();

        // After ticking, a new activity never creates the dialog, so the field stays null; the
        // choice persists across activity instances.
        assertNull(Robolectric.buildActivity(CreateAdActivity.class).setup().get().writeAutoModelCorrectlyDialog);
    }

    @Test
    public void cameraPhotoReachesItsSlotAfterRecreationOrIsReportedWithoutAFolder() throws Exception {
        ActivityController<CreateAdActivity> controller = Robolectric.buildActivity(CreateAdActivity.class).setup();
        CreateAdActivity activity = controller.get();
        addCamera(activity);
        // The app's folder in Pictures can't be made where a link to nowhere stands.
        Path folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                CreateAdActivity.IMAGE_DIRECTORY_NAME).toPath();
        Files.createSymbolicLink(folder, folder.resolveSibling("nowhere"));
        activity.photoPreview2.performClick();
        chooseItem(0);
        // When the image file can't be prepared, the test expects request_failed and no camera
        // activity to be started.
        assertEquals(activity.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Removing the link lets the next attempt create the folder.
        Files.delete(folder);

        activity.photoPreview2.performClick();
        chooseItem(0);
        // The capture request is consumed so it doesn't linger; its result is delivered by hand
        // after recreation.
        shadowOf(activity).getNextStartedActivityForResult();
        write(activity.getImagePath(), image(640, 480));
        // Recreating drops the first instance, so the image path and the target slot must survive
        // in saved state for the result to land in preview 2.
        CreateAdActivity again = controller.recreate().get();
        // The result goes straight to the new instance under REQUEST_TAKE_PHOTO, with no data, as
        // a camera returns it.
        shadowOf(again).callOnActivityResult(CreateAdActivity.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
        AdActivityTest.awaitImageOfWidth(again.photoPreview2, 640);
    }

    @Test
    public void galleryPhotoThatFailsToUploadIsReported() throws Exception {
        CreateAdActivity activity = Robolectric.buildActivity(CreateAdActivity.class).setup().get();
        Drawable placeholder = activity.photoPreview0.getDrawable();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MediaStoreStandIn.path = new File(activity.getCacheDir(), "gallery.png").getPath();
        write(MediaStoreStandIn.path, image(700, 700));
        // The gallery photo is read locally, but with the session ended its upload fails.
        endSession();
        activity.photoPreview0.performClick();
        chooseItem(1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        awaitToast(activity, R.string.request_failed);
        // On failure the progress dialog must be gone and the preview must keep the exact
        // placeholder drawable.
        assertFalse(activity.dialog.isShowing());
        assertSame(placeholder, activity.photoPreview0.getDrawable());
    }
}
