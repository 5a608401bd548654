/*
 * Tests FormValidator's postal codes, complete dates and adulthood. Birth dates for the adulthood
 * checks are built from today's date, so they hold on whatever day the test runs.
 */
package z2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormValidatorTest {

    /**
     * Today moved back by whole years, then forward by days, as dd/MM/yyyy text; for example,
     * yearsAgo(18, 1) is the day after today's date 18 years back.
     */
    private static String yearsAgo(int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(c.getTime());
    }

    @Test
    public void postalCodeIsFourOrFiveDigitsAndFrenchOnesGetTheirZero() {
        assertTrue(FormValidator.isValidPostalCode("75001"));
        assertTrue(FormValidator.isValidPostalCode("6000"));
        // Three digits or a letter fail, while four or five digits pass.
        assertFalse(FormValidator.isValidPostalCode("750"));
        assertFalse(FormValidator.isValidPostalCode("7500A"));
        // Only for France is a four-digit code padded with a leading zero: "6000" becomes "06000".
        assertEquals("06000", FormValidator.correctPostalCode("France", "6000"));
        assertEquals("1000", FormValidator.correctPostalCode("Belgique", "1000"));
        assertEquals("75001", FormValidator.correctPostalCode("France", "75001"));
    }

    @Test
    public void completeDateIsAWholeRealDate() {
        assertTrue(FormValidator.isCompleteDate("01/02/1990"));
        // A three-digit year fails, and so does a day the month lacks.
        assertFalse(FormValidator.isCompleteDate("01/02/199"));
        assertFalse(FormValidator.isCompleteDate("31/02/1990"));
    }

    @Test
    public void adultFromTheEighteenthBirthday() {
        // Someone born 18 years ago today is already an adult.
        assertTrue(FormValidator.isAdult(yearsAgo(18, 0)));
        // On a 28 February the day after may be a 29 February, whose 18 years end on the 28th: take 1 March.
        String dayAfter = yearsAgo(18, 1);
        assertFalse(FormValidator.isAdult(dayAfter.startsWith("29/02") ? yearsAgo(18, 2) : dayAfter));
        // Text that is not a date gives false rather than an exception.
        assertFalse(FormValidator.isAdult("pas une date"));
    }
}
