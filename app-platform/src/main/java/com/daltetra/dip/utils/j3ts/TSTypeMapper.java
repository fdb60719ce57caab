/*
 * Converts Java reflection types into TypeScript type descriptors (TSMappedType) and caches each
 * one by its Java Type, so each type is inspected at most once per mapper. mapType is the entry
 * point. It unwraps wildcards, registers a new descriptor before inspecting it, and records which
 * type first led to it and how deep. inspectType picks a kind in a fixed order: foreign mappings,
 * then UIType or custom mappings up the superclass chain, then built-in scalar, map, list and
 * array cases, and otherwise an interface or enum with its fields, type parameters, superclasses
 * and polymorphic subclasses. exploreAndGenerateUnionOfSubclasses links interface descriptors to
 * their scanned subclasses.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.j3ts.TSMappedType.ForeignMapping;
import com.daltetra.dip.utils.j3ts.TSMappedType.MappedEnumValue;
import com.daltetra.dip.utils.j3ts.TSMappedType.MappedField;
import com.daltetra.dip.utils.j3ts.TSMappedType.PersistedTypeMeta;
import com.daltetra.dip.utils.j3ts.TSMappedType.TSType;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIField;
import com.daltetra.j2ts.annotations.UIIgnore;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.daltetra.j2ts.annotations.UIType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class TSTypeMapper {

    private final ClassScanner classScanner;
    private final List<ForeignMapping> foreignMappings;
    /**
     * Keyed by the exact Type, so List<String> and List<Integer> get separate descriptors. Entries
     * are added before inspection, so recursive references end here instead of looping.
     */
    private final Map<Type, TSMappedType> localMappings = new HashMap<>();
    /**
     * Looked up by exact class for the inspected class and for each of its superclasses.
     */
    private final HashMap<Class<?>, String> customMappings;

    /**
     * The descriptor being inspected right now and its nesting depth. mapType stamps both onto
     * every descriptor it creates.
     */
    private TSMappedType currentTranslatedVia;
    private int currentTranslatedViaDepth;

    public TSTypeMapper(ClassScanner classScanner, List<ForeignMapping> foreignMapping, HashMap<Class<?>, String> customMappings) {
        this.classScanner = classScanner;
        this.foreignMappings = foreignMapping;
        this.customMappings = customMappings;
    }

    /**
     * Copies the cached descriptors and sorts them by Java type name, so callers get a stable
     * order whatever the HashMap iteration order.
     */
    public List<TSMappedType> getAllMappedTypes() {
        List<TSMappedType> out = new ArrayList<>(localMappings.values());
        out.sort(Comparator.comparing(mt -> mt.javaType.getTypeName()));
        return out;
    }

    /**
     * The flag is set before any work, so a recursive mapType call that reaches this descriptor
     * again returns at once with a partly filled descriptor. Every branch sets tsType or leaves it
     * null, and a null at the end becomes UNKNOWN.
     */
    private void inspectType(TSMappedType mt) throws Exception {
        if (mt.inspected) {
            return;
        }
        mt.inspected = true;

        if (mt.javaType instanceof Class) {
            Class<?> clazz = (Class<?>) mt.javaType;
            final String javaClassName = clazz.getName();

            // An anonymous class has no usable simple name, so it is marked UNKNOWN and its class
            // name is kept as the problem text.
            if (clazz.isAnonymousClass()) {
                mt.tsType = TSType.UNKNOWN;
                mt.problem = clazz.getName();
                return;
            }

            // Computed before the foreign lookup, so foreign-mapped types keep it too. Later it
            // drops the type-property field and lists polymorphic subclasses.
            mt.polyJsonMeta = JSON.getPolyJsonMeta(clazz);

            // Mappings are tried in list order and the first one that knows the class name wins.
            // Its persisted metadata is copied and no fields are inspected.
            for (ForeignMapping foreignMapping : foreignMappings) {
                PersistedTypeMeta typeMeta = foreignMapping.javaToTs.get(javaClassName);
                if (typeMeta != null) {
                    mt.tsType = typeMeta.tsType;
                    mt.tsName = typeMeta.tsName;
                    mt.customExportedTsName = typeMeta.customExportedTsName;
                    mt.tsDefinitionFileNoExt = RelFile.fromPath(typeMeta.tsDefinitionFileNoExt);
                    mt.tsNamespaces = typeMeta.tsNamespaces;
                    mt.foreignMapping = foreignMapping;
                    return;
                }
            }

            // Walks from the class itself up to the top of its superclass chain. At each level the
            // UIType annotation is checked before customMappings, and the first hit stops the
            // walk, so a class's own override beats one on an ancestor.
            for (Class<?> curClass = clazz; curClass != null; curClass = curClass.getSuperclass()) {
                UIType uiType = curClass.getAnnotation(UIType.class);
                if (uiType != null) {
                    mt.tsType = TSType.CUSTOM;
                    mt.tsCustomType = uiType.value();
                    mt.problem = clazz.getName() + " (overridden)";
                    for (Class<?> manualImport : uiType.manualImports()) {
                        mt.manualImports.add(mapType(manualImport));
                    }
                    return;
                }
                
                String customMapping = customMappings.get(curClass);
                if (customMapping != null) {
                    mt.tsType = TSType.CUSTOM;
                    mt.tsCustomType = customMapping;
                    mt.problem = clazz.getName() + " (overridden)";
                    return;
                }
            }

            // char and Character have no TS counterpart, so they map to string like any
            // CharSequence.
            if (CharSequence.class.isAssignableFrom(clazz) || char.class == clazz || Character.class == clazz) {
                mt.tsType = TSType.STRING;

            } else if (Number.class.isAssignableFrom(clazz) || double.class == clazz || int.class == clazz || long.class == clazz
                    || short.class == clazz || byte.class == clazz || float.class == clazz || Double.class == clazz || Integer.class == clazz
                    || Long.class == clazz || Short.class == clazz || Byte.class == clazz || Float.class == clazz) {
                mt.tsType = TSType.NUMBER;

            } else if (Object.class == clazz) {

                // Object becomes any and is flagged, because the real type is unknown.
                mt.tsType = TSType.ANY;
                mt.problem = clazz.getName();

            } else if (Boolean.class == clazz || boolean.class == clazz) {

                mt.tsType = TSType.BOOLEAN;

            } else if (mt.javaType == JsonObject.class || Map.class.isAssignableFrom(clazz)) {

                mt.tsType = TSType.MAP;
                mt.typeParameters = Lists.newArrayList(mapType(String.class), mapType(JsonElement.class));

            } else if (mt.javaType == JsonArray.class || Collection.class.isAssignableFrom(clazz)) {

                mt.tsType = TSType.LIST;
                mt.typeParameters = Lists.newArrayList(mapType(JsonElement.class));

            } else if (JsonElement.class.isAssignableFrom(clazz)) {

                mt.tsType = TSType.ANY;
                mt.problem = clazz.getName();

            } else if (clazz.isArray()) {

                // The component type is mapped, so int[] becomes a list of number and String[][] a
                // list of lists of string.
                mt.tsType = TSType.LIST;
                mt.typeParameters = Lists.newArrayList(mapType(clazz.getComponentType()));

            } else {

                // A user class or enum gets its own definition file, namespaces and fields.
                mt.tsName = clazz.getSimpleName();

                // Classes under no scanned root are still mapped but flagged, and their file goes
                // under RelFile.root().
                ClassScanner.RootMapping root = classScanner.getRootMappingForClass(clazz);
                if (root == null) {
                    mt.problem = clazz.getName() + " outside roots";
                    mt.logTranslationIssue("Class outside root");
                }

                // Nested classes become namespaces. "com.x.Outer$Inner" gives "Outer$Inner", which
                // splits to ["Outer","Inner"]. The last part is dropped, leaving namespace
                // ["Outer"], while tsName is the simple name "Inner".
                int idx = javaClassName.lastIndexOf(".");
                String javaNameInPackage = idx == -1 ? javaClassName : javaClassName.substring(idx + 1);
                if (javaNameInPackage.contains("$")) {
                    String[] parts = StringUtils.split(javaNameInPackage, "$");
                    parts = Arrays.copyOf(parts, parts.length - 1);
                    mt.tsNamespaces.addAll(Arrays.asList(parts));
                }

                // Keeps the trailing dot, e.g. "com.x.". StringUtils.split drops the empty
                // trailing piece when the directory is built.
                String javaPackageName = javaClassName.substring(0, javaClassName.length() - javaNameInPackage.length());

                // Nested types share the file of their outermost class. Runs of capitals get a
                // leading dash: "MyHTTPClient" becomes "-My-HTTPClient", then lowercased with the
                // leading dash stripped, giving "my-httpclient".
                String tsUnitName = mt.tsNamespaces.isEmpty() ? mt.tsName : mt.tsNamespaces.get(0);
                String tsFileName = tsUnitName.replaceAll("([A-Z]+)", "-$1").toLowerCase();
                if (tsFileName.startsWith("-")) {
                    tsFileName = tsFileName.substring(1);
                }
                RelFile tsFileDirectory = (root != null && root.targetDirectory != null ? root.targetDirectory : RelFile.root())
                        .append(StringUtils.split(javaPackageName, "."));
                mt.tsDefinitionFileNoExt = tsFileDirectory.append(tsFileName);

                // For non-enums this is set again in the INTERFACE branch below.
                mt.tsType = clazz.isEnum() ? TSType.ENUM : TSType.INTERFACE;
                
                UIModel uiModelAnnotation = clazz.getAnnotation(UIModel.class);
                if (uiModelAnnotation != null) {
                    mt.addToIndex = uiModelAnnotation.index();
                }

                // Only declared fields are read, because inherited ones come through the
                // superclass descriptors. The polymorphic type property and transient and
                // synthetic fields are dropped. Sorting by name, then modifiers, keeps the output
                // stable.
                final Field[] sortedFields = Arrays.stream(clazz.getDeclaredFields())
                        .filter(candidate -> mt.polyJsonMeta == null || !Objects.equals(mt.polyJsonMeta.getTypeProperty(), candidate.getName()))
                        .filter(candidate -> !Modifier.isTransient(candidate.getModifiers()) && !candidate.isSynthetic())
                        .sorted(Comparator.comparing(Field::getName).thenComparing(Field::getModifiers))
                        .toArray(Field[]::new);

                for (Field field : sortedFields) {
                    final boolean isStatic = Modifier.isStatic(field.getModifiers());
                    final boolean hasUIData = field.getAnnotation(UIData.class) != null;

                    // Static fields are kept only with UIData, and enum instance fields are
                    // skipped because an enum emits only its constants. Enum constants are
                    // themselves static, so they also drop out here unless UIData is present.
                    if (isStatic && !hasUIData) {
                        continue;
                    } else if (!isStatic && clazz.isEnum()) {
                        continue;
                    }

                    if (field.getAnnotation(UIIgnore.class) != null) {
                        continue;
                    }
                    final MappedField mappedField = new MappedField();

                    // The Gson SerializedName value is used as the TS name, so the interface
                    // matches the JSON keys.
                    SerializedName serializedName = field.getAnnotation(SerializedName.class);
                    if (serializedName == null) {
                        mappedField.name = field.getName();
                    } else {
                        mappedField.name = serializedName.value();
                    }

                    final Type fieldType = field.getGenericType();
                    final UIType uiType = field.getAnnotation(UIType.class);
                    // Without UIType the generic type is mapped through the cache. With UIType a
                    // one-off CUSTOM descriptor is built, never stored in localMappings, and never
                    // optional.
                    if (uiType == null) {
                        mappedField.mt = mapType(fieldType);
                        mappedField.optional = field.getAnnotation(Nullable.class) != null || field.getAnnotation(UINullable.class) != null;
                    } else {
                        mappedField.mt = new TSMappedType();
                        mappedField.mt.tsType = TSType.CUSTOM;
                        mappedField.mt.javaType = fieldType;
                        mappedField.mt.tsCustomType = uiType.value();
                        mappedField.mt.problem = "Overridden type";
                        mappedField.optional = false;
                        for (Class<?> manualImport : uiType.manualImports()) {
                            mappedField.mt.manualImports.add(mapType(manualImport));
                        }
                    }
                    // A static UIData field's value is read reflectively and stored as stable
                    // pretty JSON, and any access failure propagates from this method. Both field
                    // lists are created lazily, so null means the type has none.
                    if (isStatic) {
                        mappedField.tsData = JSON.stablePrettyJson(field.get(null));

                        if (mt.uiDataFields == null) {
                            mt.uiDataFields = new ArrayList<>();
                        }
                        mt.uiDataFields.add(mappedField);
                    } else {
                        if (mt.typeFields == null) {
                            mt.typeFields = new ArrayList<>();
                        }
                        mt.typeFields.add(mappedField);
                    }
                }
                
                // Extra fields declared on UIModel are added after the real fields as non-optional
                // CUSTOM types.
                if (uiModelAnnotation != null) {
                    for (UIField additionalField : uiModelAnnotation.extraFields()) {
                        final MappedField mappedField = new MappedField();
                        mappedField.name = additionalField.name();
                        mappedField.mt = new TSMappedType();
                        mappedField.mt.tsType = TSType.CUSTOM;
                        mappedField.mt.tsCustomType = additionalField.value();
                        for (Class<?> manualImport : additionalField.manualImports()) {
                            mappedField.mt.manualImports.add(mapType(manualImport));
                        }
                        mappedField.mt.problem = "Manually added field";
                        mappedField.optional = false;
                        if (mt.typeFields == null) {
                            mt.typeFields = new ArrayList<>();
                        }
                        mt.typeFields.add(mappedField);
                    }
                }

                // Each constant's TS name is its SerializedName value, or name() if it has none,
                // and its value is toString(). getField finds the public constant field, and a
                // NoSuchFieldException is rethrown unchecked because the lambda cannot throw
                // checked exceptions.
                if (clazz.isEnum()) {

                    mt.enumValues = Arrays.stream(clazz.getEnumConstants()).map(enumConstant -> {
                        try {
                            MappedEnumValue enumValue = new MappedEnumValue();
                            String enumName = ((Enum<?>) enumConstant).name();
                            SerializedName enumSerializedName = clazz.getField(enumName).getAnnotation(SerializedName.class);
                            if (enumSerializedName == null) {
                                enumValue.name = enumName;
                            } else {
                                enumValue.name = enumSerializedName.value();
                            }
                            enumValue.value = enumConstant.toString();
                            return enumValue;
                        } catch (NoSuchFieldException e) {
                            throw new RuntimeException(e);
                        }
                    }).collect(Collectors.toList());

                } else {

                    // Type parameters map to TYPE_VARIABLE descriptors named after each variable,
                    // e.g. "T".
                    mt.tsType = TSType.INTERFACE;

                    mt.typeParameters = Arrays.stream(clazz.getTypeParameters()).map(ExceptionUtils.checkedFunction(this::mapType)).collect(Collectors.toList());

                    mt.concrete = !Modifier.isAbstract(clazz.getModifiers());

                    // rawSuperclass is set only when the superclass is not Object.
                    // getGenericSuperclass is null for interfaces, and then the raw value, also
                    // null, is used. For a non-generic superclass the generic and raw forms are
                    // the same Class and share one cache entry.
                    Class<?> superclass = clazz.getSuperclass();
                    if (superclass != null && !superclass.equals(Object.class)) {
                        mt.rawSuperclass = mapType(superclass);
                    }

                    Type genericSuperclass = clazz.getGenericSuperclass();
                    if (genericSuperclass != null) {
                        mt.superclass = mapType(genericSuperclass);
                    } else {
                        mt.superclass = mt.rawSuperclass;
                    }

                    // Maps each type argument of a parameterized superclass one by one, so each
                    // gets a cached descriptor even when the superclass itself took the Map or
                    // Collection branch.
                    if (clazz.getGenericSuperclass() instanceof ParameterizedType) {
                        ParameterizedType parameterizedType = (ParameterizedType) clazz.getGenericSuperclass();
                        final Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
                        for (Type type : actualTypeArguments) {
                            mapType(type);
                        }
                    }

                    mt.hasJavaSubclasses = classScanner.hasSubclasses(clazz);
                    // hasPolyJsonAnnotation is true only on the annotated class itself.
                    // polyJsonSubclasses holds the registered classes assignable to this one,
                    // sorted by name, and includes the class itself if it is registered, since
                    // isAssignableFrom is reflexive.
                    if (mt.polyJsonMeta != null) {
                        mt.hasPolyJsonAnnotation = mt.polyJsonMeta.getAnnotatedClass() == clazz;
                        mt.polyJsonType = mt.polyJsonMeta.getTypeFromClass(clazz);
                        mt.polyJsonSubclasses = mt.polyJsonMeta.listSubClasses().stream()
                                .filter(clazz::isAssignableFrom)
                                .sorted(Comparator.comparing(Class::getName))
                                .map(ExceptionUtils.checkedFunction(this::mapType))
                                .collect(Collectors.toList());

                        exploreAndGenerateUnionOfSubclasses(mt);
                    }
                }
            }

        } else if (mt.javaType instanceof ParameterizedType) {
            // Map keys and values, collection elements and array components are resolved through
            // Gson's type helpers. Any other raw type falls through to PARAMETRIZED_TYPE below.
            final Type raw = ((ParameterizedType) mt.javaType).getRawType();
            if (raw instanceof Class) {
                Class<?> rawClass = (Class<?>) raw;
                if (Map.class.isAssignableFrom(rawClass)) {
                    mt.tsType = TSType.MAP;
                    mt.typeParameters = Arrays.stream($Gson$Types.getMapKeyAndValueTypes(mt.javaType, rawClass)).map(ExceptionUtils.checkedFunction(this::mapType))
                            .collect(Collectors.toList());
                    // A key must map to string, enum, number or any. Map<Boolean, X> has a BOOLEAN
                    // key, so it is replaced by string and logged.
                    TSMappedType keyType = mt.typeParameters.get(0);
                    if (keyType.tsType != TSType.STRING && keyType.tsType != TSType.ENUM && keyType.tsType != TSType.NUMBER && keyType.tsType != TSType.ANY) {
                        mt.typeParameters.set(0, mapType(String.class));
                        mt.logTranslationIssue("Invalid map key (must be string or enum)");
                    }

                } else if (Collection.class.isAssignableFrom(rawClass)) {
                    mt.tsType = TSType.LIST;
                    mt.typeParameters = Lists.newArrayList(mapType($Gson$Types.getCollectionElementType(mt.javaType, rawClass)));
                } else if (rawClass.isArray()) {
                    mt.tsType = TSType.LIST;
                    mt.typeParameters = Lists.newArrayList(mapType($Gson$Types.getArrayComponentType(mt.javaType)));
                }
            }
            // A generic type such as Foo<Bar> keeps its mapped arguments [Bar] plus a descriptor
            // for raw Foo, which goes through the Class branch.
            if (mt.tsType == null) {
                mt.tsType = TSType.PARAMETRIZED_TYPE;
                mt.typeParameters = Arrays.stream(((ParameterizedType) mt.javaType).getActualTypeArguments()).map(ExceptionUtils.checkedFunction(this::mapType))
                        .collect(Collectors.toList());
                mt.rawJavaType = mapType(raw);
            }

        } else if (mt.javaType instanceof TypeVariable) {
            // Only the variable's name is kept and its bounds are ignored.
            mt.tsType = TSType.TYPE_VARIABLE;
            mt.tsName = ((TypeVariable<?>) mt.javaType).getName();
        } else if (mt.javaType instanceof GenericArrayType) {
            // Generic arrays such as T[] become a list of the mapped component, here TYPE_VARIABLE
            // T.
            mt.tsType = TSType.LIST;
            mt.typeParameters = Lists.newArrayList(mapType($Gson$Types.getArrayComponentType(mt.javaType)));
        }

        if (mt.tsType == null) {
            mt.tsType = TSType.UNKNOWN;
            mt.problem = "No mapping for " + mt.javaType;
            mt.logTranslationIssue("No mapping");
        }

    }

    /**
     * Public entry that maps a type and then builds its subclass union.
     */
    public void mapTypeAndGenerateUnion(Type type) throws Exception {
        exploreAndGenerateUnionOfSubclasses(mapType(type));
    }

    /**
     * The generateUnion flag makes this run at most once per descriptor, and only for INTERFACE
     * descriptors, which all come from a Class. Each scanned subclass is mapped, but only
     * INTERFACE subclasses join the union. If the Java type is an interface, every subclass
     * descriptor records it as implemented.
     */
    private void exploreAndGenerateUnionOfSubclasses(TSMappedType mt) throws Exception {
        if (!mt.generateUnion && mt.tsType == TSType.INTERFACE) {
            mt.generateUnion = true;
            for (Class<?> subclass : classScanner.listSubclasses((Class<?>) mt.javaType)) {
                TSMappedType subMt = mapType(subclass);
                if (subMt.tsType == TSType.INTERFACE) {
                    mt.subclasses.add(subMt);
                }

                if (((Class<?>) mt.javaType).isInterface()) {
                    subMt.implementedInterfaces.add(mt);
                }
            }

            // For a foreign-mapped type, subclasses found here are compared by type name with the
            // persisted concreteSubclasses. Only the number missing from the persisted list is
            // logged.
            if (mt.foreignMapping != null) {
                PersistedTypeMeta meta = mt.foreignMapping.javaToTs.get(mt.javaType.getTypeName());
                List<TSMappedType> subclassesNotKnownInForeignMapping = mt.subclasses.stream()
                        .filter(sub -> !meta.concreteSubclasses.contains(sub.javaType.getTypeName())).collect(Collectors.toList());
                if (!subclassesNotKnownInForeignMapping.isEmpty()) {
                    mt.logTranslationIssue(subclassesNotKnownInForeignMapping.size() + " subclass(es) missing in union type");
                }
            }
        }
    }

    /**
     * Wildcards are replaced by their first upper bound, or by JsonElement when none is reported.
     * This happens before the cache lookup, so "? extends Foo" shares Foo's descriptor.
     */
    private TSMappedType mapType(Type type) throws Exception {
        Preconditions.checkNotNull(type);
        
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            if (upper.length > 0) {
                type = upper[0];
            } else {
                type = JsonElement.class;
            }
        }

        // The descriptor is cached before inspectType runs. A self-referencing class such as one
        // with a field of its own type therefore gets this same, still-filling descriptor back
        // instead of recursing forever.
        TSMappedType mt = localMappings.get(type);
        if (mt == null) {
            mt = new TSMappedType();
            mt.translatedVia = currentTranslatedVia;
            mt.translatedViaDepth = currentTranslatedViaDepth;
            mt.javaType = type;
            localMappings.put(type, mt);

            // Saves and restores the current via/depth around inspection like a stack, so types
            // reached inside record this descriptor and a depth one higher.
            TSMappedType previousTranslatedVia = currentTranslatedVia;
            currentTranslatedVia = mt;
            currentTranslatedViaDepth++;
            inspectType(mt);
            currentTranslatedViaDepth--;
            currentTranslatedVia = previousTranslatedVia;
        }

        // Moves via/depth to the shallowest point that reached the type. A type first met at depth
        // 3 and later requested at depth 1 ends with depth 1 and the depth-1 caller as its via.
        if (currentTranslatedViaDepth < mt.translatedViaDepth) {
            mt.translatedVia = currentTranslatedVia;
            mt.translatedViaDepth = currentTranslatedViaDepth;
        }

        return mt;
    }
}
