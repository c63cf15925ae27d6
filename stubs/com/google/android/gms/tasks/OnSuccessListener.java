// Stand-in for Play services' com.google.android.gms.tasks.OnSuccessListener (not served here);
// used by the stand-in ML Kit barcode scanner, whose decoding ZXing does.
package com.google.android.gms.tasks;

/** Called on the main thread with the result of a successful task. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
