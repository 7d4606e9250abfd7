/*
 * Keeps the prospect states passed to init in a static list sorted by ascending sequence, and
 * looks them up by numeric value. init creates the single instance on its first call and replaces
 * the list on every call, so getInstance returns null until init has run. Lookups scan in sequence
 * order and return the first match. An unknown value falls back to the state with value 0, or null
 * if there is none.
 */
package com.pridalor.nm.view.prospects.helper;

import com.pridalor.nm.model.ProspectState;

import java.util.ArrayList;
import java.util.Collections;

public class ProspectStateHelper {

    private static final int STATE_WARM = 0;
    private static final int STATE_HOT = 1;
    private static final int STATE_PARKED = 2;

    /**
     * Static, so its contents are shared across calls. getAvailableStates hands out copies, so
     * changes to a returned list do not reach it.
     */
    private static ArrayList<ProspectState> availableStates = new ArrayList<>();
    private static ProspectStateHelper instance = null;

    public static void init(ArrayList<ProspectState> availableStates) {
        if (instance == null) {
            instance = new ProspectStateHelper();
        }
        instance.setAvailableStates(availableStates);
    }

    public static ProspectStateHelper getInstance() {
        return instance;
    }

    private void setAvailableStates(ArrayList<ProspectState> availableStates) {
        // Null input leaves the list empty. The comparator subtracts sequences, so sequence 1
        // sorts before 3 because 1 - 3 = -2.
        ProspectStateHelper.availableStates.clear();

        if (availableStates != null) {
            ProspectStateHelper.availableStates.addAll(availableStates);

            Collections.sort(ProspectStateHelper.availableStates, (ps1, ps2) -> (ps1.getSequence() - ps2.getSequence()));

        }
    }

    public ArrayList<ProspectState> getAvailableStates() {
        return new ArrayList<>(availableStates);
    }

    public ProspectState getProspectStateByValue(int value) {
        for (ProspectState ps : availableStates) {
            if (ps.getValue() == value) {
                return ps;
            }
        }

        // With states 0, 1 and 2 loaded, value 7 returns the value-0 state. With no value-0 state
        // loaded, it returns null.
        return getWarmStateIfAvailable();
    }

    private ProspectState getWarmStateIfAvailable() {
        for (ProspectState ps : availableStates) {
            if (ps.getValue() == STATE_WARM) {
                return ps;
            }
        }

        return null;
    }

    public ProspectState getHotStateIfAvailable() {
        for (ProspectState ps : availableStates) {
            if (ps.getValue() == STATE_HOT) {
                return ps;
            }
        }

        return null;
    }

    public ProspectState getParkedStateIfAvailable() {
        for (ProspectState ps : availableStates) {
            if (ps.getValue() == STATE_PARKED) {
                return ps;
            }
        }

        return null;
    }
}
