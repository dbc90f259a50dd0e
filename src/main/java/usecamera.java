import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

//
// manages interface with the android camera, does NOT allow custom capture, just
// ensures capture to a file works well.
//

class usecamera
{
	/**
	 * These values are handed back unchanged in CameraCaptureResult.m_Error.
	 */
	static final int TORSADEX_CAMERACAPTURE_ERR_NONE = 0;
	static final int TORSADEX_CAMERACAPTURE_ERR_PARAM = 1;
	static final int TORSADEX_CAMERACAPTURE_ERR_NOT_FOUND = 4;
	static final int TORSADEX_CAMERACAPTURE_ERR_UNAVAIL = 5;
	static final int TORSADEX_CAMERACAPTURE_ERR_DEVICE = 6;
	static final int TORSADEX_CAMERACAPTURE_ERR_UNSUPPORTED = 7;
	static final int TORSADEX_CAMERACAPTURE_ERR_MEM = 8;
	static final int TORSADEX_CAMERACAPTURE_ERR_ACCESS = 13;
	static final int TORSADEX_CAMERACAPTURE_ERR_CANCELLED = 1001;
	static final int TORSADEX_CAMERACAPTURE_ERR_ALREADY_IN_PROGRESS = 1002;

	private Uri fileUri;

	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;

	public static final int MEDIA_TYPE_IMAGE = 0;
	public static final int MEDIA_TYPE_VIDEO = 1;


// ///////////////////////////////////////////////

	private static Uri getOutputMediaFileUri(int type) {
		
		File file = getOutputMediaFile(type);
        return file == null ? null : Uri.fromFile(file);
    }


// ///////////////////////////////////////////////

	private static File getOutputMediaFile(int type) {

		File mediaStorageDir;
		
		Log.d("actyvx", "getOutputMediaFile 1");

		// When storage is mounted, files go to the public Pictures or Movies folder. Otherwise
		// they go to the app-specific external folder, under "actyvx" in both cases. Any type
		// other than IMAGE picks Movies here, but it is rejected further down.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Log.d("actyvx", "getOutputMediaFile no mounted SD card");
			mediaStorageDir = new File(		Environment.getExternalStoragePublicDirectory(
								type == MEDIA_TYPE_IMAGE ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES),
								"actyvx"
							);
		}
	    else
		{
			Log.d("actyvx", "getOutputMediaFile 2");	
			mediaStorageDir = new File(		LoaderAPI.getActivity().getApplicationContext().getExternalFilesDir(
								type == MEDIA_TYPE_IMAGE ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES),
								"actyvx"
							);
						
		}

		Log.d("actyvx", "getOutputMediaFile 3");

// Create the storage directory if it does not exist

		if (!mediaStorageDir.exists())
		{
			Log.d("actyvx", "getOutputMediaFile 4");
			if (!mediaStorageDir.mkdirs())
			{
				Log.d("actyvx", "failed to create directory");
				return null;
			}
		}

		Log.d("actyvx", "getOutputMediaFile 5");

// Create a media file name

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
Log.d("actyvx", timeStamp);
Log.d("actyvx", mediaStorageDir.getPath());
Log.d("actyvx", "mtype==" + type);

		File mediaFile;
		Log.d("actyvx", "getOutputMediaFile 6");
		if (type == MEDIA_TYPE_IMAGE)
		{
			Log.d("actyvx", "getOutputMediaFile 6b");
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		}
		else if (type == MEDIA_TYPE_VIDEO)
		{
			Log.d("actyvx", "getOutputMediaFile 6c");
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		}
		else
		{
			Log.d("actyvx", "getOutputMediaFile 6d");
			return null;
		}

		Log.d("actyvx", "getOutputMediaFile done");
Log.d("actyvx", mediaFile.toString());

		return mediaFile;

    }

// ///////////////////////////////////////////////

    public CameraCaptureResult torsadexCameraCaptureToFile(int mediaType) {


		Log.d("actyvx", "torsadexCameraCaptureToFile start");

		// Starts as ERR_NONE with an empty path. Every failure branch in
		// startCaptureCamera overwrites m_Error before returning.
		CameraCaptureResult Result = new CameraCaptureResult(TORSADEX_CAMERACAPTURE_ERR_NONE, "");

// Capture image or video into Result

		startCaptureCamera(mediaType, Result);


		Log.d("actyvx", "torsadexCameraCaptureToFile done");

        return Result;
    }

