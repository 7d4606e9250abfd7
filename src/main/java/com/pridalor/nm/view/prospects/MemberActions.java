package com.pridalor.nm.view.prospects;

/**
 * What a tap on a member row asks the list screen to do. Compared with ==.
 */
public enum MemberActions {
    CHANGE_STATE,
    CHANGED_SELECTED_POS,
    DELETE_MEMBER,
    SHOW_DETAILS,
    SET_FOLLOW_UP,
    CHECK,
    SHOW_SHARE
}
