/*
 * Declares a callback that acts on a view with an argument object, plus empty abstract subclasses
 * of that argument base; they hold no fields or methods, so they differ only by type.
 */
package compat.accessibility;

import android.view.View;

public interface ActionPerformer
{
    /**
     * Argument types are the nested ActionSpanBase subclasses below.
     */
    boolean perform(final View view, final ActionSpanBase arguments);
    
    abstract class ActionSpanBase
    {
    }

    abstract static class ActionSpanD extends ActionSpanBase
    {
    }

    abstract static class ActionSpanF extends ActionSpanBase
    {
    }

    abstract static class ActionSpanE extends ActionSpanBase
    {
    }
    
    abstract static class ActionSpanH extends ActionSpanBase
    {
    }

    abstract static class ActionSpanG extends ActionSpanBase
    {
    }

    abstract static class ActionSpanC extends ActionSpanBase
    {
    }

    abstract static class ActionSpanB extends ActionSpanBase
    {
    }
}
