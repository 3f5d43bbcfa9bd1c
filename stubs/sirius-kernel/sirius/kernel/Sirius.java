// Stand-in for the sirius.kernel framework's start and stop: builds the config, creates the
// @Register parts of the program's classpath root and fills their @Part and @ConfigValue fields.
package sirius.kernel;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import sirius.kernel.di.GlobalContext;
import sirius.kernel.di.std.ConfigValue;
import sirius.kernel.di.std.Part;
import sirius.kernel.di.std.Register;
import sirius.kernel.settings.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

public class Sirius {

    private static final Map<Class<?>, List<Object>> parts = new HashMap<>();
    private static Settings settings;

    public static void start(Setup setup) throws Exception {
        Config defaults = ConfigFactory.parseResources(setup.getClassLoader(), "application.conf");
        Config production = ConfigFactory.parseFile(new File(System.getProperty("sirius_prod_conf")));
        Config config = setup.applyEnvironment(production.withFallback(defaults)).resolve();
        settings = new Settings(config);

        List<Class<?>> classes = classesBeside(setup);
        register(new GlobalContext(parts), GlobalContext.class);
        List<Object> created = new ArrayList<>();
        for (Class<?> type : classes) {
            Register registration = type.getAnnotation(Register.class);
            if (registration != null) {
                Object part = type.getDeclaredConstructor().newInstance();
                created.add(part);
                register(part, registration.classes());
            }
        }
        for (Object part : created) {
            for (Class<?> type = part.getClass(); type != null; type = type.getSuperclass()) {
                inject(type, part, config);
            }
        }
        for (Class<?> type : classes) {
            inject(type, null, config);
        }
    }

    /**
     * This only forgets the parts and settings and calls no stop hook on any part, unlike
     * sirius.kernel, whose stop also shuts its parts down.
     */
    public static void stop() {
        parts.clear();
        settings = null;
    }

    public static Settings getSettings() {
        return settings;
    }

    private static void register(Object part, Class<?>... types) {
        for (Class<?> type : types) {
            parts.computeIfAbsent(type, key -> new ArrayList<>()).add(part);
        }
    }

    /**
     * Fills the annotated instance fields of target, or the static ones of type when target is null;
     * a field whose part or config key is missing stays as it is.
     */
    private static void inject(Class<?> type, Object target, Config config) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) != (target == null)) {
                continue;
            }
            Object value = null;
            if (field.isAnnotationPresent(Part.class) && parts.containsKey(field.getType())) {
                value = parts.get(field.getType()).get(0);
            }
            ConfigValue key = field.getAnnotation(ConfigValue.class);
            if (key != null && config.hasPath(key.value())) {
                // The value is always read as a String, so setting a field of another type fails
                // here; sirius.kernel converts it to the field's type, such as int, boolean or
                // Duration.
                value = config.getString(key.value());
            }
            if (value != null) {
                field.setAccessible(true);
                field.set(target, value);
            }
        }
    }

    /**
     * Every class in the folder or jar that holds the setup's class.
     */
    private static List<Class<?>> classesBeside(Setup setup) throws Exception {
        Path root = Path.of(setup.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> names;
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                names = files.map(file -> root.relativize(file).toString().replace(File.separatorChar, '/'))
                             .collect(Collectors.toList());
            }
        } else {
            try (JarFile jar = new JarFile(root.toFile())) {
                names = jar.stream().map(ZipEntry::getName).collect(Collectors.toList());
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class")) {
                String className = name.substring(0, name.length() - 6).replace('/', '.');
                classes.add(Class.forName(className, false, setup.getClassLoader()));
            }
        }
        return classes;
    }
}
