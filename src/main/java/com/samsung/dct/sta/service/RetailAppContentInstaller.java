/*
 * Clears the device's browser data, calendars, contacts and SMS folders, then refills them from an
 * XML description kept under the app's files directory. install() drives the whole run: it turns
 * account sync off, wipes every store, deserializes the XML into AppContentInfo and hands each
 * section to its own populate method. The static initializer picks the SMS folder URIs and column
 * keys by platform level, and both the SMS wipe and the SMS fill use them. Contacts go in as one
 * batch, while calendars, events and messages are inserted one row at a time.
 */
package com.samsung.dct.sta.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.MiscPolicy;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;

import com.samsung.dct.sta.model.AppContentInfo;
import com.samsung.dct.sta.model.AppContentInfo.BookmarkInfo;
import com.samsung.dct.sta.model.AppContentInfo.BrowserInfo;
import com.samsung.dct.sta.model.AppContentInfo.CalendarEvent;
import com.samsung.dct.sta.model.AppContentInfo.CalendarInfo;
import com.samsung.dct.sta.model.AppContentInfo.ContactInfo;
import com.samsung.dct.sta.model.AppContentInfo.MessageInfo;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Tells lint the class targets API 19, so the Telephony.Sms references in the static block do not
 * raise warnings; the SDK_INT check there is what keeps older devices off those fields.
 */
@TargetApi(19)
public class RetailAppContentInstaller {
	/**
	 * Extra key that carries the homepage URL in both broadcasts sent by populateBrowser.
	 */
	private static final String HOMEPAGE_EXTRA = "homepage";
	private static final String LOG_TAG = "RetailAppContentInstaller";
	/**
	 * Broadcast with OMADM_HOMEPAGE_ACTION, always the pair together and always with the same
	 * extra.
	 */
	private static final String CSC_HOMEPAGE_ACTION = "android.intent.action.CSC_BROWSER_SET_HOMEPAGE";
	private static final String OMADM_HOMEPAGE_ACTION = "android.intent.action.OMADM_BROWSER_SET_HOMEPAGE";
	/**
	 * Read from <filesDir>/appcontent/ by getApplicationContentInfo.
	 */
	private static final String STA_APP_CONTENT_FILE = "appcontent.xml";
	/**
	 * SMS database related variables
	 */
	private static Uri SMS_INBOX_URI, SMS_SENT_URI, SMS_DRAFT_URI;
	/**
	 * Set once in the static block; wipeMessagingStorage walks all seven folders, but
	 * populateMessaging writes only to the sent and inbox URIs.
	 */
	private static Uri SMS_FAILED_URI, SMS_QUEUED_URI, SMS_OUTBOX_URI;
	private static Uri SMS_UNDELIVERED_URI;
	/**
	 * Column names used as ContentValues keys when populateMessaging inserts a message.
	 */
	private static String SMS_KEY_ADDRESS, SMS_KEY_BODY;
	private static String SMS_KEY_READ;
	/**
	 * Supplies the content resolver, the files directory and the system services used by every
	 * step.
	 */
	private Context mContext;

	/**
	 * Package whose application data wipeApplications clears through the enterprise application
	 * policy.
	 */
	private static final String BROWSER = "com.android.browser";

	static {
		if (Build.VERSION.SDK_INT < 19) {
			SMS_INBOX_URI = Uri.parse("content://sms/inbox");
			SMS_SENT_URI = Uri.parse("content://sms/sent");
			SMS_DRAFT_URI = Uri.parse("content://sms/draft");
			SMS_FAILED_URI = Uri.parse("content://sms/failed");
			SMS_QUEUED_URI = Uri.parse("content://sms/queued");
			SMS_OUTBOX_URI = Uri.parse("content://sms/outbox");
			SMS_UNDELIVERED_URI = Uri.parse("content://sms/undelivered");
			SMS_KEY_ADDRESS = "address";
			SMS_KEY_BODY = "body";
			SMS_KEY_READ = "read";
		} else {
			// KITKAT and above which use new content URIs
			SMS_INBOX_URI = Telephony.Sms.Inbox.CONTENT_URI;
			SMS_SENT_URI = Telephony.Sms.Sent.CONTENT_URI;
			SMS_DRAFT_URI = Telephony.Sms.Draft.CONTENT_URI;
			SMS_FAILED_URI = Uri.parse("content://sms/failed");
			SMS_QUEUED_URI = Uri.parse("content://sms/queued");
			SMS_OUTBOX_URI = Telephony.Sms.Outbox.CONTENT_URI;
			SMS_UNDELIVERED_URI = Uri.parse("content://sms/undelivered");
			SMS_KEY_ADDRESS = Telephony.Sms.ADDRESS;
			SMS_KEY_BODY = Telephony.Sms.BODY;
			SMS_KEY_READ = Telephony.Sms.READ;
		}
	}

