package in.bravebex.common.framework;

/**
 * A callback that takes and returns nothing.
 */
public interface IEmptyAction {
    void execute();
}
