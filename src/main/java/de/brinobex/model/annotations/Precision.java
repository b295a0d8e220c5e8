package de.brinobex.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation um mit mit der Länge eines Feldes, bei dem Dezimalstellen notwendig sind,
 * festzulegen.<br>
 * Beispiele:<br>
 * 1234.1234 wäre Length=8 und Precision=4<br>
 * 123.1234 wäre Length=7 und Precision=4<br>
 * <br>
 * Generell muss man die MAX-Länge der Stellen vor dem Komma zzgl. der maximalen Länge
 * der Dezimalstellen nach dem Komma benötigt und dann zusätzlich die Anzahl der
 * Dezimalstellen angeben.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Precision {
    /**
     * Total number of digits before and after the decimal point, e.g. 8 for 1234.1234.
     */
    int length();
    /**
     * Number of digits after the decimal point, e.g. 4 for 1234.1234.
     */
    int precision();
}
