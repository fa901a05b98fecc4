package app.components;

import com.google.firebase.components.ComponentRegistrar;

import f5.e_2;
import f5.j_2;

import java.util.ArrayList;
import java.util.List;

public class ComponentProcessor implements j_2 {
    @Override
    public List<f5.c_2<?>> a(ComponentRegistrar registrar) {
        final List<f5.c_2<?>> result = new ArrayList<>();

        for (f5.c_2<?> component : registrar.getComponents()) {
            final String name = component.i();
            // Only components whose i() is non-null are wrapped; all others are added unchanged.
            if (name != null) {
                // Captured so the lambda refers to the unwrapped component even after component is
                // reassigned.
                final f5.c_2<?> original = component;
                component = original.r(
                        (e_2 container) -> {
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
