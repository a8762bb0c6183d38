/*
 * Sets the title from the extras and hosts a single NflsHasReadFragment, passing it the same
 * target id and name as arguments.
 */
package com.minonix.iportal.msg;

import android.os.Bundle;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;

/**
 * A conversation that needs special handling (needSpecialHandle "1"): its messages are shown
 * read-only by NflsHasReadFragment. Extras: "targetId" and "targetName" (the title).
 */
public class ContactNflsMsgActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String targetId = getIntent().getStringExtra("targetId");
		String targetName = getIntent().getStringExtra("targetName");
		setTitleName(targetName);
		setTitleBack(true, 0);

		setContentView(R.layout.activity_contact_nfls_msg);

		// Only on a fresh start; after recreation the fragment manager restores the fragment, so
		// adding it again would stack a second one.
		if (savedInstanceState == null) {
			NflsHasReadFragment fragment = NflsHasReadFragment.newInstance();
			Bundle args = new Bundle();
			args.putString("targetId", targetId);
			args.putString("targetName", targetName);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.nfls_msg_container, fragment).commit();
		}
	}
}
