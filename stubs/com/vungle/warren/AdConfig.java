// Stand-in for Vungle's AdConfig: play options (the app passes null).
package com.vungle.warren;

public class AdConfig {
}
