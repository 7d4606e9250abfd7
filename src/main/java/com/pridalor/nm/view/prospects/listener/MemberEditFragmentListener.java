package com.pridalor.nm.view.prospects.listener;

import com.pridalor.nm.model.MemberItem;

import java.util.Calendar;

public interface MemberEditFragmentListener {

    /**
     * Notifies to navigate back to previous fragment
     */
    void onback(MemberItem memberItem);

    /**
     * Notifies to navigate to member details fragment
     *
     * @param member: Updated member information
     */
    void onMemberDetail(MemberItem member);

    /**
     * Notifies that member data is updated
     */
    void onMemberUpdate(MemberItem member);
    /**
     * Reminder change for the member with this id, with remindAt as its new time.
     */
    void onMemberUpdatedReminder(int memberId, Calendar remindAt);

    /**
     * Notifies that member is deleted
     */
    void onMemberDeleted(MemberItem memberItem);
}
