/*
 * Lets the user register for networking, or update an existing registration, with a name, company,
 * position, optional email and optional logo image. In update mode, onCreate fills the form from
 * intent extras. The logo dialog starts the gallery or camera app, and onActivityResult turns the
 * result into photoFileUri plus a preview. Gallery picks go through a background task that shrinks
 * the image and writes it to a cache file. The register button runs checkFields and then a
 * RegisterUserTask, and the activity finishes with RESULT_OK on success; cameraFileUri is kept in
 * the saved state across the camera round trip.
 */
package com.zalsano.nextel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.RegistrationData;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.tasks.RegisterUserTask;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.LFUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.regex.Pattern;

public class NetworkingRegisterActivity extends BaseActivity {

    private EditText etUserName;
    private EditText etCompany;
    private EditText etPosition;
    private EditText etEmail;
    private ImageView image;
    private Button btRegister;
    /**
     * URI of the logo file to upload; null means no logo. It is set from an existing logo in
     * update mode, a finished camera capture or a processed gallery pick, and cleared by
     * clearLogo.
     */
    private Uri photoFileUri;
    /**
     * File the camera app was told to write to; it only becomes photoFileUri once the capture
     * returns RESULT_OK.
     */
    private Uri cameraFileUri;
    
    private static final String CAMERA_DIR = "/dcim/";
	private static final String FOLDER_NAME = "CameraSample";
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
	
    /**
     * Request codes matched in onActivityResult to tell camera and gallery results apart.
     */
    private static final int ACTION_CAPTURE_IMAGE = 3;
    private static final int ACTION_GALLERY_IMAGE = 4;
    
