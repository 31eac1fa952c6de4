/*
 * Name, id and avatar link of the signed-in forum user.
 */
package app.core.model.forum;

public class ForumUser {
    public String userName;
    public String userId;
    public String avatarUrl;
}
