/*
 * Runs a ContentFragment page stack inside a Robolectric FragmentActivity. One page is pushed
 * before the fragment is attached and one after. The test then checks tag order, the current page
 * and visibility, pops back to the root and clears the stack.
 */
package fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.magasinsu.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentFragmentTest {

    /**
     * A minimal Page that inflates R.layout.c_section and binds nothing, so the test exercises
     * only the stack's own handling of pages.
     */
    public static class RootPage extends Page {
        @Override
        protected int getLayout() {
            return R.layout.c_section;
        }

        @Override
        protected void bind(View view) {
        }
    }

    /**
     * A class of its own, so its tag differs from RootPage's; the expected tags are the simple
     * class names.
     */
    public static class TopPage extends RootPage {
    }

    @Test
    public void stackShowsTopPageAndPopsBackToRoot() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContentFragment stack = new ContentFragment();
        RootPage root = new RootPage();
        TopPage top = new TopPage();
        // Pushed while the fragment is still detached, so the test also covers a page queued
        // before attachment.
        stack.push(root);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, stack).commitNow();
        stack.push(top);
        // Robolectric's paused main looper runs posted work only when idled, so anything the push
        // posted finishes before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("TopPage", "RootPage"), stack.getPageTags());
        assertSame(top, stack.getCurrentPage());
        assertTrue(stack.containsPage("RootPage"));
        assertTrue(root.isHidden());
        assertFalse(top.isHidden());

        // Popping removes the top page and shows the root again; with only the root left, goBack
        // reports false.
        assertTrue(stack.goBack());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(root, stack.getCurrentPage());
        assertFalse(top.isAdded());
        assertFalse(root.isHidden());
        assertFalse(stack.goBack());

        stack.clearStack();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stack.getCurrentPage());
        assertTrue(stack.getPageTags().isEmpty());
        assertFalse(root.isAdded());
    }
}
