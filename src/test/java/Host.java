/*
 * Runs usecamera's capture the way the loader does and answers it as a camera app would, all under
 * Robolectric. The constructor mounts external storage and builds a Main activity. startCapture
 * runs the capture on a worker thread, turns the main looper until the camera intent is started
 * for a result, and keeps both the running task and that intent. reply must come after
 * startCapture: it sends the camera's answer to Main for that intent and then waits for the
 * capture's result. installPdfViewer only registers a PDF viewer with the package manager.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.torsadex.actyvx.Main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

// Plays the loader's thread, the camera app and a PDF viewer under Robolectric, for the tests and the example.
class Host
{
	/**
	 * The activity that receives the camera's result; tests also use its external files folder.
	 */
	final Main m_Main;
	/**
	 * Both are set by startCapture and read by reply, so a second startCapture replaces the first
	 * capture's task and intent.
	 */
	private FutureTask<usecamera.CameraCaptureResult> m_Capture;
	private Intent m_Started;

	Host()
	{
		// Set before Main is built; with mounted storage the capture writes under the public
		// Pictures or Movies folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m_Main = Robolectric.buildActivity(Main.class).setup().get();
	}

	// Calls the capture from a worker thread, as the loader does, and returns the intent that it starts.
	Intent startCapture(final usecamera camera, final int mediaType) throws Exception
	{
		// A FutureTask keeps the capture's result, or its exception, for get in reply.
		m_Capture = new FutureTask<usecamera.CameraCaptureResult>(() -> camera.torsadexCameraCaptureToFile(mediaType));
		new Thread(m_Capture).start();
		ShadowActivity.IntentForResult started;
		// The start is made from work posted to the main looper, so it appears only once the
		// looper is idled; the loop polls every 10 ms.
		while ((started = shadowOf(m_Main).getNextStartedActivityForResult()) == null)
		{
			// If the task ends first, the capture failed before starting the camera; get returns
			// at once here, and its error goes into the message.
			if (m_Capture.isDone())
				throw new AssertionError("the capture ended without starting the camera: " + m_Capture.get().m_Error);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Draining the plain-start list keeps a later getNextStartedActivity from returning this
		// camera intent.
		shadowOf(m_Main).getNextStartedActivity(); // the same start, listed among plain starts too
		m_Started = started.intent;
		return m_Started;
	}

	// Replies as the camera app, RESULT_OK with data or RESULT_CANCELED without, and returns the capture's result.
	usecamera.CameraCaptureResult reply(Intent data) throws Exception
	{
		// Null data means RESULT_CANCELED and anything else RESULT_OK, which the capture maps to
		// ERR_CANCELLED or to a path or ERR_DEVICE.
		shadowOf(m_Main).receiveResult(m_Started, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
		// A capture still running after 10 seconds makes get throw TimeoutException rather than
		// hang the test.
		return m_Capture.get(10, TimeUnit.SECONDS);
	}

	// Installs an activity that views application/pdf.
	static void installPdfViewer() throws Exception
	{
		ComponentName viewer = new ComponentName("pdf.viewer", "pdf.viewer.View");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit activity starts add CATEGORY_DEFAULT, so without it the filter would never
		// match a view intent.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		packages.addIntentFilterForActivity(viewer, filter);
	}
}
