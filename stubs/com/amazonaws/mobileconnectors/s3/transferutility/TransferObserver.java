// Stand-in for the AWS SDK's TransferObserver: events are handled on the main looper and held until a listener is set, so none is lost.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.function.Consumer;

public class TransferObserver {
    private final int id;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Consumer<TransferListener>> pending = new ArrayDeque<>(); // main thread only
    private volatile TransferListener listener;
    private volatile long bytesTransferred;
    private volatile long bytesTotal;

    TransferObserver(int id) { this.id = id; }

    public int getId() { return id; }

    public long getBytesTransferred() { return bytesTransferred; }

    public long getBytesTotal() { return bytesTotal; }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
        main.post(this::flush);
    }

    void progress(long current, long total) {
        bytesTransferred = current;
        bytesTotal = total;
        post(l -> l.onProgressChanged(id, current, total));
    }

    void state(TransferState state) { post(l -> l.onStateChanged(id, state)); }

    void error(Exception e) { post(l -> l.onError(id, e)); }

    private void post(Consumer<TransferListener> event) {
        main.post(() -> {
            pending.add(event);
            flush();
        });
    }

    private void flush() {
        TransferListener l;
        while ((l = listener) != null && !pending.isEmpty()) pending.poll().accept(l);
    }
}
