/*
 * Receives notice once weather or air readings are parsed and stored.
 */
package com.evrerex.timemango.plugin;

public interface WeatherCallback {
    void completeWeather();
    void completeAir();
}
