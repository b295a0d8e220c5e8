/*
 * Maps enum values to integer ids and display text. Subclasses supply the three mappings, and text
 * by id chains getValue into getText.
 */
package de.brinobex.common;

import android.content.Context;

public abstract class EnumWrapper<E extends Enum<?>>
{
    public abstract int getId(E value);
    public abstract String getText(E value, Context context);
    public abstract E getValue(int id);

    public String getText(int id, Context context)
    {
        return getText(getValue(id), context);
    }
}
