// Stand-in for Google Mobile Ads' VideoOptions: accepts the start-muted flag; the plain ads have no video.
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        public Builder setStartMuted(boolean muted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
