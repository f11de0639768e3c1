/*
 * Shows the settings screen: a login or logout button, logo links to a web page, the app version,
 * and a push-notification switch with a link that shows the current push token. onCreateView first
 * calls checkStatusPush, which reads the stored push flag and fills s_token. It then sets the
 * switch and attaches the listeners. Each switch change stores the new state, updates
 * Costanti.statusPush and calls pushBrivenorRegistration, which builds a query string and sends it
 * to the server on a background thread through AsyncRegIdInsert. showDialogToken displays s_token
 * and can copy it to the clipboard.
 */
package com.brivenor.proveloticino;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The view fields are bound once in onCreateView. s_token is shared by checkStatusPush, the switch
 * listener and the token dialog.
 */
public class FragmentSettings extends Fragment {
    TextView tvVersione;
    TextView tvShowPush;
    TextView tvlogoBrivenor;
    ImageView imgLogoBrivenor;

    Button bGoLogin;
    Switch swPush;
    /**
     * The three PROPERTY_ names are the query parameter keys that pushBrivenorRegistration joins
     * into the registration request.
     */
    private static final String PROPERTY_ENABLE = "enable";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_SENDER_ID = "idApp";
    private static final String PREFS_NAME_USER = "userdata";
    /**
     * Starts as the "tokenPush" preference read by checkStatusPush. Each switch change replaces it
     * with the current Firebase token, even when push is turned off.
     */
    String s_token;

    public FragmentSettings() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fr_settings, null);
        bGoLogin = root.findViewById(R.id.bGoLogin);
        tvlogoBrivenor = root.findViewById(R.id.tvLogoBrivenor);
        tvVersione = root.findViewById(R.id.tvVersione);
        imgLogoBrivenor = root.findViewById(R.id.imgLogoBrivenor);
        tvShowPush = root.findViewById(R.id.tvShowPush);
        swPush = root.findViewById(R.id.swPush);

        // A non-null Costanti.u counts as logged in. The label is chosen only here, so it changes
        // only when the view is created again.
        if (Costanti.u != null) {
            bGoLogin.setText(getResources().getString(R.string.logout));
        } else {
            bGoLogin.setText(getResources().getString(R.string.login));
        }

        bGoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login state is checked again at click time, so the action matches the state
                // at the moment of the tap, even if the label is out of date.
                if (Costanti.u != null) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
                    intent.putExtra("LOGOUT", "LOGOUT");
                    startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(getActivity().getApplicationContext(), Login.class);
                    startActivityForResult(intent, 0);
                }
            }
        });

        // The logo image and the logo text open the same web page in an external viewer through
        // ACTION_VIEW.
        imgLogoBrivenor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.studio.example"));
                startActivity(intent);
            }
        });

        tvlogoBrivenor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.studio.example"));
                startActivity(intent);
            }
        });

        // checkStatusPush must run before the s_token test because it is what fills s_token.
        // setChecked is called before the listener is attached, so restoring the saved state sends
        // no registration request. The token link appears only when push is on and the stored
        // token is not empty.
        if (checkStatusPush()) {
            swPush.setChecked(true);
            if (s_token != null && s_token.length() > 0) {
                tvShowPush.setVisibility(View.VISIBLE);
            }
        } else {
            swPush.setChecked(false);
            tvShowPush.setVisibility(View.GONE);
        }
        //Push
        swPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                String token = FirebaseInstanceId.getInstance().getToken();
                SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(PREFS_NAME_USER,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Both branches send a request to the server. Only the enabled branch stores the
                // token; disabling stores an empty "tokenPush" but keeps the token in s_token.
                if (b) {
                    //abilitato
                    Log.d("TOKEN", "abilitato");
                    s_token = token;
                    tvShowPush.setVisibility(View.VISIBLE);
                    pushBrivenorRegistration(true, token);
                    editor.putBoolean("push", true);
                    editor.putString("tokenPush", token);
                    Costanti.statusPush  = "true";
                } else {
                    //disabilitato
                    Log.d("TOKEN", "disabilitato");
                    s_token = token;
                    tvShowPush.setVisibility(View.GONE);
                    pushBrivenorRegistration(false, token);
                    editor.putBoolean("push", false);
                    editor.putString("tokenPush", "");
                    Costanti.statusPush  = "false";
                }
                // commit writes the preferences synchronously, so the next checkStatusPush sees
                // the new "push" and "tokenPush" values.
                editor.commit();
            }
        });

        tvShowPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogToken(s_token);
            }
        });

        // If the package lookup fails, pinfo stays null and tvVersione keeps its layout text.
        PackageInfo pinfo = null;
        try {
            pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pinfo != null) {
            // For example, versionName "1.2" and versionCode 5 give "Vers: 1.2(5)".
            String versioneC = "Vers: " + pinfo.versionName;
            String versioneI = String.valueOf(pinfo.versionCode);

            if (versioneC != null && versioneI != null) {
                String s_versione = versioneC + "(" + versioneI + ")";
                tvVersione.setText(s_versione);
            }


        }
        return root;
    }

    /**
     * On Lollipop and later the dialog uses the Material alert theme. The message shows the token
     * argument, but the copy button copies the s_token field. The only caller passes s_token, so
     * the two are the same.
     */
    public void showDialogToken(String token) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(getResources().getString(R.string.confermaTitolo))
                .setMessage(token)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.copia), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager
                                clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip label is "token". The toast confirms the copy before the dialog
                        // closes.
                        ClipData clip = ClipData.newPlainText("token", s_token);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.tokenCopiato), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }


    /**
     * Builds the query string, e.g. enable=false&registration_id=abc&idApp=7, and sends it in the
     * background. The values are concatenated as they are.
     */
    private void pushBrivenorRegistration(boolean enable, String token) {

        // The request runs asynchronously. The "statusPush" flag below is written at once,
        // whatever the server answers.
        String s_enable = String.valueOf(enable);
        String param = PROPERTY_ENABLE + "=" + s_enable + "&"
                + PROPERTY_REG_ID + "=" + token + "&"
                + PROPERTY_SENDER_ID + "=" + Costanti.idApp;
        new AsyncRegIdInsert().execute(param);

        // This writes to the preference file "userData" under the key "statusPush".
        // checkStatusPush reads the key "push" from PREFS_NAME_USER instead.
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(
                "userData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("statusPush", enable);
        editor.apply();
        editor.commit();

    }

    /**
     * Returns false and sets s_token to "" when nothing has been stored yet. It has the side
     * effect of overwriting s_token.
     */
    private boolean checkStatusPush() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME_USER, Context.MODE_PRIVATE);
        boolean statPush = prefs.getBoolean("push", false);
        s_token = prefs.getString("tokenPush", "");
        return statPush;
    }

    /**
     * Always returns an empty string and has no onPostExecute, so the server response is only
     * written to the log.
     */
    private class AsyncRegIdInsert extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                String urlParam = params[0];

                // The parameters travel in the URL query. The POST has no body.
                String finalUrl = Costanti.urlRegistrationPush + "?" + urlParam;
                Log.d("URL REGISTRATION", Costanti.urlRegistrationPush);
                URL urlFinal = new URL(finalUrl);
                HttpURLConnection con = null;

                // The request is actually sent by getResponseCode. getInputStream throws an
                // IOException for error status codes, and the catch below only prints it.
                con = (HttpURLConnection) urlFinal.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                con.setDoOutput(true);

                //display response code
                int responseCode = con.getResponseCode();
                System.out.println("POST Response Code :: " + responseCode);

                //read response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                Log.d("RESPONSE", response.toString());

                in.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The result is ignored because no callback uses it.
            return "";
        }

    }

}
