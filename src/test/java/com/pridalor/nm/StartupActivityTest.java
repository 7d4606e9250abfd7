package com.pridalor.nm;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest extends AppTestBase {

    @Test
    public void startShowsTheSeededProspects() {
        startApp();
        RecyclerView list = activity.findViewById(R.id.rv_prospects);
        waitUntil("the prospects list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<String> texts = visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Mia Anderson"));
        assertTrue(texts.toString(), texts.contains("Olivia Brown"));
    }
}
