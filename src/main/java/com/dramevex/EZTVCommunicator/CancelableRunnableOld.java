/*
 * Contract for a Runnable that can be told to stop through cancelRunnable.
 */
package com.dramevex.EZTVCommunicator;

interface CancelableRunnableOld extends Runnable {

  public void cancelRunnable();

}
