package cn.com.gf.push.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The example app: a Cordova activity whose page uses window.plugins.gfPushPlugin.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
