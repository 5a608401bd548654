package d3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import model.Catalogue;
import model.Product;
import model.ProductModel;
import model.ShoppingListItems;
import o4.ExtraMap;

// A plain Application: these tests need a context, not the app's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelsTest {

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void shoppingListProductsBecomeItemsOfMaps() {
        ShoppingList list = new ShoppingList(map("id", 7, "name", "Courses",
                "list_products", new Object[]{map("name", "Lait")}));
        assertEquals("7", list.getId());
        assertEquals("Courses", list.getLabel());
        ShoppingListItems items = (ShoppingListItems) list.get("list_products");
        assertEquals("Lait", ((ExtraMap) items.get(0)).getString("name"));
        assertNull(new ShoppingList(map()).get("list_products"));
    }

    @Test
    public void idListsLeaveOutEntriesWithoutId() {
        RetailFilter catalogues = new RetailFilter();
        catalogues.add(new Catalogue(map("id", 3)));
        catalogues.add(new Catalogue(map()));
        assertEquals(Collections.singletonList(3), catalogues.getIds());
        CategoryResponse categories = new CategoryResponse();
        categories.add(new Category(map("id", 1)));
        categories.add(new Category(map("id", 2)));
        assertEquals(Arrays.asList(1, 2), categories.getIds());
    }

    @Test
    public void sessionDropsTheAccountIdWhenNoneIsGiven() {
        Session session = new Session();
        session.setAccountId("a1");
        assertEquals("a1", session.get("account_id"));
        session.setAccountId(null);
        assertFalse(session.containsKey("account_id"));
    }

    @Test
    public void categoryLabelAndRetailDefaults() {
        Category category = new Category(map("name", " EPICERIE "));
        category.buildLabel();
        assertEquals("Epicerie", category.getName());
        assertEquals("", new Category(map()).getName());
        assertEquals(-1, new Retail(map()).getId());
    }

    @Test
    public void productPicturesAndTrackingName() {
        Product product = new Product(map("name", "Lait  Entier", "pictures", new Object[]{"u1"}));
        assertEquals(1, product.getPictures().length);
        assertEquals("lait-entier", product.getTrackingName());
        assertNull(new Product(map()).getPictures());
        assertEquals("", new Product(map()).getName());
    }

    @Test
    public void offerListsTextsAndProduct() {
        ProductModel offer = new ProductModel(map("categories", new Object[]{"Frais", "EPICERIE"},
                "vsas", Arrays.asList("v1"), "crossed_price", "3,00", "name", "Yaourt"));
        assertEquals(Arrays.asList("frais", "epicerie"), offer.getCategories());
        assertEquals(Arrays.asList("v1"), offer.getVsas());
        assertTrue(offer.getPictures().isEmpty());
        assertEquals("", offer.getPriceLabel());
        assertEquals("", offer.getPrimaryColor());
        Spanned crossed = (Spanned) offer.getCrossedPrice();
        assertEquals(1, crossed.getSpans(0, crossed.length(), StrikethroughSpan.class).length);
        assertEquals("Yaourt", offer.getProduct().getName());
    }
}
