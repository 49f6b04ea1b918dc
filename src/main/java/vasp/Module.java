/*
 * Lifecycle contract for components that can be reloaded in place and destroyed.
 */
package vasp;

public interface Module {
    public void reload();

    public void destroy();
}
