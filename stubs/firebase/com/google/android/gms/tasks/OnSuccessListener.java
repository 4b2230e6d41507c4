// Stand-in for Google Play services' tasks API, which is served only for devices: the part that the app calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> { void onSuccess(T result); }
