// Stand-in for Audience Network's Ad: the type of every ad passed to listeners.
package com.facebook.ads;

public interface Ad {
}
