package app.io;

import java.util.Hashtable;

/**
 * String settings over a Hashtable, where a null value removes the key.
 */
public class PropertyMap extends Settings {
    public PropertyMap(int capacity) {
        this(new Hashtable(capacity));
    }

    public PropertyMap(Hashtable map) {
        super(map);
    }

    // Reemplaza o elimina el valor asociado a 'key', y devuelve el valor previo almacenado. Si
    // 'value' es 'null' entonces la clave 'key' es eliminada.
    public String put(String key, String value) {
        Object old;
        if (value == null)
            old = getMap().remove(key);
        else
            old = getMap().put(key, value);
        return (String) old;
    }

    // Asigna el valor 'value' a la clave 'key' y devuelve true si
    // dicho valor es diferente del valor previo almacenado.
    public boolean isChanged(String key, String value) {
        // True also when the key was absent and a non-null value is now stored; storing null over
        // nothing is no change.
        return !CoreUtils.stringEquals(value, put(key, value));
    }

    // Asigna el valor numérico 'value' a la clave 'key'.
    public void putInt(String key, int value) {
        put(key, Integer.toString(value));
    }

    // Valida si value representa un entero, en caso positivo se mapea la
    // clave 'key' al entero y devuelve true. Si 'value' no es entero,
    // hace un return false y no se asigna nada a clave 'key'.
    public boolean putIntegerString(String key, String value) {
        try {
            // Only parses to validate; the original text is stored, not a normalized number.
            Integer.parseInt(value);
            put(key, value);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    // Asigna los bytes dados 'value', convertidos a texto, a la clave 'key'.
    public void putBytes(String key, byte[] value) {
        // A null array removes the key.
        put(key, (value != null) ? CoreUtils.toHexStringRange(value, 0, value.length) : null);
    }

    // Asigna "YES" o "NO" a la clave 'key' según 'value'.
    public void putBoolean(String key, boolean value) {
        put(key, value ? "YES" : "NO");
    }

    // Asigna el arreglo dado 'values' a la clave 'key', el valor 'values' es
    // combinado con una coma.
    public void putStrings(String key, String[] values) {
        putStrings(key, values, ',');
    }

    // Asigna el arreglo de string dado 'values' a la clave 'key', los elemento
    // son delimitados por el carácter 'separator'.
    public void putStrings(String key, String[] values, char separator) {
        // A null array removes the key; elements are quoted as needed by the join.
        put(key, (values != null) ? CoreUtils.joinQuoted(values, separator) : null);
    }

    // Elimina la clave dada 'key' si existe.
    public void remove(String key) {
        put(key, null);
    }
}
