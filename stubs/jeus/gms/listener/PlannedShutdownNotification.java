/* Stand-in for the JEUS group membership planned shutdown event: a member left the group cleanly. */
package jeus.gms.listener;

public class PlannedShutdownNotification {
    private final String memberToken;

    public PlannedShutdownNotification(String memberToken) {
        this.memberToken = memberToken;
    }

    public String getMemberToken() {
        return memberToken;
    }

    public String toString() {
        return "PlannedShutdownNotification[" + memberToken + "]";
    }
}
