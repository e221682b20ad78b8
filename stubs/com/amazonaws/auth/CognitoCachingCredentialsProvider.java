// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider: keeps the context, pool id and region; no credentials.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final Context context;
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.context = context;
        this.identityPoolId = identityPoolId;
        this.region = region;
    }

    public Context getContext() { return context; }

    public String getIdentityPoolId() { return identityPoolId; }

    public Regions getRegion() { return region; }
}
