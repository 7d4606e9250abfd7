package com.pridalor.nm.view.prospects.listener;

/**
 * Carries no member data, only the fact that one was added.
 */
public interface MemberAddListener {
    /**
     * Notifies that a member was added
     */
    void onMemberAdd();
}
