package com.pridalor.nm.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Reads data of the phone's address book.
 */
public final class ContactHelper {

    private ContactHelper() {
    }

    /**
     * Returns the photo URI of the contact with this _ID, or null when the contact has no photo,
     * does not exist, or contacts cannot be read.
     */
    public static Uri getPhotoUri(Context context, int contactId) {
        String[] projection = {ContactsContract.Contacts.PHOTO_URI};
        String selection = ContactsContract.Contacts._ID + " = ?";
        String[] args = {String.valueOf(contactId)};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                projection, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String photo = cursor.getString(0);
                if (photo != null && !photo.isEmpty()) {
                    return Uri.parse(photo);
                }
            }
        } catch (RuntimeException e) {
            // SecurityException without the contacts permission, or no contacts provider.
            e.printStackTrace();
        }
        return null;
    }
}
