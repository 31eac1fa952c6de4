/*
 * Holds one module's forum state and answers which features the UI may offer.
 */
package app.core.model.forum;

public class ForumAccount {
    public long moduleId;
    public ForumInfo forumInfo;
    public ForumUser user;

    /**
     * Signed in means a user object is present.
     */
    public boolean isSignedIn() {
        return user != null;
    }

    /**
     * Each feature check returns false while forumInfo is null, so nothing is offered before it is
     * set.
     */
    public boolean isGuestSearchAllowed() {
        return forumInfo != null && forumInfo.guestSearch;
    }

    public boolean isSignUpEnabled() {
        return forumInfo != null && forumInfo.signUp;
    }

    public boolean isMessageEnabled() {
        return forumInfo != null && forumInfo.messages;
    }

    public boolean isConversationEnabled() {
        return forumInfo != null && forumInfo.conversations;
    }

    public boolean isPeopleEnabled() {
        return forumInfo != null && forumInfo.people;
    }

    public boolean isStatisticsEnabled() {
        return forumInfo != null && forumInfo.statistics;
    }
}
