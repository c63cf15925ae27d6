// Stand-in for Play services' com.google.android.gms.tasks.OnFailureListener (not served here);
// used by the stand-in ML Kit barcode scanner, whose decoding ZXing does.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/** Called on the main thread with the exception of a failed task. */
public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
