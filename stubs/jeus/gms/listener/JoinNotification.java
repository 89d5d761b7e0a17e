/* Stand-in for the JEUS group membership join event: a member entered the group. */
package jeus.gms.listener;

public class JoinNotification {
    private final String memberToken;
    private final boolean rejoined;

    public JoinNotification(String memberToken, boolean rejoined) {
        this.memberToken = memberToken;
        this.rejoined = rejoined;
    }

    public String getMemberToken() {
        return memberToken;
    }

    /** true if this member had been a member before, earlier in this process's lifetime */
    public boolean isRejoined() {
        return rejoined;
    }

    public String toString() {
        return "JoinNotification[" + memberToken + (rejoined ? ", rejoined]" : "]");
    }
}
