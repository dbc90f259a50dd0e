// The start: does the loader's part under Robolectric and no more. It creates usecamera, calls it from its
// own thread as the loader does, and plays the camera app and a PDF viewer. See README.md for the command.
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	@Test
	public void run() throws Exception
	{
		Host host = new Host();
		usecamera camera = new usecamera();

		// Integer.getInteger reads the system property "media" and falls back to MEDIA_TYPE_IMAGE
		// when it is absent or not a number; startCapture returns only once the capture has
		// started the camera intent, so EXTRA_OUTPUT is already set.
		Intent capture = host.startCapture(camera, Integer.getInteger("media", usecamera.MEDIA_TYPE_IMAGE));
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		System.out.println("camera started: " + capture.getAction() + " EXTRA_OUTPUT=" + output);
		String shot = System.getProperty("shot");
		Intent reply = null;
		// With -Dshot the given file is copied to the EXTRA_OUTPUT path, playing a camera that
		// saved its shot, and the reply carries that Uri as data; without it the reply stays null,
		// which Host sends as RESULT_CANCELED.
		if (shot != null)
		{
			Files.copy(Paths.get(shot), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
			reply = new Intent().setData(output);
		}
		usecamera.CameraCaptureResult result = host.reply(reply);
		System.out.println("m_Error=" + result.m_Error + " m_Path=" + result.m_Path);
		if (shot != null && result.m_Path.startsWith("raw://"))
			System.out.println("same bytes as the shot: " + same(shot, result.m_Path.substring(6)));

		String pdf = System.getProperty("pdf");
		// torsadexOpenPdf copies the PDF to this name in the app's external files folder, so the
		// copy can be compared with the source and checked after clearing.
		File copy = new File(host.m_Main.getExternalFilesDir(null), "actyvx.tmp.pdf");
		if (pdf != null)
		{
			// -Dviewer=none leaves no activity for application/pdf, which shows the no-viewer
			// path: nothing is started.
			if (!"none".equals(System.getProperty("viewer")))
				Host.installPdfViewer();
			System.out.println("torsadexOpenPdf=" + camera.torsadexOpenPdf(pdf));
			// The view intent is read from the application's shadow, where the app's started
			// activities are listed.
			Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (view == null)
				System.out.println("started: nothing");
			else
				System.out.println("started: " + view.getAction() + " " + view.getType() + " " + view.getData()
					+ ", same bytes as the PDF: " + same(pdf, copy.getPath()));
		}
		// Runs whether or not a PDF was opened; the tests expect 1 after a copy is removed and -1
		// with unmounted storage.
		System.out.println("torsadexClearTempPdf=" + camera.torsadexClearTempPdf());
		System.out.println("temporary copy exists: " + copy.exists());
	}

	private static boolean same(String a, String b) throws Exception
	{
		// Files.mismatch gives -1 only when both files have the same length and the same bytes.
		return Files.mismatch(Paths.get(a), Paths.get(b)) == -1;
	}
}
