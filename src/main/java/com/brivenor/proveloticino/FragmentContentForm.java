/*
 * Hosts a form: it reads the PuntoCritico from the intent extra "puntoCritico", hands it to
 * FragmentStep1 through fragment arguments, records that fragment in the shared
 * Costanti.myFragList and adds it to frameLayout under tag "STEP_1" on the back stack.
 */
package com.brivenor.proveloticino;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

public class FragmentContentForm extends AppCompatActivity implements Serializable{

    /**
     * The back key only logs here; without the super call it neither pops the back stack nor
     * closes the activity.
     */
    @Override
    public void onBackPressed() {
        Log.d("FragmentContentForm", "onBackPressed");
    }

    PuntoCritico puntoCritico;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_form);

        puntoCritico = (PuntoCritico) getIntent().getSerializableExtra("puntoCritico");

        FragmentStep1 fragmentStep1 = new FragmentStep1();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);

        Bundle bundle = new Bundle();
        bundle.putSerializable("puntoCritico", puntoCritico);
        fragmentStep1.setArguments(bundle);

        Costanti.myFragList.add(fragmentStep1);

        ft.add(R.id.frameLayout, fragmentStep1, "STEP_1");

        ft.commit();
    }
}
