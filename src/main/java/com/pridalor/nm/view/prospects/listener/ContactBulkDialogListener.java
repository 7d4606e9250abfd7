package com.pridalor.nm.view.prospects.listener;

import com.pridalor.nm.model.Contact;

import java.util.ArrayList;

/**
 * Receives the results of the contact bottom sheets built by ContacBulkDialog.
 */
public interface ContactBulkDialogListener {
    /**
     * The user agreed to pick a contact (to take its photo).
     */
    void confirmSelectContact();

    /**
     * The contacts ticked in the picker.
     */
    void addContacts(ArrayList<Contact> contacts);
}
