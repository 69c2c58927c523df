/*
 * Predicate that matches an ActionEntry whose action is the same VoidAction instance, compared by
 * reference rather than by equals.
 */
package app;

import java.util.function.Predicate;

public final class StateMatcher implements Predicate {
    public final VoidAction action;

    public StateMatcher(VoidAction voidAction) {
        this.action = voidAction;
    }

    @Override
    public final boolean test(Object obj) {
        return ((ActionEntry) obj).action == this.action;
    }
}
