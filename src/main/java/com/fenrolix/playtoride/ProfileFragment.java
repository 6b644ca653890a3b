/*
 * Shows the signed-in user's totals. Each onStart shows a spinner and asks ConnectionManager for
 * the profile of the stored idUser, with this fragment as callback. onConnectionOK fills the views
 * from the reply's "data" object, turning metres into kilometres and deriving CO2 and calories
 * from them. onConnectionKO shows an alert instead. The views are bound in onCreateView, which
 * runs before onStart, so they exist when the callback writes to them.
 */
package com.fenrolix.playtoride;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ProfileFragment extends SherlockFragment implements
		ConnectionCallback {

	private TextView tvUserName;
	private TextView tvDistancia;
	private TextView tvUnidadesDistancia;
	private TextView tvPuntos;
	private TextView tvCalorias;
	private TextView tvContaminacion;
	private TextView tvTiempo;

	/**
	 * A new spinner is made on every onStart and closed by either callback or when the request is
	 * not started.
	 */
	private ProgressDialog pd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.activity_profile, container,
				false);

		tvUserName = (TextView) mainView.findViewById(R.id.tvUserName);
		tvDistancia = (TextView) mainView.findViewById(R.id.tvDistancia);
		tvUnidadesDistancia = (TextView) mainView
				.findViewById(R.id.tvUnidadesDistancia);
		tvPuntos = (TextView) mainView.findViewById(R.id.tvPuntos);
		tvCalorias = (TextView) mainView.findViewById(R.id.tvCalorias);
		tvContaminacion = (TextView) mainView
				.findViewById(R.id.tvContaminacion);
		tvTiempo = (TextView) mainView.findViewById(R.id.tvTiempo);

		return mainView;
	}

	@Override
	public void onStart() {
		pd = new ProgressDialog(getSherlockActivity(), R.style.MyDialog);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		pd.show();

		ConnectionManager cm = new ConnectionManager(getSherlockActivity());
		SharedPreferences prefs = getSherlockActivity()
				.getSharedPreferences(P2RConstants.SHARED_PREFERENCES,
						Context.MODE_PRIVATE);
		// Falls back to 0 when no idUser was saved; a logout stores -1.
		int idUser = prefs.getInt("idUser", 0);
		// A false return means the request did not start, so the spinner closes and an alert with
		// a no-op OK button appears.
		boolean ret = cm.getProfile(this, idUser);

		if (!ret) {
			pd.dismiss();
			AlertDialog.Builder alert = new AlertDialog.Builder(
					getSherlockActivity());
			alert.setTitle(R.string.title_activity_profile);
			alert.setMessage(this.getString(R.string.profile_ko));
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
		}
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onConnectionOK(JSONObject returnedObject) {
		Log.i("p2r", "GetProfile successful: " + returnedObject.toString());

		try {
			if (tvUserName == null)
				Log.i("p2r", "tvUserName = null");
			JSONObject data = returnedObject.getJSONObject("data");
			tvUserName.setText(data.getString("username"));
			// Metres are divided by 1000 and passed to Functions.floor with 2. Building the
			// BigDecimal from Double.toString keeps the printed decimal digits rather than the
			// double's full binary expansion.
			BigDecimal bddis = new BigDecimal(Double.toString(Functions.floor(
					data.getDouble("activitytotaldistance") / 1000.0, 2)));
			BigDecimal bdco2 = new BigDecimal(Double.toString(Functions.floor(
					data.getDouble("activitytotaldistance") / 1000.0
							* P2RConstants.CO2_FACTOR, 2)));
			BigDecimal bdcal = new BigDecimal(Double.toString(Functions.floor(
					data.getDouble("activitytotaldistance") / 1000.0
							* P2RConstants.CALORIES_FACTOR, 2)));
			// stripTrailingZeros turns 12.50 into 12.5 and 3.0 into 3. toPlainString keeps a value
			// like 100 from printing as 1E+2.
			tvDistancia.setText(bddis.stripTrailingZeros().toPlainString());
			tvContaminacion.setText(bdco2.stripTrailingZeros().toPlainString());
			tvCalorias.setText(bdcal.stripTrailingZeros().toPlainString());
			tvPuntos.setText(String.valueOf(data.getInt("puntosacumulados")));
			int s = data.getInt("activitytotaltime");
			// Seconds become h:mm:ss, e.g. 3725 gives 3725/3600 = 1, (3725%3600)/60 = 2, 3725%60 =
			// 5, printed 1:02:05.
			tvTiempo.setText(String.format("%d:%02d:%02d", s / 3600,
					(s % 3600) / 60, (s % 60)));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			pd.dismiss();
		}

	}

	@Override
	public void onConnectionKO(JSONObject returnedObject) {
		Log.i("p2r", "GetProfile failed: " + returnedObject.toString());
		// Unlike the alert in onStart, this one has no button and is closed with back or an
		// outside tap.
		pd.dismiss();
		AlertDialog.Builder alert = new AlertDialog.Builder(
				getSherlockActivity());
		alert.setTitle(R.string.title_activity_profile);
		alert.setMessage(this.getString(R.string.profile_ko));
		alert.show();
	}

}