	/**
	 * Only stores the context; no provider is touched until install() is called.
	 */
	public RetailAppContentInstaller(Context ctxt) {
		mContext = ctxt;
	}

	/**
	 * Sync is disabled before anything is wiped, and the wipe runs before the XML is read, so a
	 * missing or unreadable file still leaves the stores emptied.
	 */
	public void install() {
		Log.d(LOG_TAG, "install");
		disableSync();
		wipeApplications();
		AppContentInfo appContentInfo = getApplicationContentInfo();
		// A null result covers both a file that could not be read and XML that failed to
		// deserialize; in either case nothing is populated.
		if (appContentInfo == null) {
			Log.e(LOG_TAG, "Application content population failed");
		} else {

			// Each section has its own try block, so an exception in one area, such as a contact
			// with no name, is logged and the remaining areas still run.
			try {
				populateBrowser(appContentInfo.getBrowserInfo());
			} catch (Exception e) {
				Log.e(LOG_TAG, "populate Browser failed");
			}

			try {
				populateContacts(appContentInfo.getContactsInfo());
			} catch (Exception e) {
				Log.e(LOG_TAG, "populate contacts failed");
			}

			try {
				populateCalendar(appContentInfo.getCalendarInfo());
			} catch (Exception e) {
				Log.e(LOG_TAG, "populate calendar failed");
			}

			try {
				populateMessaging(appContentInfo.getMessageInfo());
			} catch (Exception e) {
				Log.e(LOG_TAG, "populate messages failed");
			}
		}
	}

	/**
	 * To stop sync adapters when auto populating data.
	 */
	private void disableSync() {
		Log.t(LOG_TAG, "disableSync");
		// Master sync goes off first, then cancelSync with a null account and null authority
		// cancels every active or pending sync.
		ContentResolver.setMasterSyncAutomatically(false);
		ContentResolver.cancelSync(null, null);
		AccountManager manager = AccountManager.get(mContext);
		Account[] accounts = manager.getAccounts();
		SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();

		// Loop and disable all accounts sync adapters of user visible types
		for (Account acc : accounts) {
			for (SyncAdapterType type : types) {
				if (type.accountType.equals(acc.type)
						&& type.isUserVisible()) {
					ContentResolver.setSyncAutomatically(acc, type.authority,
							false);
					ContentResolver.setIsSyncable(acc, type.authority, 0);
				}
			}
		}
	}


	/**
	 * When we populate data we erase the application data for Browser,
	 * Messagings, Contacts, Calendar messages and Calendar. After that we can
	 * populate.
	 */
	public void wipeApplications() {
		Log.t(LOG_TAG, "wipeApplications");
		// Looks up the enterprise policy service by name, clears the browser's app data through
		// it, then empties the three provider stores.
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
				.getSystemService("enterprise_policy");
		edm.getApplicationPolicy().wipeApplicationData(BROWSER);
		wipeCalendarStorage();
		wipeContactStorage();
		wipeMessagingStorage();
	}

