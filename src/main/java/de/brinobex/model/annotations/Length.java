package de.brinobex.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation um die maximale Länge eines Feldes festzulegen.<br>
 * Verwendung: @Length(100) vor dem Feld des Models.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Length {
    /**
     * Maximum number of characters. getLength reports null when the annotation is absent.
     */
    int value();
}
