/*
 * Holds the static state that every screen shares, along with the helpers they call. The endpoint
 * addresses are all built from one base. The logged-in user, the language, and the photo and
 * category lists of the report in progress live here. The helpers are an MD5 hex encoder for
 * passwords, a vector-to-Bitmap converter, and a blocking form POST that parses the JSON reply.
 * The lists persist across activities until a caller clears them, as MainActivity.newReport does
 * with lImage. postData blocks while the request runs, so callers run it inside an AsyncTask.
 */
package com.brivenor.proveloticino;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * State and helpers shared by all screens: the server's addresses, the logged-in user, the
 * language, and the photos and categories of the report being written.
 */
public class Costanti {
    /**
     * The app's server. It points at this machine, where the replacement of stubs/server listens.
     */
    public static final String urlServer = "http://localhost:8080/";
    /**
     * Each endpoint is the base plus a path, so changing urlServer moves all of them; the base
     * must keep its trailing slash for the concatenation to form a path.
     */
    public static final String urlRegistrationUser = urlServer + "registrationUser";
    public static final String urlUpdateUser = urlServer + "updateUser";
    public static final String urlLogin = urlServer + "login";
    public static final String urlGetCategory = urlServer + "getCategory";
    public static final String urlGetMenu = urlServer + "getMenu";
    public static final String urlAddNewCaseImage = urlServer + "addNewCaseImage";
    public static final String urlRegistrationPush = urlServer + "registrationPush";

    public static String idApp = BuildConfig.APPLICATION_ID;
    public static String currentLang;
    /**
     * Null means nobody is logged in; MainActivity then hides the profile button and sends a new
     * report to Login instead.
     */
    public static User u;
    public static String statusPush = "false";

    /**
     * MainActivity clears this list before a new report and adds the first photo; the form reads
     * its photos from here.
     */
    public static ArrayList<Bitmap> lImage = new ArrayList<>();
    public static ArrayList<Category> lCategory = new ArrayList<>();
    public static ArrayList<Fragment> myFragList = new ArrayList<>();

    /**
     * The lowercase hex MD5 of the text: the stored and sent form of a password.
     */
    public static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            // Each of the 16 digest bytes becomes two lowercase hex digits, and Formatter adds 2^8
            // to a negative Byte, so -1 prints as ff and the result is always 32 characters.
            for (byte b : md.digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected in practice; it is
            // rethrown unchecked so callers need no try.
            throw new IllegalStateException(e);
        }
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // The Bitmap takes the drawable's intrinsic size, so the resource must report a positive
        // width and height, because createBitmap rejects zero or negative sizes.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the whole canvas makes the drawable fill the Bitmap at its
        // intrinsic size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * POSTs the parameters to the address and returns the server's JSON answer, or null when the
     * request fails. Runs on an AsyncTask's background thread.
     */
    public static JsonElement postData(String urlString, String urlParameters) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // The body is written as given, so callers must URL-encode values themselves, as Login
            // does for the e-mail; getBytes uses the platform's default charset.
            out.write(urlParameters.getBytes());
            out.close();

            // Any status other than 200 falls through to the log line and returns null, just like
            // an exception. Lines are joined without separators, which JSON parsing tolerates.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer response = new StringBuffer();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                return new JsonParser().parse(response.toString());
            }
            Log.d("POST", "POST request not worked: " + urlString);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return of the parsed reply.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
