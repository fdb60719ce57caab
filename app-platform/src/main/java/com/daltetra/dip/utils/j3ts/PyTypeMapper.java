/*
 * Turns Java reflection types into PyMappedType nodes that describe their Python shape: primitive
 * kind, list, map, class, enum, type variable or parameterized type. mapType is the single entry
 * point for every lookup. It normalizes wildcards, memoizes one node per Type in localMappings,
 * and registers a node before inspecting it, so recursive and cyclic references end on the
 * existing node. inspectType fills each node and calls mapType again for field types, type
 * arguments, superclasses and poly-JSON subclasses. currentTranslatedVia and
 * currentTranslatedViaDepth act as a save-and-restore stack around each nested inspection,
 * recording the shallowest type that led to each node.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.j3ts.PyMappedType.MappedEnumValue;
import com.daltetra.dip.utils.j3ts.PyMappedType.MappedField;
import com.daltetra.dip.utils.j3ts.PyMappedType.PyType;
import com.daltetra.j2py.annotations.PyNullable;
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

public class PyTypeMapper {

    private final ClassScanner classScanner;

    /**
     * One node per distinct Type; equal parameterized types share one node, which lets generated
     * code refer to each type once.
     */
    private final Map<Type, PyMappedType> localMappings = new HashMap<>();

    /**
     * Node currently being inspected; every type first reached during its inspection records it as
     * translatedVia. Entry points are mapped with this null and depth 0.
     */
    private PyMappedType currentTranslatedVia;
    private int currentTranslatedViaDepth;


    public PyTypeMapper(ClassScanner classScanner) {
        this.classScanner = classScanner;
    }

    /**
     * Sorting by Java type name gives a deterministic order to the file and metadata generation
     * that follows.
     */
    public List<PyMappedType> getAllMappedTypes() {
        List<PyMappedType> out = new ArrayList<>(localMappings.values());
        out.sort(Comparator.comparing(mt -> mt.javaType.getTypeName()));
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void inspectType(PyMappedType mt) throws Exception {
        // The flag is set before any work, so a re-entrant call for the same node during its own
        // inspection returns immediately.
        if (mt.inspected) {
            return;
        }
        mt.inspected = true;

        if (mt.javaType instanceof Class<?> clazz) {

            String javaClassName = clazz.getName();

            // Anonymous classes have no usable name, so they become UNKNOWN and skip the poly-JSON
            // lookup and field mapping.
            if (clazz.isAnonymousClass()) {
                mt.type = PyType.UNKNOWN;
                mt.problem = clazz.getName();
                return;
            }

            // Looked up for every named class; for user classes it removes the discriminator field
            // and drives the subclass union further down.
            mt.polyJsonMeta = JSON.getPolyJsonMeta(clazz);

            // The order of these checks matters: JsonObject and JsonArray are matched before the
            // general JsonElement case, so they become MAP and LIST instead of ANY.
            if (CharSequence.class.isAssignableFrom(clazz) || char.class == clazz || Character.class == clazz) {
                mt.type = PyType.STRING;

            } else if (int.class == clazz || long.class == clazz || short.class == clazz || byte.class == clazz || Integer.class == clazz || Long.class == clazz
                    || Short.class == clazz || Byte.class == clazz) {
                mt.type = PyType.INT;

            } else if (double.class == clazz || float.class == clazz || Double.class == clazz || Float.class == clazz) {
                mt.type = PyType.FLOAT;

            } else if (Object.class == clazz) {
                mt.type = PyType.ANY;
                mt.problem = clazz.getName();

            } else if (Boolean.class == clazz || boolean.class == clazz) {
                mt.type = PyType.BOOLEAN;

            } else if (mt.javaType == JsonObject.class || Map.class.isAssignableFrom(clazz)) {
                // A raw Map carries no type arguments, so it is described as string keys to
                // JsonElement values.
                mt.type = PyType.MAP;
                mt.typeParameters = Lists.newArrayList(mapType(String.class), mapType(JsonElement.class));

            } else if (mt.javaType == JsonArray.class || Collection.class.isAssignableFrom(clazz)) {
                mt.type = PyType.LIST;
                mt.typeParameters = Lists.newArrayList(mapType(JsonElement.class));

            } else if (JsonElement.class.isAssignableFrom(clazz)) {
                mt.type = PyType.ANY;
                mt.problem = clazz.getName();

            } else if (clazz.isArray()) {
                mt.type = PyType.LIST;
                mt.typeParameters = Lists.newArrayList(mapType(clazz.getComponentType()));

            } else {
                // Any other class is treated as a user model that is emitted into its own Python
                // file.
                mt.setName(clazz.getSimpleName());

                ClassScanner.RootMapping root = classScanner.getRootMappingForClass(clazz);
                // A class outside every root is still mapped, but it is logged and its file is
                // placed under the output root.
                if (root == null) {
                    mt.problem = clazz.getName() + " outside roots";
                    mt.logTranslationIssue("Class outside root");
                }

                // Worked example: for com.x.Outer$Inner, javaNameInPackage is Outer$Inner and
                // modules becomes [Outer]; javaPackageName is com.x. with a trailing dot, which
                // split ignores. The file is then <target>/com/x/<snake of Outer>/<snake of
                // Inner>. For a top-level com.x.Foo, the wrapper directory and the file name both
                // come from Foo.
                int idx = javaClassName.lastIndexOf(".");
                String javaNameInPackage = (idx == -1 ? javaClassName : javaClassName.substring(idx + 1));

                if (javaNameInPackage.contains("$")) {
                    String[] parts = StringUtils.split(javaNameInPackage, "$");
                    parts = Arrays.copyOf(parts, parts.length - 1);  // drop last entry: the class itself
                    mt.modules.addAll(Arrays.asList(parts));
                }

                String javaPackageName = javaClassName.substring(0, javaClassName.length() - javaNameInPackage.length());

                String pyUnitName = mt.modules.isEmpty() ? mt.getName() : mt.modules.get(0);
                String pyWrapperDir = PyFileEmitter.pascalToSnake(pyUnitName);
                String pyFile = PyFileEmitter.pascalToSnake(mt.getName());

                RelFile dir = (root == null || root.targetDirectory == null) ? RelFile.root() : root.targetDirectory;
                dir = dir.append(StringUtils.split(javaPackageName, "."));
                mt.definitionFileNoExt = dir.append(pyWrapperDir).append(pyFile);

                mt.type = clazz.isEnum() ? PyType.ENUM : PyType.CLASS;
                // getDeclaredFields has no guaranteed order, so sorting by name, then by
                // modifiers, keeps the generated field order stable. The poly-JSON type property
                // is dropped because the discriminator is handled separately.
                Field[] sortedFields = Arrays.stream(clazz.getDeclaredFields())
                        .filter(field -> mt.polyJsonMeta == null || !Objects.equals(mt.polyJsonMeta.getTypeProperty(), field.getName()))
                        .filter(field -> !Modifier.isTransient(field.getModifiers()) && !field.isSynthetic()) // Skip compiler- or tool-inserted synthetic fields
                        .sorted(Comparator.comparing(Field::getName).thenComparing(Field::getModifiers)).toArray(Field[]::new);


                for (Field field : sortedFields) {
                    boolean isStatic = Modifier.isStatic(field.getModifiers());
                    // Enum constants and any other enum fields are skipped here; enum values are
                    // built from getEnumConstants below.
                    if (isStatic || clazz.isEnum()) {
                        continue;
                    }
                    MappedField mappedField = new MappedField();
                    SerializedName serializedName = field.getAnnotation(SerializedName.class);
                    // Using the SerializedName value keeps the Python field name equal to the JSON
                    // key that Gson writes.
                    if (serializedName == null) {
                        mappedField.name = field.getName();
                    } else {
                        mappedField.name = serializedName.value();
                    }
                    Type fieldType = field.getGenericType();
                    mappedField.mt = mapType(fieldType);

                    // Either javax Nullable or PyNullable marks the field as optional.
                    mappedField.optional = field.getAnnotation(Nullable.class) != null || field.getAnnotation(PyNullable.class) != null;

                    // typeFields stays null for a class with no mapped instance fields.
                    if (mt.typeFields == null) {
                        mt.typeFields = new ArrayList<>();
                    }
                    mt.typeFields.add(mappedField);
                }

                if (clazz.isEnum()) {
                    mt.enumValues = Arrays.stream(clazz.getEnumConstants()).map(enumConstant -> {
                        try {
                            MappedEnumValue enumValue = new MappedEnumValue();
                            String enumName = ((Enum<?>) enumConstant).name();
                            // Enum constants are public fields, so getField finds each constant by
                            // name to read its SerializedName. The value is the constant's
                            // toString, which can differ from its name.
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
                    mt.type = PyType.CLASS;

                    // Class type parameters become TYPE_VARIABLE nodes, for example T for Box<T>.
                    mt.typeParameters = (List) Arrays.stream(clazz.getTypeParameters()).map(ExceptionUtils.checkedFunction(this::mapType)).collect(Collectors.toList());
                    mt.concrete = !Modifier.isAbstract(clazz.getModifiers());

                    // For class B extends A<String>, rawSuperclass is the node for A and
                    // superclass is a PARAMETRIZED_TYPE for A<String>. When the superclass is not
                    // generic, both refer to the same memoized node. Interfaces have no
                    // superclass, so both stay null.
                    Class<?> superclass = clazz.getSuperclass();
                    if (superclass != null && !superclass.equals(Object.class)) {
                        mt.rawSuperclass = mapType(superclass);
                    }
                    Type sc = clazz.getGenericSuperclass();
                    if (sc != null && !sc.equals(Object.class)) {
                        mt.superclass = mapType(sc);
                    } else {
                        mt.superclass = mt.rawSuperclass;
                    }
                    if (clazz.getGenericSuperclass() instanceof ParameterizedType parameterizedType) {
                        // Also map the type arguments of the generic superclass
                        Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
                        for (Type type : actualTypeArguments) {
                            mapType(type);
                        }
                    }

                    mt.hasJavaSubclasses = classScanner.hasSubclasses(clazz);

                    // hasPolyJsonAnnotation is true only on the class that carries the annotation.
                    // The subclass list keeps the registered poly-JSON classes assignable to this
                    // class, sorted by name.
                    if (mt.polyJsonMeta != null) {
                        mt.hasPolyJsonAnnotation = mt.polyJsonMeta.getAnnotatedClass() == clazz;
                        mt.polyJsonType = mt.polyJsonMeta.getTypeFromClass(clazz);

                        mt.polyJsonSubclasses = (List) mt.polyJsonMeta.listSubClasses().stream().filter(clazz::isAssignableFrom).sorted(Comparator.comparing(Class::getName))
                                .map(ExceptionUtils.checkedFunction(this::mapType)).collect(Collectors.toList());

                        exploreAndGenerateUnionOfSubclasses(mt);
                    }
                }
            }
        } else if (mt.javaType instanceof ParameterizedType) {

            // Maps, collections and arrays are resolved through Gson's own type helpers ($Gson$Types)

            Type raw = ((ParameterizedType) mt.javaType).getRawType();
            if (raw instanceof Class) {
                Class<?> rawClass = (Class<?>) raw;
                if (Map.class.isAssignableFrom(rawClass)) {
                    mt.type = PyType.MAP;
                    mt.typeParameters = (List) Arrays.stream($Gson$Types.getMapKeyAndValueTypes(mt.javaType, rawClass)).map(ExceptionUtils.checkedFunction(this::mapType))
                            .collect(Collectors.toList());
                    PyMappedType keyType = mt.typeParameters.get(0);
                    // Key kinds other than string, enum, int, float or any are replaced by string;
                    // for example Map<Boolean, X> is emitted with string keys and the issue is
                    // logged.
                    if (keyType.type != PyType.STRING && keyType.type != PyType.ENUM && keyType.type != PyType.INT && keyType.type != PyType.FLOAT && keyType.type != PyType.ANY) {
                        mt.typeParameters.set(0, mapType(String.class));
                        mt.logTranslationIssue("Invalid map key (must be string or enum)");
                    }
                } else if (Collection.class.isAssignableFrom(rawClass)) {
                    mt.type = PyType.LIST;
                    mt.typeParameters = Lists.newArrayList(mapType($Gson$Types.getCollectionElementType(mt.javaType, rawClass)));

                } else if (rawClass.isArray()) {
                    mt.type = PyType.LIST;
                    mt.typeParameters = Lists.newArrayList(mapType($Gson$Types.getArrayComponentType(mt.javaType)));
                }
            }

            // Fallback for generic user types: Foo<Bar> gets typeParameters [Bar] and rawJavaType
            // set to the node for Foo.
            if (mt.type == null) {
                mt.type = PyType.PARAMETRIZED_TYPE;
                mt.typeParameters = (List) Arrays.stream(((ParameterizedType) mt.javaType).getActualTypeArguments()).map(ExceptionUtils.checkedFunction(this::mapType)).collect(Collectors.toList());
                mt.rawJavaType = mapType(raw);
            }

        } else if (mt.javaType instanceof TypeVariable) {

            mt.type = PyType.TYPE_VARIABLE;
            mt.setName(((TypeVariable<?>) mt.javaType).getName());

        } else if (mt.javaType instanceof GenericArrayType) {
            // e.g. List<String>[]
            mt.type = PyType.LIST;
            mt.typeParameters = Lists.newArrayList(mapType($Gson$Types.getArrayComponentType(mt.javaType)));
        }

        // Any type left without a kind by the branches above becomes UNKNOWN, with the reason
        // recorded as its problem.
        if (mt.type == null) {
            mt.type = PyType.UNKNOWN;
            mt.problem = "No mapping for " + mt.javaType;
            mt.logTranslationIssue("No mapping");
        }
    }

    /**
     * Public entry point: maps the type, then adds the union of its subclasses if it is a class.
     */
    public void mapTypeAndGenerateUnion(Type type) throws Exception {
        exploreAndGenerateUnionOfSubclasses(mapType(type));
    }

    /**
     * The generateUnion flag stops repeated or recursive expansion. Only CLASS nodes get here, and
     * that kind is set only for Class instances, so the casts hold. Subclasses that are not
     * classes, such as an enum implementing an interface, are not added to subclasses but still
     * record the interface they implement.
     */
    private void exploreAndGenerateUnionOfSubclasses(PyMappedType mt) throws Exception {
        if (!mt.generateUnion && mt.type == PyType.CLASS) {
            mt.generateUnion = true;
            for (Class<?> subclass : classScanner.listSubclasses((Class<?>) mt.javaType)) {
                PyMappedType subMt = mapType(subclass);
                if (subMt.type == PyType.CLASS) {
                    mt.subclasses.add(subMt);
                }
                if (((Class<?>) mt.javaType).isInterface()) {
                    subMt.implementedInterfaces.add(mt);
                }
            }
        }
    }

    /**
     * A wildcard is replaced by its first upper bound, so ? extends Foo maps as Foo; an unbounded
     * ? or ? super Foo has Object as its upper bound and maps to ANY.
     */
    private PyMappedType mapType(Type type) throws Exception {
        Preconditions.checkNotNull(type);

        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            if (upper.length > 0) {
                type = upper[0];
            } else {
                type = JsonElement.class; // substitute base type
            }
        }

        PyMappedType mt = localMappings.get(type);
        if (mt == null) {
            mt = new PyMappedType();
            mt.translatedVia = currentTranslatedVia;
            mt.translatedViaDepth = currentTranslatedViaDepth;
            mt.javaType = type;
            // Registering the node before inspectType means a self-referencing class, such as one
            // with a field of its own type, gets this node back instead of recursing forever.
            localMappings.put(type, mt);

            // Makes the new node the parent of everything it discovers and restores the previous
            // parent afterwards, so translatedVia follows the nesting of the calls.
            PyMappedType previousTranslatedVia = currentTranslatedVia;
            currentTranslatedVia = mt;
            currentTranslatedViaDepth++;
            inspectType(mt);
            currentTranslatedViaDepth--;
            currentTranslatedVia = previousTranslatedVia;
        }
        // Keeps the shallowest path to each type: a type first reached at depth 3 and later
        // referenced at depth 1 is re-parented to the depth-1 referrer. A node created in this
        // same call never matches, because it was stamped with the current depth.
        if (currentTranslatedViaDepth < mt.translatedViaDepth) {
            mt.translatedVia = currentTranslatedVia;
            mt.translatedViaDepth = currentTranslatedViaDepth;
        }
        return mt;
    }
}