	/**
	 * Delete calendar events and calendars
	 */
	private void wipeCalendarStorage() {
		Log.t(LOG_TAG, "wipeCalendarStorage");
		// Only _id is fetched, and each event is deleted through its own id URI; the count check
		// comes first because the do-while reads a row before testing moveToNext.
		Cursor cursor = mContext.getContentResolver().query(
				CalendarContract.Events.CONTENT_URI, new String[] { "_id" },
				null, null, null);

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			do {
				long id = cursor.getLong(0);
				Uri uri = ContentUris.withAppendedId(
						CalendarContract.Events.CONTENT_URI, id);
				mContext.getContentResolver().delete(uri, null, null);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		cursor = mContext.getContentResolver().query(
				CalendarContract.Calendars.CONTENT_URI,
				new String[] { "_id" }, null, null, null);

		// The first calendar is kept, so only calendars after it are deleted
		if (cursor != null && cursor.getCount() > 1) {
			cursor.moveToPosition(1);
			do {
				long id = cursor.getLong(0);
				Uri uri = ContentUris.withAppendedId(
						CalendarContract.Calendars.CONTENT_URI, id);
				mContext.getContentResolver().delete(uri, null, null);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Delete contacts
	 */
	private void wipeContactStorage() {
		Log.t(LOG_TAG, "wipeContactStorage");
		// Deleting through a contact's lookup URI removes the aggregate contact together with its
		// raw contacts; the finally block closes the cursor even if a delete throws.
		Cursor cursor = mContext.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		try {
			if (cursor != null && cursor.getCount() != 0) {
				String lookupKey;
				cursor.moveToFirst();
				do {
					lookupKey = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					Uri uri = Uri.withAppendedPath(
							ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
					mContext.getContentResolver().delete(uri, null, null);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Delete messages
	 */
	private void wipeMessagingStorage() {
		Log.t(LOG_TAG, "wipeMessagingStorage");

		Uri[] urlArr = { SMS_INBOX_URI, SMS_SENT_URI, SMS_DRAFT_URI,
				SMS_FAILED_URI, SMS_QUEUED_URI, SMS_OUTBOX_URI,
				SMS_UNDELIVERED_URI };

		for (int urlIdx = 0; urlIdx < urlArr.length; urlIdx++) {
			Cursor cursor = mContext.getContentResolver().query(
					urlArr[urlIdx], null, null, null, null);
			if (cursor != null && cursor.getCount() != 0) {
				String pid;
				String uriStr;
				cursor.moveToFirst();
				// Column 0 of the full projection is used as the message id; the per-row try lets
				// the loop go on to the next message when one delete fails.
				do {
					try {
						pid = cursor.getString(0);
						uriStr = "content://sms/" + pid;
						mContext.getContentResolver().delete(
								Uri.parse(uriStr), null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}

		}
	}

	/**
	 * Read the appcontent.xml file and deserialize it.
	 * 
	 * @return The Deserialized AppContentInfo object aggregated from the xml
	 *         deserialization, if succeeded or null if the objects has not been
	 *         deserialized.
	 */
	private AppContentInfo getApplicationContentInfo() {
		Log.d(LOG_TAG, "getApplicationContentInfo");
		Serializer serializer = new Persister();
		// Builds the path <filesDir>/appcontent/appcontent.xml; a null return from readFile is
		// treated as no content.
		String xmlStream = FileUtils.readFile(mContext.getFilesDir()
				.getAbsolutePath()
				+ File.separator
				+ "appcontent"
				+ File.separator + STA_APP_CONTENT_FILE);

		AppContentInfo info = null;
		if (xmlStream == null) {
			return info;
		}
		try {
			// Simple XML's Persister maps the XML onto the annotated AppContentInfo; any failure
			// is logged and leaves info null.
			info = serializer.read(AppContentInfo.class, xmlStream);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error deserializing AppContentInfo");
		}
		return info;
	}

	/**
	 * Populate Browser application
	 * 
	 * @param browserInfo
	 *            AppContentInfo.BrowserInfo instance
	 */
	private void populateBrowser(BrowserInfo browserInfo) {
		Log.t(LOG_TAG, "populateBrowser");
		if (browserInfo == null) {
			Log.e(LOG_TAG, "No browser data to populate");
			return;
		}

		Log.d(LOG_TAG, "Home Page :" + browserInfo.getHomePage());
		Log.d(LOG_TAG, "Tabs : " + browserInfo.getTabs());
		Log.d(LOG_TAG, "Bookmarks : " + browserInfo.getBookmarks());

		String homePage = browserInfo.getHomePage();
		// The homepage is sent only when present, under two different actions carrying the same
		// extra; which receiver acts on it is outside this class.
		if (homePage != null) {
			Intent homeCSCIntent = new Intent(CSC_HOMEPAGE_ACTION);
			homeCSCIntent.putExtra(HOMEPAGE_EXTRA, homePage);
			mContext.sendBroadcast(homeCSCIntent);
			Intent homeDMIntent = new Intent(OMADM_HOMEPAGE_ACTION);
			homeDMIntent.putExtra(HOMEPAGE_EXTRA, homePage);
			mContext.sendBroadcast(homeDMIntent);
		}

		List<BookmarkInfo> bookmarks = browserInfo.getBookmarks();
		// Each bookmark becomes one createBookmark call; a null list skips bookmarks, but the
		// homepage broadcasts above have already gone out.
		if (bookmarks != null) {
			int bookmarkCount = bookmarks.size();
			for (int i = 0; i < bookmarkCount; i++) {
				createBookmark(bookmarks.get(i).getUri(), bookmarks.get(i).getTitle());
			}
		}
	}


	/**
	 * Create a bookmark.
	 * 
	 * @param url The URL for the bookmark.
	 * @param title The title of the bookmark.
	 */
	private void createBookmark(String url, String title) {
		Log.d(LOG_TAG, "createBookmark");
		// The enterprise service is fetched again on every call; the null bitmap means the
		// bookmark is added without an icon.
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
				.getSystemService("enterprise_policy");
		MiscPolicy miscPolicy = edm.getMiscPolicy();
		miscPolicy.addWebBookmarkBitmap(Uri.parse(url), title, null);
	}

	/**
	 * Insert contacts.
	 * 
	 * @param contactsInfo
	 *            An array of AppContentInfo.ContactInfo object instances that
	 *            must be created.
	 */
	private void populateContacts(List<ContactInfo> contactsInfo) {
		Log.t(LOG_TAG, "populateContacts");
		if (contactsInfo == null) {
			Log.e(LOG_TAG, "No contacts data to populate");
			return;
		}
		// Operations for all contacts pile up in one list and reach the provider in a single
		// applyBatch call after the loop.
		ContentProviderOperation cpo = null;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		int count = contactsInfo.size();
		for (int i = 0; i < count; i++) {
			// Taken before the raw contact insert is added, so it is that insert's index, and each
			// back reference below resolves to the new raw contact's id. For example, a first
			// contact with name, mobile, work, email and photo fills indices 0 to 5, so the next
			// contact's data rows point at 6.
			int rawContactInsertIndex = ops.size();
			ContactInfo contact = contactsInfo.get(i);
			// A null account type and name create a device-local raw contact that no sync adapter
			// owns.
			cpo = ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null).build();
			ops.add(cpo);

			cpo = ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, contact.getName())
					.build();
			ops.add(cpo);
			// Every contact gets a name row and a mobile row; the work number, email and photo
			// rows are added only when present.
			cpo = ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, contact.getMobileNumber())
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build();
			ops.add(cpo);

			String workNumber = contact.getWorkNumber();
			if (workNumber != null) {
				cpo = ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, workNumber)
						.withValue(Phone.TYPE, Phone.TYPE_WORK).build();
				ops.add(cpo);
			}

			String email = contact.getEmail();
			if (email != null) {
				cpo = ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
						.withValue(Email.DATA, email)
						.withValue(Email.TYPE, Email.TYPE_OTHER).build();
				ops.add(cpo);
			}

			// The photo file is the contact name with all whitespace removed, so "Jane Doe" is
			// looked up as appcontent/contacts/JaneDoe.jpg under the files directory.
			String imagePath = mContext.getFilesDir() + File.separator + "appcontent"
					+ File.separator + "contacts" + File.separator
					+ contact.getName().replaceAll("\\s", "") + ".jpg";
			File f = new File(imagePath);
			if (f.exists()) {
				Bitmap bmImage = BitmapFactory.decodeFile(imagePath);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The decoded bitmap is re-encoded as JPEG at quality 80, and those bytes become
				// the Photo.PHOTO value.
				bmImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				byte[] b = baos.toByteArray();
				cpo = ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, b).build();
				ops.add(cpo);
			}
		}

		// Only these three exceptions are handled here; any other exception from the batch
		// propagates to install's catch.
		try {
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Error inserting contacts", e);
		} catch (OperationApplicationException e) {
			Log.e(LOG_TAG, "Error inserting contacts", e);
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, "Error inserting contacts", e);
		}
	}

	/**
	 * Insert calendars.
	 * 
	 * @param calendarInfo
	 *            An array of AppContentInfo.CalendarInfo object instances that
	 *            must be created.
	 */
	private void populateCalendar(List<CalendarInfo> calendarInfo) {
		Log.t(LOG_TAG, "populateCalendar");
		if (calendarInfo == null) {
			Log.e(LOG_TAG, "No calendar data to populate");
			return;
		}

		int calCount = calendarInfo.size();
		for (int i = 0; i < calCount; i++) {
			CalendarInfo calendar = calendarInfo.get(i);
			// Events for a calendar named exactly "My calendar" (case-sensitive) go to calendar id
			// 1 without creating anything; every other name first gets a new local calendar, and
			// its events are skipped if creation returns -1.
			if (calendar.getName().equals("My calendar")) {
				// The "My calendar" corresponds to the one already created in
				// phone
				insertCalendarEvents(1, calendar.getEventInfo(),
						calendar.getColor());
			} else {
				int calendarId = createNewCalendar(calendar.getName(),
						calendar.getColor());
				if (-1 == calendarId) {
					Log.e(LOG_TAG, "Error creating calendar "
							+ calendar.getName());
				} else {
					insertCalendarEvents(calendarId, calendar.getEventInfo(),
							calendar.getColor());
				}
			}
		}
	}

	/**
	 * Insert a calendar and return an integer representing the calendar ID
	 * 
	 * @param name
	 *            The calendar name
	 * @param color
	 *            The calendar color
	 * @return The new calendar ID, or -1 if it could not be created
	 */
	private int createNewCalendar(String name, int color) {

		Log.d(LOG_TAG, "createNewCalendar " + name);
		ContentValues cv = new ContentValues();
		// The account name, owner account and display name all use the given name, while NAME gets
		// an underscore prefix, so "Work" is stored as "_Work" under the local account type.
		cv.put(CalendarContract.Calendars.ACCOUNT_NAME, name);
		cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		cv.put(CalendarContract.Calendars.NAME, "_" + name);
		cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
		cv.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
		cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
				CalendarContract.Calendars.CAL_ACCESS_OWNER);
		cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, name);
		cv.put(CalendarContract.Calendars.VISIBLE, 1);
		cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);

		// The provider accepts calendar inserts only from a sync adapter, so the URI carries
		// caller_is_syncadapter=true plus the same account name and type as the row.
		Uri calUri = CalendarContract.Calendars.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(
						CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,
						name)
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
						CalendarContract.ACCOUNT_TYPE_LOCAL).build();

		try {
			Uri resultUri = mContext.getContentResolver().insert(calUri, cv);
			if (resultUri != null) {
				// The new calendar id is the last segment of the returned URI, so .../calendars/7
				// gives 7.
				return Integer.parseInt(resultUri.getLastPathSegment());
			} else {
				return -1;
			}
		} catch (SQLiteException e) {
			return -1;
		}
	}

	/**
	 * Insert calendar events
	 * 
	 * @param eventInfo
	 *            An array of EventInfo objects to be created.
	 * @param calendarId
	 *            The target calendar id that will insert the eventsInfo.
	 * @param color
	 *            The color of the calendar.
	 */
	private void insertCalendarEvents(int calendarId,
			List<CalendarEvent> eventInfo, int color) {
		Log.d(LOG_TAG, "insertCalendarEvents");
		String title;
		String location;
		String description;
		// Minute precision with a literal T and no seconds or zone; the text is read as wall-clock
		// time in the device's default zone.
		String dateFormat = "yyyy-MM-dd'T'HH:mm";
		String startTimeString;
		String endTimeString;
		long startTime;
		long endTime;
		String rrule;
		String duration;

		int eventsCount = eventInfo.size();
		for (int j = 0; j < eventsCount; j++) {
			CalendarEvent event = eventInfo.get(j);

			title = event.getTitle();

			if (title == null) {
				Log.e(LOG_TAG, "Event missing title");
				continue;
			}

			location = event.getLocation();
			description = event.getDescription();

			// Locale.US keeps digit parsing independent of the device language, and the default
			// zone matches the EVENT_TIMEZONE written below.
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
			sdf.setTimeZone(TimeZone.getDefault());

			startTimeString = event.getStartTime();
			try {
				// An unparsable start skips only this event; the loop goes on to the next.
				startTime = sdf.parse(startTimeString).getTime();
			} catch (ParseException e) {
				Log.e(LOG_TAG, "Error reading start time. Ignore event");
				continue;
			}

			endTimeString = event.getEndTime();
			try {
				// The end time must parse even for a recurring event, although DTEND is then not
				// written.
				endTime = sdf.parse(endTimeString).getTime();
			} catch (ParseException e) {
				Log.e(LOG_TAG, "Error reading end time. Ignore event");
				continue;
			}

			rrule = event.getRRule();
			duration = event.getDuration();

			ContentValues calEvent = new ContentValues();
			calEvent.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			calEvent.put(CalendarContract.Events.TITLE, title);

			if (location != null) {
				calEvent.put(CalendarContract.Events.EVENT_LOCATION, location);
			}
			if (description != null) {
				calEvent.put(CalendarContract.Events.DESCRIPTION, description);
			}

			calEvent.put(CalendarContract.Events.DTSTART, startTime);

			// An event is stored as recurring only when both rrule and duration are given; the
			// provider expects DURATION for recurring events and DTEND for single ones, so exactly
			// one is written.
			if (rrule != null && duration != null) {
				calEvent.put(CalendarContract.Events.RRULE, rrule);
				calEvent.put(CalendarContract.Events.DURATION, duration);
			} else {
				calEvent.put(CalendarContract.Events.DTEND, endTime);
			}

			// The provider requires an event time zone, and using the device default keeps it
			// consistent with how the times were parsed.
			TimeZone tz = TimeZone.getDefault();
			calEvent.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());

			try {
				mContext.getContentResolver().insert(
						CalendarContract.Events.CONTENT_URI, calEvent);
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, "Error inserting calendar event", e);
			}
		}
	}

