package com.pridalor.nm.view.commons.listener;

/**
 * Callbacks of UploadPictureHelper, all on the main thread. onProgress comes once a picture has been
 * picked and the upload starts; then exactly one of onPictureUploaded or onError follows.
 */
public interface OnPictureUploadedListener {
    void onProgress();

    void onPictureUploaded(String imageUrl);

    void onError();
}
