// Stand-in for the cross-platform loader (an engine that can't be had): only the members this project calls.
package com.ideaworks3d.marmalade;

import android.util.Log;

public class LoaderAPI
{
	public static LoaderActivity getActivity()
	{
		return LoaderActivity.m_Activity;
	}

	public static void trace(String text)
	{
		Log.d("actyvx", text);
	}
}