// /////////////////////////////////////////////////

    public class CameraCaptureResult {

        public String m_Path;
        public int m_Error;

        public CameraCaptureResult(int Error, String Path) {
        
            m_Path = Path;
            m_Error = Error;
        }

    }

// ///////////////////////////////////////////////


public String getPath(Uri uri, int mediaType) 
{
	Log.d("actyvx", "getPath start");
 
	String path = null;
	Cursor cursor = LoaderAPI.getActivity().getApplicationContext().getContentResolver().query(uri, null, null, null, null);

	try	{
	
		// With no cursor, the URI's own path is used as the file path.
		if (cursor == null)
			path = uri.getPath();
		else
		{
			// The DATA column is read for videos as well as images. If the column is missing or
			// the cursor is empty, the exception is caught and the path stays null.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			Log.d("actyvx", "getPath 2");
			cursor.moveToFirst();
			Log.d("actyvx", "getPath 3");
			path = cursor.getString(column_index);
		}
	}
	catch(Exception e)
	{
		Log.d("actyvx", "getPath exception");
		return path;
	} 
	finally
	{
		// Runs on every exit, including the early return from the catch block.
		if (cursor != null)
			cursor.close();
	}

	Log.d("actyvx", String.valueOf(path));
	Log.d("actyvx", "getPath done");

	return path;
}
  


// ///////////////////////////////////////////////


    private void startCaptureCamera(final int mediaType, CameraCaptureResult Result) {


		Intent intent;

		Log.d("actyvx", "startCaptureCamera 1");

			intent = new Intent((mediaType == MEDIA_TYPE_IMAGE) ? MediaStore.ACTION_IMAGE_CAPTURE: MediaStore.ACTION_VIDEO_CAPTURE);

			if (intent == null)
			{

				Log.d("actyvx", "startCaptureCamera 2");

				Result.m_Error = TORSADEX_CAMERACAPTURE_ERR_UNAVAIL;
				return;
			}

			Log.d("actyvx", "startCaptureCamera 3");

    	    // The output file name has one-second resolution, so two captures started within the
    	    // same second get the same file name.
    	    fileUri = getOutputMediaFileUri(mediaType);  // create a file to save the media
			if (fileUri == null)
			{
				// The media folder could not be made, e.g. storage is unmounted or not writable.
				Result.m_Error = TORSADEX_CAMERACAPTURE_ERR_ACCESS;
				return;
			}
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);  // set the media file name


			Log.d("actyvx", "startCaptureCamera 4");

			if (mediaType == MEDIA_TYPE_VIDEO)
			{
				// A video quality of 1 requests high quality; 0 would request low quality.
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			}

		Log.d("actyvx", "startCaptureCamera 5");

        Intent ResultIntent = LoaderActivity.m_Activity.ExecuteIntent(intent);



		if (ResultIntent == null)
		{
			// If an activity is cancelled, it often results in a null result.

			Log.d("actyvx", "startCaptureCamera 6");

			LoaderAPI.trace("Activity returned null, assuming cancelled");
			Result.m_Error = TORSADEX_CAMERACAPTURE_ERR_CANCELLED;
            return;
		}

		Log.d("actyvx", "startCaptureCamera 7");

		// fetch the URI of the captured content and resolve it to a file path

		Uri data = ResultIntent.getData();

		// The path is resolved from the data URI the camera returns. Many cameras reply without
		// data when EXTRA_OUTPUT is set: then fileUri is used if the camera saved it, else it
		// counts as a device error.
		if (data == null && new File(fileUri.getPath()).exists())
			data = fileUri;
		if (data == null)
		{

			Log.d("actyvx", "startCaptureCamera 8");

			Result.m_Error = TORSADEX_CAMERACAPTURE_ERR_DEVICE;
			return;
		}

		Log.d("actyvx", "startCaptureCamera 9");



// //////

		Log.d("actyvx", "startCaptureCamera 9b");

		String path = getPath(data, mediaType);

		Log.d("actyvx", "startCaptureCamera 9c");


		// A path that cannot be resolved is reported as a device error, not as a cancellation.
		if (path == null)
		{
			Result.m_Error = TORSADEX_CAMERACAPTURE_ERR_DEVICE;
		}
		else
		{
			Result.m_Error = TORSADEX_CAMERACAPTURE_ERR_NONE;
			Result.m_Path = "raw://" + path;
		}
    }

