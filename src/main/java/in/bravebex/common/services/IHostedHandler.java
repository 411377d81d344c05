package in.bravebex.common.services;

/**
 * A hosted handler of events by a specified host.
 */
public interface IHostedHandler {
    /**
     * Whether the host registers this handler as a sticky subscriber.
     *
     * @return subscription is sticky.
     */
    boolean isSticky();
}
