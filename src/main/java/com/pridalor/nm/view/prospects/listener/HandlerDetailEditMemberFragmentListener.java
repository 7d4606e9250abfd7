/*
 * Callbacks that a member edit and detail flow sends to its host: back navigation with or without
 * the member, member update or deletion, custom-tag changes, and reminder changes keyed by member
 * id.
 */
package com.pridalor.nm.view.prospects.listener;

import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.rest.response.CustomTags;

import java.util.Calendar;

public interface HandlerDetailEditMemberFragmentListener {
       void onback(MemberItem memberItem);
       void onBack();
       void onMemberUpdate(MemberItem memberItem);
       void onCustomTagsUpdated(CustomTags customTags);
       void onMemberDeleted(MemberItem memberItem);
       void onMemberUpdatedReminder(int memberId, Calendar remindAt);
}
