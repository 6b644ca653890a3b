/*
 * Turns each ActivityBean of a list into a row showing date, name, distance with its unit, and
 * duration, and reuses row views through a ViewHolder kept in the view's tag. getView picks the
 * unit with unidadesCorrectas and scales the number with convertirMtoKm. It formats the start time
 * with getDate and the duration with convertTime.
 */
package com.fenrolix.playtoride;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang.time.DurationFormatUtils;

public class ActivityListAdapter extends ArrayAdapter{

    private LayoutInflater mInflater;
    /**
     * The same list object passed to ArrayAdapter, read by position in getView, so items removed
     * through the adapter disappear here too.
     */
    private ArrayList<ActivityBean> items;
    private Context context;

	
    public ActivityListAdapter(Context context, int textViewResourceId, ArrayList<ActivityBean> objects) {
		super(context, textViewResourceId, objects);

        this.items = objects;
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
	}

	public View getView(int position, View convertView, ViewGroup parent){
    	
    	ViewHolder holder;
    	
    	// Only a new row pays for inflation and the findViewById lookups; a recycled row gets its
    	// holder back from the tag set below.
    	if(convertView == null) {
    		convertView = mInflater.inflate(R.layout.activity_list_listitem, null);
    		holder = new ViewHolder();
            holder.tvFecha = (TextView) convertView.findViewById(R.id.tvFecha);
            holder.tvNombreActividad = (TextView) convertView.findViewById(R.id.tvNombreActividad);
            holder.tvDistancia = (TextView) convertView.findViewById(R.id.tvDistancia);
            holder.tvTiempo = (TextView) convertView.findViewById(R.id.tvTiempo);
            holder.tvUnidades = (TextView) convertView.findViewById(R.id.tvUnidades);
            holder.chrono = (Chronometer) convertView.findViewById(R.id.chronoTime);

    		
    		
            convertView.setTag(holder);
    		
    	} else {
            holder = (ViewHolder) convertView.getTag();
    	}

        holder.tvFecha.setText(getDate(items.get(position).getStartTime(), "dd-MM-yyyy"));
        holder.tvNombreActividad.setText(items.get(position).getName());
        holder.tvUnidades.setText(unidadesCorrectas(items.get(position).getDistance()));
        // Example: 1500 m gives 1.5 before Functions.round and the unit "km"; 850 m stays 850 with
        // "m".
        float distance = Functions.round(convertirMtoKm(items.get(position).getDistance()), 2);
        // In the es_ES locale the decimal point is shown as a comma, so 1.5 is shown as "1,5".
        if (Locale.getDefault().toString().equals("es_ES"))
        	holder.tvDistancia.setText(String.valueOf(distance).replace('.', ','));
        else
            holder.tvDistancia.setText(String.valueOf(distance));
        // The duration is treated as seconds and multiplied by a long literal so the milliseconds
        // are computed as a long; 3725 s becomes 3725000 ms and prints as 01:02:05.
        holder.tvTiempo.setText(convertTime(items.get(position).getDuration() * 1000L , "%d:%d:%d"));


    	
    	return convertView;
    	
    }

    /**
     * Must use the same threshold as convertirMtoKm, or the unit and the number disagree.
     */
    public String unidadesCorrectas (float distance) {
    	if (distance < 1000) {
    		return "m";
    	} else {
    		return "km";
    	}
    }
    
    /**
     * Distances of 1000 or more are divided by 1000; smaller ones come back unchanged.
     */
    public float convertirMtoKm (float distance) {
    	if (distance >= 1000) {
    		return distance / 1000;
    	} else {
    		return distance;
    	}
    }
    
    /**
     * Formats an epoch-millisecond time with the given pattern, using the default time zone and
     * locale.
     */
    public static String getDate(long milliSeconds, String dateFormat)
    {
        DateFormat formatter = new SimpleDateFormat(dateFormat);
 
        // Create a calendar object that will convert the date and time value in milliseconds to date. 
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(milliSeconds);
         return formatter.format(calendar.getTime());
    }

    /**
     * DurationFormatUtils renders hours, minutes and seconds zero-padded to two digits, and hours
     * do not wrap at 24, so 90000000 ms gives 25:00:00.
     */
    public static String convertTime(long milliSeconds, String timeFormat)
    {
    	Log.d("p2r",  "Milis: " + String.valueOf(milliSeconds));
    	Log.d("p2r",  "Formated: " + DurationFormatUtils.formatDuration(milliSeconds, "HH:mm:ss"));
        return DurationFormatUtils.formatDuration(milliSeconds, "HH:mm:ss");
    }
    
     /**
      * Holds the views found once per inflated row, so recycled rows skip the lookups.
      */
     static class ViewHolder {
    	TextView tvFecha;
    	TextView tvNombreActividad;
    	TextView tvDistancia;
    	TextView tvTiempo;
    	TextView tvUnidades;
        Chronometer chrono;
    }


  }