	/**
	 * Insert messages, including incoming and outgoing.
	 * 
	 * @param messageInfo
	 *            An array of AppContentInfo.MessageInfo object instances that
	 *            must be inserted.
	 */
	private void populateMessaging(List<MessageInfo> messageInfo) {
		Log.t(LOG_TAG, "populateMessaging");
		if (messageInfo == null) {
			Log.e(LOG_TAG, "No messaging data to populate");
			return;
		}

		int messageCount = messageInfo.size();
		for (int i = 0; i < messageCount; i++) {

			MessageInfo message = messageInfo.get(i);

			// Read is set to true so inserted messages do not appear as unread; no timestamp is
			// put, so the provider supplies any default.
			ContentValues values = new ContentValues();
			values.put(SMS_KEY_ADDRESS, message.getNumber());
			values.put(SMS_KEY_BODY, message.getBody());
			values.put(SMS_KEY_READ, true);

			try {
				// Outgoing messages go to the sent folder and all others to the inbox, each
				// through the URI chosen in the static block.
				if (message.getIsOutgoing()) {
					mContext.getContentResolver().insert(SMS_SENT_URI, values);
				} else {
					mContext.getContentResolver().insert(SMS_INBOX_URI, values);
				}
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, "Error inserting message", e);
			}
		}
	}

}
