// Stand-in for the AWS SDK's Polly OutputFormat (only the value the code uses).
package com.amazonaws.services.polly.model;

public enum OutputFormat {
    Mp3("mp3");

    private final String value;

    OutputFormat(String value) { this.value = value; }

    @Override public String toString() { return value; }
}
