/*
 * Rewraps the components a registrar provides. A component whose i() value is non-null is replaced
 * by the result of r(...), given a factory that calls the original h().a(container) between
 * TraceSection.begin(name) and TraceSection.end(). Other components pass through unchanged. The
 * result keeps the registrar's order and count.
 */
package app.components;

import com.google.firebase.components.ComponentRegistrar;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

public class ComponentProcessor implements ComponentRegistrar {
    @Override
    public List<com.google.firebase.components.Component<?>> a(ComponentRegistrar registrar) {
        final List<com.google.firebase.components.Component<?>> result = new ArrayList<>();

        for (com.google.firebase.components.Component<?> component : registrar.getComponents()) {
            final String name = component.i();
            if (name != null) {
                // The loop variable is reassigned below, so the lambda captures original to call
                // the unwrapped component rather than its own wrapper.
                final com.google.firebase.components.Component<?> original = component;
                component = original.r(
                        (ComponentContainer container) -> {
                            try {
                                TraceSection.begin(name);
                                return original.h().a(container);
                            } finally {
                                TraceSection.end();
                            }
                        });
            }
            // Add the component to the result list
            result.add(component);
        }
        return result;
    }
}
