/*
 * Reads and deletes recorded activities in the app's SQLite database, which SQLiteAssetHelper
 * opens by name and version, and hands uploads to ConnectionManager. Each database method opens
 * the database into the shared db field and closes it before returning, so calls on one instance
 * should not overlap.
 */
package com.fenrolix.playtoride;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

public class ActivityManager extends SQLiteAssetHelper {
	
    private static final String DATABASE_NAME = "p2r";
    private static final int DATABASE_VERSION = 1;

    private Context context;
	
	SQLiteDatabase db;
	
	public ActivityManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }
	
	/**
	 * Active, unsent activities of one user, each loaded in full through Activity.getActivity by
	 * its IdActivity; an empty result gives an empty list.
	 */
	public ArrayList<Activity> getPendingActivities (int idUser){
		
		ArrayList<Activity> acts = new ArrayList<Activity>();
		
		String q = "SELECT * FROM Activity WHERE Active = 1 AND Sent = 0 AND IdUser = " + idUser;

		db = getReadableDatabase();
		
		Cursor result = db.rawQuery(q, new String[]{});

		// The count check guards the do-while, which would otherwise read a row from an empty
		// cursor.
		if(result.getCount() > 0){

			result.moveToFirst();

			do{
				
				Activity act = Activity.getActivity(context, result.getInt(result.getColumnIndex("IdActivity")));
				
				acts.add(act);
				
			} while (result.moveToNext());

		}

		result.close();
		db.close();
		
		return acts;
	}
	
	/**
	 * Sets Active to 1 on every row of the activity table, since the where clause is null, and
	 * logs how many rows changed.
	 */
	public void setActivitiesAsActive () {
		ContentValues updateValues = new ContentValues();
		updateValues.put("Active", 1);
		db = getReadableDatabase();
		int res = db.update("activity", updateValues, null, null);
		Log.i("p2r", String.format("setasactive: %d", res));
		db.close();
		
	}
	
	/**
	 * Active activities of one user, newest first by StartTime, mapped column by column into
	 * ActivityBean rows for the list.
	 */
	public ArrayList<ActivityBean> getActivities (int idUser){
		
		ArrayList<ActivityBean> acts = new ArrayList<ActivityBean>();
		
		String q = "SELECT * FROM Activity WHERE Active = 1 AND IdUser = " + idUser + " ORDER BY StartTime DESC";

		db = getReadableDatabase();
		
		Cursor result = db.rawQuery(q, new String[]{});

		if(result.getCount() > 0){

			result.moveToFirst();

			do{
				
				ActivityBean act = new ActivityBean();
				act.setName(result.getString(result.getColumnIndex("Name")));
				act.setAverageVelocity(result.getFloat(result.getColumnIndex("AverageVelocity")));
				act.setDistance(result.getFloat(result.getColumnIndex("Distance")));
				act.setDuration(result.getInt(result.getColumnIndex("Duration")));
				act.setId(result.getInt(result.getColumnIndex("IdActivity")));
				act.setStartTime(result.getLong(result.getColumnIndex("StartTime")));

				acts.add(act);
				
			} while (result.moveToNext());

		}

		result.close();
		db.close();
		
		return acts;
	}

    /**
     * Returns ConnectionManager's result unchanged; the fragment treats false as not sent and
     * keeps its pending flag set.
     */
    public boolean sendActivity (ConnectionCallback listener, Activity activity) {
        ConnectionManager cm = new ConnectionManager(context);
        return cm.uploadActivity(listener, activity);
    }

	/**
	 * Deletes the activity row and its point rows by id, with the id bound as a query argument.
	 */
	public void deleteActivity(int activityId) {
		
		
		db = getReadableDatabase();
		db.delete("activity", "IdActivity = ?", new String[]{String.valueOf(activityId)});
		db.delete("point", "IdActivity = ?", new String[]{String.valueOf(activityId)});
		db.close();
	}
}
