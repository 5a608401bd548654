package d3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import model.RemoteCard;

// A plain Application: these tests need a context, not the app's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountTest {

    private static Account account(Object... pairs) {
        Account account = new Account();
        for (int i = 0; i < pairs.length; i += 2) {
            account.put((String) pairs[i], pairs[i + 1]);
        }
        return account;
    }

    @Test
    public void aCardNeedsANonEmptyNumberAndIsReadBackAsRemoteCard() {
        assertFalse(account("card_number", "").hasRemoteCard());
        assertNull(account().getCardNumber());
        assertEquals("", account("card_number", "").getCardNumber());
        Account withCard = account("card_number", "8939");
        assertTrue(withCard.hasRemoteCard());
        assertNull(withCard.getCard());
        RemoteCard card = new RemoteCard(withCard);
        withCard.setRemoteCard(card);
        assertSame(card, withCard.getCard());
        // a card received as a plain map
        Account received = account("card", new HashMap<>(Collections.singletonMap("card_number", "1")));
        assertEquals("1", received.getCard().getCardNumber());
    }

    @Test
    public void bonusIsShownInEurosAndBalanceDefaultsToZero() {
        assertNull(account().getBonus());
        assertEquals("", account().getBonusText().toString());
        assertEquals("12,50 €", account("bonus", 12.5).getBonusText().toString());
        assertEquals("3,00 €", account("bonus", "3").getBonusText().toString());
        assertEquals("0", account().getBalance());
        assertEquals("4.5", account("balance", 4.5).getBalance());
    }

    @Test
    public void childrenChangesStayOnTheirOwnCopy() {
        Account account = new Account();
        assertTrue(account.hasChildrenInfo());
        assertEquals(0, account.getChildCount());
        account.addChild(new Baby());
        account.addChild(new Baby());
        Account copy = new Account(account);
        Baby baby = new Baby();
        baby.setName("Léa");
        copy.updateChild(1, baby);
        copy.removeLastChild();
        assertEquals(2, account.getChildCount());
        assertNull(new Baby((Baby) account.getChildren()[1]).getName());
        assertEquals(1, copy.getChildCount());
        copy.clearChildren();
        assertEquals(0, copy.getChildCount());
    }

    @Test
    public void childrenInfoIsCompleteOnlyWithGenderNameAndBirthday() {
        Account account = new Account();
        Baby baby = new Baby();
        baby.setMale(false);
        baby.setName("Léa");
        account.addChild(baby);
        assertFalse(account.hasChildrenInfo());
        baby.setBirthday("01/02/2020");
        account.updateChild(0, baby);
        assertTrue(account.hasChildrenInfo());
    }

    @Test
    public void identityAndNamesHaveTheirDefaults() {
        assertEquals("a@b.fr", account("email", "a@b.fr").getIdentifier());
        assertEquals("id", account("email", "a@b.fr", "identifier", "id").getIdentifier());
        assertEquals("", account().getFirstName());
        assertEquals("", account().getLastName());
        assertEquals("Mme", account("civility", "mme").getCivility(RuntimeEnvironment.getApplication()));
        assertEquals("", account().getCivility(RuntimeEnvironment.getApplication()));
    }
}
