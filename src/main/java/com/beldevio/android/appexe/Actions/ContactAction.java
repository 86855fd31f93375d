/*
 * Connects page-driven actions to the Android contacts provider and the dialer: it finds a contact
 * by phone number or display name and copies its fields into the temporary table
 * appexe_tmp_contact, inserts a new contact under a Google account, checks whether a contact id
 * exists, updates data rows matched by display name, and opens or queues a dial request. Field
 * values come from the action's JSON first and then the current page data, through resolveValue.
 * Every call runs on the one shared instance, whose fields carry working state between steps:
 * insertContact fills operations, applyOperations reads back the new raw contact id, and
 * addToGroup then links that id to a group.
 */
package com.beldevio.android.appexe.Actions;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.EntryCache;
import com.beldevio.android.appexe.utils.LogUtil;

import java.security.SecureRandom;
import java.util.ArrayList;

import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

/**
 * Public methods return a view id on success and -1 on failure. dialPhone is the exception: it
 * returns 1 when the dialer opened and 3 when the request was queued.
 */
public class ContactAction {
    /**
     * Created eagerly and handed out only by getInstance, so all callers share these fields.
     */
    private static final ContactAction instance = new ContactAction();
    /**
     * Set by applyOperations from the first batch result, then passed to addToGroup by
     * insertContact.
     */
    private long rawContactId;
    /**
     * Assigned only when the group query finds a row. Otherwise it keeps whatever an earlier call
     * stored, starting from 0.
     */
    private long groupId;
    /**
     * Set by findContactIdByPhone inside loadContactsByKeyword, then used both as the prefix in
     * the contact query and as the text selection argument.
     */
    private int contactId;
    private String contactIdText;
    /**
     * Rebuilt at the start of each loadContactsByKeyword call. Each key holds the last value read
     * for it.
     */
    private JsonObject contactData;
    /**
     * These per-field values are written only by loadContactsByKeyword, as it reads each data
     * kind.
     */
    private String givenName;
    private String familyName;
    private String nickname;
    private String email;
    private String phoneNumber;
    private String postalAddress;
    private String company;
    /**
     * Replaced with a fresh list by insertContact and updateContact. applyOperations sends
     * whatever the list holds at the time it is called.
     */
    private ArrayList<ContentProviderOperation> operations;

    private ContactAction() {
    }

    /**
     * Any exception from the batch is rethrown as an IllegalStateException.
     */
    private void applyOperations(Context context) {
        // Results come back in the same order as operations. The data rows built by insertContact
        // refer back to index 0, so the raw contact insert has to stay first.
        try {
            ContentProviderResult[] results = MAMContentResolverManagement.applyBatch(context.getContentResolver(), ContactsContract.AUTHORITY, operations);
            // result 0 is the raw contact that the batch inserted first
            rawContactId = ContentUris.parseId(results[0].uri);
        } catch (Exception e) {
            // insertContact catches this wrapper, logs it and returns -1.
            throw new IllegalStateException(e);
        }
    }

    public static ContactAction getInstance() {
        return instance;
    }

