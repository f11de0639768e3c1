/*
 * Logs a user in. Empty fields are rejected on the spot; otherwise the e-mail and the MD5 of the
 * password are posted to the login endpoint on an AsyncTask. On a success reply it builds a User
 * from the reply, saves it, makes it Costanti.u, and replaces itself with MainActivity. checkCampi
 * stores email and password in fields, and parseData reads them again when the reply arrives.
 */
package com.brivenor.proveloticino;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Log in with e-mail and password, checked by the server. A new user goes on to Registration.
 */
public class Login extends Activity {
	EditText etEmail, etPassword;
	TextView tvResultLogin;
	String email, password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		etEmail = findViewById(R.id.etEmail);
		etPassword = findViewById(R.id.etPassword);
		tvResultLogin = findViewById(R.id.tvResultLogin);

		findViewById(R.id.bLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkCampi();
			}
		});
		findViewById(R.id.tvNewUser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), Registration.class));
			}
		});
	}

	private void checkCampi() {
		email = etEmail.getText().toString();
		password = etPassword.getText().toString();
		if (email.isEmpty() || password.isEmpty()) {
			tvResultLogin.setText(R.string.dati_mancanti);
		} else {
			// Only the hash is sent; it is hex, so it needs no URL encoding, while doInBackground
			// encodes the e-mail.
			new LoginUser().execute(email, Costanti.md5(password));
		}
	}

	private void parseData(JsonElement jsonElement) {
		String message = "error";
		try {
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			// Success is recognised by the Italian key, but the shown text comes from the key of
			// Costanti.currentLang, for example message_de when the language is "de".
			if (jsonObject.has("message_it")) {
				message = jsonObject.get("message_" + Costanti.currentLang).getAsString();
				User u = new User();
				u.setId(jsonObject.get("id").getAsInt());
				u.setFirstName(jsonObject.get("firstName").getAsString());
				u.setLastName(jsonObject.get("lastName").getAsString());
				u.setLang(jsonObject.get("lang").getAsString());
				u.setEmail(email);
				// The stored user keeps the hash, the same form the server received.
				u.setPassword(Costanti.md5(password));
				Registration.saveUser(this, u);
				Costanti.u = u;
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				// finish removes Login from the back stack, so Back from MainActivity does not
				// return here.
				finish();
			} else if (jsonObject.has("error_it")) {
				message = jsonObject.get("error_" + Costanti.currentLang).getAsString();
			}
		} catch (Exception e) {
			// A null reply from a failed postData throws at getAsJsonObject and lands here, so the
			// screen shows "error".
			e.printStackTrace();
		}
		tvResultLogin.setText(message);
	}

	private class LoginUser extends AsyncTask<String, Integer, JsonElement> {
		@Override
		protected JsonElement doInBackground(String... params) {
			Log.d("URL", Costanti.urlLogin);
			return Costanti.postData(Costanti.urlLogin, "&email=" + Uri.encode(params[0]) + "&password=" + params[1]);
		}

		@Override
		protected void onPostExecute(JsonElement result) {
			super.onPostExecute(result);
			parseData(result);
		}
	}
}
