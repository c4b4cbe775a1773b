/*
 * Dumps the raw encoded video stream to a fixed file on shared storage so it can be inspected
 * offline; audio is dropped. open creates the stream, videoHeadersChanged writes the parameter
 * sets, and videoFrame appends each frame's bytes in call order. close flushes and releases the
 * stream. Every write first checks fos, so calls made before open or after close do nothing.
 */
package com.velnorel.onairsdk.output;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DebugOutput implements ZixiOutput {
    FileOutputStream fos = null;
    DebugOutput() {}
    /**
     * The argument is not used. Any previous dump is deleted first, so each open starts an empty
     * file. open returns false only when the stream cannot be created.
     */
    public boolean open(Object obj) {
        try {
            File outFile = new File("/sdcard/Download/Dump.h264");
            if (outFile.exists()) {
                try {
                    outFile.delete();
                } catch (Throwable e) {}
            }

            fos = new FileOutputStream(outFile);
            return true;
        } catch (FileNotFoundException e) {
            Log.e("DebugOutput", e.toString());
            return false;
        }
    }
    public void close() {
        if (fos != null) {
            try {
                fos.flush();
            } catch (IOException e) {

            } finally {
                try {
                    fos.close();
                } catch (IOException ec) {

                } finally {
                    // This is cleared in a finally block, so even a failed flush or close leaves
                    // the object closed and makes later writes no-ops.
                    fos = null;
                }
            }
        }
    }
    public void videoFrame(byte[] data, int size, long ts, long ets) {
        if (fos != null) {
            try {
                fos.write(data, 0, size);
            } catch (IOException e) {}
        }
    }
    public void audioFrame(byte[] data, int size, long ts) {
    }
    public void videoHeadersChanged(byte[] vps, byte[] sps, byte[] pps) {
        if (fos != null) {
            try {
                // vps is optional and skipped when null; sps and pps are always written, in that
                // order, ahead of the frames that follow.
                if (vps != null) {
                    fos.write(vps, 0, vps.length);
                }
                fos.write(sps, 0, sps.length);
                fos.write(pps, 0, pps.length);
            } catch (IOException e) {}
        }
    }
    public int nicsCount() { return 0; }
    public int updateLocalNics(String[] localNics) { return -1; }
    public int checkBondStatus(int flags, long[] intStats, byte[] stringData) { return 0; }
    public int checkStatus(long[] intStats, byte[] stringData) { return -1; }

    public static ZixiOutput createDebugOutput() {
        return new DebugOutput();
    }
}
