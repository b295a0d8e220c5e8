package de.brinobex.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation um das ID-Feld in einem Model festzulegen.
 * Es muss nicht als ID-Feld mit <b>.ID</b> bezeichnet werden, wenn
 * man ein anders Feld, welches eine andere Bezeichnung hat, als Haupt-Schlüssel
 * verwenden möchte.<br>
 * <br>
 * Verwendung: @Id("Feldname") vor der Klassendeklaration.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Id {
    /**
     * Name of a public field holding an Integer ID. It is looked up by name, so renaming that
     * field requires changing this value.
     */
    String value();
}
