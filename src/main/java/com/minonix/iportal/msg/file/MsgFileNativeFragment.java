/*
 * Lists the plain files in one folder and shows them newest first. The page's category string
 * picks both the folder and the FileUtil type. loadFiles wraps each file as a ChatFile inside a
 * ChatDocument inside a FileItem, fills the list shared with the adapter, sorts it and shows or
 * hides the empty view. It runs once when the view is created and again on every delete event.
 * While the fragment is resumed it is registered on the bus; edit events only redraw the rows.
 */
package com.minonix.iportal.msg.file;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.MsgFilesDeleteEvent;
import com.minonix.iportal.event.MsgFilesEditEvent;
import com.minonix.iportal.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One page of the local-files tab: the files of one category ("文档", "视频", "相册", "音乐",
 * "其他") in the app's folder for that kind, newest first. Pictures show as a four-column grid.
 */
public class MsgFileNativeFragment extends SudyFragment {

	private static final List<String> CATEGORIES = Arrays.asList("文档", "视频", "相册", "音乐", "其他");

	private String category;
	private GridView gridView;
	private View emptyView;
	private MsgFileNativeAdapter adapter;
	private List<FileItem> data = new ArrayList<FileItem>();

	public static MsgFileNativeFragment newInstance(String category) {
		MsgFileNativeFragment fragment = new MsgFileNativeFragment();
		Bundle args = new Bundle();
		args.putString("category", category);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msg_file_category, container, false);
		category = getArguments().getString("category");
		gridView = (GridView) view.findViewById(R.id.msg_file_category_grid);
		emptyView = view.findViewById(R.id.msg_file_category_empty);
		if (FileUtil.PICTURE_FILE_TYPE.equals(fileType())) {
			gridView.setNumColumns(4);
		}
		// The adapter shares the data list, and loadFiles refills that same list in place, so data
		// must never be reassigned. The adapter and emptyView must exist before loadFiles runs,
		// because it uses both.
		adapter = new MsgFileNativeAdapter(activity, data);
		gridView.setAdapter(adapter);
		loadFiles();
		return view;
	}

	/** The FileUtil type of this page's category. */
	private String fileType() {
		// indexOf returns -1 for a null or unknown category, and that falls to the default, "其他".
		switch (CATEGORIES.indexOf(category)) {
			case 0:
				return FileUtil.OFFICE_FILE_TYPE;
			case 1:
				return FileUtil.VEDIO_FILE_TYPE;
			case 2:
				return FileUtil.PICTURE_FILE_TYPE;
			case 3:
				return FileUtil.AUDIO_FILE_TYPE;
			default:
				return FileUtil.OTHER_FILE_TYPE;
		}
	}

	/** The folder the app keeps this category's files in. */
	private String folder() {
		switch (CATEGORIES.indexOf(category)) {
			case 0:
				return FileUtil.OFFICE_FILEPATH_SOURCE;
			case 1:
				return FileUtil.VEDIO_FILEPATH_SOURCE;
			case 2:
				return FileUtil.PICTURE_FILEPATH_SOURCE;
			case 3:
				return FileUtil.AUDIO_FILEPATH_SOURCE;
			default:
				return FileUtil.OTHER_FILEPATH_SOURCE;
		}
	}

	private void loadFiles() {
		// The list is cleared first so that a reload after a delete does not duplicate rows.
		data.clear();
		// listFiles returns null when the folder is missing, is not a directory or cannot be read;
		// the list then stays empty and the empty view shows.
		File[] files = new File(folder()).listFiles();
		if (files != null) {
			for (File file : files) {
				// Subfolders are skipped and never searched.
				if (!file.isFile()) {
					continue;
				}
				ChatFile chatFile = new ChatFile();
				chatFile.setPath(file.getAbsolutePath());
				chatFile.setName(file.getName());
				chatFile.setSize(file.length());
				chatFile.setFormat(FileUtil.getPostFix(file));
				chatFile.setLocalNet(0);
				ChatDocument doc = new ChatDocument();
				doc.setName(file.getName());
				doc.setFile(chatFile);

				FileItem item = new FileItem();
				// The absolute path serves as the id, so each file gets exactly one row.
				item.setId(file.getAbsolutePath());
				item.setChatDocument(doc);
				item.setContentType(12);
				item.setTimeStamp(file.lastModified());
				item.setFileSize(FileUtil.changeBtoKb(file.length()));
				item.setFileType(fileType());
				item.setNet(false);
				data.add(item);
			}
		}
		Collections.sort(data, new Comparator<FileItem>() {
			@Override
			public int compare(FileItem a, FileItem b) {
				// Comparing b to a sorts descending: timestamps 5 and 9 order as 9, then 5.
				return Long.compare(b.getTimeStamp(), a.getTimeStamp());
			}
		});
		emptyView.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Events posted while the fragment is paused are not received, and the list is not
		// reloaded on resume.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	/** Edit mode was switched: rows show or hide their check marks. */
	@Subscribe
	public void onEdit(MsgFilesEditEvent event) {
		adapter.notifyDataSetChanged();
	}

	/** Chosen files were deleted from the device. */
	@Subscribe
	public void onDelete(MsgFilesDeleteEvent event) {
		loadFiles();
	}
}
