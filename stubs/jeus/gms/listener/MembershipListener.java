/* Stand-in for the JEUS group membership listener: told when a member joins, leaves cleanly or fails. */
package jeus.gms.listener;

public interface MembershipListener {
    void processJoin(JoinNotification notification);

    void processPlannedShutdown(PlannedShutdownNotification notification);

    void processFailure(FailureNotification notification);
}
