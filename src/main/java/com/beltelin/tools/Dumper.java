/*
 * Builds a text dump of an object by reflection. Arrays go to dump_array, and classes whose names
 * start with "java" print as their class name, or as the elements of their no-argument toArray if
 * they have one. Any other object lists each public field as name => value. int, boolean and
 * String fields print directly, while array fields and other objects recurse through dump and
 * dump_array, which call each other with a deeper offset.
 */
package com.beltelin.tools;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/*
 *  --------------------------------------------------------------------
 *              Dumper -- Generic Object dumper.
 *  --------------------------------------------------------------------
 */

public class Dumper {

    /**
     * Uses the runtime class, so a subclass calling this lists its own public fields.
     */
    public String dump() {
        return dump(this);
    }

    public static String dump(Object obj) {
        return dump(obj, "");
    }

    private static String dump(Object obj, String offset) {
        String out = offset;

        // null gives "NULL" without the offset prefix.
        if (obj == null)
            return "NULL";

        /*
         *  Get an array of fields for this class
         */
        try {
            Class claz = obj.getClass();
            String cname = claz.getName();

            // Array class names begin with "[", e.g. "[I" for int[].
            if (cname.startsWith("[")) {
                return dump_array(obj, offset);
            }

            // java.util.Vector has toArray and is dumped as its elements; java.lang.Integer has
            // none and prints as "java.lang.Integer".
            if (cname.startsWith("java")) {
                Method m = get_method_in_claz(claz, "toArray");

                if (m != null) {
                    Object ret = m.invoke(obj, null);
                    return dump_array(ret, offset);
                }

                return cname;
            }

            out += claz.getName();
            out += " {\n";
            out += offset;
            // getFields returns public fields only, inherited ones included, so private state does
            // not appear.
            Field[] fields = claz.getFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                String tname = field.getType().getName();
                String fname = field.getName();
                String fval = null;

                // Types other than int, boolean, String and arrays take the last branch; for a
                // long field the boxed value then prints as "java.lang.Long".
                if (tname.equals("int"))
                    fval = Integer.toString(field.getInt(obj));
                else if (tname.equals("boolean"))
                    fval = Boolean.toString(field.getBoolean(obj));
                else if (tname.equals("java.lang.String")) {
                    fval = (String) field.get(obj);
                    if (fval == null)
                        fval = "$UNINIT$";
                    fval = "'" + fval + "'";
                } else if (tname.startsWith("[")) {
                    fval = dump_array(field.get(obj), offset);
                } else
                    fval = dump(field.get(obj), offset + "    ");

                out += " " + fname + " => " + fval + "\n" + offset;
            }
        } catch (Exception e) {
            // After a reflection failure the text built so far is still closed with "}".
            System.err.println("Dumper: ERR: " + e.toString());
        }

        out += "}\n";

        return out;
    }

    private static String dump_array(Object obj, String offset) {
        if (obj == null)
            return "[EMPTY]";

        String classn = obj.getClass().getName();
        // arraytype "I" means int[]; every other element type, other primitives included, goes
        // through Array.get and dump.
        String arraytype = classn.substring(1);

        String out = " [ ";
        for (int j = 0; j < Array.getLength(obj); j++) {
            if (arraytype.equals("I")) {
                out += Array.getInt(obj, j);
            } else {
                out += dump(Array.get(obj, j), offset);
            }

            // Commas go only between elements: int {1,2,3} gives " [ 1,2,3 ] ".
            if (j < Array.getLength(obj) - 1)
                out += ",";
        }
        out += " ] ";

        return out;
    }

    private static Method get_method(Class claz, String method_name) {

        return null;
    }

    /**
     * Returns the first public method, inherited ones included, that has this name and no
     * parameters, or null.
     */
    private static Method get_method_in_claz(Class claz, String method_name) {
        Method[] mthds = claz.getMethods();

        for (int i = 0; i < mthds.length; i++) {
            Method mtd = mthds[i];

            if (mtd.getName().equals(method_name)) {
                Class[] ptypes = mtd.getParameterTypes();

                if (ptypes.length == 0)
                    return mtd;
            }
        }

        return null;
    }

}
