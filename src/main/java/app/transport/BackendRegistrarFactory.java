/*
 * Component factory that returns, unchanged, the result of TransportRegistrar.b called with the
 * container it receives.
 */
package app.transport;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.datatransport.TransportRegistrar;

public final class BackendRegistrarFactory implements ComponentFactory {

    @Override
    public final Object create(ComponentContainer componentContainer) {
        return TransportRegistrar.b(componentContainer);
    }
}
