/*
 * Registers three providers in a fixed order with runTogether off: PriorityProvider(2), then
 * DefaultProvider, then PriorityProvider(1).
 */
package app;

public final class DefaultProviderList extends ProviderRegistry {

    public DefaultProviderList() {
        runTogether = false;
        addProvider(new PriorityProvider(2));
        addProvider(new DefaultProvider());
        addProvider(new PriorityProvider(1));
    }
}
