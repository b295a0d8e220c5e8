package de.brinobex.model;

import de.brinobex.model.annotations.Ignore;

import java.io.Serializable;

/**
 * Das Model ist Basisklasse für alle Models die innerhalb des OData-Frameworks
 * verwendet werden.<br>
 * Es definiert die Methoden equals() und hashCode(), welche auf dem ID-Feld des
 * MODELs arbeiten.<br>
 * Zusätzlich ist hier das Feld InternalID definiert, welches für die
 * interne Verwaltung verwendet wird.
 *
 */
public class Model implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * InternalId wird nicht dem OData-Service
     * als Feld bekannt gegeben und
     * niemals zum OData-Dienst gesendet.
     */
    @Ignore(Ignore.OData)
    public Long InternalId;

    public Model() {
    }

    /**
     * Erstellt ein neues MODEL-Objekt mit der übergebenen ID.<br>
     * Dadurch ist einem das setzen der ID per Java-Reflection "abgenommen".
     * @param id
     */
    public Model(int id) {
        this();
        // Writes the field named by the class's @Id through ModelHelper. Does nothing if the class
        // has no @Id.
        ModelHelper.setId(getClass(), this, id);
    }

    /**
     * Vergleicht zwei MODEL-Objekte miteinander und gibt
     * genau dann <b>true</b> zurück, wenn beide Objekte vom selben Typ sind
     * und die gleiche ID besitzen.
     */
    @Override
    public boolean equals(Object object) {
        // The other object must be of exactly this class, so that equals is symmetric.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        Integer id1 = ModelHelper.getId(getClass(), this);
        Integer id2 = ModelHelper.getId(object.getClass(), object);
        // Both IDs must be set. Objects whose ID is still null equal only themselves.
        return object == this || (id1 != null && id2 != null && id1.equals(id2));
    }

    /**
     * Berechnet einen Hash-Code der die ID als Eingabewert für die Funktion
     * verwendet.
     */
    @Override
    public int hashCode() {
        Integer id = ModelHelper.getId(getClass(), this);
        if (id == null) {
            // All objects without an ID share the hash -1.
            return -1;
        } else {
            return id;
        }
    }
}
