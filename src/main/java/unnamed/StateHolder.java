/*
 * Creates one StateData in the class's static initializer and keeps it in a private static field.
 */
package unnamed;

public final class StateHolder
{
    private static StateData state;

    static
    {
        StateHolder.state = new StateData();
    }

    // 仅读取静态字段，确保类已初始化
    public static void refresh()
    {
        final StateData s = StateHolder.state;
    }
}
