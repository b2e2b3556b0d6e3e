package app.common;

import android.app.Activity;
import android.os.Bundle;

public class AppConstants {

	// handed to the download service as it is
	public static int downloadOption = 0;
	// the controllers' dialogs are this base plus 20 to 24
	public static int dialogIdBase = 100;
	// the data list's URL; the start command serves stubs/data here on this machine
	public static String downloadUrl = "http://127.0.0.1:8000/list.txt";

	public static void showDialog(Activity activity, int id, Bundle bundle) {
		// The activity's managed dialog, built anew so that it is prepared with this bundle's
		// "message" on every call.
		activity.removeDialog(id);
		activity.showDialog(id, bundle);
	}

}
