package cz.dorvezo.libsoftphone.internal;

import static cz.dorvezo.libsoftphone.internal.AddressBookExample.create;
import static cz.dorvezo.libsoftphone.internal.AddressBookExample.load;
import static cz.dorvezo.libsoftphone.internal.AddressBookExample.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.ali.Json;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

	private static final String NAME = "vnd.android.cursor.item/name";
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String EMAIL = "vnd.android.cursor.item/email_v2";

	@Before
	public void setUp() {
		AddressBookExample.start();
	}

	private static void contacts(String json) throws Exception {
		load(new JSONArray(json.replace('\'', '"')), null);
	}

	@Test
	public void countCollectsTheNumberOfContactsThenCommits() throws Exception {
		contacts("[{'data':[{'mimetype':'" + NAME + "','data2':'A'},{'mimetype':'" + PHONE + "','data1':'1'}]},"
				+ "{'data':[{'mimetype':'" + EMAIL + "','data1':'b@x'},{'mimetype':'" + PHONE + "','data1':'2'},"
				+ "{'mimetype':'" + PHONE + "','data1':'3'}]},"
				+ "{'data':[{'mimetype':'" + PHONE + "','data1':'4'}]}]");
		NativeCore.Read read = read(create("Source"), "count");
		assertTrue(read.committed);
		assertEquals(1, read.collected.size());
		assertEquals(3, ((Json.Dict) read.collected.get(0)).get("count").getLong());
	}

	@Test
	public void countOfAnEmptyAddressBookIsZero() throws Exception {
		NativeCore.Read read = read(create("Source"), "count");
		assertTrue(read.committed);
		assertEquals(0, ((Json.Dict) read.collected.get(0)).get("count").getLong());
	}
}
