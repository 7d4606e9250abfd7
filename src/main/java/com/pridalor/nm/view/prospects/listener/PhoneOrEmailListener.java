package com.pridalor.nm.view.prospects.listener;

import com.pridalor.nm.model.EmailsAndPhones;

/**
 * Receives the phone or email entry picked from a list.
 */
public interface PhoneOrEmailListener {
    void selectItem(EmailsAndPhones item);
}
