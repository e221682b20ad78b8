package com.evrerex.timemango.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtil
{
  public static boolean check_holiday(Context context, int year, int month, int day) {
    String holiday_str = readSetting(context, "tm_holiday.txt");

    if ((holiday_str != null) && 
      (holiday_str.length() > 0)) {
      try
      {
        JSONObject holiday_data = new JSONObject(holiday_str);
        String list_str = holiday_data.getString("list");

        l_log("AlarmUtil::check_holiday() list_str=" + list_str);

        // A "list" of false means there are no holidays.
        if (!list_str.equalsIgnoreCase("false")) {
          l_log("AlarmUtil::check_holiday() 1 list_str=" + list_str);
          JSONArray ja = holiday_data.getJSONArray("list");

          if (ja != null) {
            int len = ja.length();

            l_log("AlarmUtil::check_holiday() len=" + len);
            for (int i = 0; i < len; i++) {
              // Holiday months here are 1 to 12, unlike the zero-based keys in the ring lists.
              JSONObject days = (JSONObject)ja.get(i);

              int start_year = days.getInt("yy");
              int start_month = days.getInt("mm");
              int start_day = days.getInt("dd");

              // a year of 0 or less marks a holiday that repeats every year
              if (start_year > 0) {
                if ((start_year == year) && (start_month == month) && (day == start_day))
                {
                  l_log("AlarmUtil::check_holiday() " + year + "-" + month + "-" + day + " == " + start_year + " " + start_month + "-" + start_day);

                  return true;
                }
              }
              else if ((start_month == month) && (day == start_day))
              {
                l_log("AlarmUtil::check_holiday() " + year + "-" + month + "-" + day + " == " + start_year + " " + start_month + "-" + start_day);

                return true;
              }

            }

          }

        }

      }
      catch (JSONException e)
      {
        log_stack_trace(context, "AlarmUtil::check_holiday()", e.getStackTrace());
      }
    }

    return false;
  }

  // 1: ignoring battery optimizations, 0: not ignoring, -1: not supported before API 23
  public static int checkBatteryOptimizations(Context context)
  {
    int result = -1;

    // "power" is Context.POWER_SERVICE.
    PowerManager pow_manager = (PowerManager)context.getSystemService("power");

    // isIgnoringBatteryOptimizations exists only from API 23.
    if (Build.VERSION.SDK_INT >= 23) {
      if (pow_manager.isIgnoringBatteryOptimizations(context.getPackageName())) {
        result = 1;
      }
      else
      {
        result = 0;
      }

    }

    return result;
  }

  public static void openBatteryOptimizations(Context context)
  {
    file_log(context, "openBatteryOptimizations()");

    // The platform requires the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission to be declared for
    // this action.
    Intent battery_settings_intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");

    battery_settings_intent.setData(Uri.parse("package:" + context.getPackageName()));
    // NEW_TASK is needed because the context may not be an Activity.
    battery_settings_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(battery_settings_intent);
  }

  public static boolean check_ring(Context context, int group_index) {
    JSONObject group_data = getAlarmGroupData(context, group_index);

    return _check_ring(context, group_data);
  }

  public static boolean _check_ring(Context context, JSONObject group_data) {
    if (group_data != null) {
      try
      {
        // Only a version of exactly "1.2" uses the newer format. A missing or different version
        // uses the old one.
        if ((group_data.has("version")) && (group_data.getString("version").equals("1.2")))
        {
          return _check_ring_1_2(context, group_data);
        }
        return _check_ring_old(context, group_data);
      }
      catch (JSONException e) {
        log_stack_trace(context, "_check_ring_1_2()", e.getStackTrace());
      }

    }

    return false;
  }

  public static int check_ring_with_date(Context context, int group_index, Date _date)
  {
    JSONObject group_data = getAlarmGroupData(context, group_index);

    return _check_ring_with_date(context, group_data, _date);
  }

  public static boolean _check_ring_1_2(Context context, JSONObject group_data) {
    Date _date = new Date();

    try { String s_type = group_data.getString("category");

      // A "quick" alarm rings on any date; no other key is read.
      if (s_type.equalsIgnoreCase("quick"))
      {
        return true;
      }

      String s_year = Integer.toString(_date.getYear() + 1900);
      // Month keys in ring_list and no_ring_list are zero-based, because Date.getMonth() returns 0
      // to 11, while check_holiday gets month + 1. For 5 March the lookup key is "2" but the
      // holiday check uses 3.
      String s_month = Integer.toString(_date.getMonth());
      String s_date = Integer.toString(_date.getDate());
      // 0 is Sunday through 6 Saturday; this indexes "days", so that array needs at least seven
      // entries or the JSONException path returns false.
      int week = _date.getDay();

      int year = Integer.parseInt(s_year);

      JSONObject no_ring_list = group_data.getJSONObject("no_ring_list");
      JSONObject ring_list = group_data.getJSONObject("ring_list");
      JSONArray jsonArrayWeek = group_data.getJSONArray("days");
      int ci = Integer.valueOf(jsonArrayWeek.getInt(week)).intValue();
      int week_type = group_data.getInt("week_type");

      boolean holiday_ring = false;
      int holiday_week_ring = group_data.getInt("week_rest");

      if ((holiday_week_ring == 1) && (check_holiday(context, year, _date.getMonth() + 1, _date.getDate())))
      {
        holiday_ring = true;
      }

      if (week_type == 1) {
        boolean is_ring = false;

        // For week_type 1 a holiday overrides the weekday setting: it rings only if ring_list
        // marks today.
        if (holiday_ring)
        {
          is_ring = check_ring_value(ring_list, s_year, s_month, s_date, false);

          if (is_ring) {
            file_log(context, "_check_ring_1_2() holiday data");

            return true; }
          file_log(context, "_check_ring_1_2() holiday no data");

          return false;
        }

        // For week_type 1 on an enabled weekday it rings unless no_ring_list marks today with 1.
        // On other days it rings only if ring_list marks today.
        if (ci == 1) {
          is_ring = check_no_ring_value(no_ring_list, s_year, s_month, s_date);

          if (is_ring) {
            file_log(context, "_check_ring_1_2() week_type=1 no data is no ring");

            return false; }
          file_log(context, "_check_ring_1_2() week_type=1 data");

          return true;
        }

        is_ring = check_ring_value(ring_list, s_year, s_month, s_date, false);
        if (is_ring) {
          file_log(context, "_check_ring_1_2() week_type=1 data ring");

          return true; }
        file_log(context, "_check_ring_1_2() week_type=1 no data");

        return false;
      }

      // The "every" entry, keyed only by day of month, is checked before the entry for this year
      // and month.
      if ((week_type == 4) || (week_type == 10))
      {
        boolean is_ring = check_ring_value(ring_list, s_year, s_month, s_date, true);

        if (is_ring) {
          file_log(context, "_check_ring_1_2() week_type=4 every data");

          return true; }
        is_ring = check_ring_value(ring_list, s_year, s_month, s_date, false);

        if (is_ring) {
          file_log(context, "_check_ring_1_2() week_type=4 data");

          return true; }
        file_log(context, "_check_ring_1_2() week_type=4 no data");

        return false;
      }

      if (week_type == 5)
      {
        Calendar c = Calendar.getInstance();
        // Calendar field 4 is WEEK_OF_MONTH, used as a string key into repeat_week_of_month.
        String week_of_month = Integer.toString(c.get(4));
        l_log("_check_ring_1_2() mon=" + s_month + ",week_of_month=" + week_of_month + ",week=" + week);

        JSONObject repeat_week_of_month = group_data.getJSONObject("repeat_week_of_month");

        boolean is_ring = check_week_of_month(repeat_week_of_month, s_year, s_month, week_of_month, week);
        if (is_ring)
        {
          // For week_type 5 a holiday silences a scheduled week. Any other week_type that reaches
          // the end returns false.
          if (holiday_ring) return false;
          file_log(context, "_check_ring_1_2() week_type=5 data");

          return true; }
        file_log(context, "_check_ring_1_2() week_type=5 no data");

        return false;
      }

    }
    catch (JSONException e)
    {
      log_stack_trace(context, "_check_ring_1_2()", e.getStackTrace());
    }
    file_log(context, "_check_ring_1_2() no data");

    return false;
  }

  public static boolean _check_ring_old(Context context, JSONObject group_data)
  {
    Date _date = new Date();

    try { String s_type = group_data.getString("category");
      if (s_type.equalsIgnoreCase("quick"))
        return true;
      String s_year = Integer.toString(_date.getYear() + 1900);
      String s_month = Integer.toString(_date.getMonth());
      String s_date = Integer.toString(_date.getDate());
      int year = Integer.parseInt(s_year);

      int week = _date.getDay();
      String s_week = Integer.toString(week);
      Calendar c = Calendar.getInstance();
      // Calendar field 3 is WEEK_OF_YEAR, so week_order is that week minus 1. In week 10,
      // week_order is 9, which is odd, so week_type 5 rings and week_type 6 does not.
      int week_order = c.get(3) - 1;
      String s_week_order = String.valueOf(week_order);

      l_log("_check_ring() week_order=" + s_week_order);

      // no_ring_list, ring_list and repeat_week_order are read with getJSONObject, so each must
      // exist. A missing one ends in the catch and returns false.
      JSONObject no_ring_list = group_data.getJSONObject("no_ring_list");
      JSONObject ring_list = group_data.getJSONObject("ring_list");
      JSONObject repeat_week_order = group_data.getJSONObject("repeat_week_order");

      JSONArray jsonArrayWeek = group_data.getJSONArray("days");
      int ci = Integer.valueOf(jsonArrayWeek.getInt(week)).intValue();

      int week_type = group_data.getInt("week_type");
      int holiday_week_ring = group_data.getInt("week_rest");

      boolean use_repeat_week = false;
      JSONObject month_week = null;
      JSONObject repeat_week = null;

      // a value of 10 forces ringing on this weekday, -10 forces silence
      if (group_data.has("month_week")) {
        month_week = group_data.getJSONObject("month_week");
        if ((month_week != null) && (month_week.has(s_month))) {
          JSONArray ja = (JSONArray)month_week.get(s_month);
          l_log("_check_ring() mw=" + ja.toString());
          // The stored values must be JSON integers. Any other type throws ClassCastException,
          // which this method's catch does not handle.
          int w_value = ((Integer)ja.get(week)).intValue();
          l_log("_check_ring() mw_value=" + w_value);
          if (w_value == 10) {
            ci = 1;
          } else if (w_value == -10) {
            ci = 0;
          }
        }
      }
      if (group_data.has("repeat_week")) {
        repeat_week = group_data.getJSONObject("repeat_week");

        if (repeat_week != null)
        {
          if (repeat_week.has("every")) {
            JSONArray ja = (JSONArray)repeat_week.get("every");
            l_log("_check_ring() every=" + ja.toString());
            int w_value = ((Integer)ja.get(week)).intValue();
            l_log("_check_ring() emw_value=" + w_value);
            use_repeat_week = true;
            if (w_value == 10) {
              ci = 1;
            } else if (w_value == -10) {
              ci = 0;
            }

          }

          if (repeat_week.has(s_year)) {
            JSONObject j_year = (JSONObject)repeat_week.get(s_year);
            if (j_year.has(s_month)) {
              JSONArray ja = (JSONArray)j_year.get(s_month);
              l_log("_check_ring() mw=" + ja.toString());
              int w_value = ((Integer)ja.get(week)).intValue();
              l_log("_check_ring() mw_value=" + w_value);
              if (w_value == 10) {
                ci = 1;
              } else if (w_value == -10)
              {
                ci = 0;
              }
            }
          }
        }
      }
      // The week_type defaults apply only when repeat_week has no "every" array; an "every" array
      // replaces them.
      if (!use_repeat_week) {
        if ((week_type == 2) || (week_type == 4)) {
          ci = 0;
        } else if (week_type == 5) {
          if (week_order % 2 == 1)
            ci = 1;
          else
            ci = 0;
        }
        else if (week_type == 6) {
          if (week_order % 2 == 0)
            ci = 1;
          else {
            ci = 0;
          }
        }
      }
      // These steps run in a fixed order and each later one can overwrite ci: days, month_week,
      // repeat_week "every", repeat_week by year and month, week_type defaults, repeat_week_order,
      // the weekend rule, then holidays. Moving a step changes which rule wins.
      if ((repeat_week_order != null) && (repeat_week_order.has(s_year))) {
        JSONObject ja = (JSONObject)repeat_week_order.get(s_year);
        l_log("_check_ring() yw=" + ja.toString() + ",week_order=" + s_week_order);
        if (ja.has(s_week_order)) {
          int w_value = ((Integer)ja.get(s_week_order)).intValue();
          if (w_value == 1) {
            ci = 1;
          } else {
            ci = 0;
          }
          l_log("_check_ring() _week_prder_value=" + w_value + ",dd=" + ci);
        }
      }
      // Applied after every repeat override, so week_type 2 always rings on Saturday and Sunday
      // and types 5 and 6 never do, whatever the lists say.
      if (week_type == 2) {
        if ((week == 0) || (week == 6)) {
          ci = 1;
        }
      } else if ((week_type == 5) || (week_type == 6)) {
        if ((week == 0) || (week == 6)) {
          ci = 0;
        }
      }
      l_log("_check_ring() week_type=" + week_type + ",dd=" + ci);

      // A holiday only clears ci. A date set to 1 in ring_list still rings through the ci == 0
      // branch below.
      if (holiday_week_ring == 1) {
        if (check_holiday(context, year, _date.getMonth() + 1, _date.getDate())) {
          ci = 0;
        }
      }

      file_log(context, "_check_ring()  week_rest=" + holiday_week_ring + ",days=" + jsonArrayWeek.toString() + ",yy=" + s_year + ",mm=" + s_month + ",dd=" + s_date + ",week=" + week + ",dd=" + ci);

      l_log("_check_ring() ring_list=" + ring_list.toString());
      l_log("_check_ring() no_ring_list=" + no_ring_list.toString());
      if (month_week != null) {
        l_log("_check_ring() month_week=" + month_week.toString());
      }
      if (repeat_week != null) {
        l_log("_check_ring() repeat_week=" + repeat_week.toString());
      }

      boolean is_ring = false;
      if (ci == 0) {
        if (ring_list.has(s_year)) {
          JSONObject j_year = ring_list.getJSONObject(s_year);
          l_log("_check_ring() yy=" + j_year.toString());
          if (j_year.has(s_month)) {
            JSONObject j_month = j_year.getJSONObject(s_month);
            l_log("_check_ring() mm=" + j_month.toString());
            if (j_month.has(s_date)) {
              l_log("_check_ring() in mm");
              l_log("_check_ring() in mm=" + j_month.get(s_date));
              int dd_value = j_month.getInt(s_date);
              l_log("_check_ring() dd_value=" + dd_value);
              if (dd_value == 1) {
                is_ring = true;
              }
            }
          }

        }

        if (is_ring) {
          file_log(context, "_check_ring() 1 data");
        } else {
          file_log(context, "_check_ring() 1 no data");
          return false;
        }

      }
      else
      {
        is_ring = true;
        if (no_ring_list.has(s_year)) {
          JSONObject j_year = no_ring_list.getJSONObject(s_year);
          if (j_year.has(s_month)) {
            JSONObject j_month = j_year.getJSONObject(s_month);
            if (j_month.has(s_date)) {
              int dd_value = j_month.getInt(s_date);
              l_log("_check_ring() dd_value=" + dd_value);
              if (dd_value == 1) {
                is_ring = false;
              }
            }
          }
        }
        if (is_ring) {
          file_log(context, "_check_ring() 2 data");
        } else {
          file_log(context, "_check_ring() 2 no data");
          return false;
        }

      }

      return true;
    }
    catch (JSONException e) {
      log_stack_trace(context, "_check_ring()", e.getStackTrace());
    }

    file_log(context, "_check_ring() 3 no data");
    return false;
  }

  public static boolean check_ring_value(JSONObject json, String s_year, String s_month, String s_date, boolean ck_every)
  {
    boolean is_ring = false;
    try {
      // With ck_every, only the day of month under "every" is used, and year and month are
      // ignored. A value must be exactly 1 to ring. A parse error counts as not ringing.
      if (ck_every) {
        if (json.has("every")) {
          JSONObject j_month = json.getJSONObject("every");
          if (j_month.has(s_date)) {
            int dd_value = j_month.getInt(s_date);

            l_log("check_ring_value() dd_value=" + dd_value);
            if (dd_value == 1) {
              is_ring = true;
            }
          }
        }

      }
      else if (json.has(s_year)) {
        JSONObject j_year = json.getJSONObject(s_year);
        if (j_year.has(s_month)) {
          JSONObject j_month = j_year.getJSONObject(s_month);
          if (j_month.has(s_date)) {
            int dd_value = j_month.getInt(s_date);
            l_log("check_ring_value() dd_value=" + dd_value);
            if (dd_value == 1) {
              is_ring = true;
            }
          }
        }
      }
    }
    catch (JSONException e)
    {
      is_ring = false;
    }

    if (is_ring) {
      l_log("check_ring_value() 1 data");

      return true;
    }

    l_log("check_ring_value() no data");

    return false;
  }

  public static boolean check_no_ring_value(JSONObject json, String s_year, String s_month, String s_date)
  {
    // True means today is marked with 1 in this list, which callers treat as "do not ring".
    boolean is_ring = false;
    try
    {
      if (json.has(s_year)) {
        JSONObject j_year = json.getJSONObject(s_year);
        if (j_year.has(s_month)) {
          JSONObject j_month = j_year.getJSONObject(s_month);
          if (j_month.has(s_date)) {
            int dd_value = j_month.getInt(s_date);
            l_log("check_ring_value() dd_value=" + dd_value);
            if (dd_value == 1) {
              is_ring = true;
            }
          }
        }
      }
    }
    catch (JSONException e)
    {
      is_ring = false;
    }

    if (is_ring) {
      l_log("check_ring_value() 1 data");

      return true;
    }

    l_log("check_ring_value() no data");

    return false;
  }

  public static boolean check_week_of_month(JSONObject json, String s_year, String s_month, String s_wom, int week) {
    try {
      // When "every" exists, the year-specific entries are never consulted. Any nonzero value in
      // the "week" array rings.
      if (json.has("every")) {
        JSONObject j_month = json.getJSONObject("every");
        if (j_month.has(s_wom)) {
          JSONObject j_month_data = j_month.getJSONObject(s_wom);
          JSONArray ja_week = j_month_data.getJSONArray("week");

          return ja_week.getInt(week) == 0 ? false : true;
        }
      } else {
        if (json.has(s_year)) {
          JSONObject j_year = json.getJSONObject(s_year);
          if (j_year.has(s_month)) {
            JSONObject j_month = j_year.getJSONObject(s_month);
            if (j_month.has(s_wom)) {
              JSONObject j_month_data = j_month.getJSONObject(s_wom);
              JSONArray ja_week = j_month_data.getJSONArray("week");

              return ja_week.getInt(week) == 0 ? false : true;
            }
          }
        }
      }
    }
    catch (JSONException localJSONException)
    {
    }

    l_log("check_week_of_month() no data");

    return false;
  }

  public static Location getLocation(Context context) {
    Location location = null;
    try
    {
      LocationManager mLocationManager = (LocationManager)context.getSystemService("location");

      boolean isGPSEnabled = mLocationManager.isProviderEnabled("gps");

      boolean isNetworkEnabled = mLocationManager.isProviderEnabled("network");

      if ((isGPSEnabled) || (isNetworkEnabled)) {
        // This returns only a cached fix, and the network fix wins over GPS. The result is null
        // when both providers are disabled or nothing is cached.
        if ((isNetworkEnabled) && 
          (mLocationManager != null)) {
          location = mLocationManager.getLastKnownLocation("network");
        }

        if ((isGPSEnabled) && 
          (location == null) && 
          (mLocationManager != null)) {
          location = mLocationManager.getLastKnownLocation("gps");
        }
      }
      // Every non-null fix overwrites "last_location" with its latitude and longitude.
      if (location != null) {
        JSONObject latlng = new JSONObject();
        latlng.put("latitude", location.getLatitude());
        latlng.put("longitude", location.getLongitude());
        writeSetting(context, latlng.toString(), "last_location");
      }
    }
    catch (JSONException e) {
      log_stack_trace(context, "AlarmUtil::getLocation()", e.getStackTrace());
    } catch (Exception e) {
      file_log(context, "AlarmUtil::getLocation end");
      log_stack_trace(context, "AlarmUtil::getLocation() read mp3 error ", e.getStackTrace());
    }

    return location;
  }

  public static void createGPSTracker(Context context) {
    Intent gpsTracker = new Intent(context, GPSTracker.class);
    // A service started with startForegroundService must call startForeground soon after, or the
    // platform stops the app.
    if (Build.VERSION.SDK_INT >= 26)
      context.startForegroundService(gpsTracker);
    else
      context.startService(gpsTracker);
  }

  public static void stopGPSTracker(Context context)
  {
    Intent gpsTracker = new Intent(context, GPSTracker.class);

    context.stopService(gpsTracker);
  }

  public static boolean isRunningGPSTracker(Context context)
  {
    ActivityManager manager = (ActivityManager)context.getSystemService("activity");

    // Integer.MAX_VALUE asks for every running service. Newer Android versions return only this
    // app's own services, which is enough for this check.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(2147483647))
    {
      l_log("isRunningGPSTracker() service name=" + service.service.getClassName());

      // This matches on the fully qualified class name, so moving or renaming GPSTracker must
      // update this string.
      if ("com.evrerex.timemango.plugin.GPSTracker".equals(service.service
        .getClassName())) {
        return true;
      }
    }

    return false;
  }
}
