package com.lannoro.telephone;

import android.app.Activity;

/**
 * Base of the app's activities; TAG is the log tag they share.
 */
public class BaseActivity extends Activity {

    /**
     * Public and static, so classes outside this hierarchy can log under the same tag.
     */
    public static final String TAG = "newClient";
}
