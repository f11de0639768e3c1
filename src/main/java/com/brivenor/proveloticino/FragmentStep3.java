/*
 * Third step of a case-creation flow: it edits the description and category of a PuntoCritico
 * passed in the arguments, then uploads it with photos as a multipart POST. Text edits and
 * category taps write straight into that PuntoCritico and set the checkDescr and checkCategory
 * flags, which setStatusForm turns into the check mark and error labels. Send opens a confirmation
 * dialog, which starts AsyncUploadCase; its result goes to parseCaseUpload, which shows the
 * server's reply and then opens MainActivity. Back hands the same PuntoCritico to FragmentStep2 so
 * entered data is kept.
 */
package com.brivenor.proveloticino;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class FragmentStep3 extends Fragment implements AdapterRecyclerCategory.OnCatClickListner {

    ImageView imgNext, imgBack, imgSend, imgCheckDescr;
    RecyclerView lvCategorie;
    AdapterRecyclerCategory adpCategory;
    EditText etDescrizione;
    /**
     * Shared with step 2 through the "puntoCritico" argument; every edit here is written into it
     * at once, so Back and Send both see the current values.
     */
    PuntoCritico puntoCritico;
    RelativeLayout rAddDescr;
    TextView tvErroreDesc, tvErroreCat, tvCategory;
    int idCategory;
    /**
     * Both must be true for the form to show as complete and for Send to open the confirmation
     * dialog.
     */
    boolean checkDescr = false, checkCategory = false;
    /**
     * Assigned by the AsyncUploadCase constructor and dismissed in parseCaseUpload, so the task
     * and the result handler share one progress dialog.
     */
    ProgressDialog dialog;
    ArrayList<Category> lCat = new ArrayList<>();

    /**
     * Builds the step from the fragment layout plus buttons that live in the activity window,
     * restores the flags from a PuntoCritico that already has data, and wires the text watcher,
     * Send and Back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup cl = (ViewGroup) inflater.inflate(R.layout.fr_new_case_step3, null);
        // The navigation buttons and description box are looked up in the activity's whole window,
        // not in cl, because they are not part of this fragment's layout.
        View view = this.getActivity().getWindow().getDecorView().getRootView();

        Bundle b = this.getArguments();
        if (b != null) {
            puntoCritico = (PuntoCritico) b.getSerializable("puntoCritico");
        }

        lvCategorie = cl.findViewById(R.id.lvCategorie);
        etDescrizione = cl.findViewById(R.id.etDescrizione);
        tvCategory = cl.findViewById(R.id.tvCategory);
        tvErroreDesc = cl.findViewById(R.id.tvErroreDesc);
        tvErroreCat = cl.findViewById(R.id.tvErroreCat);
        imgCheckDescr = view.findViewById(R.id.imgCheckDescr);
        imgSend = view.findViewById(R.id.imgSend);
        imgNext = view.findViewById(R.id.imgNext);
        imgBack = view.findViewById(R.id.imgBack);
        rAddDescr = view.findViewById(R.id.rAddDescr);

        // On this last step Next is hidden and Send shown; Back reverses this before leaving.
        imgNext.setVisibility(View.INVISIBLE);
        imgSend.setVisibility(View.VISIBLE);

        tvErroreDesc.setVisibility(View.GONE);
        tvErroreCat.setVisibility(View.GONE);

        // The category list is only built when Costanti.lCategory has entries; otherwise the
        // RecyclerView stays empty and no category can be chosen.
        if (Costanti.lCategory != null && Costanti.lCategory.size() > 0) {
            setCategory(Costanti.lCategory);
        }
        // Restores state when returning to this step, for example a PuntoCritico with description
        // "buca" and idCategory 3 sets both flags and shows the form as complete.
        if (puntoCritico != null && puntoCritico.getDescrizione() != null && puntoCritico.getDescrizione().length() > 0) {
            etDescrizione.setText(puntoCritico.getDescrizione());
            checkDescr = true;
            setStatusForm();
        }
        if (puntoCritico != null && puntoCritico.getIdCategory() > 0) {
            checkCategory = true;
            setStatusForm();
        }

        etDescrizione.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every keystroke is copied into puntoCritico, so the Send check and a later Back
                // read the text without touching the EditText.
                puntoCritico.setDescrizione(etDescrizione.getText().toString());
                if (etDescrizione.getText().toString() != null && etDescrizione.getText().toString().length() > 0) {
                    checkDescr = true;
                } else
                    checkDescr = false;
                setStatusForm();
            }
        });

        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the description from puntoCritico, kept in sync by the text watcher,
                // rather than from the EditText.
                String descr = puntoCritico.getDescrizione();
                if (descr != null && !descr.isEmpty() && checkCategory) {
                    showDialogConfirm();
                } else {
                    // When validation fails each error label is set on its own, so a missing
                    // description and a missing category can both show at once.
                    if (descr == null || descr.isEmpty())
                        tvErroreDesc.setVisibility(View.VISIBLE);
                    else
                        tvErroreDesc.setVisibility(View.GONE);

                    if (!checkCategory) {
                        tvErroreCat.setVisibility(View.VISIBLE);
                    } else {
                        tvErroreCat.setVisibility(View.GONE);
                    }
                }
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgSend.setVisibility(View.GONE);
                imgNext.setVisibility(View.VISIBLE);

                // The new step gets the same PuntoCritico instance, and the transaction goes on
                // the back stack so system back returns here.
                Fragment newFragment = new FragmentStep2();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                Bundle b = new Bundle();
                b.putSerializable("puntoCritico", puntoCritico);
                newFragment.setArguments(b);
                transaction.replace(R.id.frameLayout, newFragment).commit();
            }
        });

        return cl;
    }

    /**
     * Asks for confirmation; only the positive button starts the upload, using the current text
     * and a copy of the shared photo list.
     */
    public void showDialogConfirm() {

        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle("")
                .setMessage(getResources().getString(R.string.conferma))
                .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {

                        // Takes the description from the EditText once more so the uploaded value
                        // matches what is on screen at confirmation time.
                        String descrizione = etDescrizione.getText().toString();
                        puntoCritico.setDescrizione(descrizione);

                        // The photos go without the add tile, which stays in the shared list for
                        // another try or a step back.
                        ArrayList<Bitmap> lPhoto = new ArrayList<>(Costanti.lImage);
                        // With three bitmaps in Costanti.lImage the copy keeps the first two; with
                        // exactly one nothing is removed and that one is sent.
                        if (lPhoto.size() > 1) {
                            lPhoto.remove(lPhoto.size() - 1);
                        }
                        new AsyncUploadCase(lPhoto, getActivity()).execute(puntoCritico);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Maps the two flags to the UI: both true gives the check background and mark with the
     * description error hidden; otherwise each error label follows its own flag, e.g. description
     * set but no category shows only tvErroreCat.
     */
    private void setStatusForm() {

        if (checkCategory && checkDescr) {
            rAddDescr.setBackground(getResources().getDrawable(R.drawable.r_descr_check));
            imgCheckDescr.setVisibility(View.VISIBLE);
            tvErroreDesc.setVisibility(View.GONE);
        } else {
            rAddDescr.setBackground(getResources().getDrawable(R.drawable.r_descr_no_check));
            imgCheckDescr.setVisibility(View.INVISIBLE);
            if (!checkDescr) {
                tvErroreDesc.setVisibility(View.VISIBLE);
            } else {
                tvErroreDesc.setVisibility(View.GONE);
            }

            if (!checkCategory) {
                tvErroreCat.setVisibility(View.VISIBLE);
            } else {
                tvErroreCat.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds Costanti.lCategory to the RecyclerView and registers this fragment as click listener,
     * so a tap's position indexes the same list in OnCatClickListner.
     */
    private void setCategory(ArrayList<Category> lCategory) {

        AdapterRecyclerCategory adapter = new AdapterRecyclerCategory(lCategory, getActivity().getApplicationContext(), puntoCritico);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        lvCategorie.setLayoutManager(layoutManager);
        adapter.setOnEventClickListner(this);
        lvCategorie.setItemAnimator(new DefaultItemAnimator());
        lvCategorie.setAdapter(adapter);
    }

    /**
     * Sends the case on a background thread and returns the parsed JSON reply, or null on any
     * failure; onPostExecute hands the result to parseCaseUpload on the UI thread.
     */
    private class AsyncUploadCase extends AsyncTask<PuntoCritico, Void, JsonElement> {

        ArrayList<Bitmap> lImage;

        public AsyncUploadCase(ArrayList<Bitmap> lImage, Context context) {
            this.lImage = lImage;
            // Creating the progress dialog here stores it in the fragment field that
            // parseCaseUpload later dismisses.
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setMessage("Creazione punto critico in corso");
            dialog.show();
        }

        @Override
        protected JsonElement doInBackground(PuntoCritico... params) {

            try {
                String response = "";
                PuntoCritico mPuntoCritico = params[0];
                // With a null PuntoCritico or no photos no request is made and null is returned,
                // which parseCaseUpload reports as a send error.
                if (mPuntoCritico != null && lImage != null && lImage.size() > 0) {
                    // Parts in the body are separated by lines of "--" plus this boundary, and the
                    // same text is given in the Content-Type header; the two must match for the
                    // server to split the body.
                    String boundary = "*****";
                    HttpURLConnection connection;
                    DataOutputStream outputStream;
                    URL url = new URL(Costanti.urlAddNewCaseImage);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty(
                            "Content-Type", "multipart/form-data;boundary=" + "*****");
                    outputStream = new DataOutputStream(connection.getOutputStream());

                    // Each photo becomes its own "filetoupload" part named img_0.jpg, img_1.jpg
                    // and so on, in list order.
                    for (int i = 0; i < lImage.size(); i++) {

                        Bitmap bitmap = lImage.get(i);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // JPEG at quality 100 keeps the most detail the format allows, at the cost
                        // of larger uploads.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        String sName = "img_" + i + ".jpg";
                        outputStream.writeBytes("--" + boundary + "\r\n");
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "filetoupload" + "\";filename=\"" + sName + "\"\r\n");
                        outputStream.writeBytes("Content-Type: image/jpeg" + "\r\n");
                        outputStream.writeBytes("\r\n");
                        outputStream.write(byteArray);
                        outputStream.writeBytes("\r\n");
                    }

                    // The form fields follow the photos, each written as boundary line, header,
                    // blank line, value and CRLF.
                    outputStream.writeBytes("--" + boundary + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "username" + "\"" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes(String.valueOf(Costanti.u.getEmail()));
                    outputStream.writeBytes("\r\n");

                    outputStream.writeBytes("--" + boundary + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "password" + "\"" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes(String.valueOf(Costanti.u.getPassword()));
                    outputStream.writeBytes("\r\n");

                    outputStream.writeBytes("--" + boundary + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "idCategory" + "\"" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes(String.valueOf(mPuntoCritico.getIdCategory()));
                    outputStream.writeBytes("\r\n");

                    outputStream.writeBytes("--" + boundary + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "descrizione" + "\"" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    // DataOutputStream.writeBytes drops the high byte of each char, so free text
                    // that may hold accented letters (description, city, street) is written as
                    // UTF-8 bytes instead.
                    outputStream.write(mPuntoCritico.getDescrizione().getBytes(StandardCharsets.UTF_8));
                    outputStream.writeBytes("\r\n");

                    outputStream.writeBytes("--" + boundary + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "lat" + "\"" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes(String.valueOf(mPuntoCritico.getLat()));
                    outputStream.writeBytes("\r\n");

                    outputStream.writeBytes("--" + boundary + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "lng" + "\"" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes(String.valueOf(mPuntoCritico.getLng()));
                    outputStream.writeBytes("\r\n");

                    outputStream.writeBytes("--" + boundary + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "citta" + "\"" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    outputStream.write(String.valueOf(mPuntoCritico.getCitta()).getBytes(StandardCharsets.UTF_8));
                    outputStream.writeBytes("\r\n");

                    outputStream.writeBytes("--" + boundary + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "cap" + "\"" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes(String.valueOf(mPuntoCritico.getCap()));
                    outputStream.writeBytes("\r\n");

                    outputStream.writeBytes("--" + boundary + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "via" + "\"" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    outputStream.write(String.valueOf(mPuntoCritico.getVia()).getBytes(StandardCharsets.UTF_8));
                    outputStream.writeBytes("\r\n");

                    // The closing delimiter has a trailing "--" to mark the end of the multipart
                    // body.
                    outputStream.writeBytes("--" + boundary + "--");
                    outputStream.flush();
                    outputStream.close();

                    // Reading the input stream sends the request and waits for the reply; the
                    // lines are joined without separators before parsing, which is harmless for
                    // JSON.
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));

                    StringBuffer buffer = new StringBuffer();
                    String inputLine = "";
                    while ((inputLine = in.readLine()) != null) {
                        buffer.append(inputLine);
                    }
                    response = buffer.toString();
                    in.close();

                    JsonParser parse = new JsonParser();
                    // Text that is not valid JSON throws here and ends up in the catch, giving a
                    // null result.
                    return parse.parse(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JsonElement result) {
            super.onPostExecute(result);

            parseCaseUpload(result);
        }
    }

    /**
     * Always closes the progress dialog first; a JSON object with a "response" key is shown as a
     * dialog that leads to MainActivity, and any other outcome shows the send-error toast.
     */
    private void parseCaseUpload(JsonElement result) {

        String message = "";
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (result != null) {

            JsonObject jo = null;
            try {
                // A reply that is valid JSON but not an object, such as an array, leaves jo null
                // and falls through to the error toast.
                jo = result.getAsJsonObject();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (jo != null) {

                if (jo.has("response")) {
                    // If the server sends an empty string, the dialog appears and, since message
                    // stays empty, the error toast is shown as well.
                    message = jo.get("response").getAsString();
                    final androidx.appcompat.app.AlertDialog alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                            .setTitle("Punto critico")
                            .setMessage(message)
                            .create();
                    alert.show();

                    // The Handler closes the reply dialog after 5000 ms if the user has not closed
                    // it.
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (alert.isShowing()) {
                                alert.dismiss();
                            }
                        }
                    };

                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs for both a user dismissal and the timed one; removing the
                            // callback stops the timer firing after the dialog is already gone,
                            // and either way MainActivity is started.
                            handler.removeCallbacks(runnable);

                            Intent i = new Intent(getActivity().getApplicationContext(), MainActivity.class);
                            startActivity(i);
                        }
                    });
                    handler.postDelayed(runnable, 5000);
                }
            }
        }
        if (message.isEmpty()) {
            Toast.makeText(getActivity(), R.string.errore_invio, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the tapped category the only selected one in Costanti.lCategory, stores its id in
     * puntoCritico and marks the category part of the form done.
     */
    @Override
    public void OnCatClickListner(View view, int position) {
        Log.d("OnCatClickListner", "Fragment 3: " + String.valueOf(position));

        if (Costanti.lCategory != null && Costanti.lCategory.size() > 0) {
            // All entries are cleared first so only one category stays selected; tapping position
            // 2 clears every entry and then selects entry 2.
            for (int i = 0; i < Costanti.lCategory.size(); i++) {
                Category c = Costanti.lCategory.get(i);
                if (c != null)
                    c.setSelected(false);
            }

            Category cSelected = Costanti.lCategory.get(position);
            if (cSelected != null) {
                cSelected.setSelected(true);

                // The id stored here is what the upload sends in the "idCategory" field.
                puntoCritico.setIdCategory(cSelected.getIdCategory());
                checkCategory = true;
                setStatusForm();
                if (adpCategory != null)
                    adpCategory.notifyDataSetChanged();
            }
        }
    }
}
