/*
 * Base for stoppable Runnable tasks, each listed in a caller-shared table under its task id;
 * cancelRunnable sets a cancel flag, cancels the loader if one was given and removes that id from
 * the table.
 */
package com.dramevex.EZTVCommunicator;

import android.util.Log;

import java.util.Hashtable;

abstract class CancelableRunnable implements Runnable {
  private static final String TAG = "CancelableRunnable";

  /**
   * Volatile so that a cancel made from another thread is seen by the thread running the task.
   */
  protected volatile boolean isCanceled = false;

  private final String downloadId;

  private final Hashtable<String, CancelableRunnable> mRunningTasks;

  protected EZTVCommunicator.SyncBytesLoaderInitializer mSyncBytesLoaderInitializer;

  public CancelableRunnable(EZTVCommunicator.SyncBytesLoaderInitializer syncBytesLoaderInitializerinit, Hashtable<String, CancelableRunnable> runningTasks, String taskId) {
    mRunningTasks = runningTasks;
    isCanceled = false;
    mSyncBytesLoaderInitializer = syncBytesLoaderInitializerinit;

    downloadId = taskId;
  }

  public void cancelRunnable() {
    Log.d(TAG, "cancel request");
    isCanceled = true;
    if (mSyncBytesLoaderInitializer != null) {
      mSyncBytesLoaderInitializer.cancel();
    }
    mRunningTasks.remove(downloadId);
  }

  public String getDownloadId() {
    return downloadId;
  }
}
