package com.brivenor.proveloticino;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown by Splash when there is no network connection.
 */
public class NoConnection extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_connection);
	}
}
