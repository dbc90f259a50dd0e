// Stand-in for the cross-platform loader's activity (an engine that can't be had): only the members
// this project calls. The loader calls extensions from its own thread, never the UI thread.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LoaderActivity extends Activity
{
	public static LoaderActivity m_Activity;

	// Replies from onActivityResult, each wrapped so that a null data Intent can pass.
	private final BlockingQueue<Intent[]> m_Replies = new LinkedBlockingQueue<Intent[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Activity = this;
	}

	/**
	 * Starts the intent for a result on the UI thread and blocks the calling thread until the
	 * reply arrives. Returns the reply's data Intent, null when there is none.
	 */
	public Intent ExecuteIntent(final Intent intent)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				startActivityForResult(intent, 1);
			}
		});
		try
		{
			return m_Replies.take()[0];
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		m_Replies.add(new Intent[] { data });
	}
}
