/*
 * Lists four community links and opens each on tap: the official forum, the player's guild forum,
 * a social page and a video channel. URLs come from SessionImpl where a key exists, otherwise from
 * built-in defaults, and open in an in-app web view. The guild link needs a login and a guild id
 * from the host activity. The video link opens in the installed video app when there is one. The
 * host must implement OnFragmentInteractionListener.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovan.Log;
import com.zalvovan.bnsmw.webview.NewTabWebViewFragment;
import com.zalvovan.core.SessionImpl;

public class ForumFragment extends Fragment implements View.OnClickListener {

	private OnFragmentInteractionListener mListener;

	/**
	 * Provided by the host activity: login state, an installed-package check, the current guild
	 * id, and a switch to the login screen.
	 */
	public interface OnFragmentInteractionListener {
		boolean checkLogin();

		boolean appInstalledOrNot(String packageName);

		String getGuildId();

		void replaceLoginFragment();
	}

	private final String TAG = ForumFragment.class.getSimpleName();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Log.d(TAG,"LifeCycle: onCreateView");
		// With no container there is nothing to inflate into, so no view is created.
		if(container == null) {
			return null;
		}

		return inflater.inflate(R.layout.fragment_forum, container, false);
	}

	@Override
	public void onResume() {
		Log.d(TAG,"LifeCycle: onResume");
		super.onResume();

		// Listeners are bound in onResume rather than onCreateView, so they are set again on every
		// resume; each new binding replaces the previous one.
		ViewGroup official = getView().findViewById(R.id.official_community);
		official.setOnClickListener(this);

		ViewGroup munpa = getView().findViewById(R.id.munpa_community);
		munpa.setOnClickListener(this);

		ViewGroup facebook = getView().findViewById(R.id.official_facebook);
		facebook.setOnClickListener(this);

		ViewGroup youtube = getView().findViewById(R.id.youtube);
		youtube.setOnClickListener(this);
	}

	@Override
	public void onPause() {
		Log.d(TAG,"LifeCycle: onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(TAG,"LifeCycle: onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG,"LifeCycle: onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) activity;
		} else {
			throw new RuntimeException(activity.toString() 
				+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		Log.d(TAG,"LifeCycle: onDetach");
		super.onDetach();
		// Cleared so that later calls see no host; onClick checks for null before using it.
		mListener = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.official_community: {
				// A missing officialForumUrl entry falls back to the built-in forum address.
				String officialUrl = SessionImpl.getInstance().getUrl("officialForumUrl");
				if(officialUrl == null){
					officialUrl = "https://forum.example/game";
				}
				showWebView(officialUrl);
				break;
			}

			case R.id.munpa_community: {
				// A null listener counts as not logged in, and then nothing happens, because the
				// switch to the login screen also needs the listener.
				if(mListener != null ? mListener.checkLogin() : false) {
					String guildId = mListener != null ? mListener.getGuildId() : "";
					if (guildId.isEmpty()) {
						showAlert();
					} else {
						String guildForumUrl = SessionImpl.getInstance().getUrl("guildForumUrl");
						if (guildForumUrl == null) {
							guildForumUrl = "https://forum.example/game/groups/";
						}
						// The guild id is appended directly to the base, so a base ending in a
						// slash plus id 42 gives that base followed by 42.
						guildForumUrl += guildId;
						showWebView(guildForumUrl);
					}
				} else {
					if(mListener != null) {
						mListener.replaceLoginFragment();
					}
				}
				break;
			}

			case R.id.official_facebook: {
				String facebookUrl = "https://www.facebook.com/example-page/";
				showWebView(facebookUrl);
				break;
			}

			case R.id.youtube: {
				if(mListener != null) {
					// If the video app is installed, the intent is pinned to its package so the
					// channel opens there; otherwise the same channel page opens in the web view.
					boolean isAppInstalled = mListener.appInstalledOrNot("com.google.android.youtube");
					if (isAppInstalled) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
						intent.setPackage("com.google.android.youtube");
						startActivity(intent);
						Log.i("isAppInstalled", "Application is already installed.");
					} else {
						String youtubeUrl = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
						showWebView(youtubeUrl);
						Log.i("isAppInstalled", "Application is not currently installed.");
					}
				}
				break;
			}
		}
	}

	private void showAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The confirm button has an empty handler; the alert dialog closes itself when a button is
		// pressed.
		builder.setMessage(R.string.forum_guild_community_error_message)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showWebView(String url) {
		// Each tap creates a new web view fragment and shows it on the current activity.
		NewTabWebViewFragment newTab = new NewTabWebViewFragment();
		newTab.setArguments(url);
		newTab.show(getActivity());
	}
}
