/*
 * Entry screen that asks for storage and location permissions, then restores the saved user from
 * SharedPreferences into Costanti and picks the UI language. After a two-second delay it opens
 * MainActivity, or NoConnection when there is no network. Both the permission callback and the
 * direct path in onCreate end in splash, so startup continues whether or not permissions are
 * granted. loadUser runs before the language check, so a saved user's language wins over the
 * device locale. The push-status helpers read a stored registration id, query a push URL, and
 * parse an XML reply for its enabled flag.
 */
package com.brivenor.proveloticino;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Splash extends Activity {
	/**
	 * Delay in milliseconds before the splash hands over to the next screen.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 2000; // Display lenght

	private static final String PROPERTY_SENDER_ID = "idApp";


	public static final String PROPERTY_REG_ID = "registration_id";

	private static final String PREFS_NAME_USER = "userdata";

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode){
			case 1:
				// Request code 1 is the one onCreate uses; a denied permission, or fewer than four
				// results, shows a toast.
				if (grantResults.length < 4
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED
						|| grantResults[1] != PackageManager.PERMISSION_GRANTED
						|| grantResults[2] != PackageManager.PERMISSION_GRANTED
						|| grantResults[3] != PackageManager.PERMISSION_GRANTED )
				{
					Toast.makeText(getApplicationContext(), "Some permission is denied", Toast.LENGTH_SHORT).show();
				}
				break;
		}
		// Runs for every request code and outcome, so a denial never halts startup.
		splash();
	}
	public static boolean hasPermissions(Context context, String... permissions) {
		// Below Android M permissions are granted at install, and a null context or list also
		// counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		String[] permissions=new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
		if (!hasPermissions(this, permissions)) {
			ActivityCompat.requestPermissions(this, permissions, 1);
		}else{
			splash();
		}

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	private void splash(){
		// Runs before the language check below, since it sets currentLang from the saved user.
		loadUser();
		FirebaseInstanceId.getInstance().getToken();
		FirebaseInstanceId.getInstance().getId();
		FirebaseApp.getInstance().getOptions().getGcmSenderId();
		FirebaseApp.getInstance().getOptions().getApiKey();
		FirebaseApp.getInstance().getOptions().getProjectId();
		FirebaseApp.getInstance().getOptions().getApplicationId();

		// The device language is used only when no saved language exists; it maps to it, de or fr,
		// and anything else, e.g. "es", to en.
		if(Costanti.currentLang == null || Costanti.currentLang.isEmpty()) {
			String lang = Locale.getDefault().getLanguage();
			Log.i("LANGUAGE", lang);
			if (lang != null && ! lang.isEmpty()) {
				if (lang.equalsIgnoreCase("it"))
					Costanti.currentLang = "it";
				else if (lang.equalsIgnoreCase("de"))
					Costanti.currentLang = "de";
				else if (lang.equalsIgnoreCase("fr"))
					Costanti.currentLang = "fr";
				else
					Costanti.currentLang = "en";
			}else
				Costanti.currentLang = "en";
			Log.d("Current lang", Costanti.currentLang);
		}
		// Connectivity is sampled now, not when the delayed task runs two seconds later.
		boolean isNetworkAvailable = isNetworkAvailable();

		Handler handler = new Handler();
		Runnable runnable = new  Runnable(){
			@Override
			public void run() {
				if (isNetworkAvailable){
					// Each branch calls finish, so Back does not return to the splash.
					Intent intent = new Intent(Splash.this, MainActivity.class);
					startActivity(intent);
					finish();
				}else{
					Intent i = new Intent(Splash.this, NoConnection.class);
					startActivity(i);
					finish();
				}
			}
		};
		handler.postDelayed(runnable, SPLASH_DISPLAY_LENGHT);
	}

	/**
	 * Get user data from SharedPreferences
	 */
	private void loadUser(){
		try{
			User user = new User();

			SharedPreferences userIDPrefs = getSharedPreferences(PREFS_NAME_USER, Context.MODE_PRIVATE);
			// Keys match those written by Registration.saveUser, and a missing value defaults to
			// an empty string.
			String tmpIdUser = userIDPrefs.getString("id", "");
			String fisrtName =userIDPrefs.getString("fisrtName", "");
			String lastName = userIDPrefs.getString("lastName", "");
			String password =userIDPrefs.getString("password", "");
			String email = userIDPrefs.getString("email", "");
			String lang= userIDPrefs.getString("lang", "");

			// Without a stored id, Integer.parseInt throws on the empty default, and the empty
			// catch leaves Costanti.u and currentLang as they were.
			if (tmpIdUser != null){
				user.setId(Integer.parseInt(tmpIdUser));
				user.setEmail(email);
				user.setFirstName(fisrtName);
				user.setLastName(lastName);
				user.setLang(lang);
				user.setPassword(password);
				Costanti.u = user; //Salvo user
				Costanti.currentLang = lang;
			}
		}catch (Exception e){

		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// Uses a preference file named after MainActivity's simple class name, separate from the
		// user data file.
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	/**
	 * Gets the stored registration ID.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String loadRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		prefs.edit();
		// Returns an empty string when no registration id has been stored.
		return prefs.getString(PROPERTY_REG_ID, "");
	}

/**
 * Check if service to send message is active
 */
	private String getStatus(String registrationId){
		String status = null;

		// Builds the GET URL as urlRegistrationPush?registration_id=<id>&idApp=<idApp>; joining a
		// single element adds no separator.
		String urlParameters = Costanti.urlRegistrationPush+"?"+ TextUtils.join("&",new String[]{"registration_id="+registrationId+"&"+"idApp="+Costanti.idApp});
		AsyncTask<String, Integer, String> statusRequest = new AsyncRegIdInsert().execute(urlParameters);

		try {
			// get blocks the calling thread until the task finishes, so this method waits for the
			// request.
			status = statusRequest.get();

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(status));

			Document doc = dBuilder.parse(is);
			// Reads the first response element and its first enabled child;
			// <response><enabled>1</enabled></response> yields "1".
			Element tmp = (Element)doc.getElementsByTagName("response").item(0);
			Element enabled = (Element)tmp.getElementsByTagName("enabled").item(0);

			System.out.println("enabled: " + getCharacterDataFromElement(enabled));
			status = getCharacterDataFromElement(enabled);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		// If waiting for the task fails, status is null; if parsing fails, it still holds the raw
		// task result.
		return status;
	}

	/**
	 * Opens an HTTPS GET to the URL passed as the first parameter, using the default SSL socket
	 * factory, and logs any failure instead of throwing it.
	 */
	private class AsyncRegIdInsert extends AsyncTask<String, Integer, String> {
		String ret = "";
		@Override
		protected String doInBackground(String... params) {
			URL url = null;
			Log.d("PARAMETRO GET",params[0]);

			try {
				url = new URL(params[0]);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

				SSLSocketFactory ssl =(SSLSocketFactory) SSLSocketFactory.getDefault();
				con.setSSLSocketFactory(ssl);
				con.setRequestProperty("Content-Type", "application/json; utf-8");
				con.setRequestMethod("GET");
				con.connect();
			} catch (Exception e) {
				System.out.println("Error in http connection "+e.toString());
			}
			return ret;
		}

	}

	/**
	 * Returns the text of the element's first child, or "?" if it has none.
	 */
	public static String getCharacterDataFromElement(Element e) {
		// Text and CDATA nodes both count; a missing child, or an element whose first child is
		// another element, gives "?".
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "?";
	}

	/**
	 * Check if network connection is active
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// False when there is no default network or when that network is not yet connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}


}
