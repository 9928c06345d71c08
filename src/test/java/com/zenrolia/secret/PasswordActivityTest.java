package com.zenrolia.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zenrolia.secret.data.SecretDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

	@Test
	public void firstStartCreatesDefaultRecordAndOpensList() {
		RecordListActivity list = App.unlock();
		String def = list.getString(R.string.DefaultRecord);
		assertEquals("[" + def + "]", App.rows(list.getListView()).toString());
		ActivityController<DetailActivity> c = App.tap(list, def, DetailActivity.class);
		DetailActivity detail = c.get();
		((EditText) detail.findViewById(R.id.text)).setText("pin 1234");
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.idle();
		assertEquals(detail.getString(R.string.RecordChanged), App.message());
		App.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		c.pause().stop().destroy();
		SecretDB db = new SecretDB(RuntimeEnvironment.getApplication()).open();
		assertEquals("pin 1234", db.getRecords(null).get(0).getText(App.PASSWORD));
		db.close();
	}
}
