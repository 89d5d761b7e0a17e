/* Stand-in for the JEUS group membership failure event: a member vanished without leaving. */
package jeus.gms.listener;

public class FailureNotification {
    private final String memberToken;

    public FailureNotification(String memberToken) {
        this.memberToken = memberToken;
    }

    public String getMemberToken() {
        return memberToken;
    }

    public String toString() {
        return "FailureNotification[" + memberToken + "]";
    }
}
