package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the Marmalade engine's loader activity: only the members the extension calls.
 * The real one starts the engine and its native game; this one just holds a FrameLayout.
 */
public class LoaderActivity extends Activity
{
	public static LoaderActivity m_Activity;
	public FrameLayout m_FrameLayout;
	private boolean m_IgnoreFocusLoss;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Activity = this;
		m_FrameLayout = new FrameLayout(this);
		setContentView(m_FrameLayout);
	}

	public boolean getIgnoreFocusLoss()
	{
		return m_IgnoreFocusLoss;
	}

	public void setIgnoreFocusLoss(boolean ignore)
	{
		m_IgnoreFocusLoss = ignore;
	}
}
