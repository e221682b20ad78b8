// Stand-in for the AWS SDK's AmazonS3Client: holds the provider; objects live in a local folder (see TransferUtility).
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class AmazonS3Client {
    private final CognitoCachingCredentialsProvider credentialsProvider;

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) { this.credentialsProvider = credentialsProvider; }

    public CognitoCachingCredentialsProvider getCredentialsProvider() { return credentialsProvider; }
}
