/*
 * Turns one device location fix into a JSON text that callers read through getLocationStr.
 * Construction registers a listener with the best enabled provider and also tries the last known
 * location. The first location received, from either source, is stored and the listener is
 * unregistered, so only one fix is kept. All methods share the LocationManager and listener
 * fields.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionUtil
{
    private Context context;

    /**
     * Null until a fix arrives or the provider is disabled; an empty string after a disable or a
     * JSON failure; otherwise the JSON text.
     */
    private String locationStr;
    private LocationManager locationManager;
    private Location location;
    private String provider;

    private final LocationListener locationListener = new LocationListener()
    {

        @Override
        public void onLocationChanged(Location location)
        {

            updateWithNewLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            // Passing null makes locationStr an empty string and also unregisters the listener.
            updateWithNewLocation(null);
        }

        @Override
        public void onProviderEnabled(String provider)
        {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    };

    public PositionUtil(Context context)
    {
        // The location request can outlive the screen until a fix comes, so it holds the
        // application, not the screen.
        this.context = context.getApplicationContext();
        // The request starts as soon as the object exists, so a result can already be present on
        // return.
        setLatitudeAndLongitude();
    }

    public void setLatitudeAndLongitude()
    {

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getProvider();
        // With no enabled provider matching the criteria, no listener is registered and
        // locationStr stays null.
        if (provider == null)
            return;
        // Asks for updates at most every 2000 ms or after 0.1 m of movement, but the first one
        // removes the listener.
        locationManager.requestLocationUpdates(provider, 2000, (float) 0.1, locationListener);
        // When a cached fix exists it is used at once, which also cancels the request made just
        // above.
        location = locationManager.getLastKnownLocation(provider);
        if (null != location)
            updateWithNewLocation(location);

    }

    private void updateWithNewLocation(Location location)
    {
        locationStr = locationToString(location);
        // Unregistering here keeps only one fix; calling setLatitudeAndLongitude again registers
        // the listener anew.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * 获取gps信息
     * 
     * @return GPS或网络定位是否可用
     */
    public boolean isGpsEnable()
    {
        // True when either GPS or network is enabled, even if the provider chosen in getProvider
        // is a different one.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            return false;
        }
        return true;
    }

    /**
     * 按以下条件筛选最合适的位置信息提供器
     */
    private void getProvider()
    {
        // 构建位置查询条件
        Criteria criteria = new Criteria();
        // 查询精度：高
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // 是否查询海拨：否
        criteria.setAltitudeRequired(false);
        // 是否查询方位角 : 否
        criteria.setBearingRequired(false);
        // 是否允许付费：是
        criteria.setCostAllowed(true);
        // 电量要求：低
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // 返回最合适的符合条件的provider，第2个参数为true表示只返回可用的provider
        provider = locationManager.getBestProvider(criteria, true);

    }

    private String locationToString(Location location)
    {
        if (location == null)
        {
            return "";
        }
        JSONObject json = new JSONObject();
        // All numbers become strings with four decimals and at least one integer digit, e.g.
        // 39.904211 gives "39.9042" and 0.5 gives "0.5000".
        DecimalFormat df = new DecimalFormat("##0.0000");
        try
        {
            if (location.hasAccuracy())
            {
                json.put("accuracy", df.format(location.getAccuracy()));
            }
            if (location.hasAltitude())
            {
                json.put("altitude", df.format(location.getAltitude()));
            }
            if (location.hasSpeed())
            {
                json.put("speed", df.format(location.getSpeed()));
            }
            json.put("latitude", df.format(location.getLatitude()));
            json.put("longitude", df.format(location.getLongitude()));

            // 以下为默认字段
            json.put("altitudeAccuracy", "0");
            json.put("heading", "0");
            return json.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // Reached only after a JSONException, so callers see an empty string as on a null
        // location.
        return "";
    }

    public String getLocationStr()
    {
        return locationStr;
    }

    public void setLocationStr(String locationStr)
    {
        this.locationStr = locationStr;
    }

}
