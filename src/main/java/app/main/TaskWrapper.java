/*
 * Wraps a MainActivity.TaskCallback as a BaseCallback for DownloadController.start.
 */
package app.main;

import app.common.BaseController;

public class TaskWrapper
implements BaseController.BaseCallback {

	public MainActivity.TaskCallback listener = null;

	public TaskWrapper(MainActivity.TaskCallback listener) {
		this.listener = listener;
	}

}
