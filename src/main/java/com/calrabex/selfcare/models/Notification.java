package com.calrabex.selfcare.models;

/**
 * A notification kept in the local database (utils.DatabaseUtil). The server id is 0 for
 * notifications that exist only on the device. Two notifications are equal when their local ids
 * are.
 */
public class Notification {

    private final int id;
    private final int serverId;
    private final String key;
    private final String title;
    private final String description;
    private final long createdAt;
    private final int seen;

    public Notification(int id, int serverId, String key, String title, String description,
                        long createdAt, int seen) {
        this.id = id;
        this.serverId = serverId;
        this.key = key;
        this.title = title;
        this.description = description;
        this.createdAt = createdAt;
        this.seen = seen;
    }

    public int getId() {
        return id;
    }

    public int getServerId() {
        return serverId;
    }

    /**
     * The category key, see NotificationGroups.findCategoryByKey.
     */
    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Epoch millis.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * 0 while unseen, 1 once seen.
     */
    public int getSeen() {
        return seen;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Notification && ((Notification) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
