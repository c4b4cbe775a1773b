/*
 * Reuses the barcode scanner's capture activity unchanged under a separate class of its own.
 */
package de.zenlaro.androidstreamplayer.mediaplayer;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
