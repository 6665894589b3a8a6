/*
 * Checks the main screen: without a logged-in user it hands over to LoginActivity and finishes,
 * and with one its buttons open ads, repair and the orders of the picked city.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends BackendTest {

    @Test
    public void withoutUserLeadsToLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen both starts login and finishes itself, so back doesn't return to it.
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withUserOpensAdsRepairAndOrdersOfPickedCity() throws Exception {
        signUpUser("Иван");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.mainAdsButton).performClick();
        assertEquals(AdsCategoryPickerActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.mainRepairButton).performClick();
        assertEquals(RepairActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        ((Spinner) activity.findViewById(R.id.citySpinner)).setSelection(3);
        activity.findViewById(R.id.mainOrdersButton).performClick();
        Intent orders = nextStarted(activity);
        assertEquals(OrdersActivity.class.getName(), orders.getComponent().getClassName());
        // City spinner position 3 is passed through unchanged as the cityId extra; the default of
        // -1 makes a missing extra fail the check.
        assertEquals(3, orders.getIntExtra("cityId", -1));
    }
}
