/*
 * Shows one stored ride: it reads the ACTIVITY_ID extra, loads that activity, draws its track on
 * the map and fills the summary fields. Points, calories and CO2 are all derived from the stored
 * distance in metres, scaled by per-kilometre factors, and the share action sends a text built
 * from the same values. The connection callbacks only log the JSON they receive.
 */
package com.fenrolix.playtoride;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityDetail extends SherlockFragmentActivity implements ConnectionCallback {

	private int activityId = -1;
	private GoogleMap activityMap;
	private Activity activity;
	private TextView tvPuntos;
	private TextView tvCalorias;
	private TextView tvContaminacion;
	private TextView tvTiempo;
	private TextView tvDistancia;
	private TextView tvCompartir;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initActionBar();

		tvPuntos = (TextView)findViewById(R.id.tvPuntos);		
		tvCalorias = (TextView)findViewById(R.id.tvCalorias);
		tvContaminacion = (TextView)findViewById(R.id.tvContaminacion);
		tvTiempo = (TextView)findViewById(R.id.tvTiempo);
		tvDistancia = (TextView)findViewById(R.id.tvDistancia);
		tvCompartir = (TextView)findViewById(R.id.detalleCompartir);
		
		Intent i = getIntent();
		activityId = i.getIntExtra("ACTIVITY_ID", -1);
		Log.d("p2r", "ActId detalle: " + String.valueOf(activityId));
		activity = Activity.getActivity(this, activityId);
		
		// The map can be unavailable, in which case no track is drawn but the figures are still
		// filled in.
		activityMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		if (activityMap != null) {
			setUpMap(activityMap);
		}
		
		// Declared final so the share listener below can capture them.
		final float distance = activity.getDistance(); //metros
		// Points count whole kilometres only: 2750 m gives floor(2.75) = 2, which is then
		// multiplied by the factor.
		final int puntos = (int)(Math.floor(distance/1000.0f) * P2RConstants.POINTS_FACTOR);
		double cal = distance/1000.0f * P2RConstants.CALORIES_FACTOR;//calories
		// Rounded to two decimals, so 12.3456 becomes 12.35; CO2 below is rounded the same way.
		final double kcal = Math.round(cal*100.0)/100.0;
		double co2 = distance/1000.0f * P2RConstants.CO2_FACTOR; //gr of co2
		final double co2r = Math.round(co2*100.0)/100.0;
		
		tvPuntos.setText(String.valueOf(puntos));
		tvCalorias.setText(String.valueOf(kcal));
		tvContaminacion.setText(String.valueOf(co2r));
		
		int s = activity.getDuration();
		// Seconds shown as h:mm:ss, so 3725 gives 1:02:05.
		tvTiempo.setText(String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, (s % 60)));
		
		
		// Kilometres are truncated, not rounded, to two decimals: 2756 m gives floor(275.6) = 275,
		// shown as 2.75.
		double dr = Math.floor(distance/10.0)/100.0;
		tvDistancia.setText(String.valueOf(dr));
		
		tvCompartir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// Shares kilometres with their full fraction, unlike the truncated figure shown on
				// screen.
				sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_text,
						distance/1000.0f, co2r, puntos)));
				sendIntent.setType("text/plain");
				startActivity(sendIntent);				
			}
		});
	}
	
	/**
	 * Draws a polyline through all points, fits the camera to their bounds, and marks the first
	 * point green and the last red; an empty track adds nothing to the map.
	 */
	private void setUpMap(GoogleMap map) {		
		PolylineOptions trackOptions = new PolylineOptions();
		trackOptions.color(P2RConstants.POLYLINE_COLOR).width(P2RConstants.POLYLINE_LINE_WIDTH);

		LatLngBounds.Builder llbBuilder = LatLngBounds.builder();

		ArrayList<TrackPoint> points = activity.getTrackPoints();

		if(!points.isEmpty())
		{
			for (TrackPoint point : points) {
				LatLng llPoint = point.toLatLng();
				trackOptions.add(llPoint);
				llbBuilder.include(llPoint);
			}
			activityMap.addPolyline(trackOptions);

			Display display = getWindowManager().getDefaultDisplay();

			int deviceWidth, deviceHeight;

			// Display.getSize exists from API 13, and older devices fall back to the separate
			// width and height getters.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				deviceWidth = size.x;
				deviceHeight = size.y;
			} else {
				deviceWidth = display.getWidth();
				deviceHeight = display.getHeight();
			}
			// Fits the track into the full screen width and half its height, with 20 px of
			// padding.
			activityMap.moveCamera(CameraUpdateFactory.newLatLngBounds(llbBuilder.build(), deviceWidth, deviceHeight / 2, 20));

			TrackPoint first = points.get(0);
			TrackPoint last = points.get(points.size()-1);

			MarkerOptions moi = new MarkerOptions()
			.position(new LatLng(first.getLatitude(), first.getLongitude()))
			.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
			.title(this.getString(R.string.detail_markerstart));				
			activityMap.addMarker(moi);


			MarkerOptions mof = new MarkerOptions()
			.position(new LatLng(last.getLatitude(), last.getLongitude()))
			.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
			.title(this.getString(R.string.detail_markerend));				
			activityMap.addMarker(mof);
		}
	}

	// The Action Bar
	private void initActionBar() {
		// Repeats the up-enabled call from onCreate, then sets the icon and background drawables
		// and clears the title.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(
				getResources()
				.getDrawable(R.drawable.flechatras));
		// elimino el titulo
		getSupportActionBar().setTitle("");		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
	}

	// manejador de las opciones del menú
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation closes the screen, and every item is reported as handled.
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onConnectionOK(JSONObject json) {
		Log.i("p2r", "Send activity successful: "+json.toString());		
	}

	@Override
	public void onConnectionKO(JSONObject json) {
		Log.i("p2r", "Send activity failed: "+json.toString());
	}
}
