package com.pridalor.nm.view.prospects.listener;

import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.view.prospects.MemberActions;

/**
 * Receives taps on member rows: the member, its row position and the requested action.
 */
public interface MemberListAdapterListener {
    void onMember(MemberItem memberItem, int position, MemberActions action);
}
