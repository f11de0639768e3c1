/*
 * Shows the server's menu in an expandable list, starts a new report, opens settings and the
 * profile, and logs out when started with the LOGOUT extra. listGroup and listChild are handed to
 * the adapter at creation and filled later by parseDataMenu when AsyncGetMenu's reply arrives, so
 * the adapter is notified after filling. A new report goes through the image chooser with request
 * code 235. Its result adds the Bitmap to Costanti.lImage and opens FragmentContentForm with an
 * empty PuntoCritico.
 */
package com.brivenor.proveloticino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main screen: the server's menu, a new report, the settings and the profile. Started with the
 * extra "LOGOUT" it logs the user out.
 */
public class MainActivity extends Activity {
	private static final String PREFS_NAME_USER = "userdata";
	ExpandableListView lvMenu;
	ExpandableListAdapter adapter;
	ArrayList<Menu> listGroup = new ArrayList<>();
	HashMap<Menu, List<Menu>> listChild = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Logout runs before the profile button's visibility is set below, so a logout start hides
		// that button.
		if (getIntent().getStringExtra("LOGOUT") != null) {
			logout();
		}

		lvMenu = findViewById(R.id.lvMenu);
		adapter = new ExpandableListAdapter(this, listGroup, listChild);
		lvMenu.setAdapter(adapter);
		lvMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Only the clicked group is marked active; returning false lets the list expand or
				// collapse the group as usual.
				for (int i = 0; i < listGroup.size(); i++) {
					listGroup.get(i).setActive(i == groupPosition);
				}
				adapter.notifyDataSetChanged();
				return false;
			}
		});

		findViewById(R.id.bNuovaSegnalazione).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newReport();
			}
		});
		findViewById(R.id.bImpostazioni).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction().replace(R.id.frSettings, new FragmentSettings())
						.addToBackStack(null).commit();
			}
		});
		View bProfilo = findViewById(R.id.bProfilo);
		// Visibility is set once, at creation; a later login or logout does not change it while
		// this activity lives.
		bProfilo.setVisibility(Costanti.u != null ? View.VISIBLE : View.GONE);
		bProfilo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), Registration.class));
			}
		});

		new AsyncGetMenu().execute();
	}

	/**
	 * The report is sent with the user's e-mail and password, so it needs a logged-in user. Its
	 * first photo is taken or picked here.
	 */
	private void newReport() {
		if (Costanti.u == null) {
			startActivity(new Intent(getApplicationContext(), Login.class));
			return;
		}
		// Clearing first means the form starts with just the photo returned in onActivityResult.
		Costanti.lImage.clear();
		startActivityForResult(ImagePicker.getPickImageIntent(getApplicationContext()), 235);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if (requestCode == 235) {
			Bitmap imgBitmap;
			// A camera result carries a thumbnail in the "data" extra; anything else is handled as
			// a gallery result with a Uri. A cancelled pick returns null there, so nothing is
			// started.
			if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null
					&& imageReturnedIntent.getExtras().get("data") != null) {
				//FROM CAMERA
				imgBitmap = (Bitmap) imageReturnedIntent.getExtras().get("data");
			} else {
				//FROM GALLERY
				imgBitmap = ImagePicker.getImageFromResult(getApplicationContext(), resultCode, imageReturnedIntent);
			}
			if (imgBitmap != null) {
				Costanti.lImage.add(imgBitmap);
				Intent intent = new Intent(getApplicationContext(), FragmentContentForm.class);
				// A fresh PuntoCritico has idCategory 0 and null coordinates, so no category and
				// no position are preset.
				intent.putExtra("puntoCritico", new PuntoCritico());
				startActivity(intent);
			}
		}
	}

	/**
	 * Forgets the user and the keys that Registration.saveUser writes; the push keys stay.
	 */
	private void logout() {
		Costanti.u = null;
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME_USER, Context.MODE_PRIVATE).edit();
		for (String key : new String[]{"id", "lang", "fisrtName", "lastName", "email", "password"}) {
			editor.remove(key);
		}
		// commit writes synchronously, so the keys are gone before onCreate goes on.
		editor.commit();
	}

	/**
	 * Expects {"menu":[...]}; each group's children are keyed by the group.
	 */
	private void parseDataMenu(JsonElement myResponse) {
		try {
			// A null reply or one without a "menu" array throws here; the exception is caught, and
			// the menu stays empty.
			JsonArray jArrMenu = myResponse.getAsJsonObject().getAsJsonArray("menu");
			Gson gson = new Gson();
			for (int m = 0; m < jArrMenu.size(); m++) {
				Menu menu = gson.fromJson(jArrMenu.get(m), Menu.class);
				listGroup.add(menu);
				listChild.put(menu, menu.getChildren());
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.w("MainActivity", "No menu: " + e);
		}
	}

	private class AsyncGetMenu extends AsyncTask<String, Integer, JsonElement> {
		@Override
		protected JsonElement doInBackground(String... params) {
			Log.d("URL", Costanti.urlGetMenu);
			// The menu request has an empty body.
			return Costanti.postData(Costanti.urlGetMenu, "");
		}

		@Override
		protected void onPostExecute(JsonElement result) {
			super.onPostExecute(result);
			parseDataMenu(result);
		}
	}
}
