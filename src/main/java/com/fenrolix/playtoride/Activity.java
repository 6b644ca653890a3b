/*
 * Keeps one recorded ride as a row in the activity table of the p2r SQLite database, with its GPS
 * fixes stored as rows of the point table linked by IdActivity. Building the object with a context
 * alone inserts a new row, while loading by id reads an existing row into the fields instead.
 * Fields are changed in memory and commit writes them back. Each location passed to addTrackPoint
 * stores a point and then updates distance, last position and duration on the same open
 * connection. The read methods rebuild the track as TrackPoint lists, JSON point arrays, GeoJSON
 * or URL parameters, and every method that opens the shared db field closes it before returning.
 */
package com.fenrolix.playtoride;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the asset helper, so the database comes from the copy shipped in the app's assets; the
 * same object is both the open helper and the model of one ride.
 */
public class Activity extends SQLiteAssetHelper{	
	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "p2r";
	/**
	 * Connection shared by the methods that touch the database; each one reassigns it on entry and
	 * closes it on exit.
	 */
	SQLiteDatabase db;

	private int id = 0;
	private String name = "";
	private long startTime = 0;
	private int duration = 0;
	private int idUser = 0;
	private float distance = 0;
	private float averageSpeed = 0;
	private boolean active = false;
	/**
	 * Last stored fix; a latitude or longitude of exactly 0 is read by updateDistance as meaning
	 * there is no earlier fix.
	 */
	double lastLat = 0;
	double lastLon = 0;
	private boolean sent = false;

	/**
	 * Inserts a fresh row holding only a timestamped name and takes the generated row id as this
	 * object's id; if the insert returns -1 the id stays 0.
	 */
	public Activity(Context cntx) {
		super(cntx,DATABASE_NAME, null, DATABASE_VERSION);
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("Name", "Activity at " + DateFormat.getDateTimeInstance().format(new Date()));
		
		db = getReadableDatabase();
		long activityId = db.insert("activity", null, initialValues);
		db.close();
		
		if (activityId != -1) {
			this.setId((int)activityId);
		}
	}
	
	/**
	 * Loads the row with the given id into the fields, reading only the first matching row;
	 * non-zero Active and Sent columns become true.
	 */
	private Activity(Context cntx, int id) {
		super(cntx,DATABASE_NAME, null, DATABASE_VERSION);
		this.setId(id);
		
	    String q = "SELECT * FROM Activity WHERE IdActivity = ?";
	    db = getReadableDatabase();
	    Cursor result = db.rawQuery(q, new String[] { String.valueOf(id) });
	    result.moveToFirst();
	    
		this.setIdUser(result.getInt(result.getColumnIndex("IdUser")));
		this.setName(result.getString(result.getColumnIndex("Name")));
		this.setStartTime(result.getLong(result.getColumnIndex("StartTime")));
		this.setDuration(result.getInt(result.getColumnIndex("Duration")));
		this.setActive(result.getInt(result.getColumnIndex("Active")) != 0);
		this.setSent(result.getInt(result.getColumnIndex("Sent")) != 0);
		this.setDistance(result.getFloat(result.getColumnIndex("Distance")));
		this.setAverageSpeed(result.getFloat(result.getColumnIndex("AverageVelocity")));
		this.setLastLat(result.getDouble(result.getColumnIndex("LastLat")));
		this.setLastLon(result.getDouble(result.getColumnIndex("LastLon")));
		
		result.close();
		db.close();
	}
	
	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public double getLastLat() {
		return lastLat;
	}

	public void setLastLat(double lastLat) {
		this.lastLat = lastLat;
	}

	public double getLastLon() {
		return lastLon;
	}