// //////////////////////////////////////////////

	private static final String PDF_MIME_TYPE = "application/pdf";

	private static final void openPDF(Context context, Uri path)
	{
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    // This flag is required because the activity is started from the application context, not
	    // from an Activity.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setDataAndType(path, PDF_MIME_TYPE);
	
	    context.startActivity(intent);
	}

	private static boolean isPDFSupported(Context context, String path)
	{
		boolean supported = false;

	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(Uri.fromFile(new File(path)), PDF_MIME_TYPE);
	    PackageManager pkgManager = context.getPackageManager();
	    // MATCH_DEFAULT_ONLY keeps only handlers with CATEGORY_DEFAULT, which are the ones
	    // startActivity can actually reach.
	    List list = pkgManager.queryIntentActivities(intent,
	            PackageManager.MATCH_DEFAULT_ONLY);
	    if (list.size() > 0) {
	       supported = true;
	    }
	    return supported;
	}

	/**
	 * Returns 1 once deletion has been attempted, whatever delete() reports. Returns -1 when
	 * storage is unmounted or an exception occurs.
	 */
	private static int deleteExternalStoragePrivateFile() {

		int deleted = -1;

    	// Get path for the file on external storage.  If external
		// storage is not currently mounted this will fail.

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{

			Log.d("actyvx", "deleteExternalStoragePrivateFile");

			try {

				// Uses the same fixed name as createExternalStoragePrivateFile, so only one
				// temporary PDF exists at a time and each open overwrites it.
				File file = new File(LoaderAPI.getActivity().getApplicationContext().getExternalFilesDir(null), "actyvx.tmp.pdf");

				if (file != null)
				{
					file.delete();
					Log.d("actyvx", "deleteExternalStoragePrivateFile 2");
					deleted = 1;
				}
			}
			catch (Exception e)
			{
				Log.d("actyvx", "file.delete failure");
			}
		}

		return deleted;
	}


	private static void copyFileUsingFileChannels(File source, File dest)
	        throws IOException {

		FileChannel inputChannel = null;
	    FileChannel outputChannel = null;

	    try {
	        inputChannel = new FileInputStream(source).getChannel();
	        outputChannel = new FileOutputStream(dest).getChannel();
	        // Copies inputChannel.size() bytes into dest, starting at position 0.
	        outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
	    } 
	    finally {
	        // Both channels are closed even when the copy throws, input first.
	        if (inputChannel != null)
	            inputChannel.close();
	        if (outputChannel != null)
	            outputChannel.close();
	    }
	}

	/**
	 * Returns the temporary file's path, or "" when storage is unmounted or the copy fails.
	 */
	private static String createExternalStoragePrivateFile(String source) 
	{

		String path = "";
		
	    // Get path for the file on external storage.  If external
	    // storage is not currently mounted this will fail.

	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{

			File file = new File(LoaderAPI.getActivity().getApplicationContext().getExternalFilesDir(null), "actyvx.tmp.pdf");
	        
			File sourcefile = new File(source);

			try {
				copyFileUsingFileChannels(sourcefile, file);
				path = file.getPath();
			}	
			catch (IOException e)
			{
				// Unable to create file, likely because external storage is
				// not currently mounted.

				Log.w("ExternalStorage", "Error writing " + file, e);
		    }
	    }

		return path;
	}

// ///////////////////////////////////////////////

	public int torsadexClearTempPdf()
	{


		return deleteExternalStoragePrivateFile();
	}

// ///////////////////////////////////////////////

	public int torsadexOpenPdf(String path)
	{
		int result;

		Log.d("actyvx", "torsadexOpenPdf 1:" + path);

		Context context = LoaderAPI.getActivity().getApplicationContext();
		// Support is checked against the original path, but the copy is what gets opened.
		if (isPDFSupported(context, path))
		{

// copy file to external files directory as temp

			String temp = createExternalStoragePrivateFile(path);

			Log.d("actyvx", "torsadexOpenPdf 2: " + temp);

			// An empty path means the copy failed: nothing is opened.
			if (temp.length() == 0)
				return -1;

			File fileToOpen = new File(temp);

			Log.d("actyvx", "torsadexOpenPdf 3");

			// then open it

			openPDF(LoaderAPI.getActivity().getApplicationContext(), Uri.fromFile(fileToOpen));

			Log.d("actyvx", "torsadexOpenPdf 4");

			// 0 means a viewer was launched; 1 means no activity handles PDFs; -1 means the copy failed.
			result = 0;
		}
		else 
		{
			Log.d("actyvx", "torsadexOpenPdf 5");
			result = 1;
		}
		return result;
	}



}
