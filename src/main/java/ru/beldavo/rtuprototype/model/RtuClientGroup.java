/*
 * Plain record for a contact group, holding its local row id, title, account type and server guid,
 * with a linear lookup by row id. Fields start as empty strings, except accountType, which starts
 * null.
 */
package ru.beldavo.rtuprototype.model;

import java.util.List;

public class RtuClientGroup {
    public String rawId = "";
    public String title = "";
    public String accountType;
    public String guid = "";

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ ");
        builder.append("rawId = " + rawId);
        builder.append(", ");
        builder.append("account = " + accountType);
        builder.append(", ");
        builder.append("title = " + title);
        builder.append(", ");
        builder.append("guid = " + guid);
        builder.append(" }");
        return builder.toString();
    }

    /**
     * Exact match on rawId; the first matching group is returned, or null if none matches or the
     * list is empty.
     */
    public static RtuClientGroup findGroupByRowId( List<RtuClientGroup> groups, String rowId) {
        RtuClientGroup foundGroup = null;
        for (RtuClientGroup g : groups) {
            if (g.rawId.equals(rowId)) {
                foundGroup = g;
                break;
            }

        }
        return foundGroup;
    }
}
