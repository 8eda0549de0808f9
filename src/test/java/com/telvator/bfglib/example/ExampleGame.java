package com.telvator.bfglib.example;

import android.os.Bundle;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;

/**
 * The shortest game that embeds bfglib: its root activity extends bfgActivity and
 * initializes bfgManager once.
 */
public class ExampleGame extends bfgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bfgManager.initializeWithActivity(this, savedInstanceState);
    }
}
