/*
 * Opens the prospect list under Robolectric and checks that two seeded names are among the texts
 * visible in the activity's window; the whole text list serves as the failure message.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest extends AppTestBase {

    @Test
    public void startShowsTheSeededProspects() {
        openList();
        List<String> texts = visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Mia Anderson"));
        assertTrue(texts.toString(), texts.contains("Olivia Brown"));
    }
}
