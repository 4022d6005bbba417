/*
 * Bridges a WebView's page dialogs and file inputs to native Android UI for a support Fragment.
 * JavaScript alert and confirm calls become AlertDialogs, and their buttons or dismissal settle
 * the pending JsResult. Every file-chooser entry point stores its callback in one of two fields,
 * clears the other, and launches an image picker through the fragment. The host must then pass the
 * picker's result to onSelectedImage, which answers whichever callback is stored and clears both
 * fields.
 */
package com.zalvovan.uiview.commonwebview;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalvovan.commonwebview.R;

public class BaseWebChromeClient extends WebChromeClient {
    /**
     * Request code used to start the image picker, so the result can be matched when it comes back
     * to the fragment.
     */
    public static final int SELECT_IMAGE_REQUEST_CODE = 70614;
    private static final String TAG = BaseWebChromeClient.class.getName();

    /**
     * Fragment that launches the picker; when it is null, openSelectImage only logs an error and
     * starts nothing.
     */
    protected Fragment fragment;

    /**
     * Callback from the Uri-array chooser. The chooser entry points leave only one of this field
     * and uploadMsg set, and onSelectedImage clears both after delivering a result.
     */
    ValueCallback<Uri[]> filePathCallback;
    ValueCallback<Uri> uploadMsg;

    public BaseWebChromeClient(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
        Log.v(TAG, "onJsAlert");

        // The dialog is built on the WebView's context. Returning true tells WebView the alert is
        // handled here, so the script waits until the JsResult is settled by the button or by
        // cancellation.
        AlertDialog alertDialog = new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton(R.string.nm_common_webview_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.confirm();
                    }
                })
                .create();

        alertDialog.show();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
        Log.v(TAG, "onJsConfirm");

        // Same pattern as onJsAlert, but the choice decides confirm()'s return value: the positive
        // button confirms (true), while the negative button or dismissal cancels (false).
        AlertDialog alertDialog =  new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton(R.string.nm_common_webview_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.confirm();
                            }
                        })
                .setNegativeButton(R.string.nm_common_webview_cancel,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.cancel();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create();

        alertDialog.show();

        return true;
    }

    // For Android 5.0+
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams){
        Log.v(TAG, "onShowFileChooser For Android 5.0+");

        // Store the new callback and drop any legacy one, so onSelectedImage answers only this
        // request.
        this.filePathCallback = filePathCallback;
        this.uploadMsg = null;

        openSelectImage();

        return true;
    }

    // For Android < 3.0
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        Log.v(TAG, "openFileChooser For Android < 3.0");

        // Single-Uri callbacks go into uploadMsg. The three openFileChooser overloads differ only
        // in arguments they ignore (acceptType, capture), and all share this path.
        this.uploadMsg = uploadMsg;
        this.filePathCallback = null;

        openSelectImage();
    }

    // For For Android 3.0+
    public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
        Log.v(TAG, "openFileChooser For For Android 3.0+");

        this.uploadMsg = uploadMsg;
        this.filePathCallback = null;

        openSelectImage();
    }

    // For For Android 4.1+
    public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Log.v(TAG, "openFileChooser For For Android 4.1+");

        this.uploadMsg = uploadMsg;
        this.filePathCallback = null;

        openSelectImage();
    }

    private void openSelectImage() {
        if (this.fragment == null) {
            Log.e(TAG, "fragment is null");
            return;
        }

        // The picker asks for openable images whatever the page's accept type is, and requests
        // read permission on the returned URI.
        final Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");

        // Below API 19 ACTION_GET_CONTENT is used; from 19 on, ACTION_OPEN_DOCUMENT is used.
        if (Build.VERSION.SDK_INT < 19) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }

        this.fragment.startActivityForResult(intent, BaseWebChromeClient.SELECT_IMAGE_REQUEST_CODE);
    }

    /**
     * Takes the result the host received for the picker request. A URI is passed on only when
     * resultCode is RESULT_OK and data is non-null, and otherwise the stored callback gets null.
     * For example, a cancelled picker returns RESULT_CANCELED, so filePathCallback receives null
     * instead of an array.
     */
    public void onSelectedImage(int resultCode, Intent data) {
        Log.v(TAG, "onSelectedImage");

        Log.v(TAG, "resultCode : " + resultCode + ", data : " + data);

        if (this.filePathCallback != null) {
            Uri result = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;

            if (result != null) {
                resultImagee(new Uri[]{result});
            } else {
                resultImagee(null);
            }
        }

        if (this.uploadMsg != null) {
            Uri result = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
            this.uploadMsg.onReceiveValue(result);
            this.uploadMsg = null;
        }

        // Both fields are cleared even when neither was set, so a repeated result finds nothing to
        // answer.
        this.filePathCallback = null;
        this.uploadMsg = null;
    }

    /**
     * Delivers the array, or null on cancel, to filePathCallback; the only call site checks that
     * this field is non-null first.
     */
    private void resultImagee(Uri[] uris) {
        if (uris != null) {
            this.filePathCallback.onReceiveValue(uris);
        } else {
            this.filePathCallback.onReceiveValue(null);
        }
    }
}
