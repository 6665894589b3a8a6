/*
 * Checks that the search form's choices reach SearchResultsActivity and select only orders
 * matching all of them. Several orders differ from the two matching ones in just one respect: no
 * photo, another rubric, category or mark, or a text without the search word. After the button is
 * pressed, the started intent is replayed into the results screen, whose rows must be the two
 * matches, newest first.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class SearchActivityTest extends BackendTest {

    /**
     * Sets withPhoto and saves again, so the "only with photo" box can select the order.
     */
    static ParseObject withPhoto(ParseObject order) throws Exception {
        order.put("withPhoto", true);
        order.save();
        return order;
    }

    @Test
    public void choicesReachResultsThatListMatchingOrdersNewestFirst() throws Exception {
        signUpUser("Искатель");
        // newNumber makes the search word unique, so orders left by other tests cannot match.
        String word = "Стартер" + newNumber();
        ParseObject older = withPhoto(saveOrder(2, 4, 5, word + " старый"));
        // The word sits at the end of this text but at the start of the older one, so matching
        // must find it anywhere in the text.
        ParseObject newer = withPhoto(saveOrder(2, 4, 5, "новый " + word));
        saveOrder(2, 4, 5, word + " без фото");
        withPhoto(saveOrder(1, 4, 5, word + " другая рубрика"));
        withPhoto(saveOrder(2, 3, 5, word + " другая категория"));
        withPhoto(saveOrder(2, 4, 4, word + " другая марка"));
        withPhoto(saveOrder(2, 4, 5, "генератор"));

        // The spinner positions mirror the saveOrder arguments of the matching orders: rubric 2,
        // category 4 in searchSpinner and mark 5.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.searchTextInput)).setText(word);
        ((Spinner) search.findViewById(R.id.searchRubricSpinner)).setSelection(2);
        ((Spinner) search.findViewById(R.id.searchAutoMarkSpinner)).setSelection(5);
        ((Spinner) search.findViewById(R.id.searchSpinner)).setSelection(4);
        ((CheckBox) search.findViewById(R.id.onlyWithPhotoCheckBox)).setChecked(true);
        search.findViewById(R.id.searchButton).performClick();
        Intent intent = nextStarted(search);
        assertEquals(SearchResultsActivity.class.getName(), intent.getComponent().getClassName());

        SearchResultsActivity results = start(SearchResultsActivity.class, intent);
        // Only the two matching orders, with the one saved later listed first.
        assertEquals(Arrays.asList(newer.getObjectId(), older.getObjectId()),
                ids(rows(results.listView)));
    }
}
