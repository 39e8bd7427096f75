// Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks, not served here):
// the outcome of an operation. The stand-in's tasks (see Tasks) are complete when returned, so a
// listener added to one runs at once, on the thread that adds it, and each add* returns this task
// for chaining.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The result of a successful task; on a failed task throws a RuntimeException wrapping getException(). */
    public abstract TResult getResult();

    /** The exception of a failed task, or null. */
    public abstract Exception getException();

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
