// Stand-in for Google Play services' Task: an already finished result that hands itself to its listeners.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;
    public Task(T result) { this.result = result; }
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) { listener.onSuccess(result); return this; }
}
