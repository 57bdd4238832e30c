package com.cyvato.android.avatar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;
import com.cyvato.android.R;

import java.io.File;
import java.io.FileOutputStream;

public class CropperActivity extends Activity {

	final static int DEFAULT_ASPECT_RATIO = 10;
	final static int ROTATE_NINETY_DEGREES = 90;
	final static String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	final static String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";

	int mAspectRatioX = DEFAULT_ASPECT_RATIO;
	int mAspectRatioY = DEFAULT_ASPECT_RATIO;

	ProgressDialog waitDialog;
	Button cropBtn;
	CropImageView civ;
	Uri source;
	Bitmap sourceImage;
	Bitmap croppedImage;
	
	String tag = "CropperActivity";
	private String TEMP_LOCATION;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropper_activity);
		
		findview();
		setlistener();
		TEMP_LOCATION = getIntent().getExtras().getString("temp");
		
		// Load the source image into the cropper
        try{
        	source = getIntent().getData();
        	// A failure to read the image is only logged, so the activity stays open with no
        	// bitmap in the cropper.
        	sourceImage = MediaStore.Images.Media.getBitmap(getContentResolver(), source);
    		civ.setImageBitmap(sourceImage);
        }catch(Exception e){
        	Log.w(tag , "get bundle failed, " + e.getMessage());
        }
		
		init();
	}	
	
	private void findview() {
		cropBtn 	= (Button)		findViewById(R.id.cropBtn);
		civ			= (CropImageView)findViewById(R.id.CropImageView);
	}
	
	private void setlistener(){
		cropBtn.setOnClickListener(cropBtnClick);
	}

	private void init(){
		civ.setFixedAspectRatio(true);
		civ.setGuidelines(0);
	}
	
	private void crop(){
		CropAndSave task = new CropAndSave();
		// Runs the crop on the shared thread pool, off the UI thread; doInBackground never reads
		// the empty-string argument.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	private View.OnClickListener cropBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			crop();
		}
	};

	private void back(boolean result){
		Intent intent = new Intent();
		if(result){
			intent.setData(Uri.parse("file://" + TEMP_LOCATION));
			setResult(RESULT_OK, intent);
			finish();
		}else{
			// No setResult here, so the caller receives the activity's default result.
			finish();
		}
	}
	
	/**
	 * Asynchronizing data to memory and save
	 */
	class CropAndSave extends AsyncTask<String, String, String>{
	    
    	/**
    	 * @see android.os.AsyncTask#onPreExecute()
    	 */
    	@Override
		protected void onPreExecute() {
    		waitDialog = ProgressDialog.show(CropperActivity.this, "", "裁切中...");
		}
    	
		/**
		 * @see android.os.AsyncTask#doInBackground(arg0)
		 */
		@Override
		protected String doInBackground(String... arg) {
			croppedImage = civ.getCroppedImage();
			
			File file = new File(TEMP_LOCATION);
		     
		    FileOutputStream out = null;
		    try {
		    	out = new FileOutputStream(file);
		        // Every crop is redrawn into a fixed 400×400 canvas before compression, whatever
		        // its own pixel size.
		        Bitmap scaleImage = scaling (croppedImage, 400, 400);
		        scaleImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
		        out.flush();
		        out.close();
		    } catch (Exception e) {
		       Log.w(tag , "bitmap output failed, " + e.getMessage());
		       // Any non-null return makes onPostExecute report failure through back(false).
		       return "failed";
		    } finally {
		    	if (out != null) {
		    		try { out.close(); } catch (Exception ignored) {}
		    	}
		    }
		   
			return null;
		}
		
		/**
		 * @see android.os.AsyncTask#onPostExecute(result)
		 */
		@Override
        public void onPostExecute(String result) {
        	if(waitDialog != null && waitDialog.isShowing()){
        		waitDialog.dismiss();
			}
        	// Reports RESULT_OK with the temp path only when doInBackground wrote the file
        	// (it returns null on success).
        	back(result == null);
        }
	}
	
	/**
	 * Fits bm to the width x and centres it vertically in a new x-by-y ARGB bitmap. For a 200×100
	 * crop into 400×400, scale is 2 and the drawn height is 200, so yTranslation is (400 − 200) /
	 * 2 = 100. The image then covers rows 100 to 300. A crop taller than it is wide gets a
	 * negative offset and is clipped at top and bottom.
	 */
	private Bitmap scaling (Bitmap bm, int x, int y) 
	{
	    Bitmap background = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);

	    float originalWidth = bm.getWidth();
	    float originalHeight = bm.getHeight();

	    Canvas canvas = new Canvas(background);

	    float scale = x / originalWidth;

	    float xTranslation = 0.0f;
	    float yTranslation = (y - originalHeight * scale) / 2.0f;

	    Matrix transformation = new Matrix();
	    transformation.postTranslate(xTranslation, yTranslation);
	    // Adding preScale after postTranslate gives translate·scale, so each point is scaled first
	    // and then shifted by output-pixel offsets.
	    transformation.preScale(scale, scale);

	    Paint paint = new Paint();
	    paint.setFilterBitmap(true);

	    canvas.drawBitmap(bm, transformation, paint);
	    
	    return background;
	}

}
