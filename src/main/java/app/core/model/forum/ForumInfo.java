/*
 * Feature flags that ForumAccount reads to enable forum screens.
 */
package app.core.model.forum;

public class ForumInfo {
    public boolean signUp;
    public boolean messages;
    public boolean conversations;
    public boolean people;
    public boolean statistics;
    public boolean guestSearch;
}
