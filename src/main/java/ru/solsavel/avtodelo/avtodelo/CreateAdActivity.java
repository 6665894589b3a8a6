/*
 * Lets the signed-in user compose an ad from three spinners, three text fields and up to three
 * photos, and save it to Parse as an "Order" object. A tap on a preview stores its slot in
 * photoUploadFlag and calls selectImage, which starts the camera or the gallery. onActivityResult
 * then decodes the returned file into bm at reduced size, compresses it to JPEG and uploads it as
 * that slot's ParseFile. onAddAdButtonClicked checks the choices and copies them, with any filled
 * photo slots, into a new Order that it saves.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CreateAdActivity extends AppCompatActivity {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Position chosen in the rubric spinner. It is -1 until the spinner's listener runs, and 0
     * means the prompt row. It is saved to the order minus one, so the first real rubric is stored
     * as 0.
     */
    int adCatId = -1;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera shot.
     */
    static final int SELECT_FILE = 0;
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Subfolder of the public Pictures directory where camera shots are written.
     */
    static final String IMAGE_DIRECTORY_NAME = "AvtoDelo";
    /**
     * File URI handed to the camera as EXTRA_OUTPUT; the shot is read from that location, not from
     * the result intent.
     */
    Uri fileUri;
    /**
     * Filesystem path of fileUri, read back after the camera returns. It is written in
     * onSaveInstanceState, so it survives the activity being recreated while the camera runs.
     */
    private String imgPath;
    int rubricId;
    Intent oldIntent;
    /**
     * Uploaded photos for slots 0 to 2. Each stays null until an image for that slot is decoded,
     * and only non-null ones are attached to the order.
     */
    ParseFile photoFile0;
    ParseFile photoFile1;
    ParseFile photoFile2;

    ParseUser currentUser;
    ParseObject newOrder;
    EditText orderText;
    EditText note;
    EditText price;
    Button addAdButton;
    ImageView photoPreview0;
    ImageView photoPreview1;
    ImageView photoPreview2;


    ProgressDialog dialog;
    /**
     * Category spinner position. 0 is the prompt row, and unlike the rubric and make it is stored
     * unshifted.
     */
    int categoryId = -1;
    /**
     * Make spinner position. It is stored minus one, so the first real entry at position 1 becomes
     * 0.
     */
    int autoMarkId = -1;
    /**
     * Photo slot, 0 to 2, that the next picked image goes to; each preview tap sets it before
     * selectImage.
     */
    int photoUploadFlag = 0;
    /**
     * Navigation drawer, also read by the drawer item handler and onBackPressed.
     */
    Drawer result;
    /**
     * Index 0 of each of these arrays is the spinner's prompt, which is why a position of 0 counts
     * as no choice.
     */
    String[] rubrics = { "Выберите рубрику", "Продаю", "Куплю", "Обмен", "Заказ запчастей из Японии", "Заказ из Владивостока"};
    String[] autoMarks = { "Выберите марку", "Все марки","Российские","Японские","Европейские","Американские","Корейские","Китайские"};
    String[] data = { "Выберите категорию", "Двигатель и навесное оборудование", "Детали кузова",
    "Ходовая часть", "Расходники и комплектующие", "Электрика", "Шины и диски", "Топливная система", "Прочее"};
    /**
     * Smallest side, in pixels, that the downsampled bitmap keeps when the source is large enough;
     * see the scale loop in onActivityResult.
     */
    final int REQUIRED_SIZE = 600;
    /**
     * Last decoded photo, shared between onActivityResult and the upload callback that shows it in
     * a preview.
     */
    Bitmap bm = null;
    Bundle photoPath = new Bundle();
    /**
     * Mirrors the stored dontShowMore preference; true suppresses the warning dialog built in
     * onCreate.
     */
    Boolean dontShowMore = false;
    int appVersion = 0;
    Dialog writeAutoModelCorrectlyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_ad);
        // The camera may outlive this screen; its file and slot come back with the new one.
        if (savedInstanceState != null) {
            imgPath = savedInstanceState.getString("imgPath");
            photoUploadFlag = savedInstanceState.getInt("photoUploadFlag");
        }

        // getPreferences gives a file private to this activity, so the flag is not shared with
        // other screens.
        SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);
        final SharedPreferences.Editor sharedPreferencesEditor = activityPreferences.edit();
        dontShowMore = activityPreferences.getBoolean("dontShowMore", false);

        if (!dontShowMore) {
            writeAutoModelCorrectlyDialog = new Dialog(this);
            writeAutoModelCorrectlyDialog.setContentView(R.layout.dialog_write_auto_model_correctly);
            writeAutoModelCorrectlyDialog.setTitle(R.string.attention);
            Button okButton = (Button) writeAutoModelCorrectlyDialog.findViewById(R.id.writeAutoModelCorrectlyOkButton);
            final CheckBox dontShowMoreCheckBox = (CheckBox) writeAutoModelCorrectlyDialog.findViewById(R.id.dontShowMoreCheckBox);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only OK with the box ticked stores the flag; closing the dialog any other
                    // way means it appears again next time.
                    if (dontShowMoreCheckBox.isChecked()) {
                        dontShowMore = true;
                        sharedPreferencesEditor.putBoolean("dontShowMore", dontShowMore);
                        // commit writes synchronously, so the flag is stored before the dialog
                        // closes.
                        sharedPreferencesEditor.commit();
                    }
                    writeAutoModelCorrectlyDialog.cancel();
                }
            });
            writeAutoModelCorrectlyDialog.setCancelable(true);
            writeAutoModelCorrectlyDialog.show();
        }
        // Kept for the spinner preselection at the end of onCreate.
        oldIntent = getIntent();


        // The header below reads name and username from this user, so a user must be signed in
        // before this screen opens.
        currentUser = ParseUser.getCurrentUser();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        result = new DrawerBuilder().withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withHeader(R.layout.nav_header_main)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.ads).withIdentifier(0).withIcon(R.drawable.ic_receipt_black_24dp),
                        new PrimaryDrawerItem().withName(R.string.search).withIdentifier(1).withIcon(R.drawable.ic_search_black_24dp),
                        new PrimaryDrawerItem().withName(R.string.add_ad).withIdentifier(2).withIcon(R.drawable.ic_note_add_black_24dp),
                        new PrimaryDrawerItem().withName(R.string.my_orders).withIdentifier(3).withIcon(R.drawable.ic_description_black_24dp),
                        new PrimaryDrawerItem().withName(R.string.calls).withIdentifier(4).withIcon(R.mipmap.ic_calls_history),
                        new PrimaryDrawerItem().withName(R.string.favorites).withIdentifier(5).withIcon(R.drawable.ic_star_border_black_24dp),
                        new PrimaryDrawerItem().withName(R.string.logout).withIdentifier(6).withIcon(R.drawable.ic_clear_black_24dp)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Identifiers match those given to the items above. Item 2 is this screen,
                        // so it only closes the drawer.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 0:
                                startActivity(new Intent(CreateAdActivity.this, AdsCategoryPickerActivity.class));
                                break;
                            case 1:
                                startActivity(new Intent(CreateAdActivity.this, SearchActivity.class));
                                break;
                            case 2:
                                result.closeDrawer();
                                break;
                            case 3:
                                startActivity(new Intent(CreateAdActivity.this, MyOrdersActivity.class));
                                break;
                            case 4:
                                startActivity(new Intent(CreateAdActivity.this, CallsHistoryActivity.class));
                                break;
                            case 5:
                                startActivity(new Intent(CreateAdActivity.this, FavoritesActivity.class));
                                break;
                            case 6:
                                // Logout runs in the background while the login screen is started
                                // at once.
                                ParseUser.logOutInBackground();
                                startActivity(new Intent(CreateAdActivity.this, LoginActivity.class));
                                break;
                        }
                        return true;
                    }
                })
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Hides the soft keyboard when the drawer opens, using the window of
                        // whichever view has focus.
                        InputMethodManager inputMethodManager = (InputMethodManager)CreateAdActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(CreateAdActivity.this.getCurrentFocus().getWindowToken(), 0);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }
                })
                .build();

        // The header shows the user's display name and username. onAddAdButtonClicked also stores
        // the username as the client's phone.
        TextView userName = (TextView) result.getHeader().findViewById(R.id.user_name);
        userName.setText(currentUser.getString("name"));
        TextView userNumber = (TextView) result.getHeader().findViewById(R.id.user_number);
        userNumber.setText(currentUser.getString("username"));

        photoPreview0 = (ImageView) findViewById(R.id.photoPreview0);
        photoPreview1 = (ImageView) findViewById(R.id.photoPreview1);
        photoPreview2 = (ImageView) findViewById(R.id.photoPreview2);
        // A first Order object; onAddAdButtonClicked replaces it with a fresh one on each submit.
        newOrder = new ParseObject("Order");
        orderText = (EditText) findViewById(R.id.orderText);
        note = (EditText) findViewById(R.id.note);
        price = (EditText) findViewById(R.id.price);

        ArrayAdapter<String> rubricAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rubrics);
        rubricAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // get reference to spinner
        final Spinner rubricSpinner = (Spinner) findViewById(R.id.rubricSpinner);
        rubricSpinner.setAdapter(rubricAdapter); // set the adapter to provide layout of rows and content
        rubricSpinner.setSelection(0); // set default selection
        // Each spinner listener copies the selected position into its own field, and the field
        // stays -1 until the first callback.
        rubricSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        adCatId = position;
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        adCatId = -1;
                    }
                }
        );
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // get reference to spinner
        final Spinner spinner = (Spinner) findViewById(R.id.categorySpinner);
        spinner.setAdapter(adapter); // set the adapter to provide layout of rows and content
        spinner.setSelection(0); // set default selection
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        categoryId = position;

                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                        categoryId = -1;
                    }
                }
        );

        ArrayAdapter<String> autoMarksAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, autoMarks);
        autoMarksAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // get reference to spinner
        final Spinner autoMarkSpinner = (Spinner) findViewById(R.id.autoMarkSpinner);
        autoMarkSpinner.setAdapter(autoMarksAdapter); // set the adapter to provide layout of rows and content
        autoMarkSpinner.setSelection(0); // set default selection
        autoMarkSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        autoMarkId = position;
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                        autoMarkId = -1;
                    }
                }
        );

        // Each preview records its own slot before opening the picker, so the result lands in the
        // matching photoFile field and preview.
        photoPreview0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoUploadFlag = 0;
                selectImage();
            }
        });

        photoPreview1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoUploadFlag = 1;
                selectImage();
            }
        });

        photoPreview2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoUploadFlag = 2;
                selectImage();
            }
        });
        addAdButton = (Button) findViewById(R.id.addAdButton);

        // When opened from the ads list, the spinners start on the caller's rubric, category and
        // make. The rubric and make extras are shifted up one to skip the prompt rows, the reverse
        // of the minus one applied on save. For example, ADS_CAT 0 selects position 1, which is
        // saved back as adCatId 0.
        if (oldIntent.getIntExtra("IS_ADS_ACTIVITY_PARENT", 0) == 1) {
            rubricSpinner.setSelection(oldIntent.getIntExtra("ADS_CAT", 0) + 1);
            spinner.setSelection(oldIntent.getIntExtra("CATEGORY_ID", 0));
            autoMarkSpinner.setSelection(oldIntent.getIntExtra("AUTOMARK_ID", 0) + 1);
        }
    }

    /**
     * Returns a file URI for a new JPEG in Pictures/AvtoDelo, creating the folder if needed, or
     * null when the folder can't be made. The name is IMG_ plus the time in yyyyMMdd_HHmmss form
     * plus .jpg.
     */
    private static Uri getOutputMediaFileUri() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("DEBUG", "Oops! Failed create " + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        // No file is created here; the camera writes to this location when given it as
        // EXTRA_OUTPUT.
        return Uri.fromFile(mediaFile);
    }

    /**
     * Offers camera, gallery or cancel. The choice is matched by its label text, so the labels in
     * items and in the comparisons below must stay identical.
     */
    private void selectImage() {
        final CharSequence[] items = {"Сфотографировать", "Выбрать из галереи", "Отмена"};
        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAdActivity.this);
        builder.setTitle(R.string.add_photo);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals("Сфотографировать")) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera starts only when some app can handle the capture intent;
                    // otherwise the tap does nothing.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // A null URI means the folder could not be made, and the user sees a
                        // failure toast instead of the camera.
                        fileUri = getOutputMediaFileUri();
                        if (fileUri == null) {
                            Toast.makeText(CreateAdActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        // The path is stored before launch because the result is read from this
                        // file, not from the returned intent.
                        imgPath = fileUri.getPath();
                        photoPath.putParcelable(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }

                } else if (items[item].equals("Выбрать из галереи")) {
                    // The gallery result carries a content URI that onActivityResult turns into a
                    // file path.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Выберите фото"), SELECT_FILE);

                } else if (items[item].equals("Отмена")) {
                    // This dialog is the listener's DialogInterface parameter, not the progress
                    // dialog field.
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Path of the last camera target file, read when the camera returns.
     */
    public String getImagePath() {
        return imgPath;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imgPath", imgPath);
        outState.putInt("photoUploadFlag", photoUploadFlag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData){
        super.onActivityResult(requestCode, resultCode, intentData);


        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO) {
                String selectedImagePath = getImagePath();
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(selectedImagePath, o);
            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Doubles the scale while halving once more still leaves both sides at least
            // REQUIRED_SIZE. For a 4000x3000 photo, scale 1 gives 2000 and 1500, so scale becomes
            // 2. That gives 1000 and 750, so scale becomes 4. Then 500 falls below 600, the loop
            // stops, and the decode is about 1000x750.
            while (true) {
                // A source under 1200 pixels on either side keeps scale 1 and is decoded at full
                // size.
                if (width_tmp / scale / 2 < REQUIRED_SIZE
                        || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }
            // decode with inSampleSize
            o.inSampleSize = scale;
            o.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(selectedImagePath, o);

            } else if (requestCode == SELECT_FILE) {
                // The gallery returns a content URI, and its DATA column gives the file path that
                // BitmapFactory can open.
                Uri selectedImageUri = intentData.getData();
                String[] projection = { MediaStore.MediaColumns.DATA };
                CursorLoader cursorLoader = new CursorLoader(this, selectedImageUri, projection, null, null,
                null);
                Cursor cursor =cursorLoader.loadInBackground();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                // Only the first row of the query is read.
                cursor.moveToFirst();
                String selectedImagePath = cursor.getString(column_index);
                cursor.close();
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(selectedImagePath, o);
            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Same power-of-two loop as in the camera branch, for the gallery file.
            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE
                        || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }
            // decode with inSampleSize
            o.inSampleSize = scale;
            o.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(selectedImagePath, o);
            }
            // A file that is missing or is no image decodes to nothing, and nothing is uploaded.
            if (bm == null) {
                Toast.makeText(getBaseContext(), R.string.request_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // Kept in a field so both the save callback and onDestroy can close it.
            dialog = ProgressDialog.show(CreateAdActivity.this, "",
            "Загрузка. Пожалуйста, подождите...", true);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG quality 90 of 100; these bytes become the ParseFile content.
        bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] data = stream.toByteArray();

        // The slot chosen by the preview tap decides which field and preview receive the upload.
        // The ParseFile is assigned to its field before its upload finishes.
        if (photoUploadFlag == 0) {
            photoFile0 = new ParseFile("photo0.jpg", data);
            photoFile0.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d(TAG, "done ");
                        // The progress dialog is closed in both cases, and the preview updated only
                        // when the upload succeeds; on failure the user is told.
                        dialog.cancel();
                        photoPreview0.setImageBitmap(bm);
                    } else {
                        Log.e(TAG, "done: ", e);
                        dialog.cancel();
                        Toast.makeText(getBaseContext(), R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void done(Integer percentDone) {
                    // Progress percentages are only logged.
                    Log.d(TAG, "done " + percentDone);
                }
            });
        } else if (photoUploadFlag == 1) {
            // Same steps as slot 0, under the name photo1.jpg and shown in photoPreview1.
            photoFile1 = new ParseFile("photo1.jpg", data);
            photoFile1.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d(TAG, "done ");
                        dialog.cancel();
                        photoPreview1.setImageBitmap(bm);
                    } else {
                        Log.e(TAG, "done: ", e);
                        dialog.cancel();
                        Toast.makeText(getBaseContext(), R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void done(Integer percentDone) {
                    Log.d(TAG, "done " + percentDone);
                }
            });
        } else if (photoUploadFlag == 2) {
            // Same steps again for slot 2, under photo2.jpg and shown in photoPreview2.
            photoFile2 = new ParseFile("photo2.jpg", data);
            photoFile2.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d(TAG, "done ");
                        dialog.cancel();
                        photoPreview2.setImageBitmap(bm);
                    } else {
                        Log.e(TAG, "done: ", e);
                        dialog.cancel();
                        Toast.makeText(getBaseContext(), R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void done(Integer percentDone) {
                    Log.d(TAG, "done " + percentDone);
                }
            });
        }

        }
    }

    /**
     * Handles the submit button. Offline it only shows a toast. Online it validates the form,
     * builds a fresh Order from it and saves it in the background.
     */
    public void onAddAdButtonClicked(View view) {
        if (isOnline()) {
        String orderTextString = orderText.getText().toString();

        // 0 in any spinner field is its prompt row, so this needs a real choice in each plus
        // non-empty text. On failure, the branches below report only the first gap, in the order
        // text, rubric, category, make.
        if (adCatId != 0 && categoryId != 0 && autoMarkId != 0 && !orderTextString.equals("")) {
            // Read again here, so the name and phone come from the currently signed-in user.
            currentUser = ParseUser.getCurrentUser();

            // A new object on every submit, so a second tap after a failed save builds the order
            // again from the form.
            newOrder = new ParseObject("Order");
            newOrder.put("categoryId", categoryId);
            // Make and rubric are stored minus one to drop the prompt row; make position 3 is
            // stored as 2.
            newOrder.put("autoMarkId", autoMarkId - 1);
            newOrder.put("clientName", currentUser.getString("name"));
            newOrder.put("clientPhone", currentUser.getString("username"));
            newOrder.put("orderText", orderTextString);
            newOrder.put("note", note.getText().toString());
            // Price is stored as the raw text, not as a number.
            newOrder.put("price", price.getText().toString());
            // withPhoto becomes true if any slot holds a file. The slots map to the keys photo,
            // photo1 and photo2.
            Boolean withPhoto = false;
            if (photoFile0 != null) {
                newOrder.put("photo", photoFile0);
                withPhoto = true;

            }
            if (photoFile1 != null) {
                newOrder.put("photo1", photoFile1);
                withPhoto = true;

            }
            if (photoFile2 != null) {
                newOrder.put("photo2", photoFile2);
                withPhoto = true;
            }
            newOrder.put("withPhoto", withPhoto);
            newOrder.put("adCatId", adCatId - 1);
            // The toast and the screen change wait for the server to confirm the save; a failed
            // save is reported and the form is kept.
            newOrder.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Toast.makeText(getBaseContext(), R.string.order_create, Toast.LENGTH_SHORT).show();
                        // Finishing before opening the orders screen means back from there does
                        // not return to this form.
                        finish();
                        startActivity(new Intent(CreateAdActivity.this, MyOrdersActivity.class));
                    } else {
                        Toast.makeText(getBaseContext(), R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else if (orderTextString.equals("")) {
            Toast.makeText(getBaseContext(), R.string.write_order_text, Toast.LENGTH_SHORT).show();
        } else if (adCatId == 0) {
            Toast.makeText(getBaseContext(), R.string.ad_cat_id, Toast.LENGTH_SHORT).show();
        } else if (categoryId == 0) {
            Toast.makeText(getBaseContext(), R.string.set_ad_category, Toast.LENGTH_SHORT).show();
        } else if (autoMarkId == 0) {
            Toast.makeText(getBaseContext(), R.string.pick_auto_mark, Toast.LENGTH_SHORT).show();
        }
        } else {
            Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when an active network exists and is connected or connecting; it gates the submit in
     * onAddAdButtonClicked.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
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

    @Override
    public void onBackPressed(){
        // Back closes an open drawer first and leaves the screen only when the drawer is shut.
        if (result != null && result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
