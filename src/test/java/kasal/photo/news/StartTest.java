/*
 * Checks that a plain launch puts module 1's article list in the content area with the toolbar
 * titled News, after waiting until the fragment has loaded its module.
 */
package kasal.photo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.feed.list.FeedArticleListFragment;

public class StartTest extends AppTest {
    @Test
    public void launchShowsFirstModuleList() {
        launch();
        assertTrue(content() instanceof FeedArticleListFragment);
        FeedArticleListFragment list = (FeedArticleListFragment) content();
        waitFor(() -> list.module != null);
        assertEquals(Long.valueOf(1), list.moduleId);
        assertEquals("News", controller.get().getSupportActionBar().getTitle().toString());
    }
}
