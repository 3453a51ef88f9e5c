/*
 * Holds one player's use of one IP address. The UUID, IP and first-seen time are fixed, while
 * seen() refreshes the name, the last-seen time and the login count together.
 */
package it.bad0320.badbans;

import java.util.UUID;

public final class IpRecord {
    private final UUID uuid;
    private String name;
    private final String ip;
    private final long firstSeen;
    private long lastSeen;
    private int logins;

    public IpRecord(UUID uuid, String name, String ip, long firstSeen, long lastSeen, int logins) {
        this.uuid = uuid;
        this.name = name;
        this.ip = ip;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
        this.logins = logins;
    }

    public UUID uuid() { return uuid; }
    public String name() { return name; }
    public String ip() { return ip; }
    public long firstSeen() { return firstSeen; }
    public long lastSeen() { return lastSeen; }
    public int logins() { return logins; }

    /**
     * Records a new login. It stores the current name and the time given and adds one to logins,
     * so a record with 3 logins at time 100 becomes 4 logins at the new time.
     */
    public void seen(String currentName, long now) {
        this.name = currentName;
        this.lastSeen = now;
        this.logins++;
    }
}
