/*
 * Walks an object graph by reflection and feeds each node to a visitor, either to compute a rough
 * byte estimate or to build an indented text dump with per-node totals. exploreObject does the
 * walk: it dispatches maps, lists, strings, arrays and plain objects, recursing into entries,
 * elements and non-static, non-transient fields. Each visitor receives paired enter/leave calls
 * around nested nodes, and the dump visitor relies on that pairing to keep its stack of totals in
 * step. The size constants are fixed guesses, not measured JVM layouts.
 */
package com.daltetra.dip.utils;

import com.google.gson.JsonElement;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CrudeJSONifiableObjectSizeEstimator {

    /**
     * Collects declared fields from the object's class up through every superclass. Fields whose
     * setAccessible call throws are skipped rather than failing the whole walk.
     */
    private static Iterable<Field> getAllFields(Object o) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> clazz = o.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Field f : clazz.getDeclaredFields()) {
                // Needed so private fields of the object and its superclasses can be read;
                // fields the runtime will not open are left out.
                try {
                    f.setAccessible(true);
                    fields.add(f);
                } catch (RuntimeException e) {
                    // not readable on this runtime
                }
            }
        }
        return fields;
    }

    /**
     * Returns the two running totals as text; an IllegalAccessException during reflection surfaces
     * as an unchecked RuntimeException.
     */
    public static String estimateObjectSize(Object o) {
        MemoryEstimationVisitor v = new MemoryEstimationVisitor();
        try {
			exploreObject(o, v);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException("Failed to estimate object size", e);
		}
        return "primitives=" + v.estimatedPrimitives + " structure=" + v.estimatedStructure;
    }
    
    /**
     * Returns the full tree dump built by FullDumpVisitor, with one line per visited node,
     * indented two spaces per nesting level.
     */
    public static String dumpObjectStructure(Object o) {
        FullDumpVisitor v = new FullDumpVisitor();
        try {
			exploreObject(o, v);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException("Failed to estimate object size", e);
		}
        return v.sb.toString();
    }


    /**
     * boolean is counted as one byte; any non-primitive class yields 0.
     */
    private static int primitiveSize(Class<?> clazz) {
        if (clazz == int.class) {
            return Integer.BYTES;
        } else if (clazz == byte.class) {
            return Byte.BYTES;
        } else if (clazz == short.class) {
            return Short.BYTES;
        } else if (clazz == long.class) {
            return Long.BYTES;
        } else if (clazz == float.class) {
            return Float.BYTES;
        } else if (clazz == double.class) {
            return Double.BYTES;
        } else if (clazz == char.class) {
            return Character.BYTES;
        } else if (clazz == boolean.class) {
            return Byte.BYTES;
        } else {
            return 0;
        }
    }

    private static int stringSize(String s) {
        // Two bytes per char plus two 16-byte overheads. For example, "abc" gives 6 + 16 + 16 =
        // 38.
        return s.length() * 2 + 16 + 16;
    }

    private static int listStructureSize(List<?> list) {
        // For example, a 3-element list gives 20 + 4 * 3 = 32.
        return 20 + 4 * list.size();
    }

    private static int mapStructureSize(Map<?, ?> map) {
        // 32 + 36 * size
        return 32 + 36 * map.size();
    }
    
    
	/**
	 * Every enterX call is matched by a leaveX call after the node's children are visited. The
	 * visit calls stand alone and are not paired.
	 */
	interface ObjectVisitor {
		void visitPrimitiveArray(Class<?> elementClass, int length);
		void visitPrimitiveField(Field f, Object value);
		void visitString(String s);		
		void enterObject(Object o);
		void leaveObject();
		void enterArray();
		void leaveArray();
		void enterField(Field f);
		void leaveField();
		void enterMap(Map<?, ?> map);
		void leaveMap();
		void enterList(List<?> list);
		void leaveList();
	}
 
	
	/**
	 * Keeps character and primitive bytes apart from the overhead of headers, references and
	 * containers, which gives the two numbers estimateObjectSize reports.
	 */
	static class MemoryEstimationVisitor implements ObjectVisitor {
		int estimatedPrimitives = 0;
		int estimatedStructure = 0;
		
		@Override
		public void visitPrimitiveArray(Class<?> elementClass, int length) {
            estimatedPrimitives += primitiveSize(elementClass) * length;
		}

		@Override
		public void visitPrimitiveField(Field f, Object value) {
            Class<?> elementClass = f.getType();
            estimatedPrimitives += primitiveSize(elementClass);
		}

		@Override
		public void visitString(String s) {
			// Splits what stringSize would give: the chars count as primitives and the fixed 32
			// bytes count as structure.
			estimatedPrimitives += s.length() * 2;
			estimatedStructure += 32;
		}

		@Override
		public void enterObject(Object o) {
			estimatedStructure += 16;
		}

		@Override
		public void leaveObject() {
		}

		@Override
		public void enterArray() {
			estimatedStructure += 4;
		}

		@Override
		public void leaveArray() {
		}

		@Override
		public void enterMap(Map<?, ?> map) {
			estimatedStructure += mapStructureSize(map);			
		}
		
		@Override
		public void leaveMap() {
			// Both leave methods delegate to the no-op leaveObject, because this visitor keeps no
			// stack.
			leaveObject();
		}

		@Override
		public void enterList(List<?> list) {
			estimatedStructure += listStructureSize(list);
		}
		
		@Override
		public void leaveList() {
			leaveObject();
		}

		@Override
		public void enterField(Field f) {
			estimatedStructure += 4;
		}

		@Override
		public void leaveField() {
		}
	}
	
	
	/**
	 * Tracks a stack of open frames. Each OBJECT or ARRAY frame records the bytes attributed
	 * directly to it ("self") and everything beneath it ("deep"), and these are printed when the
	 * frame closes. FIELD frames only mark nesting and collect no totals.
	 */
	static class FullDumpVisitor implements ObjectVisitor {
		enum StackEltType {
			FIELD,
			OBJECT,
			ARRAY
		}
		
		static class StackElt {
			StackElt(StackEltType type) {
				this.type = type;
			}
			
			StackEltType type;
			int self = 0;
			int deep = 0;
		}
		
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		List<StackElt> stack = new ArrayList<>();
		
		@Override
		public void visitPrimitiveArray(Class<?> elementClass, int length) {
            println("PrimitiveArray type=" + elementClass.getTypeName() + " len=" + length);
            addEstimate(primitiveSize(elementClass) * length);
		}
		
		@Override
		public void visitString(String s) {
			println("String len=" + s.length());
			addEstimate(stringSize(s));
		}
		
		@Override
		public void visitPrimitiveField(Field f, Object value) {
            println("PrimitiveField name=" + f.getName() + " type=" + f.getType());
            addEstimate(primitiveSize(f.getType()));
		}
		
		@Override
		public void enterMap(Map<?, ?> map) {
			println("Map");
			// Maps and lists push an OBJECT frame, so the shared leaveObject can pop and print
			// them.
			stack.add(new StackElt(StackEltType.OBJECT));
			depth++;
			addEstimate(mapStructureSize(map));
		}
		
		@Override
		public void leaveMap() {
			leaveObject();
		}
		
		@Override
		public void enterList(List<?> list) {
			println("List");
			stack.add(new StackElt(StackEltType.OBJECT));
			depth++;
			addEstimate(listStructureSize(list));
		}
		
		@Override
		public void leaveList() {
			leaveObject();
		}
		
		@Override
		public void enterObject(Object o) {
			if (o instanceof JsonElement) {
				// JSON trees are logged through JSON.log in the dump, and their fields are still
				// walked afterwards.
				println("JsonElement " + JSON.log(o));
			} else {
			    println("Object ofClazz=" + o.getClass());		
			}
			stack.add(new StackElt(StackEltType.OBJECT));
			depth++;
			// The 16 bytes are added after the push, so they count toward the object's own self
			// total.
			addEstimate(16);
		}
		
		@Override
		public void leaveObject() {
			depth--;
			// Prints the totals of the frame that is about to be popped; this must run before the
			// removal.
			println("EndObject self=" + stack.get(stack.size() - 1).self + " deep=" + stack.get(stack.size() - 1).deep);
			stack.remove(stack.size() - 1);
		}
		
		@Override
		public void enterArray() {
			// The 4-byte reference is added before the push, so it is charged to the enclosing
			// frame rather than to the array itself.
			addEstimate(4);
			println("Array");
			stack.add(new StackElt(StackEltType.ARRAY));
			depth++;
		}
		
		@Override
		public void leaveArray() {
			depth--;
			println("EndArray self=" + stack.get(stack.size() - 1).self + " deep=" + stack.get(stack.size() - 1).deep);
			stack.remove(stack.size() - 1);
		}
		
		@Override
		public void enterField(Field f) {
			// Added before the FIELD frame is pushed, so the 4 bytes go to the owning object's
			// self and deep totals.
			addEstimate(4);
            println("Field name=" + f.getName() + " ofType=" + f.getType());
            stack.add(new StackElt(StackEltType.FIELD));
            depth++;
		}
		
		@Override
		public void leaveField() {
			// Pops the FIELD frame without printing, because fields carry no totals.
			stack.remove(stack.size() - 1);
			depth--;
		}
		
		void println(Object x) {
			for (int i = 0; i < depth; i++) {
				sb.append("  ");
			}
			sb.append(x);
			sb.append('\n');
		}
		
		/**
		 * Adds est to deep on every non-FIELD frame and to self only when that frame is the top
		 * one. For example, with stack [OBJECT, FIELD, OBJECT] and est 16, both OBJECT frames gain
		 * 16 deep and the last also gains 16 self. If the top is a FIELD frame, no self total
		 * changes.
		 */
		void addEstimate(int est) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).type != StackEltType.FIELD) {
					stack.get(i).deep += est;
					if (i == stack.size() - 1) {
						stack.get(i).self += est;
					}
				}
			}
		}		
	}
	

	/**
	 * A null object produces no visitor call at all. Map is checked before List and String before
	 * arrays, so a class that is both a Map and a List is treated as a map.
	 */
	private static void exploreObject(Object obj, ObjectVisitor visitor) throws IllegalArgumentException, IllegalAccessException {
		if (obj == null) return;
		
        Class<?> clazz = obj.getClass();
        
        
        if (Map.class.isAssignableFrom(clazz)) {
			Map<?, ?> m = (Map<?, ?>)obj;
    		visitor.enterMap(m);
        	for (Map.Entry<?, ?> me: m.entrySet()) {
                exploreObject(me.getKey(), visitor);
                exploreObject(me.getValue(), visitor);
        	}
        	visitor.leaveMap();
        } else if (List.class.isAssignableFrom(clazz)) {
        	List<?> l = (List<?>)obj;
    		visitor.enterList(l);
        	for (Object o : l) {
        		exploreObject(o, visitor);
        	}
        	visitor.leaveList();
        } else if ("java.lang.String".equals(clazz.getName())) {
            visitor.visitString((String)obj);
        } else if (clazz.isArray()) {
        	if (clazz.getComponentType().isPrimitive()) {
               visitor.visitPrimitiveArray(clazz.getComponentType(), Array.getLength(obj));
        	} else {
        		visitor.enterArray();
            	for (int i = 0; i < Array.getLength(obj); ++i) {
            		exploreObject(Array.get(obj, i), visitor);
            	}
        		visitor.leaveArray();
        	}
        } else {
    		visitor.enterObject(obj);
        	
        	for (Field field : getAllFields(obj)) {
                int modifiers = field.getModifiers();
                // Static and transient fields are neither visited nor counted.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) continue;
                
                if (field.getType().isPrimitive()) {
                    // field.get boxes the primitive value; neither visitor uses it for sizing,
                    // since size comes from the field's declared type.
                    visitor.visitPrimitiveField(field, field.get(obj));
                } else {
                	visitor.enterField(field);
                	Object o = field.get(obj);
                	// A null reference field still gets enter/leave calls, so its 4-byte slot is
                	// counted even though nothing is recursed into.
                	if (o != null) {
                    	exploreObject(o, visitor);
                	}
                	visitor.leaveField();
                }
            }
        	
            visitor.leaveObject();
        }
	}
}
