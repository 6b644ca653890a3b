/*
 * Collects a new rider's sign-up data and submits it. onCreate wires two pickers that copy the
 * chosen entry of a string array into a label, and a submit item that validates, shows a spinner,
 * stores the email and a hex MD5 of the password in shared preferences, then passes every field to
 * ConnectionManager.doRegister. The spinner field pd is shared with onConnectionOK and
 * onConnectionKO, which dismiss it and report the outcome. On success the server's register id is
 * saved as idUser and the home screen opens.
 */
package com.fenrolix.playtoride;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Registro extends SherlockFragmentActivity implements ConnectionCallback {
	
	private EditText edtNombre;
	private EditText edtApellido;
	private EditText edtEmail;
	private EditText edtPassword;
	private EditText edtCiudad;
	private LinearLayout bikePicker;
	private LinearLayout countryPicker;
	private LinearLayout itemVamos;
	private TextView tvCountryPicker;
	private TextView tvBikePicker;
	private SharedPreferences prefs;
	/**
	 * Created only in the submit handler, so the connection callbacks that dismiss it need a
	 * submit to have happened first.
	 */
	private ProgressDialog pd;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registro);
		
		// SharedPreferences
		prefs = getSharedPreferences(P2RConstants.SHARED_PREFERENCES, MODE_PRIVATE);
		
		// Init de los Edit's
		edtNombre = (EditText) findViewById(R.id.edtNombre);
		edtApellido = (EditText) findViewById(R.id.edtApellido);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtPassword = (EditText) findViewById(R.id.edtContrasena);
		edtCiudad = (EditText) findViewById(R.id.edtCiudad);
		
		// Init de los layouts
		countryPicker = (LinearLayout) findViewById(R.id.countryPicker);
		bikePicker = (LinearLayout) findViewById(R.id.bikePicker);
		tvCountryPicker = (TextView) findViewById(R.id.tvCountryPicker);
		tvBikePicker = (TextView) findViewById(R.id.tvBikePicker);
		itemVamos = (LinearLayout) findViewById(R.id.item_vamos);
		
		
		// Pone la font como tiene que ponerla
		edtPassword.setTypeface(Typeface.DEFAULT);
		// The mask is applied after the typeface so the text stays hidden as dots while using the
		// default font.
		edtPassword.setTransformationMethod(new PasswordTransformationMethod());
		
		initActionBar();
		
		
		countryPicker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder alert = new AlertDialog.Builder(Registro.this);
				alert.setTitle(getResources().getString(R.string.pick_country));
				
				alert.setItems(R.array.countries_array, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same array resource given to setItems is reloaded so that which, the
						// tapped row's index, maps to its text; e.g. tapping the third row gives
						// which 2 and countries[2].
						String[] countries = getResources().getStringArray(R.array.countries_array);
						tvCountryPicker.setText(countries[which]);
					}
				});
				alert.show();
			}
		});
		
		
		bikePicker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder alert = new AlertDialog.Builder(Registro.this);
				alert.setTitle(getResources().getString(R.string.pick_bike));
				
				alert.setItems(R.array.bike_array, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] bikes = getResources().getStringArray(R.array.bike_array);
						// Same index mapping as the country picker, over bike_array.
						tvBikePicker.setText(bikes[which]);						
					}
				});
				alert.show();				
			}
		});
		
		// Vamos (Registro)
		itemVamos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// On failure validateFields has already shown its own dialog, so nothing more
				// happens here.
				if (validateFields()) {
					
					ConnectionManager cm = new ConnectionManager(Registro.this);
					
					
					pd = new ProgressDialog(Registro.this, R.style.MyDialog);
					
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// A transparent window background leaves only the spinner itself visible.
					pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					pd.show();
					
					SharedPreferences.Editor mEditor = prefs.edit();
					String pass = edtPassword.getText().toString();
					String passMD5 = "";
					String email = edtEmail.getText().toString();
					
					// The email is stored as user before the server answers, so it stays saved
					// even when registration fails.
					mEditor.putString("user", email);
					 
					try {
						byte[] bytesOfMessage = pass.getBytes("UTF-8");
						MessageDigest md = MessageDigest.getInstance("MD5");
						// digest returns the 16-byte MD5 hash of the UTF-8 bytes;
						// Functions.toHexadecimal turns it into the text that is both stored and
						// sent.
						byte[] theDigest = md.digest(bytesOfMessage);
						
						passMD5 = Functions.toHexadecimal(theDigest);
						
						mEditor.putString("pass", passMD5);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					
					// commit writes synchronously on the UI thread before the request is made.
					mEditor.commit();
					
					// The request gets the hash, never the plain password; city may be empty, and
					// the picker labels are sent with whatever text they show, picked or not.
					boolean registered = cm.doRegister(Registro.this, edtNombre.getText().toString(),
							edtApellido.getText().toString(), edtEmail.getText().toString(),
							passMD5, edtCiudad.getText().toString(), tvCountryPicker.getText().toString(), tvBikePicker.getText().toString());
					
					// Only a false return is handled here: the spinner is closed and a
					// no-connection toast shown; on true the spinner stays up for onConnectionOK
					// or onConnectionKO to dismiss.
					if (!registered) {
						
						pd.dismiss();
						Toast.makeText(Registro.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		});
	}
	
	
	
	/**
	 * Validamos los campos
	 */
	private boolean validateFields() {
		// Stays false unless both checks pass, and each failing check shows one dialog, so the
		// user sees only the first problem; e.g. an empty surname with a bad email shows only the
		// fill-fields dialog.
		boolean valid = false;
		
		// Que haya texto en los campos
		if (edtNombre.getText().toString().length() == 0 || edtApellido.getText().toString().length() == 0 ||
				edtEmail.getText().toString().length() == 0 || edtPassword.getText().toString().length() == 0) {
			
			new Functions.MyDialogFragment(getString(R.string.title_activity_registro), getString(R.string.registro_fill_fields)).show(getSupportFragmentManager(), "MyDialog");
			
		} else {
			// Validamos el EMAIL			
			if (!Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText()).matches()) {
				new Functions.MyDialogFragment(getString(R.string.title_activity_registro), getString(R.string.registro_invalid_mail)).show(getSupportFragmentManager(), "MyDialog");
			} else {
				valid = true;
			}
			
		}
		
		return valid;
	}
	
	
	
	/**
	 * Inicia el ActionBar con sus cosillas...
	 */
	private void initActionBar() {
		
		// An invisible icon plus an empty title leaves the bar showing just its background
		// drawable.
		getSupportActionBar().setIcon(R.drawable.invisible_icon);		
		getSupportActionBar().setTitle("");				
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
	}



	@Override
	public void onConnectionOK(final JSONObject json) {
		// json is dereferenced here, so a null argument throws before the spinner is dismissed.
		Log.i("p2r", json.toString());
		
		// Relies on pd having been created by the submit handler.
		pd.dismiss();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.registro_alert_title));
		alert.setMessage(getString(R.string.registro_okalert_message));
		
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reopens the same preferences file as the prefs field, by name.
				SharedPreferences.Editor mEditor = getSharedPreferences(P2RConstants.SHARED_PREFERENCES, MODE_PRIVATE).edit();
				
				try {
					// Expects a shape like {"register":{"id":7}}, which stores idUser 7, the value
					// SplashActivity reads to skip the login.
					JSONObject register = json.getJSONObject("register");					
					int id = register.getInt("id");
					mEditor.putInt("idUser", id);
					mEditor.commit();
					
					startActivity(new Intent(Registro.this, FragmentLayout.class));
					finish();
					
				} catch (JSONException e) {
					// If register or id is missing, the exception is only printed; nothing is
					// stored and the screen stays open with the dialog closed.
					e.printStackTrace();
				}				
			}
		}).show();		
	}



	@Override
	public void onConnectionKO(JSONObject json) {
		// The failure path logs the server reply and shows a dialog with no buttons; the form
		// stays filled so the user can retry.
		Log.i("p2r", json.toString());
		
		pd.dismiss();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.setTitle(getString(R.string.registro_alert_title)).setMessage(getString(R.string.registro_koalert_message)).create();
		alert.show();
	}
	
	/**
	 * Sobreescribimos metodo de salida...
	 */
	@Override
	public void onBackPressed() {
		// Back always goes to LoginSelection and closes this screen rather than returning to
		// whatever was beneath it.
		startActivity(new Intent(this, LoginSelection.class));
		finish();
	}

}
