/*
 * Shows a YES/NO alert over the loader activity and reports the outcome to native code. MessageBox
 * saves the activity's ignore-focus-loss flag and forces it on while the dialog is open. onClick
 * forwards only the positive button and then dismisses. onDismiss puts the saved flag back and
 * signals completion natively.
 */
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;

class MessageBox implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
	static final String TAG = "MessageBox";
	
	private boolean m_IgnoreFocusLoss;
	private String m_MessageText;
	private String m_MessageTitle;
	
	/**
	 * Returns 0 on every path, before the user answers, so the result comes only through the two
	 * native callbacks. When the activity is finishing, neither callback fires.
	 */
	public int MessageBox(String title, String message)
	{
		m_MessageText = message;
		m_MessageTitle = title;
		// Don't show a dialog while the activity is finishing
		if (LoaderActivity.m_Activity.isFinishing()) 
		{
			Log.i(TAG, "activity is finishing... skipping messageBox");
			return 0;
		}

		// Ignore focus loss whilst the messagebox is open
		m_IgnoreFocusLoss = LoaderActivity.m_Activity.getIgnoreFocusLoss();
		LoaderActivity.m_Activity.setIgnoreFocusLoss(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(LoaderActivity.m_Activity);
		builder.setTitle(m_MessageTitle);
		builder.setMessage(m_MessageText);
		builder.setPositiveButton("YES", this);
		builder.setNegativeButton("NO", this);
		Dialog dialog = builder.create();
		
		
		dialog.setOnDismissListener(this);
		dialog.show();
		return 0;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int button)
	{
		// Only the positive button is reported to native code
		if (button == DialogInterface.BUTTON_POSITIVE) native_onButtonPressedCallback(button);
		dialog.dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface arg0)
	{
		// Restores the value captured in MessageBox. Because onDismiss runs after a NO or YES
		// click, MessageBoxComplete is called whichever button was chosen.
		LoaderActivity.m_Activity.setIgnoreFocusLoss(m_IgnoreFocusLoss);
		MessageBoxComplete();
	}
	
	public static native void MessageBoxComplete();
	private static native void native_onButtonPressedCallback(int button);
};
