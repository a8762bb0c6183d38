/*
 * Shows one cached group message. The list screen passes the message id as the "gid" extra; this
 * activity looks it up in the local database and puts its time, recipients and text into the
 * views. loadView must run before initData, which writes into the views that loadView finds.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.xml.Dom;

import java.sql.SQLException;

public class GroupMsgDetailAcitivity extends SudyActivity {
	private DBHelper dbHelper;
	private Dao<GroupSendMessage, String> groupMsgDao;
	private ImageView backImg;
	private TextView title;
	
	private TextView timeView;
	private TextView contentView;
	private TextView receiverView;
	private String gid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_goupmessage_detail);
		backImg = (ImageView)findViewById(R.id.title_back);
		title = (TextView)findViewById(R.id.title_name);
		backImg.setOnClickListener(backListener);
		title.setText("消息详情");
		loadView();
		initData();
	}
	
	/**
	 * The system back button takes the same exit path as the title's back arrow.
	 */
	@Override
	public void onBackPressed(){
		exitActivity();
	}
	
	public void exitActivity() {
		finish();
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	private DBHelper getDBHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(getApplicationContext());
		return dbHelper;
	}

	private void initData() {
		Intent intent = getIntent();
		gid = intent.getStringExtra("gid");
		GroupSendMessage item = null;
		try {
			groupMsgDao = getDBHelper().getGroupMsgDao();
			// Reads by primary key, so the message must already be cached by the list screen.
			item = groupMsgDao.queryForId(gid);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		timeView.setText(DateUtil.convertLongToDateString(item.getTimeStamp()));
		receiverView.setText(item.getNamesFromAddress());
		String content = item.getContent();
		// HTML content is reduced to its text on this in-memory item only; no update call writes
		// it back to the database.
		if (content.startsWith("<html>")) {
			Dom dom = new Dom();
			item.setContent(dom.domParser(content).getTextContent());
		}
		contentView.setText(item.getContent());
	}

	private void loadView() {
		
		timeView = (TextView)findViewById(R.id.time_view);
		contentView = (TextView)findViewById(R.id.content_view);
		receiverView = (TextView)findViewById(R.id.receiver_view);
	}
}
