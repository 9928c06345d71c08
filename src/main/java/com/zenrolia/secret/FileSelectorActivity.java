/*
 * Shows a browsable listing of one directory at a time and returns the absolute path of the tapped
 * file to the caller. onCreate reads the allowed extensions once and lists external storage.
 * fillFiles rebuilds the shared names list and the adapter for the new dir. onListItemClick maps a
 * tapped position back through names to a File, then either descends through fillFiles or finishes
 * with RESULT_OK. A position matches a row only for the listing built last, because names and dir
 * are replaced on each descent.
 */
package com.zenrolia.secret;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick a file with one of the extensions given in the EXTENSIONS extra (separated by
 * spaces), starting at external storage. A tapped folder is opened, ".." goes up, and a tapped
 * file is returned as the PATH extra.
 */
public class FileSelectorActivity extends AutoCloseListActivity
{
	public static final String EXTENSIONS = "EXTENSIONS";
	public static final String PATH = "PATH";
	private static final String UP = "..";

	private List<String> extensions;
	private File dir;
	private final List<String> names = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both the extensions here and each file's extension in fillFiles are lowercased, so "dat
		// txt" matches "Note.TXT".
		extensions = Arrays.asList(getIntent().getStringExtra(EXTENSIONS).toLowerCase().split(" "));
		setContentView(R.layout.list);
		fillFiles(Environment.getExternalStorageDirectory());
	}

	private void fillFiles(File newdir)
	{
		dir = newdir;
		setTitle(dir.getAbsolutePath());
		// names is cleared in place, not replaced, because onListItemClick indexes this same list
		// by row position.
		names.clear();
		List<String> files = new ArrayList<>();
		// listFiles gives null for an unreadable dir; the listing is then empty apart from "..".
		File[] entries = dir.listFiles();
		if(entries != null)
		{
			for(File f : entries)
			{
				String name = f.getName();
				// The extension is the text after the last dot, so "a.tar.dat" counts as "dat" and
				// a name with no dot never matches; directories skip the filter and get a trailing
				// "/".
				int dot = name.lastIndexOf('.');
				if(f.isDirectory())
					names.add(name + "/");
				else if(dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase()))
					files.add(name);
			}
		}
		// Directories come before files, and each group is sorted ignoring case, e.g. [.., sub/,
		// bad.dat, Note.txt].
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
		names.addAll(files);
		// ".." is added only when a parent exists, so the filesystem root has no up row.
		if(dir.getParentFile() != null)
			names.add(0, UP);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		String name = names.get(position);
		// isDirectory, not the trailing "/", decides the branch, and ".." resolves to the parent
		// of the current dir.
		File f = name.equals(UP) ? dir.getParentFile() : new File(dir, name);
		if(f.isDirectory())
		{
			fillFiles(f);
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra(PATH, f.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
