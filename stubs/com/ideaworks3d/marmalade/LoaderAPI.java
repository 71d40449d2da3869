package com.ideaworks3d.marmalade;

import android.app.Activity;

/**
 * Stand-in for the Marmalade engine's loader API: only getActivity, which the extension calls.
 */
public class LoaderAPI
{
	public static Activity getActivity()
	{
		return LoaderActivity.m_Activity;
	}
}
