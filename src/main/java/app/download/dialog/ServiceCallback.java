package app.download.dialog;

import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

public class ServiceCallback {

	public VAAnigemaLibDownloadService3 service = null;

	public ServiceCallback(VAAnigemaLibDownloadService3 service) {
		this.service = service;
	}

	// state 4 nothing to fetch, 5 error with its text, 6 cancelled, 7 complete
	public void onResult(int state, String errorMessage) {
		this.service.errorMessage = errorMessage;
		this.service.state = state;
	}

}
