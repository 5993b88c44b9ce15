/*
 * Callback that receives bytes transferred so far, the total length and whether the transfer is
 * done.
 */
package com.daldetec.transferlibrary.listener;

/**
 * 传输的进度监听回调
 */
public interface ProgressListener {

    void onProgress(long currentLength,long contentLength, boolean done);
}
