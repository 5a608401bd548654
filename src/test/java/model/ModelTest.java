package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A plain Application: these tests need a context, not the app's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelTest {

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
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
