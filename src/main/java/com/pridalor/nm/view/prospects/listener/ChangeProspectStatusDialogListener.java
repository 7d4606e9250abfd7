package com.pridalor.nm.view.prospects.listener;

/**
 * Reports the row picked in ChangeStatusProspectDialog, as its index in the labels given to
 * setProspectStates.
 */
public interface ChangeProspectStatusDialogListener {
    void onStatusSelected(int selectedIndex);
}
