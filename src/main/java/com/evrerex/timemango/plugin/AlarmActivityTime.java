package com.evrerex.timemango.plugin;

/**
 * Full-screen alarm that plays an intro clip and then a spoken time announcement. It is
 * AlarmActivityAir without the air-quality stage: no air data is requested or waited for, the dust
 * panel stays hidden, and nothing follows the time list. It closes on touch or after 60 seconds.
 */
public class AlarmActivityTime extends AlarmActivityAir
{
    @Override
    void request_air()
    {
    }

    @Override
    boolean isAirRead()
    {
        return true;
    }

    @Override
    void setWeatherInfo()
    {
    }

    @Override
    public void start_weather()
    {
    }
}
