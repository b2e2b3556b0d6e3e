package app.download.dialog;

import android.content.DialogInterface;

public class CancelListener
implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The outcome arrives on a later tick through the service state.
		DownloadSession.service.task.cancel(true);
	}

}
