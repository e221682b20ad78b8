// Stand-in for the AWS SDK's Polly DescribeVoicesRequest (no filters).
package com.amazonaws.services.polly.model;

public class DescribeVoicesRequest {
    public DescribeVoicesRequest() {}
}
