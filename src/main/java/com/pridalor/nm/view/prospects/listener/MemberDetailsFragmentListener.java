package com.pridalor.nm.view.prospects.listener;

import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.rest.response.CustomTags;

import java.util.Calendar;

/**
 * Implemented by the host of the member details screen to receive navigation and member changes.
 */
public interface MemberDetailsFragmentListener {
    /**
     * Notifies back to previous fragment
     */
    void onBack();

    /**
     * Notifies member edit
     */
    void onMemberEdit(MemberItem member);

    /**
     * Notifies member is updated
     */
    void onMemberUpdate(MemberItem member);

    /**
     * Notifies member custom tag is updated
     */
    void onCustomTagsUpdated(CustomTags customTags);

    /**
     * Notifies member is deleted
     */
    void onMemberDeleted(MemberItem member);
    /**
     * Reports a changed reminder by member id, with remindAt as the new reminder time.
     */
    void onMemberUpdatedReminder(int memberId, Calendar remindAt);
}
