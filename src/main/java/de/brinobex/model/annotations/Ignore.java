package de.brinobex.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation um ein Feld als Ignoriert zu markieren.<br>
 * Diese Annotation wird verwendet, wenn ein Feld ein public Feld ist, bei dem der Wert
 * nicht an den OData-Server bzw. an SQLite weiter gegeben werden darf.<br>
 * <br>
 * Verwendung: @Ignore() vor dem Feld des Models.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
    static final int OData = 1;
    static final int SQLite = 2;
    /**
     * These are bit flags that can be combined. The default 3 hides the field from both OData and
     * SQLite.
     */
    int value() default OData|SQLite;
}
