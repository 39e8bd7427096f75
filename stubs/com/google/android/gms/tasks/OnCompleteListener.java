// Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks, not served here):
// called with the task once it has succeeded or failed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
