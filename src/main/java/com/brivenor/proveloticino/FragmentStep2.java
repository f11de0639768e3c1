/*
 * Lets the user pick a location on a map as the second step of a multi-step flow, storing it in a
 * PuntoCritico that arrives in the fragment arguments and is handed on to the next or previous
 * step. A marker follows the camera centre. Each time the camera comes to rest, a background
 * reverse-geocode fills the street, city and postal code fields and the PuntoCritico. The search
 * button forward-geocodes the typed fields and moves the camera there. The stepCheck and
 * firstLocation flags decide when Next becomes enabled, and setStatusForm applies that state to
 * the shared activity controls.
 */
package com.brivenor.proveloticino;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FragmentStep2 extends Fragment {

    MapView mMapView;
    private GoogleMap googleMap;
    CameraPosition cameraPosition;
    /**
     * Shared with the other steps through fragment arguments under the key "puntoCritico"; it is
     * null if no arguments were given.
     */
    PuntoCritico puntoCritico;
    ImageView imgSearchLocation,imgNext, imgBack, imgCheckLocation;
    RelativeLayout rImgAddlocation;
    EditText etCap, etCitta, etVia;
    /**
     * Holds the current marker point; it starts at a fixed default and is replaced by a saved
     * position or by a search result.
     */
    LatLng latLngMarker;
    /**
     * Kept as a field rather than a local, so a reverse-geocode with an empty address line reuses
     * the street from the previous lookup.
     */
    String via;
    Marker marker;
    /**
     * stepCheck means a position has been accepted, and Next is enabled only while it is true.
     * firstLocation makes the first camera idle after the map is ready not count as a user choice.
     */
    boolean stepCheck=false, firstLocation=true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_new_case_step2, null);
        // These navigation controls live in the activity layout, not in this fragment's view, so
        // they are looked up from the window root. The click listeners set below replace any set
        // by another step.
        View vA = getActivity().getWindow().getDecorView().getRootView();
        Bundle bundle = getArguments();
        if (bundle != null) {
            puntoCritico = (PuntoCritico) bundle.getSerializable("puntoCritico");

        }

        imgCheckLocation = vA.findViewById(R.id.imgCheckLocation);
        imgNext = vA.findViewById(R.id.imgNext);
        imgBack = vA.findViewById(R.id.imgBack);
        rImgAddlocation = vA.findViewById(R.id.rImgAddlocation);

        mMapView = v.findViewById(R.id.mapView);
        imgSearchLocation = v.findViewById(R.id.imgSearchLocation);
        etCap = v.findViewById(R.id.etCap);
        etCitta = v.findViewById(R.id.etCitta);
        etVia = v.findViewById(R.id.etVia);

        // Next stays disabled until onMapReady or a camera idle sets stepCheck and calls
        // setStatusForm.
        imgNext.setEnabled(false);


        // MapView requires its lifecycle methods to be forwarded, starting with onCreate, before
        // getMapAsync is used.
        mMapView.onCreate(savedInstanceState);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setEnabled(true);
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("FragmentStep2", "imgNext click");
                Fragment newFragment = new FragmentStep3();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                Bundle b = new Bundle();

                // The same PuntoCritico instance, with the lat, lng and address written by the
                // geocoding code, travels to step 3.
                b.putSerializable("puntoCritico", puntoCritico);
                newFragment.setArguments(b);
                // Replace the content of frameLayout with this fragment,
                // the transaction is added to the back stack
                transaction.replace(R.id.frameLayout, newFragment).commit();
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgBack.setVisibility(View.INVISIBLE);
                Fragment newFragment = new FragmentStep1();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                Bundle b = new Bundle();
                b.putSerializable("puntoCritico", puntoCritico);
                // The "back" flag tells FragmentStep1 that it is being shown again rather than for
                // the first time.
                b.putBoolean("back",true);
                newFragment.setArguments(b);
                // Replace the content of frameLayout with this fragment,
                // the transaction is added to the back stack
                transaction.replace(R.id.frameLayout, newFragment).commit();

            }
        });



        imgSearchLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLocation();
            }
        });

        mMapView.onResume();

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }


        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;

                // For showing a move to my location button
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                firstLocation=true;
                // Fallback centre used when there is no saved position; with it the camera opens
                // at zoom 10 instead of 16.
                latLngMarker = new LatLng(46.003797,08.951379);

                // A saved position counts only if both coordinates are non-null and strictly
                // positive. For example, lat 0 or a negative lng falls to the else branch and
                // shows the position dialog.
                if((puntoCritico != null) && (puntoCritico.getLng() != null) && (puntoCritico.getLat() != null) && puntoCritico.getLng() > 0 && puntoCritico.getLat()> 0)
                {
                    latLngMarker = new LatLng(puntoCritico.getLat(),puntoCritico.getLng());
                    cameraPosition = new CameraPosition.Builder().target(latLngMarker).zoom(16).build();
                    stepCheck = true;
                    // With a saved position, Next is enabled at once and firstLocation is cleared,
                    // so the idle that follows the camera animation also keeps stepCheck true.
                    firstLocation= false;
                    setStatusForm();
                }
                else {
                    cameraPosition = new CameraPosition.Builder().target(latLngMarker).zoom(10).build();
                    stepCheck = false;
                    showDialogPosition();
                }
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                // The marker is added after the camera is set. The camera listeners in setListener
                // move it and depend on both googleMap and marker being non-null.
                marker = googleMap.addMarker(new MarkerOptions().position(latLngMarker));
                setListener();


            }
        });

        // The listener handles only generic motion events, such as from a mouse, keeping the
        // marker on the camera target and geocoding on release. It returns false so the map still
        // processes the event.
        mMapView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        Log.d("ACTION_MOVE", "ACTION_MOVE");
                        marker.setPosition(googleMap.getCameraPosition().target);
                        break;

                    case MotionEvent.ACTION_UP:
                        Log.d("ACTION_UP", "ACTION_UP");
                        getAddressFromLocation(googleMap.getCameraPosition().target);
                        break;



                }
                return false;
            }
        });

        return v;
    }


    /**
     * Shown only when no saved position exists, prompting the user to place the point. The
     * Lollipop check picks the Material alert theme where it is available.
     */
    public void showDialogPosition(){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle(getResources().getString(R.string.tvPosizione))
                .setMessage(getResources().getString(R.string.tvTextPosizione))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void setListener() {

        // The marker tracks the camera target continuously, so the chosen point is always the
        // screen centre.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                marker.setPosition(googleMap.getCameraPosition().target);
            }
        });
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                Log.d("onCameraMoveStarted",String.valueOf(reason));
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Every idle reverse-geocodes the centre. Only idles after the first one since the
                // map became ready set stepCheck. Without a saved position, the first idle
                // therefore leaves Next disabled, and a later pan enables it.
                Log.d("onCameraIdle","onCameraIdle");
                getAddressFromLocation(googleMap.getCameraPosition().target);
                if (!firstLocation){
                    stepCheck=true;
                    setStatusForm();
                }

                firstLocation = false;
            }
        });
    }



    /**
     * Unlike getAddressFromLocation, this geocoder call runs synchronously on the calling thread.
     * The resulting camera animation ends in an idle, which reverse-geocodes the point and
     * overwrites the typed fields with the found address.
     */
    private void searchLocation() {
        String citta = etCitta.getText().toString();
        String cap = etCap.getText().toString();
        String via = etVia.getText().toString();

        Geocoder geocoder;

        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> addresses;
        // The query joins the three fields as city, street, postal code with commas. Empty fields
        // still leave their commas, for example ",Main St," for a street alone.
        String address = citta +","+via +","+cap;
        try {
            // Only the best single match is requested. If nothing matches, the marker, camera and
            // PuntoCritico stay unchanged.
            addresses = geocoder.getFromLocationName(address, 1);
            if(addresses != null && addresses.size()>0){
                latLngMarker = new LatLng(addresses.get(0).getLatitude(),addresses.get(0).getLongitude());
                marker.setPosition(latLngMarker);
                cameraPosition = new CameraPosition.Builder().target(latLngMarker).zoom(16).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                puntoCritico.setLat(latLngMarker.latitude);
                puntoCritico.setLng(latLngMarker.longitude);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the form and puntoCritico from the address at the given point. The lookup runs in the
     * background and the form is filled on the main thread when it returns. A null point, no result
     * or an IOException leaves both untouched.
     */
    private void getAddressFromLocation(final LatLng ltlng) {

        if(ltlng!= null){
            // Copied to final locals so the anonymous AsyncTask can capture them for the
            // background call.
            final Double lat = ltlng.latitude;
            final Double lng = ltlng.longitude;


            final Geocoder geocoder;

            geocoder = new Geocoder(getActivity(), Locale.getDefault());
            new AsyncTask<Void, Void, List<Address>>() {
                @Override
                protected List<Address> doInBackground(Void... params) {
                    try {
                        // This blocking lookup runs off the main thread. An IOException is logged,
                        // and null is returned so that onPostExecute exits early.
                        return geocoder.getFromLocation(lat, lng, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(List<Address> addresses) {
                    // No address found for this position
                    if (addresses == null || addresses.isEmpty()) {
                        return;
                    }
                    // Only the first result is used. Its first address line supplies the street,
                    // and locality and postal code supply city and CAP.
                    String address = addresses.get(0).getAddressLine(0);
                    String city = addresses.get(0).getLocality();
                    String cap = addresses.get(0).getPostalCode();

                    // The street is the first part of the address line
                    if((address != null) && (address.length() > 0)){
                        // The street is taken as the text before the first comma. For example,
                        // "Via Roma 1, 6900 Town, Country" gives via "Via Roma 1".
                        String str[] = address.split(",");
                        if(str != null && str.length > 0){
                            via =  str[0];
                            if(via != null){
                                etVia.setText(via);
                            }
                        }

                    }
                    // City and CAP are written even when null, so a result without locality or
                    // postal code clears those fields.
                    etCitta.setText(city);
                    etCap.setText(cap);

                    puntoCritico.setCap(cap);
                    puntoCritico.setCitta(city);
                    puntoCritico.setVia(via);
                    // The coordinates come from the camera target passed in, not from the geocoder
                    // result, so PuntoCritico keeps the exact point the user chose.
                    puntoCritico.setLat(ltlng.latitude);
                    puntoCritico.setLng(ltlng.longitude);
                }
            }.execute();
        }
    }

    private void setStatusForm() {
        // Keeps three controls in step with stepCheck: the enabled state of Next, the check icon's
        // visibility and the location badge background.
        if (stepCheck)
        {
            imgNext.setEnabled(true);
            imgCheckLocation.setVisibility(View.VISIBLE);
            rImgAddlocation.setBackground(getResources().getDrawable(R.drawable.r_location_check));
        }
        else {
            imgNext.setEnabled(false);
            imgCheckLocation.setVisibility(View.INVISIBLE);
            rImgAddlocation.setBackground(getResources().getDrawable(R.drawable.r_location_no_check));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the fragment lifecycle to the MapView. The map needs these calls to start,
        // pause, free memory and tear down correctly.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView belongs to this fragment's view, so it is destroyed with the view rather
        // than with the fragment.
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
