// Stand-in for the AWS SDK's AmazonS3Client: objects live in a local folder (see TransferUtility).
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class AmazonS3Client {
    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {}
}