    /**
     * Only the latest gallery job is kept; a new pick cancels the previous one.
     */
    private GetResizedBitmapFromUri mGetImageTask = null;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String title = getIntent().getStringExtra("title");
        // The database is consulted only when the intent carries no title, and the helper is
        // released in finally either way.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
			if(TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(12, dbHelper);
			}
			setTitle(title);
        } finally {
        	if(dbHelper != null)
        		releaseHelperInternal();
        }
        
        
		// In update mode the form is prefilled from extras, the email row is hidden and the button
		// is relabelled; the same flag is passed on to the registration task.
		final boolean update = getIntent().getBooleanExtra("update", false);
		
		etUserName = (EditText) findViewById(R.id.editTextLoginRegister);
		etCompany = (EditText) findViewById(R.id.company);
		etPosition = (EditText) findViewById(R.id.usr_position);
		etEmail = (EditText) findViewById(R.id.editTextEmailRegister);
		image = (ImageView) findViewById(R.id.image);
		
		btRegister = (Button) findViewById(R.id.btnRegisterOk);
		btRegister.setTextColor(getResources().getColor(R.color.black));
		
		TextView user = (TextView) findViewById(R.id.textViewUsername);
        SpannableString s = new SpannableString(user.getText());
        // Colours only the last character of the username label, so the label text must not be
        // empty or the span start becomes -1.
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.networking_red)), s.length()-1, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        user.setText(s);
		
        if(update)
        {
        	updateFields();
        	findViewById(R.id.textViewEmail).setVisibility(View.GONE);
			etEmail.setVisibility(View.GONE);
			btRegister.setText(R.string.networking_register_update);
        }
        
        // Restores the pending capture path if the activity was recreated while the camera app was
        // in front.
        if(savedInstanceState != null)
        	cameraFileUri = savedInstanceState.getParcelable("cameraFileUri");
        
		btRegister.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				sendData(RegistrationData.Type.RAW, update);
			}
		});
		
		image.setOnClickListener(imageClickListener);
		findViewById(R.id.select_image).setOnClickListener(imageClickListener);
    }
	
	/**
	 * Only extras with non-empty text overwrite a field. A logo_id of 0 or more whose image file
	 * exists is reused as photoFileUri, so an update resubmits the current logo unless the user
	 * clears or replaces it.
	 */
	private void updateFields()
	{
		Bundle bndl = getIntent().getExtras();
		if(bndl != null)
		{
			String name = bndl.getString("name");
			String company = bndl.getString("company");
			String position = bndl.getString("position");
			String email = bndl.getString("email");
			int photoId = bndl.getInt("logo_id", -1);
			
			if (!TextUtils.isEmpty(name)) {
				etUserName.setText(name);
			}
			if (!TextUtils.isEmpty(company)) {
				etCompany.setText(company);
			}
			if (!TextUtils.isEmpty(position)) {
				etPosition.setText(position);
			}
			if (!TextUtils.isEmpty(email)) {
				etEmail.setText(email);
			}
			if(photoId > -1) {
				try {
					File imageFile = ImageUtils.getImageFile(photoId);
					if(imageFile.exists()) {
						photoFileUri = Uri.fromFile(imageFile);
						AsyncImageLoader.displayImage(image, photoId);
				        image.setVisibility(View.VISIBLE);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Does nothing beyond showing field errors if checkFields fails. Fields this form does not
	 * collect are sent as empty strings. On an OK result the activity finishes with RESULT_OK, and
	 * super.onPostExecute runs afterwards in every case.
	 */
	private void sendData(RegistrationData.Type type, boolean update) {
		if(checkFields()) {
			RegistrationData data = new RegistrationData(etUserName.getText().toString());
			data.setCompany(etCompany.getText().toString());
			data.setPosition(etPosition.getText().toString());
			data.setEmail(etEmail.getText().toString());
			data.setType(type);
			data.setLogoUri(photoFileUri);
			data.setFirstName("");
			data.setLastName("");
			data.setNameInsertion("");
			data.setTitle("");
			data.setAddress("");
			data.setPhone("");
			data.setWebSite("");
			data.setSector("");
			data.setExpertise("");
			
			RegisterUserTask task = new RegisterUserTask(this, data, true) {
				@Override
				protected void onPostExecute(RequestResult result) {
					if(result.getStatus() == RequestResult.Status.OK) {
						NetworkingRegisterActivity.this.setResult(RESULT_OK);
						NetworkingRegisterActivity.this.finish();
					}
					super.onPostExecute(result);
				}
			};
			task.setUpdate(update);
			task.execute();
		}
	}
	
	/**
	 * Checks fields in a fixed order and flags only the first failure. The name must be 1 to 100
	 * chars, the company up to 200, the position up to 100, and the email either empty or matching
	 * the pattern and up to 100. A logo URI whose file has vanished is cleared with a toast and
	 * fails the check, so a second tap submits without it.
	 */
	private boolean checkFields() {
		boolean ok = false;
		if (etUserName.getText().length() == 0 || etUserName.getText().length() > 100) {
			etUserName.setError(getString(R.string.invalid_field_username));
			
		} else if(etCompany.getText().length() > 200) {
			etCompany.setError(getString(R.string.invalid_field_company));
			
		} else if(etPosition.getText().length() > 100) {
			etPosition.setError(getString(R.string.invalid_field_position));
			
		} else {
			Pattern rfc2822 = Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");
			// An empty email skips the pattern. The pattern is compiled without flags, so its
			// letter ranges match lowercase letters only.
			if(etEmail.getText().length() > 0 && !rfc2822.matcher(etEmail.getText()).matches()) {
				etEmail.setError(getString(R.string.email_invalid_format));
				
			} else if(etEmail.getText().length() > 100) {
				etEmail.setError(getString(R.string.email_invalid_length));
				
			} else {
				if(photoFileUri != null) {
					File image = new File(photoFileUri.getPath());
					if(!image.exists()) {
						clearLogo();
						showToast(R.string.error_sending_logo);
						return false;
					}
				}
				ok = true;
			}
		}
		
		return ok;
	}
	
	/**
	 * Builds the item list from what applies: gallery always first, then camera if the device has
	 * one, then clear if a logo is set. With both a camera and a logo the items are gallery,
	 * camera, clear; with no camera, index 1 is clear instead.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final boolean isCameraAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
			boolean isImageNotEmpty = photoFileUri != null;
			
			String galleryTitle = getString(R.string.logo_gallery_string);
			String cameraTitle = getString(R.string.logo_camera_string);
			String clearTitle = getString(R.string.logo_clear_string);
			
			int buttonsCount = 1;
			if(isCameraAvailable)
				buttonsCount ++;
			if(isImageNotEmpty)
				buttonsCount ++;
			
			final boolean hasImage = isImageNotEmpty;
			String[] buttons = new String[buttonsCount];
			buttons[0] = galleryTitle;
			if(isCameraAvailable) {
				buttons[1] = cameraTitle;
				if(isImageNotEmpty) {
					buttons[2] = clearTitle;
				}
			} else {
				if(isImageNotEmpty)
					buttons[1] = clearTitle;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(NetworkingRegisterActivity.this);
		    builder.setTitle(R.string.logo_source_select_text);
		    builder.setItems(buttons, new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		// Indexes follow the array built above, so case 1 checks the camera flag to
		    		// know whether it is the camera item or the clear item.
		    		switch (which) {
					case 0:
						startGalleryIntent();
						break;
					case 1:
						if(isCameraAvailable) {
							startCameraIntent();
						} else {
							if(hasImage)
								clearLogo();
						}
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
	
	/**
	 * The picker's result arrives in onActivityResult as a URI that GetResizedBitmapFromUri
	 * decodes.
	 */
	private void startGalleryIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, ACTION_GALLERY_IMAGE);
	}
	
	private void startCameraIntent() {
		// createTempFile inserts its own unique characters between this prefix and the suffix,
		// giving names like IMG_<stamp>_<digits>.jpg.
		String timeStamp = DateUtils.NETWORKING_REGISTER.format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File albumFile;
	        // Releases before Froyo lack the public pictures directory call, so the album path is
	        // built by hand there.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
	            albumFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
	        else
	            albumFile = new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + FOLDER_NAME);
	        
	        // Goes on if the folder was just created or already existed.
	        if(albumFile == null || albumFile.mkdirs() || albumFile.exists()) {
	        	File imageFile;
	            String mCurrentPhotoPath;
	        	try {
	        		imageFile = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumFile);
	        		mCurrentPhotoPath = imageFile.getAbsolutePath();
				} catch (IOException e) {
					e.printStackTrace();
					showToast(R.string.unknown_error);
					return;
				}
	            
	        	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
	        	// Stored as a bare path with no scheme; getPath on it later returns that same path
	        	// for the File.
	        	cameraFileUri = Uri.parse(mCurrentPhotoPath);
	        	startActivityForResult(cameraIntent, ACTION_CAPTURE_IMAGE);
	        } else {
	        	showToast(R.string.unknown_error);
	        }
		} else {
			showToast(R.string.sdcard_error);
		}
	}
	
	/**
	 * Keeps cameraFileUri across recreation, since the capture can outlast this activity instance.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraFileUri", cameraFileUri);
	}
	
	/**
	 * Also the failure path for gallery decoding and for a logo file that no longer exists.
	 */
	private void clearLogo() {
		image.setImageBitmap(null);
		image.setVisibility(View.GONE);
		photoFileUri = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Depends on cameraFileUri set in startCameraIntent. A cancelled capture clears the logo
		// only when none was picked before.
		case ACTION_CAPTURE_IMAGE:
			Log.i("IMAGE_OK", String.valueOf(cameraFileUri));
			if (resultCode == RESULT_OK && cameraFileUri != null) {
				photoFileUri = cameraFileUri;
				Log.i("IMAGE_OK", photoFileUri.toString());
				
				// Only the preview is scaled; photoFileUri still points at the full-size capture
				// that gets uploaded.
				File picture = new File(photoFileUri.getPath());
				ImageUtils.ScaledImage scaled = ImageUtils.getScaledImage(picture, 150, 150);
				image.setImageBitmap(scaled.getScaledBitmap());
				image.setVisibility(View.VISIBLE);
				
			} else if (photoFileUri == null) {
				clearLogo();
			}
			break;
			
		case ACTION_GALLERY_IMAGE:
			if (resultCode == RESULT_OK) {
				// data is only read on RESULT_OK, when the picker has returned a URI.
				Uri uri = data.getData();
				if(mGetImageTask != null)
		        	mGetImageTask.cancel(true);
				// 150 is the target width used both for sampling and for the final resize.
				mGetImageTask = new GetResizedBitmapFromUri(this, 150, uri);
				mGetImageTask.execute();
			}
			break;
		}
	}
	
	/**
	 * Runs under a progress dialog the user cannot dismiss, from construction until onPostExecute
	 * or cancellation. doInBackground reads the image twice, first for its bounds and then to
	 * decode it at a sample size. It resizes the result to maxWidth, saves it as photo.png in the
	 * external cache and hands back the file URI.
	 */
	private class GetResizedBitmapFromUri extends AsyncTask<Void, Void, Void> {
		
		private Context context;
		private int maxWidth;
		private Uri uri;
		private Bitmap bt = null;
		private Uri resultUri = null;
		private ProgressDialog dialog;
		
		public GetResizedBitmapFromUri(Context c, int maxWidth, Uri uri) {
			context = c;
			this.maxWidth = maxWidth;
			this.uri = uri;
			
			// The dialog is shown in the constructor, so the task has to be created on the UI
			// thread.
			dialog = new ProgressDialog(context);
			dialog.setCancelable(false);
			dialog.setMessage(context.getResources().getString(R.string.splash_text));
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
		    // The first pass decodes only the dimensions and allocates no pixels; the stream is
		    // reopened afterwards because this decode consumed it.
		    opts.inJustDecodeBounds = true;
		    try {
		    	
		    	InputStream zoomInputStream = getSourceStream(context, uri);
		    	try {
		    		BitmapFactory.decodeStream(zoomInputStream, null, opts);
		    	} finally {
		    		zoomInputStream.close();
		    	}
		    	
				float width = opts.outWidth;
			    opts.inJustDecodeBounds = false;
		    	opts.inSampleSize = 1;
		        // Doubles the sample size while the image would still be over twice maxWidth.
		        // Example: width 1000 and maxWidth 150 give 300<1000 so 2, then 600<1000 so 4,
		        // then 1200 stops, so the decode is about 250 wide.
		        while (opts.inSampleSize*2*maxWidth < width) {
		        	opts.inSampleSize *= 2;
		        }
		        
		    	zoomInputStream = getSourceStream(context, uri);
		    	try {
		    		bt = BitmapFactory.decodeStream(zoomInputStream, null, opts);
		    		// Rescales to exactly maxWidth wide when the decode is taller than maxWidth or
		    		// narrower than it; e.g. 250x188 becomes 150x112. A wide, short decode such as
		    		// 250x100 is kept as decoded.
		    		if(bt != null && (bt.getHeight() > maxWidth
				    	|| bt.getWidth() < maxWidth)) {
				    	bt = getResizedBitmap(bt, maxWidth);
				    }
				} catch (OutOfMemoryError e) {
	        		e.printStackTrace();
	        	} finally {
		    		zoomInputStream.close();
		    	}
			} catch (IOException e) {
				e.printStackTrace();
			}
		    
		    // Uses one fixed name, so each pick overwrites the previously cached logo.
		    File filePhoto = new File(getExternalCacheDir(), "photo.png");
		    try {
		    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    	if(!bt.compress(Bitmap.CompressFormat.PNG, 0, bos))
		    		throw new IOException("compress failed");
		    	byte[] bitmapData = bos.toByteArray();
		    	
		    	InputStream is = new ByteArrayInputStream(bitmapData);
		    	int size = is.available();
		    	byte[] buffer = new byte[size];
		    	is.read(buffer);
		    	is.close();
		    	
		    	FileOutputStream fos = new FileOutputStream(filePhoto);
		    	try {
		    		fos.write(buffer);
		    	} finally {
		    		fos.close();
		    	}
		    } catch(Exception e) {
		    	e.printStackTrace();
		    	bt = null;
		    	return null;
		    }
		    
		    // Handed to photoFileUri in onPostExecute, on the UI thread.
		    resultUri = Uri.parse("file:///" + filePhoto.getAbsolutePath());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Clears the logo both when the task was cancelled and when no bitmap was produced.
			if(isCancelled() || bt == null) {
				cancel();
			} else {
				photoFileUri = resultUri;
				image.setImageBitmap(bt);
				image.setVisibility(View.VISIBLE);
			}
			dialog.dismiss();
		}
		
		@Override
		protected void onCancelled() {
			cancel();
		}
		
		/**
		 * Shared by both failure paths: it drops the bitmap, clears the logo and closes the
		 * dialog.
		 */
		protected void cancel() {
			super.onCancelled();
			bt = null;
			clearLogo();
			dialog.dismiss();
		}
	}
	
	/**
	 * From KitKat on, opens a read descriptor through the content resolver and wraps it so that
	 * closing the stream also closes the descriptor. Earlier releases cast the resolver's stream
	 * to FileInputStream.
	 */
	private FileInputStream getSourceStream(Context context, Uri uri) throws FileNotFoundException {
	    FileInputStream fis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            fis = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        } else {
            fis = (FileInputStream) context.getContentResolver().openInputStream(uri);
        }

        return fis;
	}
	
	/**
	 * Scales both axes by newWidth/width, keeping the aspect ratio. newHeight is computed in
	 * integer maths only to catch a zero result: 300x1 scaled to 150 gives 0, and the bitmap is
	 * then returned unscaled.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
		if(bm == null)
            return null;
		
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    int newHeight = height*newWidth/width;
	    float scale = ((float) newWidth) / width;
	    Matrix matrix = new Matrix();
	    matrix.postScale(scale, scale);
	    
	    if(newHeight == 0 || newWidth == 0)
            return bm;
	    
	    return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}
	
	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	private void showToast(final int message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(NetworkingRegisterActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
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
		return R.layout.networking_register;
	}
}
