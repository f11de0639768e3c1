/*
 * Runs the first step of a new-case form, where the user attaches photos. It works on the shared
 * list Costanti.lImage, whose last entry is an "add" icon. GridViewAdapter shows that list:
 * tapping the last cell opens the image picker, and onActivityResult inserts the chosen bitmap
 * just before the icon. Delete clicks from the adapter come back through OnEventClicked to
 * removeImage. setStatusStep enables the next arrow once at least one real photo is present, and
 * the next arrow replaces this fragment with FragmentStep2. Each time the view is created,
 * AsyncGetCategory also fetches the categories in the background and parseDataCategory stores them
 * in Costanti.lCategory.
 */
package com.brivenor.proveloticino;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.util.ArrayList;

/**
 * Implementing the adapter listener lets the adapter's delete clicks reach removeImage.
 */
public class FragmentStep1 extends Fragment implements GridViewAdapter.OnEventClickListner {

    PuntoCritico puntoCritico;
    ArrayList<Bitmap> lImage;
    ImageView imgCheckPhoto;
    ImageView imgCheckLocation;
    ImageView imgBack;
    ImageView imgNext;
    ImageView imgExitForm;
    RelativeLayout rImgPhoto;
    /**
     * Read from the "back" argument. When true, the add icon is assumed to be in the shared list
     * already and is not appended again.
     */
    boolean isBack = false;
    RelativeLayout rImgAddlocation;

