package com.daltetra.dip.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import com.daltetra.dip.utils.polyjson.PolyClassMetadata;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.EntityTemplate;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializer;
import com.google.gson.Strictness;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Central JSON (Gson) configuration and helpers.
 * <ul>
 * <li>Adapters registered with {@link #registerAdapter} apply to every helper, including after a
 * late registration.</li>
 * <li>{@link PolyJSON} hierarchies are written with their type tag and read back as the class
 * mapped to the tag.</li>
 * <li>NaN / infinite numbers: json, pretty, gson() and the HTTP entities follow the JSON spec and
 * throw IllegalArgumentException; jsonNoNaN and jsonWithNoNaNAndNull write them as null; the log,
 * sample, copy and file helpers write them as NaN / Infinity literals (which parse reads back).</li>
 * <li>The "AsFile" helpers and prettyToFile skip {@link FileTransient} fields.</li>
 * </ul>
 * Null fields are omitted except by jsonWithNoNaNAndNull (and deepCopy, which keeps them null).
 */
public class JSON {
    /** Bidirectional Gson adapter, see {@link #registerAdapter} */
    public interface Adapter<T> extends JsonSerializer<T>, JsonDeserializer<T> {
    }

    /** Field not written by the "AsFile" helpers and prettyToFile */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface FileTransient {
    }

    // Flags of the Gson flavours
    private static final int PRETTY = 1, SPECIAL_FLOATS = 2, NULLS = 4, RAW_HTML = 8, SKIP_FILE_TRANSIENT = 16;
    /**
     * Each flag combination is an index into gsons. All flags together sum to 31, hence 32 slots.
     */
    private static final int WIRE = 0;
    /**
     * Keeps NaN / Infinity as literals and leaves HTML characters unescaped, so log lines stay
     * readable.
     */
    private static final int LOG = SPECIAL_FLOATS | RAW_HTML;
    private static final int FILE = PRETTY | SPECIAL_FLOATS | RAW_HTML | SKIP_FILE_TRANSIENT;
    /**
     * Nulls and non-finite numbers must survive the deepCopy round trip.
     */
    private static final int COPY = SPECIAL_FLOATS | NULLS;

    /**
     * Read and written only under the JSON.class lock. Registering a class again replaces its
     * adapter.
     */
    private static final Map<Class<?>, Object> adapters = new LinkedHashMap<>();
    /**
     * Replaced as a whole on each registration, so a Gson built without the new adapter is never
     * served again. Volatile so that lock-free readers see the new array.
     */
    private static volatile AtomicReferenceArray<Gson> gsons = new AtomicReferenceArray<>(32);
    private static final Map<Class<?>, PolyClassMetadata> polyMetas = new ConcurrentHashMap<>();

    /* ------------------------------- Configuration ------------------------------- */

    /**
     * Registers a Gson adapter (JSON.Adapter, JsonSerializer, JsonDeserializer, TypeAdapter or
     * InstanceCreator) for a class, for all the helpers of this class. Serializer / deserializer
     * adapters also apply to the parameterized forms of the class.
     */
    public static <T> void registerAdapter(Class<T> clazz, Object adapter) {
        // Invalid adapters are rejected here, not when the next Gson is built.
        if (!(adapter instanceof JsonSerializer || adapter instanceof JsonDeserializer
                || adapter instanceof TypeAdapter || adapter instanceof InstanceCreator)) {
            throw new IllegalArgumentException("Not a Gson adapter: " + adapter);
        }
        synchronized (JSON.class) {
            adapters.put(clazz, adapter);
            // Every flavour is rebuilt lazily, on its next use, with the new adapter.
            gsons = new AtomicReferenceArray<>(32);
        }
    }

    /** The Gson used for the wire format (strict about NaN) */
    public static Gson gson() {
        return gson(WIRE);
    }

    /**
     * The PolyJSON metadata of a class annotated with {@link PolyJSON} or of a subclass of one
     * (the same instance for a whole hierarchy), null otherwise.
     */
    public static PolyClassMetadata getPolyJsonMeta(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(PolyJSON.class)) {
                // Keyed by the annotated class, so every subclass of a hierarchy shares one
                // metadata instance.
                return polyMetas.computeIfAbsent(c, PolyClassMetadata::new);
            }
        }
        return null;
    }

    private static Gson gson(int flags) {
        // The volatile field is read once; the lock is only taken when the flavour is not built
        // yet.
        AtomicReferenceArray<Gson> cache = gsons;
        Gson g = cache.get(flags);
        if (g == null) {
            synchronized (JSON.class) {
                // Re-read under the lock: a registration may have replaced the array since. The
                // new Gson must go into the current one.
                cache = gsons;
                g = cache.get(flags);
                if (g == null) {
                    g = build(flags);
                    // Set through the AtomicReferenceArray, which publishes the Gson to readers
                    // that do not take the lock.
                    cache.set(flags, g);
                }
            }
        }
        return g;
    }

    private static Gson build(int flags) {
        GsonBuilder b = new GsonBuilder();
        if ((flags & PRETTY) != 0) b.setPrettyPrinting();
        if ((flags & SPECIAL_FLOATS) != 0) b.serializeSpecialFloatingPointValues();
        if ((flags & NULLS) != 0) b.serializeNulls();
        if ((flags & RAW_HTML) != 0) b.disableHtmlEscaping();
        if ((flags & SKIP_FILE_TRANSIENT) != 0) {
            b.addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getAnnotation(FileTransient.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            });
        }
        for (Map.Entry<Class<?>, Object> e : adapters.entrySet()) {
            b.registerTypeAdapter(e.getKey(), e.getValue());
        }
        // Registered last so that it comes first: the subclass delegates then still see the
        // registered adapters
        b.registerTypeAdapterFactory(new PolyJSONAdapterFactory());
        return b.create();
    }

    /* ------------------------------- Writing ------------------------------- */

    public static String json(Object o) {
        return gson(WIRE).toJson(o);
    }

    public static void json(Object o, Writer w) throws IOException {
        write(gson(WIRE), o, w);
    }

    /** Writes UTF-8 JSON to the stream, which is flushed but not closed */
    public static void json(Object o, OutputStream os) throws IOException {
        Writer w = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        write(gson(WIRE), o, w);
        // Flushes the buffer into os. The writer is not closed, so that os stays open.
        w.flush();
    }

    /** Compact JSON where NaN and infinite numbers are written as null (so omitted in objects) */
    public static void jsonNoNaN(Object o, Writer w) throws IOException {
        // SPECIAL_FLOATS stops Gson from rejecting non-finite values before they reach
        // NoNaNJsonWriter, which writes them as null.
        writeNoNaN(gson(SPECIAL_FLOATS), o, w);
    }

    /** Compact JSON with null fields kept, and NaN and infinite numbers written as null */
    public static void jsonWithNoNaNAndNull(Object o, Writer w) throws IOException {
        writeNoNaN(gson(SPECIAL_FLOATS | NULLS), o, w);
    }

    public static String pretty(Object o) {
        return gson(PRETTY).toJson(o);
    }

    /** Compact JSON for log lines; never throws */
    public static String log(Object o) {
        return safe(gson(LOG), o);
    }

    /** Pretty JSON for logs; never throws */
    public static String prettyLog(Object o) {
        return safe(gson(LOG | PRETTY), o);
    }

    /** Pretty JSON with object keys sorted at every level, and the items of a Set sorted, for a stable output */
    public static String stablePrettyJson(Object o) {
        JsonElement tree = gson(LOG).toJsonTree(o);
        if (o instanceof Set) {
            // Set.of iterates in another order in each JVM, so the items are put in the order of their JSON text
            tree.getAsJsonArray().asList().sort(Comparator.comparing(JsonElement::toString));
        }
        // Keys are sorted on the tree before printing, so equal objects give equal text whatever
        // their field order.
        return gson(LOG | PRETTY).toJson(sortKeys(tree));
    }

    /** At most the first maxLength characters of the compact JSON, followed by "..." when cut */
    public static String sampleJson(Object o, int maxLength) {
        TruncatingWriter w = new TruncatingWriter(maxLength);
        try {
            // TruncatingWriter throws Full once the limit is hit. With maxLength 5, {"a":1} gives
            // {"a":...
            gson(LOG).toJson(o, w);
        } catch (TruncatingWriter.Full e) {
            return w.sb + "...";
        }
        // The output fit the limit, including when its length is exactly maxLength, so no "..." is
        // added.
        return w.sb.toString();
    }

    /** Like sampleJson, but never throws */
    public static String safeSampleJson(Object o, int maxLength) {
        try {
            return sampleJson(o, maxLength);
        } catch (RuntimeException e) {
            // Full is already handled inside sampleJson, so only serialization failures get here.
            return unserializable(o, e);
        }
    }

    /** Pretty JSON of the object for a file: skips FileTransient fields */
    public static String prettyAsFile(Object o) {
        return gson(FILE).toJson(o);
    }

    public static byte[] prettyToBytesAsFile(Object o) {
        return prettyAsFile(o).getBytes(StandardCharsets.UTF_8);
    }

    /** Writes prettyAsFile(o) in UTF-8 to the stream, which is flushed but not closed */
    public static void prettyToStreamAsFile(Object o, OutputStream os) throws IOException {
        Writer w = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        write(gson(FILE), o, w);
        w.flush();
    }

    /**
     * Writes prettyAsFile(o) in UTF-8 to the file, atomically: the content goes to a temporary
     * file of the same folder (created if missing) that then replaces the target (whose permissions are kept).
     */
    public static void prettyToFile(Object o, File f) throws IOException {
        byte[] data = prettyToBytesAsFile(o);
        Path target = f.toPath().toAbsolutePath();
        Files.createDirectories(target.getParent());
        // The temporary file is in the same folder so that the move is a rename on one file
        // system, which ATOMIC_MOVE needs. Its name starts with ".", for example
        // ".params.json.<random>.tmp".
        Path tmp = Files.createTempFile(target.getParent(), "." + target.getFileName() + ".", ".tmp");
        try {
            Files.write(tmp, data);
            try {
                // Throws NoSuchFileException, an IOException, when the target does not exist yet.
                // Throws UnsupportedOperationException on file systems without POSIX attributes.
                Files.setPosixFilePermissions(tmp, Files.getPosixFilePermissions(target));
            } catch (IOException | UnsupportedOperationException e) {
                // New file, or no POSIX permissions: keep those of the temporary file
            }
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // The replacement still happens, but without the atomic guarantee.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move tmp is gone, so this only removes leftovers of a failure.
            Files.deleteIfExists(tmp);
        }
    }

    /** SHA-256 of the UTF-8 bytes of json(o) */
    public static byte[] sha256(Object o) {
        try {
            // Every Java platform must provide SHA-256. The hash depends on the json(o) text, so
            // it changes with field order or with registered adapters.
            return MessageDigest.getInstance("SHA-256").digest(json(o).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Streamed JSON entity (unknown length, so chunked), serialized when the request is sent */
    public static HttpEntity toHttpEntity(Object o) {
        // The lambda runs when the entity is written, so it serializes o as it is at send time,
        // not at creation.
        EntityTemplate entity = new EntityTemplate(os -> json(o, os));
        entity.setContentType(ContentType.APPLICATION_JSON.toString());
        return entity;
    }

    /** JSON entity serialized now, with a known length */
    public static StringEntity toStringEntity(Object o) {
        return new StringEntity(json(o), ContentType.APPLICATION_JSON);
    }

    /* ------------------------------- Reading ------------------------------- */

    /** The parsed object, null for an empty input; JsonParseException when invalid */
    public static <T> T parse(String s, Class<T> clazz) {
        return gson(WIRE).fromJson(s, clazz);
    }

    public static <T> T parse(String s, TypeToken<T> type) {
        return gson(WIRE).fromJson(s, type);
    }

    public static <T> T parse(byte[] data, Class<T> clazz) {
        // The bytes are always decoded as UTF-8.
        return parse(new String(data, StandardCharsets.UTF_8), clazz);
    }

    /** Reads UTF-8 JSON from the stream, which is not closed */
    public static <T> T parse(InputStream is, Class<T> clazz) throws IOException {
        return parse(is, TypeToken.get(clazz));
    }

    /** Reads UTF-8 JSON from the stream, which is not closed */
    public static <T> T parse(InputStream is, TypeToken<T> type) throws IOException {
        Reader r = new InputStreamReader(is, StandardCharsets.UTF_8);
        try {
            return gson(WIRE).fromJson(r, type);
        } catch (JsonIOException e) {
            // Unwraps read failures, so callers get the declared IOException rather than Gson's
            // JsonIOException.
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw e;
        }
    }

    /** Reads a UTF-8 JSON file; an unreadable or invalid file gives an IOException */
    public static <T> T parseFile(File f, Class<T> clazz) throws IOException {
        try (InputStream is = new FileInputStream(f)) {
            return parse(is, clazz);
        } catch (JsonParseException e) {
            throw new IOException("Failed to parse JSON file " + f + ": " + e.getMessage(), e);
        }
    }

    /** A copy made by serializing and parsing back (JSON elements are deep-copied directly) */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T o) {
        if (o == null) return null;
        if (o instanceof JsonElement) return (T) ((JsonElement) o).deepCopy();
        Gson g = gson(COPY);
        // Parsed back as the runtime class without type arguments. The items of a generic
        // collection therefore come back as Gson's default types, not their original classes.
        return (T) g.fromJson(g.toJsonTree(o), o.getClass());
    }

    /* ------------------------------- Internals ------------------------------- */

    private static void write(Gson g, Object o, Writer w) throws IOException {
        try {
            g.toJson(o, w);
        } catch (JsonIOException e) {
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw e;
        }
    }

    private static void writeNoNaN(Gson g, Object o, Writer w) throws IOException {
        JsonWriter jw = new NoNaNJsonWriter(w);
        try {
            // o.getClass() cannot be used on null, so a JSON null is written directly.
            if (o == null) {
                g.toJson(JsonNull.INSTANCE, jw);
            } else {
                // The runtime class is passed so that registered and PolyJSON adapters see the
                // real type.
                g.toJson(o, o.getClass(), jw);
            }
        } catch (JsonIOException e) {
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw e;
        }
    }

    private static String safe(Gson g, Object o) {
        try {
            return g.toJson(o);
        } catch (RuntimeException e) {
            return unserializable(o, e);
        }
    }

    private static String unserializable(Object o, Exception e) {
        // Uses e.toString(), so the text holds the exception class and its message.
        return "[unserializable " + (o == null ? "null" : o.getClass().getName()) + ": " + e + "]";
    }

    private static JsonElement sortKeys(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject sorted = new JsonObject();
            e.getAsJsonObject().entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> sorted.add(entry.getKey(), sortKeys(entry.getValue())));
            return sorted;
        } else if (e.isJsonArray()) {
            JsonArray sorted = new JsonArray();
            e.getAsJsonArray().forEach(item -> sorted.add(sortKeys(item)));
            return sorted;
        }
        return e;
    }

    /** Writes non finite numbers as null */
    private static class NoNaNJsonWriter extends JsonWriter {
        NoNaNJsonWriter(Writer w) {
            super(w);
        }

        @Override
        public JsonWriter value(double value) throws IOException {
            // With null fields off, JsonWriter drops the pending field name on nullValue(), so the
            // field is omitted.
            return Double.isFinite(value) ? super.value(value) : nullValue();
        }

        @Override
        public JsonWriter value(float value) throws IOException {
            return Float.isFinite(value) ? super.value(value) : nullValue();
        }

        @Override
        public JsonWriter value(Number value) throws IOException {
            // Only boxed Double and Float are tested; other Number types go to JsonWriter
            // unchanged.
            if ((value instanceof Double || value instanceof Float) && !Double.isFinite(value.doubleValue())) {
                return nullValue();
            }
            return super.value(value);
        }
    }

    /** Keeps at most maxLength characters, then aborts the serialization */
    private static class TruncatingWriter extends Writer {
        static class Full extends RuntimeException {
            Full() {
                // No message, no cause, no suppression and no stack trace: a cheap signal used
                // only to stop serialization.
                super(null, null, false, false);
            }
        }

        final StringBuilder sb = new StringBuilder();
        final int maxLength;

        TruncatingWriter(int maxLength) {
            // A negative limit acts as 0: the first non-empty write throws, giving just "...".
            this.maxLength = Math.max(0, maxLength);
        }

        @Override
        public void write(char[] cbuf, int off, int len) {
            int room = maxLength - sb.length();
            if (len > room) {
                // Fills up to exactly maxLength before aborting.
                sb.append(cbuf, off, room);
                throw new Full();
            }
            sb.append(cbuf, off, len);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /** Handles the classes of PolyJSON hierarchies */
    private static class PolyJSONAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Null for non-PolyJSON types lets Gson try the next factory.
            PolyClassMetadata meta = getPolyJsonMeta(type.getRawType());
            // The factory is passed so that the adapter can ask Gson for the adapter that comes
            // after it.
            return meta == null ? null : new PolyJSONAdapter<>(gson, this, type.getRawType(), meta);
        }
    }

    /**
     * Writes a value with the adapter of its runtime class, adding the type tag. Reads pick the
     * concrete class from the tag.
     */
    private static class PolyJSONAdapter<T> extends TypeAdapter<T> {
        private final Gson gson;
        private final TypeAdapterFactory factory;
        private final Class<?> declaredClass;
        private final PolyClassMetadata meta;
        private final TypeAdapter<JsonElement> elementAdapter;
        private final Map<Class<?>, TypeAdapter<?>> delegates = new ConcurrentHashMap<>();

        PolyJSONAdapter(Gson gson, TypeAdapterFactory factory, Class<?> declaredClass, PolyClassMetadata meta) {
            this.gson = gson;
            this.factory = factory;
            this.declaredClass = declaredClass;
            this.meta = meta;
            this.elementAdapter = gson.getAdapter(JsonElement.class);
        }

        /** The adapter that would handle the class without PolyJSON */
        @SuppressWarnings("unchecked")
        private TypeAdapter<Object> delegate(Class<?> clazz) {
            TypeAdapter<?> d = delegates.get(clazz);
            if (d == null) {
                // getDelegateAdapter skips this factory, so this gets the registered or reflective
                // adapter rather than PolyJSONAdapter again.
                d = gson.getDelegateAdapter(factory, TypeToken.get(clazz));
                // Concurrent first calls may both build a delegate. They are equivalent, and the
                // first one stored is kept.
                delegates.putIfAbsent(clazz, d);
            }
            return (TypeAdapter<Object>) d;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            Class<?> clazz = value.getClass();
            JsonTreeWriter treeWriter = new JsonTreeWriter();
            // Lenient so that a non-finite number reaches the tree. The strictness of out decides
            // when the tree is written.
            treeWriter.setStrictness(Strictness.LENIENT);
            // Null fields are kept in the tree only when the final output keeps them.
            treeWriter.setSerializeNulls(out.getSerializeNulls());
            delegate(clazz).write(treeWriter, value);
            JsonElement tree = treeWriter.get();

            String tag = meta.getTypeFromClass(clazz);
            String property = meta.getTypeProperty();
            // Only objects get the tag. A class with no tag, a non-object value, or an object that
            // already has the property is written unchanged.
            if (tag != null && tree.isJsonObject() && !tree.getAsJsonObject().has(property)) {
                // The tag goes first, for readability
                JsonObject tagged = new JsonObject();
                tagged.addProperty(property, tag);
                // The delegate's field order is kept, after the tag.
                for (Map.Entry<String, JsonElement> e : tree.getAsJsonObject().entrySet()) {
                    tagged.add(e.getKey(), e.getValue());
                }
                tree = tagged;
            }
            elementAdapter.write(out, tree);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T read(JsonReader in) throws IOException {
            JsonElement element = elementAdapter.read(in);
            if (element == null || element.isJsonNull()) return null;
            if (!element.isJsonObject()) {
                throw new JsonParseException("Expected a JSON object for " + declaredClass.getName() + ", got " + element);
            }
            String property = meta.getTypeProperty();
            JsonElement tagElement = element.getAsJsonObject().get(property);
            // A number tag is read as its text. An object or array tag makes getAsString() throw.
            String tag = tagElement == null || tagElement.isJsonNull() ? null : tagElement.getAsString();

            Class<?> target;
            if (tag != null) {
                target = meta.getClassFromType(tag);
                if (target == null) {
                    throw new JsonParseException("Unknown " + property + " '" + tag + "' for " + meta.getAnnotatedClass().getName());
                }
                // Rejects a tag naming a class of the hierarchy that does not fit the declared
                // type, for example a sibling subclass.
                if (!declaredClass.isAssignableFrom(target)) {
                    throw new JsonParseException(property + " '" + tag + "' (" + target.getName() + ") is not a " + declaredClass.getName());
                }
            } else {
                String defaultType = meta.getAnnotatedClass().getAnnotation(PolyJSON.class).defaultType();
                Class<?> defaultClass = defaultType.isEmpty() ? null : meta.getClassFromType(defaultType);
                // Without a tag, the default type is used when it fits the declared type.
                // Otherwise the declared type itself is used.
                target = defaultClass != null && declaredClass.isAssignableFrom(defaultClass) ? defaultClass : declaredClass;
            }
            // Reached when there is no tag and no usable default; an abstract class cannot be
            // instantiated.
            if (target.isInterface() || Modifier.isAbstract(target.getModifiers())) {
                throw new JsonParseException("Missing " + property + " to choose the concrete class of " + declaredClass.getName());
            }
            // The object is read again from the buffered tree, type property included, by the
            // adapter of the chosen class.
            JsonTreeReader treeReader = new JsonTreeReader(element);
            treeReader.setStrictness(Strictness.LENIENT);
            return (T) delegate(target).read(treeReader);
        }
    }
}
