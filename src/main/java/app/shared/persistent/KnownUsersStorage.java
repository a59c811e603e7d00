/*
 * Keeps encrypted groups of user names that belong together. addUser merges a new group into the
 * first stored group that shares any name with it, or appends it when none does. createItem
 * rebuilds groups from stored fields, and splitItem flattens them back to name lists.
 */
package app.shared.persistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import text.CoreUtils;

public class KnownUsersStorage extends EncryptedStorage<KnownUsersStorage.UserGroup> {

    public KnownUsersStorage() {
        super("");
    }

    public void addUser(UserGroup user) {
        UserGroup existingUser = findMatchingUser(user);
        if (existingUser == null) {
            getItems().add(user);
        } else {
            UserGroup.merge(existingUser, user);
        }
    }

    @Override
    public UserGroup createItem(List<String> fields) {
        return new UserGroup(fields);
    }

    @Override
    public List splitItem(UserGroup item) {
        return getUserList(item);
    }

    @Override
    public String encryptKey(String key) {
        return "KnownUsersStorage";
    }

    public List getUserList(UserGroup item) {
        return new ArrayList(item.getUsers());
    }

    /**
     * Scans the other group's names in order and, for each one, the stored groups in order, so the
     * first of its names that matches decides. Example: with [a,b] and [c] stored, adding [c,a]
     * matches [c] and yields [c,a], while a also stays in [a,b].
     */
    public UserGroup findMatchingUser(UserGroup otherUser) {
        List<UserGroup> users = getItems();
        for (String otherUserName : (Collection<String>) otherUser.getUsers()) {
            for (UserGroup user : users) {
                if (user.containsUser(otherUserName)) {
                    return user;
                }
            }
        }
        return null;
    }

    public static class UserGroup {

        public final List users = new ArrayList();

        /**
         * Unlike addKnownUser, this constructor adds the name without the empty or duplicate
         * check.
         */
        public UserGroup(String userName) {
            users.add(userName);
        }

        public UserGroup(List<String> users) {
            for (String un : users) {
                addKnownUser(un);
            }
        }

        public boolean containsUser(String other) {
            return CoreUtils.isNotEmpty(other) && users.contains(other);
        }

        public static void merge(UserGroup base, UserGroup other) {
            base.addAll(other);
        }

        public void addKnownUser(String newUserName) {
            // Skips empty names and names already present, so a group built this way holds each
            // name once.
            if (!CoreUtils.isNotEmpty(newUserName) || users.contains(newUserName)) {
                return;
            }
            users.add(newUserName);
        }

        public final void addAll(UserGroup other) {
            for (String un : (Collection<String>) other.getUsers()) {
                addKnownUser(un);
            }
        }

        public Collection getUsers() {
            return users;
        }

        @Override
        public String toString() {
            return users.toString();
        }
    }
}
