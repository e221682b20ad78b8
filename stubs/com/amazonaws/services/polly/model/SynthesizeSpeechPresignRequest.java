// Stand-in for the AWS SDK's Polly SynthesizeSpeechPresignRequest (text, voice id, output format).
package com.amazonaws.services.polly.model;

/**
 * Keeps only text, voice and format, unlike the SDK's request with text type.
 */
public class SynthesizeSpeechPresignRequest {
    private String text;
    private String voiceId;
    private OutputFormat outputFormat;

    public SynthesizeSpeechPresignRequest withText(String text) { this.text = text; return this; }

    public SynthesizeSpeechPresignRequest withVoiceId(String voiceId) { this.voiceId = voiceId; return this; }

    public SynthesizeSpeechPresignRequest withOutputFormat(OutputFormat outputFormat) { this.outputFormat = outputFormat; return this; }

    public String getText() { return text; }

    public String getVoiceId() { return voiceId; }

    public OutputFormat getOutputFormat() { return outputFormat; }
}
