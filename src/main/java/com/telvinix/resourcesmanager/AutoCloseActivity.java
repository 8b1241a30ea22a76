/*
 * Calls finish() right after the required super.onCreate, so a started instance closes without
 * ever being shown.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.os.Bundle;

/**
 * A screen that closes itself as soon as it is created.
 */
public class AutoCloseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
