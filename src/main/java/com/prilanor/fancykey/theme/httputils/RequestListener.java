/*
 * Callbacks for one request's lifecycle, which FileDownloadRequest delivers on the main thread.
 */
package com.prilanor.fancykey.theme.httputils;

public interface RequestListener<T> {
    void onStart();

    void onCancel();

    void onSuccess(T response);

    void onFailure(int errorCode, String msg, Throwable error);

    void onProgress(long currentSize, long totalSize);
}
