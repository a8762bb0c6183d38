/*
 * Offers the extra features of one group chat, of which only the album entry is shown; the vote,
 * activity and questionnaire rows are hidden when the view is built. The album row's dot follows
 * the static flag DialogClusterActivity.hasNewAlbum: onResume shows or hides the dot from it, and
 * tapping the row clears the flag, hides the dot and opens DialogClusterAlbumListActivity for the
 * group.
 */
package com.minonix.iportal.msg.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.service.xmpp.Address;

public class DialogClusterOtherFragment extends SudyFragment {
	
	/**
	 * Holds the most recent instance from newInstance; each call replaces it.
	 */
	private static DialogClusterOtherFragment msgFragment;
	private String targetId;
	private String targetName;
	
	private LinearLayout albumLayout, voteLayout, activityLayout, naireLayout;
	private TextView albumView, voteView, activityView, naireView;
	
	private SudyActivity mCtx;

	/**
	 * The target is passed in the fragment arguments, so each instance keeps its own group.
	 */
	public static DialogClusterOtherFragment newInstance(String chatId,
			String chatName) {
		msgFragment = new DialogClusterOtherFragment();
		Bundle args = new Bundle();
		args.putString("targetId", new Address(chatId).getPath());
		args.putString("targetName", chatName);
		msgFragment.setArguments(args);
		return msgFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SudyActivity) activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			targetId = args.getString("targetId");
			targetName = args.getString("targetName");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_msg_other, null);
		albumLayout = (LinearLayout) rootView.findViewById(R.id.msg_group_other_album_layout);
		voteLayout = (LinearLayout) rootView.findViewById(R.id.msg_group_other_vote_layout);
		activityLayout = (LinearLayout) rootView.findViewById(R.id.msg_group_other_activity_layout);
		naireLayout = (LinearLayout) rootView.findViewById(R.id.msg_group_other_naire_layout);
		albumView = (TextView) rootView.findViewById(R.id.msg_group_other_album_dot);
		voteView = (TextView) rootView.findViewById(R.id.msg_group_other_vote_dot);
		activityView = (TextView) rootView.findViewById(R.id.msg_group_other_activity_dot);
		naireView = (TextView) rootView.findViewById(R.id.msg_group_other_naire_dot);
		
		albumLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is cleared before the album list opens, so the onResume that follows
				// the return finds it false and keeps the dot hidden until the flag is set again.
				DialogClusterActivity.hasNewAlbum = false;
				albumView.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(mCtx, DialogClusterAlbumListActivity.class);
				intent.putExtra("boxId", targetId);
				intent.putExtra("type", "0");
				// Started without a request code, so nothing comes back through onActivityResult.
				startActivity(intent);
			}
		});
		// These three rows are hidden on every build and get no click handlers.
		voteLayout.setVisibility(View.GONE);
		activityLayout.setVisibility(View.GONE);
		naireLayout.setVisibility(View.GONE);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		BusProvider.getInstance().register(this);
		ImageLoader.getInstance().resume();
		// Rechecked on each resume, so the dot reflects the flag's value every time this screen
		// comes back into view.
		if (DialogClusterActivity.hasNewAlbum) {
			albumView.setVisibility(View.VISIBLE);
		} else {
			albumView.setVisibility(View.INVISIBLE);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
}
