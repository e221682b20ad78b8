// Stand-in for the AWS SDK's Polly Voice (id, name, language code).
package com.amazonaws.services.polly.model;

/**
 * Unlike the SDK's Voice, has no language code getter.
 */
public class Voice {
    private final String id;
    private final String name;
    private final String languageCode;

    public Voice(String id, String name, String languageCode) {
        this.id = id;
        this.name = name;
        this.languageCode = languageCode;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    @Override public String toString() { return "{Id: " + id + ", Name: " + name + ", LanguageCode: " + languageCode + "}"; }
}
