package de.brinobex.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation eigentlich die OData-Collection-Name festlegen.<br>
 * Damit man einen bestimmten Name unabhängig vom Klassennamen definieren kann, kann dies
 * innerhalb des Models gemacht werden.<br>
 * <br>
 * Verwendung: @Collection("Klassenname") vor der Klassendeklaration.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Collection {
    /**
     * Resource path used by ODataController when no explicit path is passed. Classes without this
     * annotation get a null path.
     */
    String value();
}
