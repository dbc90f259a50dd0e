import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UsecameraTest
{
	private Host m_Host;
	/**
	 * JUnit builds a new test instance for each test, so each test has its own usecamera.
	 */
	private final usecamera m_Camera = new usecamera();

	@Before
	public void setUp()
	{
		// A new Host also mounts storage again, undoing tests that unmount it.
		m_Host = new Host();
	}

	/**
	 * Checks the intent's action and that EXTRA_OUTPUT names a file in the public folder's
	 * "actyvx" subfolder whose name matches the pattern; with "IMG_\\d{8}_\\d{6}\\.jpg",
	 * IMG_12345678_123456.jpg matches.
	 */
	private Uri assertOutput(Intent capture, String action, String folder, String name)
	{
		assertEquals(action, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(output.getPath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), "actyvx"), file.getParentFile());
		assertTrue(file.getName(), file.getName().matches(name));
		return output;
	}

	@Test
	public void capturesPhoto() throws Exception
	{
		Intent capture = m_Host.startCapture(m_Camera, usecamera.MEDIA_TYPE_IMAGE);
		Uri output = assertOutput(capture, MediaStore.ACTION_IMAGE_CAPTURE, Environment.DIRECTORY_PICTURES, "IMG_\\d{8}_\\d{6}\\.jpg");
		usecamera.CameraCaptureResult result = m_Host.reply(new Intent().setData(output));
		assertEquals(usecamera.TORSADEX_CAMERACAPTURE_ERR_NONE, result.m_Error);
		assertEquals("raw://" + output.getPath(), result.m_Path);

		// The camera saves the shot and, as many do, replies without data.
		output = m_Host.startCapture(m_Camera, usecamera.MEDIA_TYPE_IMAGE).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The file now exists at EXTRA_OUTPUT, so an empty reply still yields that path; in
		// cameraRepliesWithoutAFileAreErrors, the same empty reply with no file gives ERR_DEVICE.
		assertTrue(new File(output.getPath()).createNewFile());
		assertEquals("raw://" + output.getPath(), m_Host.reply(new Intent()).m_Path);
	}

	@Test
	public void capturesVideo() throws Exception
	{
		Intent capture = m_Host.startCapture(m_Camera, usecamera.MEDIA_TYPE_VIDEO);
		Uri output = assertOutput(capture, MediaStore.ACTION_VIDEO_CAPTURE, Environment.DIRECTORY_MOVIES, "VID_\\d{8}_\\d{6}\\.mp4");
		// Video capture asks for EXTRA_VIDEO_QUALITY 1, MediaStore's high quality.
		assertEquals(1, capture.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
		assertEquals(usecamera.TORSADEX_CAMERACAPTURE_ERR_NONE, m_Host.reply(new Intent().setData(output)).m_Error);

		// Unmounted storage leads to the app's own Movies folder; a file stands there, so it can't be made.
		assertTrue(new File(m_Host.m_Main.getExternalFilesDir(null), Environment.DIRECTORY_MOVIES).createNewFile());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Called directly on the test thread, with no Host, because the capture is expected to
		// return ERR_ACCESS before any reply is needed.
		assertEquals(usecamera.TORSADEX_CAMERACAPTURE_ERR_ACCESS, m_Camera.torsadexCameraCaptureToFile(usecamera.MEDIA_TYPE_VIDEO).m_Error);
	}

	/**
	 * Installs a viewer and opens a small file from the cache folder; it expects result 0 and a
	 * byte-for-byte copy named actyvx.tmp.pdf in Main's external files folder, which it returns.
	 */
	private File openPdf() throws Exception
	{
		Host.installPdfViewer();
		File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc.pdf");
		Files.write(source.toPath(), "%PDF-1.4 test".getBytes());
		assertEquals(0, m_Camera.torsadexOpenPdf(source.getPath()));
		File copy = new File(m_Host.m_Main.getExternalFilesDir(null), "actyvx.tmp.pdf");
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
		return copy;
	}

	@Test
	public void opensPdfCopyInViewer() throws Exception
	{
		File copy = openPdf();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// Masked because other flags may be set too; NEW_TASK is needed to start an activity from
		// a context that is not an activity.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// The viewer gets the copy's file Uri, not the source path.
		assertEquals(Uri.fromFile(copy), view.getData());
	}

	@Test
	public void clearsTempPdf() throws Exception
	{
		File copy = openPdf();
		// Removing an existing copy returns 1; pdfWithoutViewerOrStorageFails expects -1 when
		// storage is unmounted.
		assertEquals(1, m_Camera.torsadexClearTempPdf());
		assertFalse(copy.exists());
	}

	@Test
	public void cameraRepliesWithoutAFileAreErrors() throws Exception
	{
		m_Host.startCapture(m_Camera, usecamera.MEDIA_TYPE_IMAGE);
		// Null data is a cancel; an empty intent with no saved file, and a content Uri whose
		// cursor has a DATA column but no rows, are both ERR_DEVICE.
		assertEquals(usecamera.TORSADEX_CAMERACAPTURE_ERR_CANCELLED, m_Host.reply(null).m_Error);
		m_Host.startCapture(m_Camera, usecamera.MEDIA_TYPE_IMAGE);
		assertEquals(usecamera.TORSADEX_CAMERACAPTURE_ERR_DEVICE, m_Host.reply(new Intent()).m_Error);
		MediaProvider.s_Rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		m_Host.startCapture(m_Camera, usecamera.MEDIA_TYPE_IMAGE);
		assertEquals(usecamera.TORSADEX_CAMERACAPTURE_ERR_DEVICE, m_Host.reply(MediaProvider.reply()).m_Error);
	}

	@Test
	public void contentReplyIsResolvedThroughDataColumn() throws Exception
	{
		MediaProvider.s_Rows = new MatrixCursor(new String[] { "_id", MediaStore.Images.Media.DATA });
		MediaProvider.s_Rows.addRow(new Object[] { 7, "/storage/DCIM/shot.jpg" });
		m_Host.startCapture(m_Camera, usecamera.MEDIA_TYPE_IMAGE);
		usecamera.CameraCaptureResult result = m_Host.reply(MediaProvider.reply());
		assertEquals(usecamera.TORSADEX_CAMERACAPTURE_ERR_NONE, result.m_Error);
		assertEquals("raw:///storage/DCIM/shot.jpg", result.m_Path);
	}

	@Test
	public void pdfWithoutViewerOrStorageFails() throws Exception
	{
		// With no viewer installed and no file at that path, opening returns 1 and starts nothing.
		assertEquals(1, m_Camera.torsadexOpenPdf("/storage/doc.pdf"));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(-1, m_Camera.torsadexClearTempPdf());
	}

	// A media provider that answers every query with s_Rows.
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Returned as it is from every query, whatever the Uri, columns or selection; a test that
		 * replies through the provider must set it first.
		 */
		static MatrixCursor s_Rows;

		static Intent reply()
		{
			// Registers the provider under the authority media.test, so the reply's content Uri
			// resolves to it through the content resolver.
			Robolectric.buildContentProvider(MediaProvider.class).create("media.test");
			return new Intent().setData(Uri.parse("content://media.test/images/7"));
		}

		/**
		 * Only query matters to the tests; the other members just satisfy ContentProvider.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return s_Rows; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
