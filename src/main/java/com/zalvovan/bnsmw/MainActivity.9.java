/*
 * Declares the main screen activity, which implements a click listener plus callback interfaces
 * for many fragments, a dialog and a TCP session, and holds only a class-name tag and an integer
 * index starting at zero.
 */
package com.zalvovan.bnsmw;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import com.zalvovan.TCPSession;
import com.zalvovan.uiview.CommonWebViewFragment;

/**
 * Implementing these interfaces lets this single activity be passed wherever any of these listener
 * types is expected.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        ChattingMessageFragment.OnFragmentInteractionListener,
        ProfileFragment.OnFragmentInteractionListener,
        SettingFragment.OnPushSettingListener,
        LanguageFragment.OnLanguageSelectedListener,
        CommonWebViewFragment.OnGetContextListener,
        TCPSession.TCPSessionListener,
        FragmentInteractionListener,
        ErrorDialog.OnErrorDialogListener,
        LoginCancelFragment.OnFragmentInteractionListener,
        HomeFragment.OnFragmentInteractionListener,
        QRCodeReaderFragment.OnFragmentInteractionListener {

    /**
     * Resolves to the simple class name, "MainActivity".
     */
    public static String TAG = MainActivity.class.getSimpleName();

    /**
     * Starts at 0 for each new activity instance.
     */
    private int currentFragmentIndex = 0;

}