	public void setLastLon(double lastLon) {
		this.lastLon = lastLon;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getId() {
		return id;
	}

	private void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Creates a new activity for the user and sets the start time
	 */
	public static Activity newActivity(Context cntx, int idUser) {
		// The constructor has already inserted the row; commit then writes the user, the start
		// time in epoch milliseconds and the remaining fields over it.
		Activity activity = new Activity(cntx);
		activity.setIdUser(idUser);
		activity.setStartTime(new Date().getTime());
		activity.commit();
		return activity;
	}
	
	/**
	 * Writes every in-memory field except the id over this activity's row, so values set through
	 * setters stay in memory until this runs.
	 */
	public void commit() {
		ContentValues updateValues = new ContentValues();
		updateValues.put("Name", this.getName());
		updateValues.put("IdUser", this.getIdUser());
		updateValues.put("StartTime", this.getStartTime());
		updateValues.put("Distance", this.getDistance());
		updateValues.put("Active", isActive() ? 1 : 0);
		updateValues.put("Sent", isSent() ? 1 : 0);
		updateValues.put("Duration", this.getDuration());
		updateValues.put("AverageVelocity", this.getAverageSpeed());
		updateValues.put("LastLat", this.getLastLat());
		updateValues.put("LastLon", this.getLastLon());
		
		db = getReadableDatabase();
		db.update("activity", updateValues, "IdActivity = " + this.getId(), null); 
		db.close();
	}
	
	/**
	 * Writes only the values that change with each fix, on the connection the caller opened, and
	 * leaves it open; duration is whole seconds since start, so 95,500 ms elapsed gives 95.
	 */
	private void commitLastPoint(SQLiteDatabase db) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("Distance", this.getDistance());
		updateValues.put("LastLat", this.getLastLat());
		updateValues.put("LastLon", this.getLastLon());
		updateValues.put("Duration", (int) (((new Date().getTime() - this.getStartTime()) / 1000)));
		
		
		db.update("activity", updateValues, "IdActivity = " + this.getId(), null);
	}
	
	/**
	 * Loads an existing activity instead of inserting a new one.
	 */
	public static Activity getActivity(Context cntx, int id) {
		return new Activity(cntx, id);
	}
	
	/**
	 * Computes the final figures in memory only, so commit must follow to store them. Average
	 * speed is metres per second: 3000 m over 600 s gives 5.0. The division is float, so a zero
	 * duration gives infinity or NaN rather than an exception.
	 */
	public void finalizeActivity() {
		int duration = (int) ((new Date().getTime() - this.getStartTime()) / 1000);
		float averageSpeed = this.getDistance() / duration;
		
		this.setDuration(duration);
		this.setAverageSpeed(averageSpeed);
		this.setActive(true);
	}

	/**
	 * Update activity distance with a new location 
	 */
	public void updateDistance(SQLiteDatabase db, Location l) {
		float d = getDistance();
        double lLat = getLastLat();
        double lLon = getLastLon();
        
        // With no previous fix the total is reset to 0 instead of adding a segment measured from
        // 0,0, so the first fix only sets the starting position.
        if (lLat == 0 || lLon == 0) {
        	setDistance(0);
        } else {
        	float[] resHolder = new float[1];
        	Location.distanceBetween(
        			lLat, lLon, 
        			l.getLatitude(), l.getLongitude(), 
        			resHolder);
        	
            // Adds the straight-line metres from the last fix: 1200 m travelled plus a 35.5 m
            // segment gives 1235.5.
            setDistance(resHolder[0] + d);
        }

        // The new fix becomes the reference point for the next call.
        setLastLat(l.getLatitude());
        setLastLon(l.getLongitude());

        // Persists on the caller's connection, which addTrackPoint closes afterwards.
        commitLastPoint(db);
	}
	
	@Override
	public String toString() {
		return String.format("Id: %d | Name: %s", getId(), getName());
	}
	
	/**
	 * Reads every point row of this activity into TrackPoint objects, in the order the query
	 * returns them; with no rows the cursor is already after the last row, so the list comes back
	 * empty.
	 */
	public ArrayList<TrackPoint> getTrackPoints() {
	    ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();

	    String q = "SELECT * FROM Point WHERE IdActivity = ?";
	    db = getReadableDatabase();
	    Cursor result = db.rawQuery(q, new String[] { String.valueOf(this.getId()) });
	    result.moveToFirst();
	    	
	    while (!result.isAfterLast()) {
	    	TrackPoint tp = new TrackPoint(
	    			result.getDouble(result.getColumnIndex("Latitude")),
	    			result.getDouble(result.getColumnIndex("Longitude")),
	    			result.getLong(result.getColumnIndex("Time")));
	    	
	    	points.add(tp);
	    	result.moveToNext();
	    }
	    result.close();
	    db.close();
	    
	    return points;
	}
	
