// Stand-in for Play services' com.google.android.gms.tasks.OnCompleteListener (not served here);
// used by the stand-in ML Kit barcode scanner, whose decoding ZXing does.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/** Called on the main thread when a task completes, successfully or not. */
public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
