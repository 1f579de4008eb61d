/*
 * Shows a form for registering, or in update mode editing, a private networking profile with name,
 * company, position, email and an optional logo image. The logo comes either from the gallery or
 * from the camera. A gallery pick is decoded on a background task, shrunk to a 150-pixel width and
 * written as a PNG into the external cache. A camera shot lands in a temp JPEG whose path survives
 * activity recreation. photoFileUri always names the chosen logo file, and sendData hands it to
 * RegisterUserPrivateTask once checkFields accepts the inputs.
 */
package com.zalsano.nextel.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.RegistrationData;
import com.zalsano.nextel.models.RegistrationData.Type;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.tasks.RegisterUserPrivateTask;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.CustomProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class NetworkingRegisterPrivateActivity extends BaseActivity {

    private EditText etUserName;
    private EditText etCompany;
    private EditText etPosition;
    private EditText etEmail;

    private ImageView image;
    private Button btRegister;

    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    private static final String CAMERA_DIR = "/dcim/";
    private static final String FOLDER_NAME = "CameraSample";

    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private static final int ACTION_CAPTURE_IMAGE = 3;
    private static final int ACTION_GALLERY_IMAGE = 4;

    /**
     * File URI of the logo that will be uploaded; null means no logo, and the image picker only
     * offers its clear option when this is set.
     */
    private Uri photoFileUri;
    /**
     * Target of the pending camera capture, kept apart from photoFileUri so a cancelled capture
     * does not replace an earlier logo.
     */
    private Uri cameraFileUri;

    /**
     * Loads a picked image off the UI thread, scales it down to maxWidth and stores it as a PNG;
     * only a non-null resultUri makes the result become the current logo.
     */
    private class GetResizedBitmapFromUri extends AsyncTask<Void, Void, Void> {

        private CustomProgressDialog progress;
        private Context context;
        private int maxWidth;
        private Uri uri;
        private Bitmap bt = null;
        private Uri resultUri = null;

        public GetResizedBitmapFromUri(Context c, int maxWidth, Uri uri) {
            this.context = c;
            this.maxWidth = maxWidth;
            this.uri = uri;
            progress = new CustomProgressDialog(this.context);
            progress.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Decode image size
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth/outHeight without allocating pixels, so the sample
            // size can be chosen before the real decode.
            opts.inJustDecodeBounds = true;
            try {
                // This stream is consumed by the bounds pass, which is why a fresh one is opened
                // for the second decode.
                InputStream stream = getSourceStream(this.context, uri);
                try {
                    BitmapFactory.decodeStream(stream, null, opts);
                } finally {
                    stream.close();
                }

                float width = opts.outWidth;

                // Decode with inSampleSize
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = 1;

                // Doubles the sample size while halving once more would still leave the width
                // above maxWidth; for width 1000 and maxWidth 150 it goes 1, 2, 4 and stops
                // because 4*2*150 = 1200 is not below 1000, so about 250 pixels are decoded.
                while (opts.inSampleSize * 2 * maxWidth < width) {
                    opts.inSampleSize *= 2;
                }

                // Decode bitmap with inSampleSize set
                stream = getSourceStream(this.context, uri);
                try {
                    bt = BitmapFactory.decodeStream(stream, null, opts);
                    // Sampling only divides by powers of two, so this exact rescale brings the
                    // width to maxWidth, keeping the aspect ratio; for 250x188 it yields 150x112.
                    if (bt != null && ((bt.getHeight() > maxWidth) || (bt.getWidth() < maxWidth))) {
                        bt = getResizedBitmap(bt, maxWidth);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } finally {
                    stream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Every gallery pick writes the same cache file, replacing the previous one.
            File filePhoto = new File(getExternalCacheDir(), "photo.png");

            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect here.
                bt.compress(CompressFormat.PNG, 0, bos);
                byte[] bitmapData = bos.toByteArray();
                InputStream is = new ByteArrayInputStream(bitmapData);

                // For a ByteArrayInputStream available() is the full remaining length, so the
                // buffer receives the whole encoded image.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                FileOutputStream fos = new FileOutputStream(filePhoto);
                fos.write(buffer);
                fos.close();
                resultUri = Uri.parse("file:///" + filePhoto.getAbsolutePath());
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no file written, the task takes the cancel path, which clears any shown logo
            // instead of keeping a stale one.
            if (isCancelled() || resultUri == null) {
                this.cancel();
            } else {
                photoFileUri = resultUri;
                image.setImageBitmap(bt);
                image.setVisibility(View.VISIBLE);
            }
            progress.dismiss();
        }

        @Override
        protected void onCancelled() {
            this.cancel();
        }

        protected void cancel() {
            super.onCancelled();
            bt = null;
            clearLogo();
            progress.dismiss();
        }
    }

    /**
     * The gallery load in progress, if any; a newer pick cancels it so only the latest choice
     * reaches the view.
     */
    private GetResizedBitmapFromUri mGetImageTask = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera target, because the activity can be destroyed while the camera app
        // is in front and the result must still find the file.
        if (savedInstanceState != null) {
            cameraFileUri = savedInstanceState.getParcelable("camera_file_uri");
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String title = getIntent().getStringExtra("title");

        // The helper is only used to look up a default title and is released right away in the
        // finally block.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if(TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(12, helper);
            }
            setTitle(title);
        } finally {
            if(helper != null) {
                releaseHelperInternal();
            }
        }

        // Update mode edits an existing profile: fields come from extras, the email field is
        // hidden and a change-password button is shown.
        final boolean update = getIntent().getBooleanExtra("update", false);

        etUserName = (EditText) findViewById(R.id.editTextLoginRegister);
        etCompany = (EditText) findViewById(R.id.company);
        etPosition = (EditText) findViewById(R.id.usr_position);
        etEmail = (EditText) findViewById(R.id.editTextEmailRegister);

        image = (ImageView) findViewById(R.id.image);
        btRegister = (Button) findViewById(R.id.btnRegisterOk);
        btRegister.setTransformationMethod(null);
        btRegister.setTypeface(Typeface.DEFAULT);
        TextView userTV = (TextView) findViewById(R.id.textViewUsername);
        SpannableString s = new SpannableString(userTV.getText());
        // Colours only the last character of the username label, so the label must be non-empty.
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.networking_red)), s.length() - 1,
                  s.length(), 17);
        userTV.setText(s);

        if(update) {
            updateFields();
            findViewById(R.id.textViewEmail).setVisibility(View.GONE);
            etEmail.setVisibility(View.GONE);
            btRegister.setText(R.string.networking_register_save);
            final Button changePassword = (Button) findViewById(R.id.change_password);
            changePassword.setTransformationMethod(null);
            changePassword.setTypeface(Typeface.DEFAULT);
            changePassword.setVisibility(View.VISIBLE);
            changePassword.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes on the same title extra so the password screen shows the caller's
                    // title rather than the database default.
                    startActivity(new Intent(NetworkingRegisterPrivateActivity.this, NetworkingChangePasswordActivity.class)
                                  .putExtra("title", getIntent().getStringExtra("title")));
                }
            });
        }


        btRegister.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                sendData(Type.RAW);
            }

        });

        image.setOnClickListener(imageClickListener);
        findViewById(R.id.select_image).setOnClickListener(imageClickListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("camera_file_uri", cameraFileUri);
    }

    /**
     * Fills only fields whose extras are non-empty; a logo_id of -1 or less, or a missing image
     * file, leaves the logo unset.
     */
    private void updateFields() {
        Bundle b = getIntent().getExtras();
        if(b != null) {
            String name = b.getString("name");
            String company = b.getString("company");
            String position = b.getString("position");
            int photoId = b.getInt("logo_id", -1);

            if(!TextUtils.isEmpty(name)) {
                etUserName.setText(name);
            }
            if(!TextUtils.isEmpty(company)) {
                etCompany.setText(company);
            }
            if(!TextUtils.isEmpty(position)) {
                etPosition.setText(position);
            }
            if(photoId > -1) {
                try {
                    File imageFile = ImageUtils.getImageFile(photoId);
                    if(imageFile.exists()) {
                        // Pointing photoFileUri at the existing file lets a save without a new
                        // pick resend the current logo.
                        photoFileUri = Uri.fromFile(imageFile);
                        AsyncImageLoader.displayImage(image, photoId);
                        image.setVisibility(View.VISIBLE);
                    }
                }catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends nothing when validation fails; checkFields has already marked the offending field.
     */
    private void sendData(Type type) {
        if (checkFields() == true) {
            RegistrationData data = new RegistrationData();
            data.setType(type);
            data.setLogoUri(photoFileUri);
            RegisterUserPrivateTask task = new RegisterUserPrivateTask(this, data, true) {
                @Override
                protected void onPostExecute(RequestResult result) {
                    // Success reports RESULT_OK to the caller and closes the screen; any other
                    // status stays on the form with a toast.
                    if(result.getStatus() == RequestResult.Status.OK) {
                        NetworkingRegisterPrivateActivity.this.setResult(RESULT_OK);
                        NetworkingRegisterPrivateActivity.this.finish();
                    } else {
                        Toast.makeText(NetworkingRegisterPrivateActivity.this, R.string.error_sending_logo, Toast.LENGTH_LONG).show();
                    }
                    // Called after this screen's own handling, so the base task's post-processing
                    // still runs.
                    super.onPostExecute(result);
                }
            };
            task.execute();
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so at most one field gets an
     * error per press; true means the form can be sent.
     */
    private boolean checkFields() {
        boolean ret = false;

        // The username is required with 1 to 100 characters; company (up to 200) and position (up
        // to 100) may be empty.
        if (etUserName.getText().length() == 0 || etUserName.getText().length() > 100) {
            etUserName.setError(getString(R.string.invalid_field_username));
        } else if(etCompany.getText().length() > 200) {
            etCompany.setError(getString(R.string.invalid_field_company));
        } else if(etPosition.getText().length() > 100) {
            etPosition.setError(getString(R.string.invalid_field_position));
        } else {

            // Check for a valid email address.
            Pattern rfc2822 = Pattern
                    .compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

            // An empty email passes, so the email is optional; a non-empty one must match the
            // pattern and be at most 100 characters.
            if (etEmail.getText().length() > 0
                    && !rfc2822.matcher(etEmail.getText()).matches()) {
                etEmail.setError(getString(R.string.email_invalid_format));
            } else if(etEmail.getText().length() > 100) {
                etEmail.setError(getString(R.string.email_invalid_length));
            } else {

                // Check for file avatar
                if (photoFileUri != null) {
                    File image = new File(photoFileUri.getPath());

                    // A logo file that disappeared since it was picked is dropped and sending is
                    // refused, so the next press goes through without a logo.
                    if (!image.exists()) {
                        clearLogo();
                        showToast(R.string.error_sending_logo);
                    } else {
                        ret = true;
                    }
                } else {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * The picked item's content URI comes back in onActivityResult under ACTION_GALLERY_IMAGE.
     */
    private void startGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, ACTION_GALLERY_IMAGE);
    }

    private void startCameraIntent() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());
        // The name is IMG_ plus a yyyyMMdd_HHmmss stamp and an underscore; createTempFile then
        // appends a unique part and the .jpg suffix.
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        String state = Environment.getExternalStorageState();

        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            showToast(R.string.sdcard_error);
            return;
        }

        File albumF;
        if(VERSION.SDK_INT >= VERSION_CODES.FROYO) {
            albumF = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), FOLDER_NAME);
        } else {
            albumF = new File(Environment.getExternalStorageDirectory()
                    + CAMERA_DIR + FOLDER_NAME);
        }
        // mkdirs returns false both when the folder already exists and when creation fails, so
        // exists() tells the two apart.
        if (!albumF.mkdirs()) {
            if (!albumF.exists()) {
                showToast(R.string.unknown_error);
                return;
            }
        }

        File imageF;
        String mCurrentPhotoPath;
        try {
            imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX,
                    albumF);
            mCurrentPhotoPath = imageF.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            showToast(R.string.unknown_error);
            return;
        }

        Intent startCamera = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        startCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageF));
        // Parsing a bare absolute path gives a URI whose getPath() is that path, which is how the
        // result handler and checkFields turn it back into a File.
        cameraFileUri = Uri.parse(mCurrentPhotoPath);

        startActivityForResult(startCamera, ACTION_CAPTURE_IMAGE);
    }

    private void clearLogo() {
        image.setImageBitmap(null);
        image.setVisibility(View.GONE);
        photoFileUri = null;
    }

    /**
     * Builds the picker menu from the current state: gallery is always item 0, camera follows when
     * the device has one, and clear comes last when a logo is set.
     */
    private OnClickListener imageClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean isCameraAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            boolean hasImage = photoFileUri != null ? true : false;

            final String galleryTitle = getString(R.string.logo_gallery_string);
            final String cameraTitle = getString(R.string.logo_camera_string);
            final String clearTitle = getString(R.string.logo_clear_string);

            int buttonsCount = 1;
            if(isCameraAvailable) {
                buttonsCount++;
            }
            if(hasImage) {
                buttonsCount++;
            }

            // Holds one to three entries; with no camera and a logo set it is [gallery, clear], so
            // item 1 means clear.
            String[] buttons = new String[buttonsCount];

            buttons[0] = galleryTitle;
            if(isCameraAvailable) {
                buttons[1] = cameraTitle;
                if(hasImage) {
                    buttons[2] = clearTitle;
                }
            } else if(hasImage) {
                buttons[1] = clearTitle;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(NetworkingRegisterPrivateActivity.this);
            builder.setTitle(R.string.logo_source_select_text);
            builder.setItems(buttons, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch(which) {
                    case 0:
                        startGalleryIntent();
                        break;
                    case 1:
                        // Item 1 is ambiguous, so the same two flags used to build the list decide
                        // whether it starts the camera or clears the logo.
                        if(isCameraAvailable)
                            startCameraIntent();
                        else if(hasImage)
                            clearLogo();
                        break;
                    case 2:
                        clearLogo();
                        break;
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        // Results with other request codes are ignored.
        switch (requestCode) {
        case ACTION_CAPTURE_IMAGE:
            Log.i("IMAGE_OK", String.valueOf(cameraFileUri));
            // On a failed or cancelled capture an existing logo is kept; only when none was set is
            // the view cleared.
            if (resultCode == RESULT_OK && cameraFileUri != null) {
                photoFileUri = cameraFileUri;
                Log.i("IMAGE_OK", photoFileUri.toString());
                File picture = new File(photoFileUri.getPath());
                // Shows a 150x150-bounded preview while the full camera file stays the upload
                // source.
                ImageUtils.ScaledImage scaled = ImageUtils.getScaledImage(picture, 150, 150);
                image.setImageBitmap(scaled.getScaledBitmap());
                image.setVisibility(View.VISIBLE);
            } else if (photoFileUri == null) {
                clearLogo();
            }
            break;
        case ACTION_GALLERY_IMAGE:
            if (resultCode == RESULT_OK) {
                Uri uri = imageReturnedIntent.getData();
                // Cancelling the earlier task routes it to onCancelled, which clears the view
                // before the new load finishes.
                if(mGetImageTask != null) {
                    mGetImageTask.cancel(true);
                }
                mGetImageTask = new GetResizedBitmapFromUri(this, 150, uri);
                mGetImageTask.execute();
            }
            break;
        }
    }

    /**
     * From API 19 the stream wraps a read-only file descriptor that is closed together with the
     * stream; older versions cast the resolver's input stream to FileInputStream.
     */
    private FileInputStream getSourceStream(Context context, Uri uri) throws FileNotFoundException {
        FileInputStream stream;
        if (Build.VERSION.SDK_INT >= 19) {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            stream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        } else {
            stream = (FileInputStream) context.getContentResolver().openInputStream(uri);
        }
        return stream;
    }

    /**
     * Scales uniformly so the width becomes newWidth; height is newWidth*height/width, and when
     * that rounds to 0 the bitmap is returned unchanged. A null input gives null.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        Bitmap resizedBitmap = null;
        if (bm != null) {
            int width = bm.getWidth();
            int height = bm.getHeight();
            int newHeight = (height * newWidth) / width;
            float scaleWidth = ((float) newWidth) / width;
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleWidth);
            if ((newHeight == 0) || (newWidth == 0)) {
                return bm;
            }
            resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        }
        return resizedBitmap;
    }

    /**
     * Posting to the UI thread lets this be called from any thread.
     */
    private void showToast(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NetworkingRegisterPrivateActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fixed answers to the base activity: not a details screen, action bar kept visible, no top
     * image for its animation, cross navigation prohibited, and the layout to inflate.
     */
    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.networking_register_private;
    }

}