	/**
	 * Returns two JSON objects holding lat, lon and time for the first and last point rows, with
	 * time read as a double. With no points both objects stay empty, and a JSON error leaves them
	 * partly filled.
	 */
	public JSONObject[] getStartStopTimes() {
		JSONObject[] times = new JSONObject[2];
		String q = "SELECT * FROM Point WHERE IdActivity = ?";
	    db = getReadableDatabase();
	    Cursor result = db.rawQuery(q, new String[] { String.valueOf(this.getId()) });
	    
	    JSONObject start = new JSONObject();
	    JSONObject stop = new JSONObject();
	    if(result.getCount() > 0)
	    {
		    try {
				result.moveToFirst();
				start.put("lat", result.getDouble(result.getColumnIndex("Latitude")));
				start.put("lon", result.getDouble(result.getColumnIndex("Longitude")));
				start.put("time", result.getDouble(result.getColumnIndex("Time")));
				
				result.moveToLast();
				stop.put("lat", result.getDouble(result.getColumnIndex("Latitude")));
				stop.put("lon", result.getDouble(result.getColumnIndex("Longitude")));
				stop.put("time", result.getDouble(result.getColumnIndex("Time")));
		    } catch (JSONException e) {
				e.printStackTrace();
				db.close();
			}
	    }
		times[0] = start;
		times[1] = stop;
	    result.close();
	    db.close();
	    
	    return times;
	}
	
