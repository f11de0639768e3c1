/*
 * Shows a form that either registers a new user or, when Costanti.u already holds a user, edits
 * that user's data with the email field locked. The button runs checkCampi, which validates the
 * fields and starts RegistrationUser. RegistrationUser hashes the password, POSTs the form fields
 * to the registration or update URL off the main thread, and parses the JSON reply. parseData then
 * runs on the UI thread, shows the localized message, and stores the user both in
 * SharedPreferences, through saveUser, and in Costanti.u. The update flag, set once in onCreate,
 * chooses the URL, the password parameter and the branch taken in parseData.
 */
package com.brivenor.proveloticino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Registration extends Activity implements AppCompatCallback {
	private static final String PREFS_NAME_USER = "userdata";
	/**
	 * Lets this plain Activity use an AppCompat toolbar; it is created and given onCreate before
	 * the layout is set through it.
	 */
	private AppCompatDelegate delegate;
	Button bRegister;
	EditText etFirstName, etLastName, etEmail,etPass1,etPass2;
	TextView tvResultRegister;
	/**
	 * Copied from the form in checkCampi and read again by parseData after the request returns;
	 * val_lang is set only by the spinner listener.
	 */
	String firstName, lastName, email, pass1, pass2, val_lang;
	boolean reloadMenu = false;
	Spinner sLang;
	String[] arrVal_lang;
	/**
	 * True when the screen opened with a user already in Costanti.u, and fixed for the life of the
	 * activity.
	 */
	boolean update;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		delegate = AppCompatDelegate.create(this, this);
		delegate.onCreate(savedInstanceState);
		delegate.setContentView(R.layout.registration);
		Toolbar toolbar = findViewById(R.id.includeToolbarReg);
		delegate.setSupportActionBar(toolbar);
		delegate.setTitle("");
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		bRegister = findViewById(R.id.bRegister);
		etFirstName = findViewById(R.id.etFirstName) ;
		etLastName = findViewById(R.id.etLastName) ;
		etEmail = findViewById(R.id.etEmail) ;
		etPass1 = findViewById(R.id.etPass1) ;
		etPass2 = findViewById(R.id.etPass2) ;
		 sLang = findViewById(R.id.sLang);

		tvResultRegister = findViewById(R.id.tvResultRegister);
		// Edit mode: both password fields get the stored password, which saveUser stored as an md5
		// hash, so an untouched field later equals Costanti.u's password and counts as unchanged.
		if (Costanti.u != null){
			update = true;
			etFirstName.setText(Costanti.u.getFirstName());
			etLastName.setText(Costanti.u.getLastName());
			etPass1.setText(Costanti.u.getPassword());
			etPass2.setText(Costanti.u.getPassword());
			etEmail.setText(Costanti.u.getEmail());
			etEmail.setEnabled(false);
			arrVal_lang = getResources().getStringArray(R.array.val_lang);
			// Falls back to position 0 when the user's language code is not in val_lang; a code
			// equal to the third entry selects position 2.
			int spinnerPosition=0;
			if (arrVal_lang != null && arrVal_lang.length > 0){
				for (int i = 0; i < arrVal_lang.length; i++) {
					if(arrVal_lang[i].equals(Costanti.u.getLang()))
						spinnerPosition =i;
				}
			}
			sLang.setSelection(spinnerPosition);
			bRegister.setText(R.string.update_data);
		}
		else
			update =false;
		
		
		sLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,  long id) {
				// Maps the spinner position to the code at the same index of val_lang, so the
				// spinner entries and this array must stay in the same order.
				arrVal_lang = getResources().getStringArray(R.array.val_lang);
				val_lang = arrVal_lang[position];
				Log.d("Value lang",val_lang);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			
			}
		});
		bRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkCampi();
			}
		});
	}
	private void checkCampi() {
		String msg = "";
		boolean error = false;
		
		pass1 = etPass1.getText().toString();
		pass2 = etPass2.getText().toString();
		firstName = etFirstName.getText().toString();
		lastName = etLastName.getText().toString();
		email = etEmail.getText().toString();
		
		if (pass1 == null || pass2 == null || pass1.isEmpty() || pass2.isEmpty()){
			msg+=" Password mancanti";
			error = true;
		}
		else if (! pass1.equals(pass2)){
			msg+="Le pasword non corrispondono";
			error = true;
		}
		// A password error also appends " Dati mancanti"; for example, mismatched passwords show
		// "Le pasword non corrispondono Dati mancanti" and nothing is sent.
		if (firstName == null || lastName == null || email == null || firstName.isEmpty() || lastName.isEmpty()|| email.isEmpty() || error){
			msg+=" Dati mancanti";
			tvResultRegister.setText(msg);
		}else{

			// The argument order is the one doInBackground reads: email, password, first name,
			// last name, language.
			new RegistrationUser().execute(email,pass1,firstName,lastName,val_lang);
		}
	}

	private void parseData(JsonElement jsonElement){
		String message = "";
		try{
			JsonObject jsonObject = null;
			if (jsonElement != null)
				jsonObject = jsonElement.getAsJsonObject();
			if (jsonObject != null){
				// The presence of message_it marks success, but the text shown is message_ plus
				// the current language, e.g. message_fr when currentLang is "fr"; a missing key
				// makes getAsString throw into the catch, so the text is not updated.
				if (jsonObject.has("message_it")){
					message = jsonObject.get("message_" + Costanti.currentLang).getAsString();
					// The update reply carries no user, so the local copy is refreshed from the
					// sent fields and saved; a changed password was already written in
					// doInBackground.
					if (update){
						Costanti.u.setFirstName(firstName);
						Costanti.u.setLastName(lastName);
						Costanti.u.setLang(val_lang);
						saveUser(this, Costanti.u);
						
					}else{
						if (jsonObject.has("id")) {

							// Builds the saved user from the server's id, names and lang, but
							// takes the email from the form and stores the md5 of the typed
							// password, the form Splash reloads.
							User u = new User();
							u.setId(jsonObject.get("id").getAsInt());
							u.setLastName(jsonObject.get("lastName").getAsString());
							u.setFirstName(jsonObject.get("firstName").getAsString());
							u.setLang(jsonObject.get("lang").getAsString());
							u.setEmail(etEmail.getText().toString());
							u.setPassword(Costanti.md5(pass1));
							reloadMenu = true;
							tvResultRegister.setText(message);

							saveUser(this, u);
							Costanti.u = u;

							// Leaves the message on screen for two seconds before MainActivity
							// opens.
							Handler handler = new Handler();
							Runnable runnable = new Runnable(){

								@Override
								public void run() {
									Intent intent = new Intent(getApplicationContext(),MainActivity.class);
									startActivityForResult(intent, 0);
								}
							};
							handler.postDelayed(runnable, 2000);
						}
					}
				} else
					if (jsonObject.has("error_it")){
						message = jsonObject.get("error_" + Costanti.currentLang).getAsString();
					}
			}else{
				// A null element comes from a non-200 status or from any request failure caught in
				// doInBackground.
				message = "error";

			}
			tvResultRegister.setText(message);
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Runs the network request on a background thread and hands the parsed JSON, or null, to
	 * parseData on the UI thread.
	 */
	private class RegistrationUser extends AsyncTask<String, Integer, JsonElement>{
		@Override
		protected JsonElement doInBackground(String... params) {
			HttpURLConnection connection = null;
			JsonElement out = null;
			try {

				boolean password_changed = false;
				// Compares the typed value with the stored hash; an untouched field in edit mode
				// holds that hash, so it counts as unchanged.
				if (Costanti.u != null && ! Costanti.u.getPassword().equals(params[1])){
					password_changed = true;
				}
				String password = "";	
				String newPassword = "";
				if (params[1] != null && params[1].length() > 0){
					//Codifico password
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(params[1].getBytes());
					md.digest();
		            newPassword = Costanti.md5(params[1]);
				}

				// A changed password in edit mode is sent as newpassword and written into
				// Costanti.u at once, before the server answers.
				if (update && password_changed){
					password = "&newpassword="+newPassword;
					Costanti.u.setPassword(newPassword);
				}else{
					// An unchanged password is the stored md5 that filled the fields, and goes as it is
					password = "&password="+(update ? params[1] : newPassword);
				}
				URL url = null;
				//Per aggiornare l'utente si usa un url diverso
				if (update){
					url = new URL(Costanti.urlUpdateUser);
					Log.d("URL", Costanti.urlUpdateUser);
				}else {
					url = new URL(Costanti.urlRegistrationUser);
					Log.d("URL", Costanti.urlRegistrationUser);
				}

				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST"); //Setto il tipo di metodo che voglio usare per la connessione
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				String urlParameters = "&email="+URLEncoder.encode(params[0], "UTF-8")+password +"&firstName=" +URLEncoder.encode(params[2], "UTF-8") +"&lastName="+URLEncoder.encode(params[3], "UTF-8") + "&lang=" +params[4];


				// Password hash is left out of the log
				Log.d("Url reg new user", null + urlParameters.replace(password, ""));

				connection.setDoOutput(true);
				OutputStream out2 = connection.getOutputStream();
				out2.write(urlParameters.getBytes());
				out2.flush();
				out2.close();

				// get the response code
				int responseCode = connection.getResponseCode();
				System.out.println("POST Response Code : " + responseCode);

				// Only a 200 reply is read; its lines are joined with no separators and parsed as
				// a single JSON value.
				if (responseCode == HttpURLConnection.HTTP_OK) { //Metodo richiesta andato a buon fine. Viene eseguita l'istruzione con i dati nel campo

					BufferedReader in = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					in.close();

					System.out.println(response.toString());


					JsonParser parser = new JsonParser();

					out = parser.parse(response.toString());


				} else {
					System.out.println("POST request not worked");
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// Stays null for any caught failure or non-200 status.
			return out;

		}

		@Override
		protected void onPostExecute(JsonElement result) {
			super.onPostExecute(result);
			parseData(result);
		}

	}

	/**
	 * Save user on SharedPreferences
	 * @param u
	 */
	static void saveUser(Context context, User u){
		// Writes every field as a string under the keys Splash.loadUser reads back, "fisrtName"
		// included; commit writes synchronously, and any exception is dropped without notice.
		try{
			SharedPreferences userIDPrefs = context.getSharedPreferences(PREFS_NAME_USER, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = userIDPrefs.edit();
			editor.putString("id", String.valueOf(u.getId()));
			editor.putString("lang",u.getLang());
			editor.putString("fisrtName",u.getFirstName());
			editor.putString("lastName",u.getLastName());
			editor.putString("email",u.getEmail());
			editor.putString("password",u.getPassword());
			editor.commit();
		}catch (Exception e){

		}
	}
	/**
	 * The AppCompatCallback methods are required by the delegate; these two do nothing.
	 */
	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		
	}
	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		
	}
	@Override
	public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
		// Returning null lets the delegate start the action mode itself.
		return null;
	}
}
