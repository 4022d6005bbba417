/*
 * Shows a long toast through one shared Toast instance; later calls reuse it, replacing its text
 * and restarting it, so messages do not stack.
 */
package com.zalvovan.bnsmw;

import android.content.Context;
import android.widget.Toast;

import com.zalvovan.Log;

public class BnsToast {
    private static Toast sToast = null;

    public synchronized static void showToast(Context context, String text) {
        Log.d("BnsToast", "toast : " + sToast);
        if (sToast == null) {
            sToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        } else {
            sToast.setText(text);
            sToast.setDuration(Toast.LENGTH_LONG);
        }
        sToast.show();
    }
}
