/*
 * Lists the category names from SecretDB and lets the user delete or rename one through a context
 * menu. The menu opens on a long press or, through onListItemClick, on a plain tap. The database
 * is opened in onCreate and closed in onDestroy. The list is reloaded on every resume and after
 * each change. Each change calls setResult(RESULT_OK), so the calling screen can tell that
 * categories were altered.
 */
package com.zenrolia.secret;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrolia.secret.data.SecretDB;
import com.zenrolia.util.MessageDialog;

public class CategoriesActivity extends AutoCloseListActivity
{
	private SecretDB db;

	private static final int DELETE_ID = 2;
	private static final int RENAME_ID = 3;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The database stays open for the activity's whole life, and every handler below uses it.
		db = new SecretDB(this);
		db.open();

		configureView();
	}

	private void configureView()
	{
		setContentView(R.layout.list);
		// Registering the list makes a long press open onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	protected void onResume()
	{
		super.onResume();

		fillCategories();
	}

	private void fillCategories()
	{
		// Each call reads a fresh category list and replaces the adapter, so list positions refer
		// to that list.
		setListAdapter(new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1, db.getCategories()));
	}

	protected void onDestroy()
	{
		db.close();
		super.onDestroy();
	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// A plain tap opens the same menu as a long press.
		openContextMenu(v);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if(v.equals(getListView()))
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// info.id is used as an index into a fresh getCategories() result. For an ArrayAdapter
			// the item id equals its position, so this matches the tapped row while the database
			// order equals the displayed order.
			menu.setHeaderTitle(db.getCategories().get((int) info.id));
			menu.add(0, DELETE_ID, 0, R.string.Delete);
			menu.add(0, RENAME_ID, 0, R.string.Rename);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The result of super is ignored, and this method picks its own return value.
		super.onContextItemSelected(item);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Resolved before the switch and kept final, so the dialog callbacks still have the name
		// after the menu closes.
		final String cat = db.getCategories().get((int) info.id);
		switch (item.getItemId())
		{
		case RENAME_ID:
			renameCategory(cat);
			return true;
		case DELETE_ID:
			// Delete calls deleteRecords for the category, and the neutral button calls
			// removeCategory instead. The dialog has no negative button, so backing out of the
			// dialog is the way to cancel.
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.ConfirmDeleteCategory, cat))
					.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							db.deleteRecords(cat);
							fillCategories();
							setResult(RESULT_OK);
						}
					})
					.setNeutralButton(R.string.MoveRecordsToUnfiled, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							db.removeCategory(cat);
							fillCategories();
							setResult(RESULT_OK);
						}
					}).show();

			return true;
		}
		// Returns false for other ids so the menu framework keeps looking for a handler.
		return false;
	}

	private void renameCategory(final String cat)
	{
		AlertDialog.Builder catdialog = new AlertDialog.Builder(this);
		catdialog.setMessage(getString(R.string.Rename) + " " + cat);
		final EditText catnameinput = new EditText(this);
		// Capitalizes each word as it is typed.
		catnameinput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		catnameinput.setText(cat);
		// Selects the whole old name so typing replaces it at once.
		catnameinput.selectAll();
		catdialog.setView(catnameinput);
		catdialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,
										int whichButton)
					{
						String newCat = catnameinput.getText().toString();
						// An empty name shows a message, and the rename dialog is not reopened.
						if(newCat.length() == 0)
						{
							MessageDialog.show(
									CategoriesActivity.this, R.string.EnterCategoryName);
						}
						else
						{
							// The rename happens before the list reload so the new name appears at
							// once.
							db.renameCategory(cat, newCat);
							fillCategories();
							setResult(RESULT_OK);
						}
					}
				});
		catdialog.show();
	}

}