    /**
     * The argument is URL-encoded and appended to the PhoneLookup filter URI, so the provider
     * matches it as a phone number.
     */
    private int findContactIdByPhone(String contactName, Context context) {
        String phone = Uri.encode(contactName);
        SecureRandom sr = new SecureRandom();
        // random id is returned when no contact matches
        int cid = sr.nextInt();
        final String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.Contacts._ID
        };
        Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone), projection, null, null, null);
        // Every row is read and the id from the last row wins. If two contacts share a number, the
        // one listed last is returned.
        while (cursor.moveToNext()) {
            cid = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
        }
        cursor.close();
        return cid;
    }

    /**
     * Used by insertContact and updateContact. A key present in srcJson takes priority over
     * pageData. For example, if srcJson has no "email" key but pageData does, the page value is
     * used. Returns null when neither source yields a value.
     */
    public static String resolveValue(String action, JsonObject srcJson, JsonObject pageData) {
        String formValue;

        if (srcJson.containsKey(action)) {
            formValue = PageUtils.getFormValue(srcJson, action);
        } else {
            formValue = PageUtils.getFormValue(pageData, action);
        }
        if (formValue == null) {
            return null;
        }
        // Values without a date placeholder are returned exactly as read. Only values that have
        // one are resolved against pageData.
        if (!PageUtils.containsDatePlaceholder(formValue)) {
            return formValue;
        }
        return PageUtils.replacePlaceholders(pageData, formValue);
    }

    /**
     * Inserts one GroupMembership data row outside any batch, linking the raw contact to the group
     * row id. Returns the URI of the new data row.
     */
    public Uri addToGroup(long rawContactId, long groupId, Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        contentValues.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        return MAMContentResolverManagement.insert(context.getContentResolver(), ContactsContract.Data.CONTENT_URI, contentValues);
    }

    /**
     * Returns true for null, for empty text and for text made only of digits or symbols. For
     * example, "+1 555-1234" gives true and "Ann" gives false. The result decides whether a
     * keyword is treated as a number or as a name.
     */
    public boolean hasNoLetters(String str) {
        if (str != null) {
            for (char c : str.toCharArray()) {
                if (Character.isLetter(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns the keyword into a phone number, the number into a contact id, and then reads the
     * name, nickname, email, phone, company and address rows into one JSON record stored in
     * appexe_tmp_contact. The table is emptied first, so after a successful call it holds only
     * this lookup's rows. Returns viewID, or -1 when the keyword is missing, empty, of another
     * type, or matches no contact.
     */
    public int loadContactsByKeyword(JsonObject jsonObj, int viewID, Context context) {
        // Reset first so that keys from an earlier lookup do not carry into this record.
        contactData = new JsonObject();

        if (jsonObj.get("keyword") == null) {
            return -1;
        }
        // The runtime class of the keyword value chooses the branch: text, number, or anything
        // else (which fails).
        if (jsonObj.get("keyword").getClass().equals(StringValue.class)) {
            final String keyword = PageUtils.getFormValue(jsonObj, "keyword");
            if (keyword != null) {
                String resolvedStr;
                // Placeholders are resolved only when a current page exists. Otherwise the raw
                // form value is read again.
                if (PageUtils.containsDatePlaceholder(keyword) && PageUtils.getCurrentPage() != null) {
                    resolvedStr = PageUtils.replacePlaceholders(PageUtils.getCurrentPage().getPageData(), keyword);
                } else {
                    resolvedStr = PageUtils.getFormValue(jsonObj, "keyword");
                }
                if (resolvedStr.contentEquals("")) {
                    return -1;
                }
                // Text containing any letter is taken as a display name and replaced by that
                // contact's first matching phone number. lookupNumberByName returns "" when no
                // name matches, and that empty text goes on to the phone lookup.
                if (!hasNoLetters(resolvedStr)) {
                    resolvedStr = lookupNumberByName(resolvedStr, context);
                    if (resolvedStr.equalsIgnoreCase("contactError")) {
                        return -1;
                    }
                }
                contactId = findContactIdByPhone(resolvedStr, context);
            } else {
                // With no keyword text, the code goes on using the contactId left from an earlier
                // call. The method then returns -1 whatever it finds.
                viewID = -1;
            }
        } else if (jsonObj.get("keyword").getClass().equals(NumberValue.class)) {
            // A numeric keyword is looked up through its long text, so 5551234 is searched as
            // "5551234".
            long phno = (long) ((NumberValue) jsonObj.get("keyword")).doubleValue();
            // The cast drops any fraction, so a keyword of 5551234.7 is searched as "5551234".
            contactId = findContactIdByPhone(new String(phno + ""), context);
        } else {
            return -1;
        }
        // The database is opened on demand with the application context before the table is
        // cleared.
        if (!DbManager.getInstance().isOpen()) {
            DbManager.getInstance().init(AppMgr.getInstance().getContext());
        }
        DbManager.getInstance().clearTable("appexe_tmp_contact");
        try {
            ContentResolver cr = context.getContentResolver();
            // The LIKE pattern matches every contact whose _ID text starts with the digits of
            // contactId. For example, 12 matches 12, 120 and 1234. The loop body reads data by
            // contactIdText, not by the cursor's own _ID, so each matching row inserts a record
            // built for contactId.
            Cursor cur = MAMContentResolverManagement.query(cr, ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " like '" + contactId + "%'", null, null);
            // No matching contact returns -1 and leaves the table empty.
            if (cur.getCount() <= 0) {
                return -1;
            }
            while (cur.moveToNext()) {
                contactIdText = new String(contactId + "");
                contactData.put("contactid", new NumberValue(contactIdText));
                // Only the first structured-name row is read. The same query runs again below to
                // pick up the family name.
                Cursor cursor = MAMContentResolverManagement.query(cr, ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactIdText, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);

                if (cursor.moveToFirst()) {
                    givenName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    if (givenName != null) {
                        contactData.put("firstname", new StringValue(givenName));
                    }
                }
                cursor.close();
                cursor = MAMContentResolverManagement.query(cr, ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactIdText, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
                if (cursor.moveToFirst()) {
                    familyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                    if (familyName != null) {
                        contactData.put("familyname", new StringValue(familyName));
                    }
                }
                cursor.close();
                cursor = MAMContentResolverManagement.query(cr, ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactIdText, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE}, null);
                if (cursor.moveToFirst()) {
                    nickname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                    if (nickname != null) {
                        contactData.put("nickname", new StringValue(nickname));
                    }
                }
                cursor.close();

                // Each email overwrites the "Email" key, so the record keeps only the last address
                // returned.
                Cursor emails = MAMContentResolverManagement.query(cr, ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactIdText}, null);
                while (emails.moveToNext()) {
                    email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    if (email != null) {
                        contactData.put("Email", new StringValue(email));
                    }
                }
                emails.close();

                // As with email, only the last phone number read stays under "phonenumber".
                Cursor phoneCursor = MAMContentResolverManagement.query(cr, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactIdText}, null);
                while (phoneCursor.moveToNext()) {
                    phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                    if (phoneNumber != null) {
                        contactData.put("phonenumber", new StringValue(phoneNumber));
                    }
                }
                phoneCursor.close();
                // Organization.DATA is the same column as the company name, so the first
                // organization row supplies "company".
                cursor = MAMContentResolverManagement.query(cr, ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactIdText, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
                if (cursor.moveToFirst()) {
                    company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                    if (company != null) {
                        contactData.put("company", new StringValue(company));
                    }
                }
                cursor.close();
                // Every postal row is read, and the last formatted address replaces the earlier
                // ones.
                cursor = MAMContentResolverManagement.query(cr, ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactIdText, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, null);
                while (cursor.moveToNext()) {
                    postalAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                    if (postalAddress != null) {
                        contactData.put("address", new StringValue(postalAddress));
                    }
                }
                cursor.close();
                // One record is inserted for each row of the outer contact cursor.
                DbManager.getInstance().insertRecord("appexe_tmp_contact", contactData);
            }
            cur.close();
        } catch (Exception e) {
            // Failures while reading are printed and not reported: the method still returns
            // viewID. Any rows inserted before the failure stay in the table.
            e.printStackTrace();
        }
        return viewID;
    }

    /**
     * The float is truncated to a long before being appended, so 42.9 becomes id 42. Integers
     * above 16777216 may not be held exactly by a float.
     */
    public Uri appendId(final float contactId, final Uri uri) {
        return ContentUris.withAppendedId(uri, (long) contactId);
    }

    /**
     * Scans every phone row on the device and returns the number of the first row whose display
     * name equals name, ignoring case. For example, "ann lee" matches "Ann Lee". Returns "" when
     * nothing matches or the scan fails.
     */
    public String lookupNumberByName(final String name, final Context context) {
        final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };
        final Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, projection, null, null, null);
        cursor.getColumnNames();
        final int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        final int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        if (cursor.moveToFirst()) {
            try {
                do {
                    final String listName = cursor.getString(nameIndex);
                    final String listNumber = cursor.getString(numberIndex);
                    if (listName != null) {
                        if (listName.equalsIgnoreCase(name)) {
                            return listNumber;
                        }
                    }
                } while (cursor.moveToNext());
            } catch (Exception e) {
                // An error during the scan is printed, and the method falls through to return "".
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Requires firstName, familyName, nickName and address to resolve to non-null values. Email,
     * company and the phonetic names may be null. Builds a raw contact plus six data rows in one
     * batch and runs it only when automatic contact sync is on for the first Google account.
     * Returns viewId, or -1 on missing fields or a failed batch.
     */
    public int insertContact(JsonObject jsonObject, int viewId, Context context) {
        JsonObject pageData = PageUtils.getCurrentPage().getPageData();
        String firstName = resolveValue("firstName", jsonObject, pageData);
        String phoneticfname = resolveValue("phoneticfname", jsonObject, pageData);
        String phoneticlname = resolveValue("phoneticlname", jsonObject, pageData);
        String lastName = resolveValue("familyName", jsonObject, pageData);
        String phnNumber = resolveValue("phoneNumber", jsonObject, pageData);
        // A missing phone number becomes "", so the phone row is still written, with an empty
        // number.
        if (phnNumber == null || phnNumber.equalsIgnoreCase("")) {
            phnNumber = "";
        }
        if (jsonObject.get("phoneNumber") != null && jsonObject.get("phoneNumber").getClass().equals(NumberValue.class)) {
            ((NumberValue) jsonObject.get("phoneNumber")).intValue();
        }
        String nickname = resolveValue("nickName", jsonObject, pageData);
        String address = resolveValue("address", jsonObject, pageData);
        String email = resolveValue("email", jsonObject, pageData);
        String company = resolveValue("companyName", jsonObject, pageData);
        if (lastName == null || firstName == null || nickname == null || address == null) {
            return -1;
        }
        Account[] accounts;
        String _emailId = null;
        // The name of the first account of type com.google becomes the raw contact's account name
        // and the account used in the group lookup.
        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        accounts = am.getAccounts();
        for (Account account : accounts) {
            if (account.type.equalsIgnoreCase("com.google")) {
                _emailId = account.name;
                break;
            }
        }
        // The sync setting of the first Google account for the contacts authority decides whether
        // anything is written.
        AccountManager accountManager = AccountManager.get(context);
        accounts = accountManager.getAccountsByType("com.google");
        Account account = accounts[0];
        boolean sync = ContentResolver.getSyncAutomatically(account,
                ContactsContract.AUTHORITY);
        // Index 0 is the raw contact insert. Each data row below fills RAW_CONTACT_ID by
        // back-reference to that index, so the rows attach to the contact created in the same
        // batch.
        operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, _emailId).build());

        // firstName goes into the given-name column and lastName into the family-name column
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        0)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticlname)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticfname)
                .build());

        // Nickname row, written with whatever nickname resolved to.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,
                        0)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
                        nickname).build());

        // Email row. It is added even when email is null.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                .build());
        // Organization row holding the company name, which may be null.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                        0)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                .build());
        // Postal row marked TYPE_CUSTOM, storing the whole address in the formatted-address
        // column.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                        0)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                        address).build());
        // Phone row marked as a mobile number. updateContact later writes TYPE_HOME for the same
        // kind of row.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                        phnNumber).build());

        // Only with sync enabled are the batch and the group membership written.
        if (sync) {
            // A failed batch is logged and reported to the caller as -1.
            try {
                applyOperations(context);
            } catch (IllegalStateException e) {
                LogUtil.logException(e);
                return -1;
            }
            // the new contact joins the account's "My Contacts" group, whose system id is "Contacts"
            try (Cursor groups = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID},
                    ContactsContract.Groups.ACCOUNT_NAME + " = ? AND " + ContactsContract.Groups.ACCOUNT_TYPE + " = ? AND " + ContactsContract.Groups.SYSTEM_ID + " = ?",
                    new String[]{_emailId, "com.google", "Contacts"}, null)) {
                // When no matching group is found, groupId keeps its earlier value.
                if (groups != null && groups.moveToFirst()) {
                    groupId = groups.getLong(0);
                }
            }
            // Runs after the batch, because it needs the rawContactId that applyOperations stored.
            // Its result is not checked.
            addToGroup(rawContactId, groupId, context);
        } else {
            // With sync off, nothing is written. The dialog is shown through the application
            // context, and viewId is still returned.
            new MobAlertDialog(AppMgr.getInstance().getContext(),
                    "Contacts Sync", "Please enable 'sync conatcts' option in phone settings.").show();
        }

        return viewId;
    }

    /**
     * The id is read from the current page's "contactid" form value, not from contactObj. Returns
     * 1 when the contacts provider has a row for that id, and -1 when the value is missing, no row
     * exists, or the query fails.
     */
    public int checkContactExists(JsonObject contactObj, int fail, Context context) {
        JsonObject pageData = PageUtils.getCurrentPage().getPageData();
        Uri contUri = ContactsContract.Contacts.CONTENT_URI;
        float contactId;
        String cid = PageUtils.getFormValue(pageData, "contactid");
        if (cid == null) {
            return -1;
        }
        // For example, "57" parses to 57.0 and then id 57. A non-numeric value throws
        // NumberFormatException here, because the parse sits before the try.
        contactId = Float.parseFloat(cid);
        try {
            try (Cursor found = MAMContentResolverManagement.query(AppMgr.getInstance().getContext().getContentResolver(), appendId(contactId, contUri), null, null, null, null)) {
                return (found != null && found.getCount() > 0) ? 1 : -1;
            }
        } catch (final Exception e) {
            LogUtil.logException(e);
            return -1;
        }
    }

    /**
     * Returns -1 when AppMgr is not ready or no number is available. Returns 1 after opening the
     * dialer with the number filled in, and 3 after queuing the request for later. ACTION_DIAL
     * shows the number and does not place the call.
     */
    public int dialPhone(JsonObject jsonObject, Context context) {
        if (!AppMgr.getInstance().isReady()) {
            return -1;
        }
        String number = PageUtils.getFormValue(jsonObject, "phonenumber");
        if (number == null) {
            return -1;
        } else {
            // Placeholders are resolved only when a current page exists. A resolution that gives
            // null fails the action.
            if (PageUtils.containsDatePlaceholder(number) && PageUtils.getCurrentPage() != null) {
                String resolvedNumber = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), number, null);
                if (resolvedNumber == null) {
                    return -1;
                }
                number = resolvedNumber;
            }
        }
        if (ActionMgr.getInstance().isReady(5)) {
            try {
                Intent i = new Intent(Intent.ACTION_DIAL);
                // The number is appended to "tel:" as is. For example, "5551234" becomes
                // tel:5551234.
                i.setData(Uri.parse("tel:" + number));
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                // Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppMgr.getInstance().getContext().startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            // not ready yet: queue the dial request and notify the main view
            JsonObject obj = new JsonObject();
            obj.put("phoneNumber", new StringValue(number));
            // The queued entry is stored under the key "1141" with the number as "phoneNumber". It
            // is handed on when the main view is notified.
            EntryCache.getInstance().addQueued(String.valueOf(1141), obj);
            ActionMgr.getInstance().notifyAppMain(5);
            return 3;
        }

        return 1;
    }

    /**
     * Builds six update operations, for name, nickname, postal address, email, organization and
     * phone rows. Each selects data rows by composed display name and MIME type, and all run in
     * one batch. Always returns viewId. A batch error is only logged, and matching zero rows is
     * not treated as an error.
     */
    public int updateContact(JsonObject params, int viewId, Context context) {
        JsonObject pageData = PageUtils.getCurrentPage().getPageData();
        String firstName = resolveValue("firstName", params, pageData);
        String phoneticfname = resolveValue("phoneticfname", params, pageData);
        String phoneticlname = resolveValue("phoneticlname", params, pageData);
        String lastName = resolveValue("familyName", params, pageData);
        String phnNumber = resolveValue("phoneNumber", params, pageData);
        if (phnNumber == null || phnNumber.equalsIgnoreCase("")) {
            phnNumber = "";
        }
        if (params.get("phoneNumber") != null && params.get("phoneNumber").getClass().equals(NumberValue.class)) {
            ((NumberValue) params.get("phoneNumber")).intValue();
        }
        String nickname = resolveValue("nickName", params, pageData);
        String address = resolveValue("address", params, pageData);
        String email = resolveValue("email", params, pageData);
        String company = resolveValue("companyName", params, pageData);
        // rows are matched by display name, family name first
        String name = lastName + " " + firstName;
        operations = new ArrayList<ContentProviderOperation>();
        String where = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? AND " +
                ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ?";

        String where2 = ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " = ? AND " +
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ?";

        String where5 = ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME + " = ? AND " +
                ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + " = ?";

        String where6 = ContactsContract.CommonDataKinds.Nickname.DISPLAY_NAME + " = ? AND " +
                ContactsContract.CommonDataKinds.Nickname.MIMETYPE + " = ?";

        String whereEmail = ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " = ? AND " +
                ContactsContract.CommonDataKinds.Email.MIMETYPE + " = ?";
        String whereOrg = ContactsContract.CommonDataKinds.Organization.DISPLAY_NAME + " = ? AND " +
                ContactsContract.CommonDataKinds.Organization.MIMETYPE + " = ?";

        // Each selection pairs the composed name with the row's MIME type. For example, firstName
        // "Ann" and familyName "Lee" select rows whose display name is "Lee Ann". A null part
        // becomes the text "null", as in "Lee null".
        String[] params1 = new String[]{name, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        String[] params2 = new String[]{name, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        String[] params5 = new String[]{name, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
        String[] params6 = new String[]{name, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
        String[] paramsEmail = new String[]{name, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
        String[] paramsOrg = new String[]{name, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        // Writes all four name columns, so null phonetic values are stored as null on the matched
        // name rows.
        ContentProviderOperation.Builder builder1 = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(where2, params2).withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName).withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName).withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticlname).withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticfname);
        ContentProviderOperation.Builder builder2 = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(where6, params6).withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickname);
        ContentProviderOperation.Builder builder5 = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(where5, params5).withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM).withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address);
        // The email and organization updates also rewrite MIMETYPE with the same value they were
        // selected by.
        ContentProviderOperation.Builder builderEmail = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(whereEmail, paramsEmail).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Email.DATA, email);
        ContentProviderOperation.Builder builderOrg = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(whereOrg, paramsOrg).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Organization.DATA, company);
        // Matched phone rows are set to TYPE_HOME, with phnNumber, which may be "".
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(where, params1).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phnNumber);
        // These operations use no back-references, so each one updates its own matching rows
        // independently of the others.
        operations.add(builder1.build());
        operations.add(builder2.build());
        operations.add(builder5.build());
        operations.add(builderEmail.build());
        operations.add(builderOrg.build());
        operations.add(builder.build());

        try {
            // Any exception from the batch is logged and swallowed, and viewId is returned either
            // way.
            MAMContentResolverManagement.applyBatch(context.getContentResolver(), ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return viewId;
    }
}