    private GridView gridView;
    private GridViewAdapter gridAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // 235 is the request code that addNewImage uses to start the picker.
        if (requestCode == 235) {
            Log.d("FragmentStep1", "Result image");
            Bitmap imgBitmap = null;
            // A gallery result is an intent with no extras. A camera result carries a bitmap in
            // the "data" extra. A null intent, or one with extras but no "data", leaves imgBitmap
            // null and nothing is added.
            if (imageReturnedIntent != null && imageReturnedIntent.getExtras() == null){
                //FROM GALLERY
                imgBitmap = ImagePicker.getImageFromResult(getActivity().getApplicationContext(), resultCode, imageReturnedIntent);
                Log.d("FROM GALLERY OR PHOTOS", "FROM GALLERY OR PHOTOS" );
            } else if (imageReturnedIntent != null && imageReturnedIntent.getExtras().get("data") != null) {
                //FROM CAMERA
                imgBitmap = (Bitmap) imageReturnedIntent.getExtras().get("data");
                Log.d("FROM CAMERA", imageReturnedIntent.getExtras().toString() );
            }

            if (imgBitmap != null){
                // Inserting at size - 1 keeps the add icon last. For example, [photoA, add] has
                // size 2, so the new bitmap goes at index 1, giving [photoA, new, add].
                lImage.add(lImage.size() - 1, imgBitmap);
                refreshGrid();
            }
        }
    }

    public FragmentStep1() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fr_new_case_step1, null);
        // The next, back, exit and check controls belong to the hosting activity's layout, not
        // this fragment's, so they are looked up from the window's decor view. Only the grid comes
        // from root.
        View rootView = getActivity().getWindow().getDecorView().getRootView();
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            puntoCritico = (PuntoCritico) bundle.getSerializable("puntoCritico");
            isBack = bundle.getBoolean("back");
        }

        // lImage refers to the same list as Costanti.lImage, so added or removed photos carry over
        // to other steps and to back navigation.
        lImage = Costanti.lImage;

        imgCheckLocation = rootView.findViewById(R.id.imgCheckLocation);
        rImgPhoto = rootView.findViewById(R.id.rImgAddPhoto1);
        imgNext = rootView.findViewById(R.id.imgNext);
        imgBack = rootView.findViewById(R.id.imgBack);
        imgExitForm = rootView.findViewById(R.id.imgExitForm);
        imgCheckPhoto = rootView.findViewById(R.id.imgCheckPhoto);
        gridView = root.findViewById(R.id.gridImage);
        // Back is hidden and disabled because this is the first step.
        imgBack.setVisibility(View.INVISIBLE);
        imgBack.setEnabled(false);
        rImgAddlocation = rootView.findViewById(R.id.rImgAddlocation);

        // The grid adapter is created only when a puntoCritico argument exists and the shared list
        // already has at least one entry.
        if (puntoCritico != null) {
            if (lImage != null && lImage.size() > 0) {
                setImage();
                setStatusStep();
            }
        }

        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("FragmentStep1", "imgNext click");
                // A new FragmentStep2 receives the same puntoCritico. It is recorded in
                // Costanti.myFragList and put on the back stack, so back returns here.
                Fragment fragment = new FragmentStep2();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                Bundle bundle = new Bundle();
                bundle.putSerializable("puntoCritico", puntoCritico);
                fragment.setArguments(bundle);
                Costanti.myFragList.add(fragment);
                ft.replace(R.id.frameLayout, fragment).commit();
            }
        });

        imgExitForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting MainActivity with NEW_TASK and CLEAR_TASK discards the current task,
                // including this form.
                puntoCritico = null;
                Intent nextActivity = new Intent(getActivity().getApplicationContext(), MainActivity.class);
                nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(nextActivity);
            }
        });

        // The category fetch runs again every time this view is created.
        new AsyncGetCategory().execute();

        return root;
    }

    private void setImage() {
        if (!isBack) {
            // setImage runs on every onCreateView, so isBack is what stops a second add icon from
            // being appended when returning to this step.
            Bitmap iconAdd = Costanti.getBitmapFromVectorDrawable(getActivity().getApplicationContext(), R.drawable.add_circle);
            lImage.add(iconAdd);
        }

        gridAdapter = new GridViewAdapter(getActivity().getApplicationContext(), R.layout.grid_item, lImage, getActivity());
        gridView.setAdapter(gridAdapter);
        gridAdapter.setOnEventClickListner(this);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the last cell, the add icon, opens the picker. For example, with size 3,
                // position 2 gives index 3, which equals the size.
                int index = i + 1;
                if (index == lImage.size()) {
                    //è l'elemento per aggiungere la foto
                    addNewImage();
                }
            }
        });
    }


    private void refreshGrid(){
        setStatusStep();
        gridAdapter.notifyDataSetChanged();
    }

    private void setStatusStep() {
        // More than one entry means at least one photo besides the add icon. With only [add], the
        // next arrow is disabled and the location indicator is reset too.
        if (lImage != null && lImage.size() > 1) {
            rImgPhoto.setBackground(getResources().getDrawable(R.drawable.r_photo_check));
            imgNext.setEnabled(true);
            imgCheckPhoto.setVisibility(View.VISIBLE);
        } else {
            rImgPhoto.setBackground(getResources().getDrawable(R.drawable.r_photo_no_check));
            imgNext.setEnabled(false);
            imgCheckPhoto.setVisibility(View.GONE);
            imgCheckLocation.setVisibility(View.INVISIBLE);
            rImgAddlocation.setBackground(getResources().getDrawable(R.drawable.r_location_no_check));
        }
    }

    private void addNewImage() {
        Intent chooserIntent = ImagePicker.getPickImageIntent(getActivity().getApplicationContext());
        startActivityForResult(chooserIntent, 235);
    }

    public void removeImage(int index){
        Log.d("FragmentStep1", "removeImage");
        if (lImage != null && lImage.size()>0) {
            // The bitmap is fetched by position but removed by object, so the first entry equal to
            // it is the one removed.
            Bitmap imgToRemove = lImage.get(index);
            if (imgToRemove != null){
                lImage.remove(imgToRemove);
                setStatusStep();
                refreshGrid();
            }

        }
    }


    @Override
    public void OnEventClicked(View view, int position) {
        removeImage(position);
    }

    /**
     * Expects an object with a "category" array and converts each element to a Category with Gson.
     * Costanti.lCategory is replaced only when the array is non-empty. Any exception is printed,
     * and the previous list is kept.
     */
    private void parseDataCategory(JsonElement myResponse) {
        if (myResponse != null){
            try {
                JsonObject jObj = myResponse.getAsJsonObject();
                if (jObj != null) {
                    JsonArray jArrCategory = jObj.getAsJsonArray("category");
                    if (jArrCategory != null && jArrCategory.size() > 0) {
                        ArrayList<Category> lCategory = new ArrayList<>();
                        for (int c = 0; c < jArrCategory.size(); c++) {
                            Gson gson = new Gson();
                            String strCategory = jArrCategory.get(c).toString();
                            Category objCategory = gson.fromJson(strCategory, Category.class);
                            lCategory.add(objCategory);
                        }
                        Costanti.lCategory = lCategory;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends a POST with an empty body and parses the reply as JSON only on HTTP 200. Otherwise, or
     * when an I/O error occurs, it yields null.
     */
    private class AsyncGetCategory extends AsyncTask<String, Integer, JsonElement> {
        String responseBody = "";

        @Override
        protected JsonElement doInBackground(String... strings) {
            JsonElement jResponse = null;
            HttpURLConnection con = null;
            try {
                URL myUrl = new URL(Costanti.urlGetCategory);
                con = (HttpURLConnection) myUrl.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                Log.d("URL Get Category:", String.valueOf(myUrl));
                con.setDoOutput(true);

                // Opening and then closing the output stream sends the request with an empty body.
                OutputStream os = con.getOutputStream();
                os.flush();
                os.close();

                //display response code
                int responseCode = con.getResponseCode();
                System.out.println("POST Response Code :: " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) { //success
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            con.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    // print result
                    System.out.println(response.toString());
                    //converto la stringa della risposta in un oggetto json di tipo jsonelement
                    JsonParser parser = new JsonParser();
                    jResponse = parser.parse(response.toString());

                    return jResponse;

                } else {
                    System.out.println("POST request not worked");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return jResponse;
        }


        /**
         * Runs on the main thread. A null response passes through, and parseDataCategory ignores
         * it.
         */
        @Override
        protected void onPostExecute(JsonElement jsonResponse) {
            super.onPostExecute(jsonResponse);
            parseDataCategory(jsonResponse);
        }
    }
}
