// Stand-in for Google Play services' tasks (stubs/, see README).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
