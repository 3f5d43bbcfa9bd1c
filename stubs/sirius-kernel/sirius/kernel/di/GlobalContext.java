// Stand-in for the sirius.kernel part registry: finds a registered part by type and name.
package sirius.kernel.di;

import sirius.kernel.di.std.Named;

import java.util.List;
import java.util.Map;

public class GlobalContext {

    private final Map<Class<?>, List<Object>> parts;

    public GlobalContext(Map<Class<?>, List<Object>> parts) {
        this.parts = parts;
    }

    public <P> P getPart(String name, Class<P> type) {
        for (Object part : parts.getOrDefault(type, List.of())) {
            if (part instanceof Named && name.equals(((Named) part).getName())) {
                return type.cast(part);
            }
        }
        return null;
    }
}
