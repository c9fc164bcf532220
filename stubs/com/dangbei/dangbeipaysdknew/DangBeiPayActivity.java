/*
 * Stand-in for DangBeiPayActivity of Dangbei's pay SDK (billing, which no registry serves). It takes no payment:
 * every order is answered unpaid at once, RESULT_OK with back 0.
 */
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("back", 0);
        setResult(RESULT_OK, result);
        finish();
    }
}
