/*
 * Fixes AppUtils' input rules with sample values: e-mail shape, password strength, French phone
 * and mobile formats, strict day/month/year parsing and card-number grouping.
 */
package z2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A plain Application: these rules need no app start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppUtilsTest {

    @Test
    public void emailNeedsAnAddressForm() {
        assertTrue(AppUtils.isValidEmail("marie.dupont@exemple.fr"));
        // A missing domain or a blank in the local part is refused, and null gives false rather
        // than an exception.
        assertFalse(AppUtils.isValidEmail("marie.dupont@"));
        assertFalse(AppUtils.isValidEmail("marie dupont@exemple.fr"));
        assertFalse(AppUtils.isValidEmail(null));
    }

    @Test
    public void passwordNeedsEightCharsUpperLowerAndDigit() {
        // The first value passes; each of the others breaks one rule: seven characters, no upper
        // case, no lower case, no digit.
        assertTrue(AppUtils.isValidPassword("Abcdefg1"));
        assertFalse(AppUtils.isValidPassword("Abcdef1"));
        assertFalse(AppUtils.isValidPassword("abcdefg1"));
        assertFalse(AppUtils.isValidPassword("ABCDEFG1"));
        assertFalse(AppUtils.isValidPassword("Abcdefgh"));
    }

    @Test
    public void phoneAndMobileFollowTheFrenchFormats() {
        // Blanks, dots and the +33 prefix are allowed; "0123" is too short, and a number starting
        // 01 is not a mobile.
        assertTrue(AppUtils.isValidPhone("01 23 45 67 89"));
        assertTrue(AppUtils.isValidPhone("+33123456789"));
        assertFalse(AppUtils.isValidPhone("0123"));
        assertTrue(AppUtils.isValidMobile("06.12.34.56.78"));
        assertTrue(AppUtils.isValidMobile("+33712345678"));
        assertFalse(AppUtils.isValidMobile("0123456789"));
    }

    @Test
    public void datesAreStrictDayMonthYear() {
        // A real leap day parses and formats back unchanged. A non-leap 29 February, a two-digit
        // year and trailing text all give null.
        assertEquals("29/02/2024", AppUtils.formatDate(AppUtils.parseDate("29/02/2024"), "dd/MM/yyyy"));
        assertNull(AppUtils.parseDate("29/02/2023"));
        assertNull(AppUtils.parseDate("01/02/19"));
        assertNull(AppUtils.parseDate("01/02/1990x"));
    }

    @Test
    public void cardNumberIsShownInGroupsOfFour() {
        // Fourteen digits form three groups of four and one of two.
        assertEquals("8939 1234 5678 90", AppUtils.formatCardNumber("89391234567890").toString());
    }
}