	/**
	 * Builds a GeoJSON FeatureCollection with a bbox and three features: START and STOP points at
	 * the first and last coordinates, and a LineString through all of them. With a single point,
	 * START and STOP share one coordinate. If the track data lacks points, the first lookup
	 * throws, the exception is caught, and an empty object is returned.
	 */
	public JSONObject getGeoJSON()
	{
		JSONObject json = new JSONObject();
		JSONObject data = getTrackDataForGeoJSON();
		
		try {
			
			JSONArray points = data.getJSONArray("points");
			JSONArray bounds = data.getJSONArray("bounds");
			json.put("type", "FeatureCollection");
			json.put("bbox", bounds);
			JSONArray features = new JSONArray();
			
			JSONObject startstop = new JSONObject();
			startstop.put("type", "Feature");
			
			JSONObject geometry = new JSONObject();
			geometry.put("type", "Point");

			// Each coordinate is a [lon, lat] pair as built by getTrackDataForGeoJSON.
			geometry.put("coordinates", points.getJSONArray(0));
			startstop.put("geometry", geometry);
			
			JSONObject propertiesSS = new JSONObject();
			propertiesSS.put("object_type", "Address");
			propertiesSS.put("display", "START");
			startstop.put("properties", propertiesSS);
			features.put(startstop);
			
			JSONObject startstopf = new JSONObject();
			startstopf.put("type", "Feature");
			JSONObject geometryf = new JSONObject();
			geometryf.put("type", "Point");
			geometryf.put("coordinates", points.getJSONArray(points.length()-1));
			startstopf.put("geometry", geometryf);
			
			JSONObject propertiesf = new JSONObject();
			propertiesf.put("object_type", "Address");
			propertiesf.put("display", "STOP");
			startstopf.put("properties", propertiesf);
			
			features.put(startstopf);
			
			JSONObject feature = new JSONObject();
			feature.put("type", "Feature");
			JSONObject geometrys = new JSONObject();
			
			geometrys.put("type", "LineString");
			geometrys.put("coordinates", points);
			feature.put("geometry", geometrys);
			
			JSONObject properties = new JSONObject();
			properties.put("object_type", "Road");
			properties.put("display", "START");
			feature.put("properties", properties);
			
			features.put(feature);
			
			json.put("features", features);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}

	/**
	 * Collects each point as a [lon, lat] pair, the GeoJSON order, and grows a bounding box around
	 * them.
	 */
	public JSONObject getTrackDataForGeoJSON() {
		JSONObject json = new JSONObject();
		JSONArray bounds = new JSONArray();
		JSONArray points = new JSONArray();
	    String q = "SELECT * FROM Point WHERE IdActivity = ?";
	    db = getReadableDatabase();
	    Cursor result = db.rawQuery(q, new String[] { String.valueOf(this.getId()) });
	    result.moveToFirst();
	    
	    try {
	    	LatLngBounds.Builder llbBuilder = LatLngBounds.builder();
	    	
	    	int lonColIndex = result.getColumnIndex("Longitude");
	    	int latColIndex = result.getColumnIndex("Latitude");

	    	while (!result.isAfterLast()) {
	    		Double lat = result.getDouble(latColIndex);
	    		Double lon = result.getDouble(lonColIndex);
	    				
	    		LatLng llPoint = new LatLng(lat, lon);

    			llbBuilder.include(llPoint);
    			JSONArray tp = new JSONArray();
    			tp.put(lon);
    			tp.put(lat);
    			points.put(tp);
	    		result.moveToNext();
	    	}

	    	// With no rows nothing was included, so the build fails and the catch leaves json
	    	// without points or bounds.
	    	LatLngBounds llBounds = llbBuilder.build();
	    	
			// Bounds are written as west longitude, north latitude, east longitude, south
			// latitude: points at 40.1,-3.7 and 40.3,-3.5 give [-3.7, 40.3, -3.5, 40.1].
			bounds.put(llBounds.southwest.longitude);
			bounds.put(llBounds.northeast.latitude);

			bounds.put(llBounds.northeast.longitude);
			bounds.put(llBounds.southwest.latitude);
			
			json.put("points", points);
			json.put("bounds", bounds);
		
		} catch (Exception e) {
			e.printStackTrace();
		}

		result.close();
	    db.close();

	    return json;
	}
	
	/**
	 * Returns each point as an object with lat, lon and time; a JSON error drops only that point
	 * and the loop moves on.
	 */
	public JSONArray getTrackPointsAsJSON() {
		JSONArray points = new JSONArray();

	    String q = "SELECT * FROM Point WHERE IdActivity = ?";
	    db = getReadableDatabase();
	    Cursor result = db.rawQuery(q, new String[] { String.valueOf(this.getId()) });
	    result.moveToFirst();
	    
	    while (!result.isAfterLast()) {
	    	try {
	    		JSONObject tp = new JSONObject();
	    		tp.put("lat", result.getDouble(result.getColumnIndex("Latitude")));
	    		tp.put("lon", result.getDouble(result.getColumnIndex("Longitude")));
	    		tp.put("time", result.getLong(result.getColumnIndex("Time")));
	    		points.put(tp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	result.moveToNext();
	    }
	    result.close();
	    db.close();

	    return points;
	}
	
	/**
	 * Stores one fix as a point row, then updates distance, last position and duration on the same
	 * connection before closing it. The return value reports only whether the point insert
	 * succeeded; the distance update runs either way.
	 */
	public boolean addTrackPoint(Location location)
	{
		// No filtering on accuracy or speed yet: every location is stored.
		if (location.getAccuracy() < 20.0f || location.getSpeed() > 0) {
		}
	    
		// The row's Time comes from the TrackPoint built here, not from the location's own
		// timestamp.
		TrackPoint tp = new TrackPoint(location.getLatitude(), location.getLongitude());

	    ContentValues initialValues = new ContentValues();
	    initialValues.put("IdActivity", this.getId());
	    initialValues.put("Latitude", tp.latitude);
	    initialValues.put("Longitude", tp.longitude);
	    initialValues.put("Time", tp.time);

	    db = getReadableDatabase();
	    long result = db.insert("point", null, initialValues);
	    updateDistance(db, location);
	    db.close();
	    
	    if (result != -1) {
	    	return true;
	    } else {
	    	Log.d("p2r", "Error inserting point");
	    	return false;
	    }
	}

	/**
	 * Builds the parameter string for sending the ride. Numeric fields are appended as they are,
	 * while the name and the three JSON payloads are UTF-8 URL-encoded. If the package is not
	 * found, version is left empty. The data field carries the GeoJSON from getGeoJSON, and first
	 * and last carry the start and stop points.
	 */
	public String toUrlParameters(Context context) {
		String version="";

		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(P2RConstants.PACKAGE_NAME, 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String parameters = "";
		try {			
			parameters +=  "id=" + this.getIdUser();
			parameters += "&name=" + URLEncoder.encode(this.getName(), "UTF-8");
			parameters += "&start=" + this.getStartTime();
			parameters += "&time=" + this.getDuration();
			parameters += "&distance=" + this.getDistance();
			// Platform is reported as android- followed by the SDK level, for example android-19.
			parameters += "&platform=android-" + Build.VERSION.SDK_INT;
			parameters += "&version=" + version;
			
			JSONObject points = getGeoJSON();
			JSONObject[] times = getStartStopTimes();
						
			parameters += "&first=" + URLEncoder.encode(times[0].toString(), "UTF-8");
			parameters += "&last=" + URLEncoder.encode(times[1].toString(), "UTF-8");
			parameters += "&data=" + URLEncoder.encode(points.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	

		
		return parameters;
	}
	
	public int getIdUser() {
		return idUser;
	}

	public void setIdUser(int idUser) {
		this.idUser = idUser;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public float getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(float averageSpeed) {
		this.averageSpeed = averageSpeed;
	}
	
}
