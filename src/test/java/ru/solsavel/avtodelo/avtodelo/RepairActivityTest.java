/*
 * Drives the repair request form by typing into fields by id, setting spinners by position and
 * pressing the order button. One test saves with the session ended, checking that the form reports
 * failure and keeps its text. It then logs in again and checks that the request reaches the
 * backend with every value and that a blank form opens next. The other test presses the button
 * after filling one field at a time, checking each validation toast in order.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RepairActivityTest extends BackendTest {

    /**
     * Text fields in the order the form validates them. The second test pairs each index with the
     * toast at the same index.
     */
    static final int[] FIELDS = {R.id.repairAutoMarkEditText, R.id.repairAutoModelEditText,
            R.id.repairYearOfIssueEditText, R.id.repairFaultDescriptionEditText, R.id.repairPriceEditText};

    static void type(RepairActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void fullFormSavesRequestAndOpensBlankFormOrKeepsItWhenTheSaveFails() throws Exception {
        ParseUser user = signUpUser("Клиент");
        // newNumber makes the description unique, so the backend query below can find exactly this
        // request.
        String fault = "Стучит подвеска " + newNumber();
        RepairActivity activity = Robolectric.buildActivity(RepairActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.repairCitySpinner)).setSelection(2);
        type(activity, R.id.repairAutoMarkEditText, "Toyota");
        type(activity, R.id.repairAutoModelEditText, "Corolla");
        type(activity, R.id.repairYearOfIssueEditText, "2008");
        type(activity, R.id.repairFaultDescriptionEditText, fault);
        type(activity, R.id.repairPriceEditText, "3000");
        ((Spinner) activity.findViewById(R.id.repairCategorySpinner)).setSelection(4);
        // Ending the session before the first click makes the save fail, so the form must show
        // request_failed, stay open and keep its contents.
        endSession();
        activity.findViewById(R.id.repairOrderButton).performClick();
        awaitToast(activity, R.string.request_failed);
        assertFalse(activity.isFinishing());
        assertEquals(fault, ((EditText) activity.findViewById(R.id.repairFaultDescriptionEditText)).getText().toString());

        // After logging in again, the same filled form is submitted; the activity finishing marks
        // success.
        logInAgain();
        activity.findViewById(R.id.repairOrderButton).performClick();
        await(activity::isFinishing);
        assertEquals(activity.getString(R.string.repair_order_saved), ShadowToast.getTextOfLatestToast());
        // Success starts a new RepairActivity, and every field of that form must be empty.
        Intent again = nextStarted(activity);
        assertEquals(RepairActivity.class.getName(), again.getComponent().getClassName());
        RepairActivity blank = start(RepairActivity.class, again);
        for (int field : FIELDS) {
            assertEquals("", ((EditText) blank.findViewById(field)).getText().toString());
        }

        // Waits until exactly one stored request has this description, then checks each value.
        // City 2 and category 4 match the spinner positions chosen above.
        await(() -> ParseQuery.getQuery("RepairOrder").whereEqualTo("faultDescription", fault).count() == 1);
        ParseObject saved = ParseQuery.getQuery("RepairOrder").whereEqualTo("faultDescription", fault).getFirst();
        assertEquals(2, saved.getInt("cityId"));
        assertEquals(4, saved.getInt("categoryId"));
        assertEquals("Toyota", saved.getString("autoMark"));
        assertEquals("Corolla", saved.getString("autoModel"));
        assertEquals("2008", saved.getString("yearOfIssue"));
        assertEquals("3000", saved.getString("price"));
        assertEquals("Клиент", saved.getString("clientName"));
        // The user's username is what ends up in clientPhone.
        assertEquals(user.getUsername(), saved.getString("clientPhone"));
    }

    @Test
    public void eachEmptyFieldAndMissingCategoryShowItsToastInOrder() throws Exception {
        signUpUser("Клиент");
        RepairActivity activity = Robolectric.buildActivity(RepairActivity.class).setup().get();
        int[] toasts = {R.string.set_auto_mark_toast, R.string.set_auto_model_toast, R.string.set_year_of_issue_toast,
                R.string.set_fault_description_toast, R.string.set_price_toast};
        // Each click stops at the first empty field. On pass i the toast is toasts[i], then field
        // i gets "x" so the next click reaches the following field.
        for (int i = 0; i < FIELDS.length; i++) {
            activity.findViewById(R.id.repairOrderButton).performClick();
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            type(activity, FIELDS[i], "x");
        }
        // With every field filled but no category picked, the category toast comes last and the
        // activity stays open.
        activity.findViewById(R.id.repairOrderButton).performClick();
        assertEquals(activity.getString(R.string.set_cat), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }
}
