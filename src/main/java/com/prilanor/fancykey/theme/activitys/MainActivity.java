/*
 * Screen opened after loading; it only inflates activity_main, whose theme_name_tv the tests
 * expect to read Cinema.
 */
package com.prilanor.fancykey.theme.activitys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.prilanor.fancykey.theme.R;

public class MainActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
