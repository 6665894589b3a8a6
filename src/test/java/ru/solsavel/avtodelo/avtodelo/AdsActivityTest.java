/*
 * Covers the ads list. Filters picked in AdsCategoryPickerActivity reach AdsActivity and limit its
 * rows, which appear newest first with labels and a photo marker. Tapping a row opens the ad,
 * pull-to-refresh and paging work, and the menu passes the filters on to the create and search
 * screens. Other runs share the backend, so every Order text carries a per-instance mark and only
 * marked rows are compared.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsActivityTest extends BackendTest {

    /**
     * A random suffix for each test instance, so orders left by earlier runs cannot match these
     * texts.
     */
    String mark = "ads-" + newNumber();

    @Before
    public void logIn() throws Exception {
        signUpUser("Продавец");
    }

    static List<String> texts(List<ParseObject> rows) {
        List<String> texts = new ArrayList<>();
        for (ParseObject row : rows) {
            texts.add(row.getString("orderText"));
        }
        return texts;
    }

    @Test
    public void pickedFiltersListMatchingOrdersNewestFirst() throws Exception {
        // Only the first two orders match all three filters; each of the other three differs in
        // exactly one field.
        saveOrder(2, 5, 4, mark + " older");
        ParseObject newer = saveOrder(2, 5, 4, mark + " newer");
        newer.put("withPhoto", true);
        newer.save();
        saveOrder(1, 5, 4, mark + " other rubric");
        saveOrder(2, 6, 4, mark + " other category");
        saveOrder(2, 5, 3, mark + " other make");

        // Rubric position 3 minus one gives ADS_CAT 2, while make 4 and category 5 pass unchanged,
        // matching adCatId 2, autoMarkId 4 and categoryId 5.
        AdsCategoryPickerActivity picker = Robolectric.buildActivity(AdsCategoryPickerActivity.class).setup().get();
        ((Spinner) picker.findViewById(R.id.pickerRubricSpinner)).setSelection(3);
        ((Spinner) picker.findViewById(R.id.pickerAutoMarkSpinner)).setSelection(4);
        ((Spinner) picker.findViewById(R.id.pickerCategorySpinner)).setSelection(5);
        picker.findViewById(R.id.showAdsButton).performClick();
        AdsActivity ads = start(AdsActivity.class, nextStarted(picker));

        List<ParseObject> rows = rows(ads.listView);
        // Every row, including rows saved by other runs, must match all three filters.
        for (ParseObject row : rows) {
            assertEquals(2, row.getInt("adCatId"));
            assertEquals(5, row.getInt("categoryId"));
            assertEquals(4, row.getInt("autoMarkId"));
        }
        List<String> ours = new ArrayList<>(texts(rows));
        // retainAll keeps the list order, so the equality check also proves that the newer order
        // comes before the older one.
        ours.retainAll(java.util.Arrays.asList(mark + " newer", mark + " older"));
        assertEquals(java.util.Arrays.asList(mark + " newer", mark + " older"), ours);

        int newerRow = texts(rows).indexOf(mark + " newer");
        View row = ads.listView.getAdapter().getView(newerRow, null, ads.listView);
        // Make 4 shows as "Американские" and category 5 as "Электрика".
        assertEquals("Американские", ((TextView) row.findViewById(R.id.autoMarkTextView)).getText().toString());
        assertEquals("Электрика", ((TextView) row.findViewById(R.id.categoryTextView)).getText().toString());
        assertEquals(mark + " newer", ((TextView) row.findViewById(R.id.adTextView)).getText().toString());
        assertEquals(java.text.DateFormat.getDateTimeInstance().format(newer.getCreatedAt()),
                ((TextView) row.findViewById(R.id.dateView)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.withPhotoImageView).getVisibility());
        View olderRow = ads.listView.getAdapter().getView(texts(rows).indexOf(mark + " older"), null, ads.listView);
        // Without withPhoto the marker is INVISIBLE, so it keeps its space, rather than GONE.
        assertEquals(View.INVISIBLE, olderRow.findViewById(R.id.withPhotoImageView).getVisibility());

        row.performClick();
        Intent open = nextStarted(ads);
        assertEquals(AdActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(newer.getObjectId(), open.getStringExtra("OBJECT_ID"));
    }

    @Test
    public void pullToRefreshReloadsAndScrollingToTheEndLoadsMore() throws Exception {
        // The 25 orders are more than the 20 rows of the first page, which leaves 5 for the next
        // page.
        for (int i = 0; i < 25; i++) {
            saveOrder(4, 8, 6, mark + " " + i);
        }
        Intent intent = new Intent().putExtra("ADS_CAT", 4).putExtra("CAT_ID", 8).putExtra("AUTO_MARK", 6);
        AdsActivity ads = start(AdsActivity.class, intent);
        assertEquals(20, rows(ads.listView).size());
        // Newest first: the last order saved, number 24, heads the list.
        assertEquals(mark + " 24", texts(rows(ads.listView)).get(0));

        saveOrder(4, 8, 6, mark + " fresh");
        ads.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> (mark + " fresh").equals(((ParseObject) ads.listView.getAdapter().getItem(0)).getString("orderText")));

        ListView list = ads.listView;
        scrollToTheEnd(list);
        await(() -> list.getAdapter().getCount() > 20);
        // Two pages hold at most 40 rows; since 26 matching orders were saved here, they hold at
        // least 26.
        assertTrue(list.getAdapter().getCount() >= 26);
        assertTrue(list.getAdapter().getCount() <= 40);
    }

    @Test
    public void menuPassesFiltersThatCreateAndSearchPreset() throws Exception {
        // ADS_CAT 1 is "Куплю" in the stored rubric numbering, where 0 is "Продаю"; category 3 is
        // "Ходовая часть" and make 2 is "Японские".
        Intent intent = new Intent().putExtra("ADS_CAT", 1).putExtra("CAT_ID", 3).putExtra("AUTO_MARK", 2);
        AdsActivity ads = start(AdsActivity.class, intent);

        shadowOf(ads).clickMenuItem(R.id.action_create_ad);
        CreateAdActivity create = start(CreateAdActivity.class, nextStarted(ads));
        assertEquals("Куплю", ((Spinner) create.findViewById(R.id.rubricSpinner)).getSelectedItem());
        assertEquals("Ходовая часть", ((Spinner) create.findViewById(R.id.categorySpinner)).getSelectedItem());
        assertEquals("Японские", ((Spinner) create.findViewById(R.id.autoMarkSpinner)).getSelectedItem());

        shadowOf(ads).clickMenuItem(R.id.action_search_from_ads);
        SearchActivity search = start(SearchActivity.class, nextStarted(ads));
        assertEquals("Куплю", ((Spinner) search.findViewById(R.id.searchRubricSpinner)).getSelectedItem());
        assertEquals("Ходовая часть", ((Spinner) search.findViewById(R.id.searchSpinner)).getSelectedItem());
        assertEquals("Японские", ((Spinner) search.findViewById(R.id.searchAutoMarkSpinner)).getSelectedItem());
    }
}
