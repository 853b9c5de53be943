package cz.dorvezo.libsoftphone.internal;

import static cz.dorvezo.libsoftphone.internal.AddressBookExample.await;
import static cz.dorvezo.libsoftphone.internal.AddressBookExample.call;
import static cz.dorvezo.libsoftphone.internal.AddressBookExample.changes;
import static cz.dorvezo.libsoftphone.internal.AddressBookExample.create;
import static cz.dorvezo.libsoftphone.internal.AddressBookExample.load;
import static cz.dorvezo.libsoftphone.internal.AddressBookExample.photo;
import static cz.dorvezo.libsoftphone.internal.AddressBookExample.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import cz.dorvezo.ali.Json;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

	private static final String NAME = "vnd.android.cursor.item/name";
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String EMAIL = "vnd.android.cursor.item/email_v2";
	private static final String URL = "vnd.android.cursor.item/website";
	private static final String SIP = "vnd.android.cursor.item/sip_address";
	private static final String ORG = "vnd.android.cursor.item/organization";

	private static final File ART = new File("example");
	private static final String PHOTOS = "[{'display_name':'A','photo':'alice-thumb.png','display_photo':'alice.png',"
			+ "'data':[{'mimetype':'" + PHONE + "','data1':'1'}]},{'display_name':'B','data':[{'mimetype':'" + PHONE
			+ "','data1':'2'}]}]";

	private ContentResolver cr;

	@Before
	public void setUp() {
		AddressBookExample.start();
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static void contacts(String json) throws Exception {
		load(new JSONArray(json.replace('\'', '"')), ART);
	}

	private static byte[] art(String name) throws Exception {
		return Files.readAllBytes(new File(ART, name).toPath());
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

	/** The contacts that an iterate() read collected, by contactId, and that it committed. */
	private static JSONObject iterate() throws Exception {
		NativeCore.Read read = read(create("Source"), "iterate");
		assertTrue(read.committed);
		JSONObject contacts = new JSONObject();
		for (Object contact : read.collected) {
			JSONObject json = new JSONObject(contact.toString());
			contacts.put(json.getString("contactId"), json);
		}
		return contacts;
	}

	private static String entries(JSONObject contact) throws Exception {
		StringBuilder out = new StringBuilder();
		JSONArray entries = contact.getJSONArray("contactEntries");
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			out.append(entry.getString("type")).append(' ').append(entry.getString("uri")).append(' ')
					.append(entry.optString("label", "-")).append(';');
		}
		return out.toString();
	}

	@Test
	public void iterateStreamsEveryContactWithItsFieldsThenCommits() throws Exception {
		contacts("[{'display_name':'Alice Novak','custom_ringtone':'tone','version':'4','data':["
				+ "{'mimetype':'" + NAME + "','data2':'Alice','data5':'J','data3':'Novak','data4':'Dr.','data6':'PhD',"
				+ "'data7':'Ali','data8':'Ja','data9':'No'},"
				+ "{'mimetype':'vnd.android.cursor.item/nickname','data1':'Al'},"
				+ "{'mimetype':'" + PHONE + "','data1':'+420 1','data2':'2'},"
				+ "{'mimetype':'" + EMAIL + "','data1':'a@x.org','data2':'1'},"
				+ "{'mimetype':'" + URL + "','data1':'http://a.org','data2':'1'},"
				+ "{'mimetype':'" + SIP + "','data1':'a@sip.org','data2':'2'},"
				+ "{'mimetype':'" + ORG + "','data1':'Labs','data4':'Engineer','data5':'Research'},"
				+ "{'mimetype':'vnd.android.cursor.item/postal-address_v2','data4':'Main 1','data7':'Brno',"
				+ "'data8':'Morava','data10':'CZ'},"
				+ "{'mimetype':'vnd.android.cursor.item/contact_event','data1':'1990-05-17','data2':'3'},"
				+ "{'mimetype':'vnd.android.cursor.item/contact_event','data1':'2015-06-01','data2':'1'},"
				+ "{'mimetype':'vnd.android.cursor.item/note','data1':'Friend'}]},"
				+ "{'display_name':'Bob','data':[{'mimetype':'" + PHONE + "','data1':'7','data2':'1'}]}]");
		JSONObject contacts = iterate();
		assertEquals(2, contacts.length());
		JSONObject alice = contacts.getJSONObject("1");
		assertEquals("{'version':'4','contactId':'1','src':'ab','displayName':'Alice Novak',"
				+ "'X-Android-Ringtone':'tone','fname':'Alice','mname':'J','lname':'Novak','fnamePhonetic':'Ali',"
				+ "'mnamePhonetic':'Ja','lnamePhonetic':'No','namePrefix':'Dr.','nameSuffix':'PhD','nick':'Al',"
				+ "'company':'Labs','jobTitle':'Engineer','departmentName':'Research','street':'Main 1',"
				+ "'city':'Brno','state':'Morava','country':'CZ','birthday':'1990-05-17','notes':'Friend'}",
				new JSONObject(alice, new String[] { "version", "contactId", "src", "displayName",
						"X-Android-Ringtone", "fname", "mname", "lname", "fnamePhonetic", "mnamePhonetic",
						"lnamePhonetic", "namePrefix", "nameSuffix", "nick", "company", "jobTitle",
						"departmentName", "street", "city", "state", "country", "birthday", "notes" })
						.toString().replace('"', '\''));
		assertEquals("tel +420 1 Mobile;email a@x.org Home;url http://a.org homepage;sip a@sip.org Work;",
				entries(alice));
		assertEquals("3", alice.getJSONArray("contactEntries").getJSONObject(0).getString("entryId"));
		assertEquals("Bob", contacts.getJSONObject("2").getString("displayName"));
	}

	@Test
	public void displayNameFallsBackToCompanyThenFirstEntryAndAContactWithoutAnyIsNotSent() throws Exception {
		contacts("[{'data':[{'mimetype':'" + PHONE + "','data1':'5'},{'mimetype':'" + ORG + "','data1':'Pizza'}]},"
				+ "{'data':[{'mimetype':'" + EMAIL + "','data1':'b@x'},{'mimetype':'" + PHONE + "','data1':'6'}]},"
				+ "{'data':[{'mimetype':'" + NAME + "','data2':'Nobody'}]}]");
		JSONObject contacts = iterate();
		assertEquals("Pizza", contacts.getJSONObject("1").getString("displayName"));
		assertEquals("b@x", contacts.getJSONObject("2").getString("displayName"));
		assertEquals(2, contacts.length());
	}

	@Test
	public void repeatsAreDroppedWithinOneContactButKeptAcrossTwo() throws Exception {
		String rows = "{'mimetype':'" + PHONE + "','data1':'1'},{'mimetype':'" + PHONE + "','data1':'1'},"
				+ "{'mimetype':'" + EMAIL + "','data1':'m'},{'mimetype':'" + EMAIL + "','data1':'m'},"
				+ "{'mimetype':'" + URL + "','data1':'u'},{'mimetype':'" + URL + "','data1':'u'},"
				+ "{'mimetype':'" + SIP + "','data1':'s'},{'mimetype':'" + SIP + "','data1':'s'}";
		contacts("[{'display_name':'A','data':[" + rows + "]},{'display_name':'B','data':[" + rows + "]}]");
		JSONObject contacts = iterate();
		assertEquals(4, contacts.getJSONObject("1").getJSONArray("contactEntries").length());
		assertEquals(4, contacts.getJSONObject("2").getJSONArray("contactEntries").length());
	}

	@Test
	public void urlsCarryTypeWordsAndSipAddressesTheirOwnLabels() throws Exception {
		StringBuilder rows = new StringBuilder("{'mimetype':'" + URL + "','data1':'none'}");
		for (int type = 0; type <= 8; type++)
			rows.append(",{'mimetype':'" + URL + "','data1':'u").append(type).append("','data2':'").append(type)
					.append("','data3':'mine'}");
		rows.append(",{'mimetype':'" + SIP + "','data1':'s3','data2':'3'}")
				.append(",{'mimetype':'" + SIP + "','data1':'s0','data2':'0','data3':'Desk'}");
		contacts("[{'display_name':'A','data':[" + rows + "]}]");
		assertEquals("url none -;url u0 custom;url u1 homepage;url u2 blog;url u3 profile;url u4 home;"
				+ "url u5 work;url u6 ftp;url u7 other;url u8 8;sip s3 Other;sip s0 Desk;",
				entries(iterate().getJSONObject("1")));
	}

	@Test
	public void avatarCollectsBothPhotosOrNullsThenCommits() throws Exception {
		contacts(PHOTOS);
		NativeCore.Read read = read(create("Source"), "getAvatar", "1");
		assertTrue(read.committed);
		assertArrayEquals(art("alice-thumb.png"), photo(read.collected.get(0), "mThumbAvatar"));
		assertArrayEquals(art("alice.png"), photo(read.collected.get(0), "mLargeAvatar"));
		read = read(create("Source"), "getAvatar", "2");
		assertTrue(read.committed);
		assertNull(photo(read.collected.get(0), "mThumbAvatar"));
		assertNull(photo(read.collected.get(0), "mLargeAvatar"));
	}

	@Test
	public void avatarOfAnIdThatIsNotANumberEndsInError() throws Exception {
		NativeCore.Read read = read(create("Source"), "getAvatar", "x1");
		assertTrue(read.failed);
		assertFalse(read.committed);
	}

	@Test
	public void cancelEndsTheReadInNeitherCommitNorError() throws Exception {
		contacts(PHOTOS);
		Object source = create("Source");
		NativeCore.Read read = NativeCore.start(source);
		call(source, "iterate");
		call(source, "cancel");
		await(source);
		assertFalse(read.committed);
		assertFalse(read.failed);
	}

	@Test
	public void photoCallsGiveTheBytesOrNull() throws Exception {
		contacts(PHOTOS);
		assertArrayEquals(art("alice-thumb.png"), AddressBook.Source.getThumbnailPhoto(cr, 1));
		assertArrayEquals(art("alice.png"), AddressBook.Source.getLargePhoto(cr, 1));
		try (InputStream in = AddressBook.Source.getLargePhotoInputStream(cr, 1)) {
			assertArrayEquals(art("alice.png"), in.readAllBytes());
		}
		assertNull(AddressBook.Source.getThumbnailPhoto(cr, 2));
		assertNull(AddressBook.Source.getLargePhoto(cr, 2));
		assertNull(AddressBook.Source.getLargePhotoInputStream(cr, 2));
	}

	private static Uri contact(long id) {
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
	}

	/** Edits a contact as if at the given time. */
	private void edit(long id, long time) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, "Edited " + time);
		values.put(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP, time);
		cr.update(contact(id), values, null, null);
	}

	@Test
	public void observerTellsOfEditsAndDeletionsOfHeldContactsUntilDestroyed() throws Exception {
		contacts(PHOTOS);
		iterate();
		Object observer = create("Observer");
		long now = System.currentTimeMillis() + 1000;
		edit(1, now);
		assertEquals(1, changes());
		cr.delete(contact(2), null, null);
		assertEquals(1, changes());
		call(observer, "onDestroy");
		edit(1, now + 1000);
		assertEquals(0, changes());
	}

	@Test
	public void observerIsSilentForContactsNotHeldAndVersionsAlreadyHeld() throws Exception {
		contacts(PHOTOS);
		edit(1, System.currentTimeMillis() + 1000);
		iterate();
		create("Observer");
		contacts("[{'display_name':'C'}]");
		cr.delete(contact(3), null, null);
		assertEquals(0, changes());
	}

	@Test
	public void observerIsSilentForTheSameContactEditedAgainWithin500Ms() throws Exception {
		contacts(PHOTOS);
		iterate();
		create("Observer");
		long now = System.currentTimeMillis() + 1000;
		edit(1, now);
		assertEquals(1, changes());
		edit(1, now + 300);
		assertEquals(0, changes());
		edit(1, now + 800);
		assertEquals(1, changes());
	}
}
