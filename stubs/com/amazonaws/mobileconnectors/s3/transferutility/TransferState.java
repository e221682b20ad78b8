// Stand-in for the AWS SDK's TransferState (the states the stand-in reports).
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
