// Stand-in for the AWS SDK's Polly DescribeVoicesResult (the voice list).
package com.amazonaws.services.polly.model;

import java.util.ArrayList;
import java.util.List;

public class DescribeVoicesResult {
    private List<Voice> voices = new ArrayList<>();

    public List<Voice> getVoices() { return voices; }

    public void setVoices(List<Voice> voices) { this.voices = voices; }
}
