// Stand-in for Cloud Storage's com.google.firebase.storage.StorageTask: a real Task that copies bytes on the main looper.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * The transfer starts on the main looper after the creating call returns, so listeners added
 * right away see all of it; progress listeners run on the main thread after every 64 KiB. All
 * Task methods delegate to a TaskCompletionSource's task.
 */
public abstract class StorageTask<S> extends Task<S> {
    private final TaskCompletionSource<S> source = new TaskCompletionSource<>();
    private final Task<S> task = source.getTask();
    private final List<OnProgressListener<? super S>> progressListeners = new CopyOnWriteArrayList<>();

    /** Called once the subclass is built: queues the transfer on the main looper. */
    StorageTask<S> start() {
        // The whole copy runs on the main thread, unlike Cloud Storage, which transfers on its own
        // background threads and by default only calls listeners on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(run());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return this;
    }

    /** Does the transfer and returns the final snapshot. */
    abstract S run() throws Exception;

    /** Makes the snapshot for this many bytes of that total. */
    abstract S snapshot(long transferred, long total);

    void copy(InputStream in, OutputStream out, long total) throws Exception {
        try (InputStream i = in; OutputStream o = out) {
            byte[] buffer = new byte[65536];
            long done = 0;
            for (int n; (n = i.read(buffer)) > 0; ) {
                o.write(buffer, 0, n);
                done += n;
                S snapshot = snapshot(done, total);
                for (OnProgressListener<? super S> l : progressListeners) l.onProgress(snapshot);
            }
        }
    }

    /**
     * Only progress listeners are kept here; Cloud Storage's pause(), resume() and cancel() and
     * its paused listeners have no counterpart in this stub.
     */
    public StorageTask<S> addOnProgressListener(OnProgressListener<? super S> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public S getResult() { return task.getResult(); }
    @Override public <X extends Throwable> S getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }
    @Override public StorageTask<S> addOnSuccessListener(OnSuccessListener<? super S> l) { task.addOnSuccessListener(l); return this; }
    @Override public StorageTask<S> addOnSuccessListener(Executor e, OnSuccessListener<? super S> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public StorageTask<S> addOnSuccessListener(Activity a, OnSuccessListener<? super S> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public StorageTask<S> addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public StorageTask<S> addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public StorageTask<S> addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public StorageTask<S> addOnCompleteListener(OnCompleteListener<S> l) { task.addOnCompleteListener(l); return this; }
    @Override public StorageTask<S> addOnCompleteListener(Executor e, OnCompleteListener<S> l) { task.addOnCompleteListener(e, l); return this; }
    @Override public StorageTask<S> addOnCompleteListener(Activity a, OnCompleteListener<S> l) { task.addOnCompleteListener(a, l); return this; }
    @Override public StorageTask<S> addOnCanceledListener(OnCanceledListener l) { task.addOnCanceledListener(l); return this; }
    @Override public StorageTask<S> addOnCanceledListener(Executor e, OnCanceledListener l) { task.addOnCanceledListener(e, l); return this; }
    @Override public StorageTask<S> addOnCanceledListener(Activity a, OnCanceledListener l) { task.addOnCanceledListener(a, l); return this; }
    @Override public <R> Task<R> continueWith(Continuation<S, R> c) { return task.continueWith(c); }
    @Override public <R> Task<R> continueWith(Executor e, Continuation<S, R> c) { return task.continueWith(e, c); }
    @Override public <R> Task<R> continueWithTask(Continuation<S, Task<R>> c) { return task.continueWithTask(c); }
    @Override public <R> Task<R> continueWithTask(Executor e, Continuation<S, Task<R>> c) { return task.continueWithTask(e, c); }
    @Override public <R> Task<R> onSuccessTask(SuccessContinuation<S, R> c) { return task.onSuccessTask(c); }
    @Override public <R> Task<R> onSuccessTask(Executor e, SuccessContinuation<S, R> c) { return task.onSuccessTask(e, c); }
}
