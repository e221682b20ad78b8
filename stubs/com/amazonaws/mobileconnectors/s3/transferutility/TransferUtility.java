// Stand-in for the AWS SDK's TransferUtility: S3 objects are local files <root>/<bucket>/<key>, root = system
// property "stubs.s3.dir" (default "stubs/data/s3"). Copies run on a background thread; the listener gets, on the
// main looper, IN_PROGRESS, progress, COMPLETED -- or FAILED then onError when the source is missing or the copy fails.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final String defaultBucket;

    private TransferUtility(String defaultBucket) { this.defaultBucket = defaultBucket; }

    public static Builder builder() { return new Builder(); }

    /** The local file standing for s3://bucket/key. */
    public static File objectFile(String bucket, String key) {
        return new File(new File(System.getProperty("stubs.s3.dir", "stubs/data/s3"), bucket), key);
    }

    /**
     * Copies the file into the local object folder (see objectFile) instead of uploading it to S3
     * as the SDK does.
     */
    public TransferObserver upload(String key, File file) {
        return start(file, objectFile(defaultBucket, key));
    }

    public TransferObserver download(String key, File file) {
        return start(objectFile(defaultBucket, key), file);
    }

    private static TransferObserver start(File from, File to) {
        TransferObserver observer = new TransferObserver(NEXT_ID.getAndIncrement());
        Thread t = new Thread(() -> copy(observer, from, to), "stubs-s3-transfer-" + observer.getId());
        t.setDaemon(true);
        t.start();
        return observer;
    }

    private static void copy(TransferObserver observer, File from, File to) {
        try {
            if (!from.isFile()) throw new FileNotFoundException("no such object or file: " + from);
            observer.state(TransferState.IN_PROGRESS);
            long total = from.length();
            File dir = to.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            long done = 0;
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    observer.progress(done, total);
                }
            }
            if (done == 0) observer.progress(0, total);
            observer.state(TransferState.COMPLETED);
        } catch (IOException | RuntimeException e) {
            observer.state(TransferState.FAILED);
            observer.error(e);
        }
    }

    public static class Builder {
        private Context context;
        private AmazonS3Client s3Client;
        private String defaultBucket;

        public Builder context(Context context) { this.context = context; return this; }

        public Builder s3Client(AmazonS3Client s3Client) { this.s3Client = s3Client; return this; }

        public Builder defaultBucket(String bucket) { this.defaultBucket = bucket; return this; }

        /**
         * Context and client are ignored and not checked here, while the SDK's builder requires
         * both before it builds.
         */
        public TransferUtility build() { return new TransferUtility(defaultBucket); }
    }
}
