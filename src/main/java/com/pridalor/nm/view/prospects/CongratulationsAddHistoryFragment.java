package com.pridalor.nm.view.prospects;

import android.content.Context;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.model.MemberItem;

/**
 * Shown once, after the first history entry added to a prospect. Showing it sets the stored flag,
 * so it does not come back.
 */
public class CongratulationsAddHistoryFragment extends CongratulationProspectFragment {

    public CongratulationsAddHistoryFragment() {
    }

    public static CongratulationsAddHistoryFragment newInstance(MemberItem member) {
        CongratulationsAddHistoryFragment fragment = new CongratulationsAddHistoryFragment();
        fragment.setArguments(memberArgs(member));
        return fragment;
    }

    @Override
    protected int getMessageId() {
        return R.string.CONGRATULATIONS_FIRST_ADD_HISTORY_MSG;
    }

    @Override
    protected void setShownFlag(Context context) {
        Globals.setFirstAddHistoryProspect(context, true);
    }
}
