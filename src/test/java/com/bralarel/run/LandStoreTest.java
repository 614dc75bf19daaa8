/*
 * These tests check the values Land derives from its grade, and a land and coin count surviving
 * applyJson, save and a fresh Store init. They also check the per-grade slot numbering that marks
 * overflow, and how mergeOrders folds server orders into the local list. Singletons are reset
 * before each test, so no Store state carries over between tests.
 */
package com.bralarel.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LandStoreTest {
    @Before public void fresh() throws Exception { AppHarness.resetSingletons(); }

    /**
     * Season is fixed at 2, so a grade-2 land's name() gives the summer label the first test
     * expects.
     */
    static Land land(String id, int grade, int status, long ts) {
        Land l = new Land(); l.id = id; l.grade = grade; l.status = status; l.ts = ts; l.season = 2;
        return l;
    }

    @Test public void plotsAndLevelByGrade() {
        // Grade g indexes both arrays. Grades 0 and 1 give no plot, and grades 2 to 5 give one.
        // The level cap runs 1, 1, 1, 2, 3, 4.
        int[] plots = {0, 0, 1, 1, 1, 1}, level = {1, 1, 1, 2, 3, 4};
        for (int g = 0; g <= 5; g++) {
            assertEquals(plots[g], land("a", g, 1, 0).plots());
            assertEquals(level[g], land("a", g, 1, 0).maxVegLevel());
        }
        assertEquals("优秀·夏地", land("a", 2, 1, 0).name());
    }

    @Test public void landSurvivesApplyJsonAndSaveLoad() throws Exception {
        // Every field gets a non-default value, so a field that is lost in the round trip changes
        // the JSON string compared at the end.
        Land l = land("L9", 4, 1, 1234); l.attr = 77; l.area = 52.5; l.lat = 31.2; l.lon = 121.4; l.paid = true; l.priceCents = 900;
        Store st = Store.get();
        st.init(RuntimeEnvironment.getApplication());
        st.applyJson(new JSONObject().put("lands", new JSONArray().put(l.toJson())).put("coins", 42));
        st.save();
        // The reset between save and the second init makes findLand and coins come from what save
        // wrote, not from the old instance.
        AppHarness.resetSingletons();
        Store again = Store.get();
        again.init(RuntimeEnvironment.getApplication());
        Land b = again.findLand("L9");
        assertEquals(42, again.coins);
        assertEquals(l.toJson().toString(), b.toJson().toString());
    }

    @Test public void seventhLandOfAGradeOverflows() {
        Store st = Store.get();
        // Seven grade-3 lands have ts 1000 to 1006. The newest, L6, takes slot 0 and the oldest,
        // L0, slot 6, which is the one isOverflow flags; L1 sits in slot 5. The grade-0, status-0
        // box gets no slot, so slotOf returns -1.
        for (int i = 0; i < 7; i++) st.lands.add(land("L" + i, 3, 1, 1000 + i));
        st.lands.add(land("box", 0, 0, 5000));
        assertEquals(0, st.slotOf(st.findLand("L6")));
        assertEquals(6, st.slotOf(st.findLand("L0")));
        assertTrue(st.isOverflow(st.findLand("L0")));
        assertFalse(st.isOverflow(st.findLand("L1")));
        assertEquals(-1, st.slotOf(st.findLand("box")));
    }

    @Test public void mergeOrdersUpdatesByIdNewestFirstAtMostFifty() throws Exception {
        Store st = Store.get();
        Order mine = new Order(); mine.id = "A"; mine.ts = 10; mine.note = "keep";
        st.orders.add(mine);
        // An entry with a known id updates that order in place. It sets the status, keeps the
        // local note and adds no duplicate.
        st.mergeOrders(new JSONArray().put(new JSONObject().put("id", "A").put("status", Order.ST_OK).put("ts", 10)));
        assertEquals(1, st.orders.size());
        assertEquals(Order.ST_OK, mine.status);
        assertEquals("keep", mine.note);
        JSONArray arr = new JSONArray();
        for (int i = 0; i < 55; i++) arr.put(new JSONObject().put("id", "N" + i).put("ts", 100 + i));
        // With A (ts 10) and N0 to N54 (ts 100 to 154), sorting newest first and cutting to 50
        // keeps N54 down to N5. N0 to N4 and A are dropped.
        st.mergeOrders(arr);
        assertEquals(50, st.orders.size());
        assertEquals("N54", st.orders.get(0).id);
        assertEquals("N5", st.orders.get(49).id);
    }
}
