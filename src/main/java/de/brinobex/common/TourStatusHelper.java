/*
 * Stores one status row per tour in SQLiteHelper, keyed by TelematikTourenId. getStatus is the
 * single read path behind the is… checks. setStatus updates the existing row or creates one.
 * getGestarteteTouren goes the other way: it lists started status rows and loads the matching
 * tours of the requested class.
 */
package de.brinobex.common;

import de.brinobex.common.models.TelematikTour;
import de.brinobex.common.models.TourStatus;
import de.brinobex.sqlite.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class TourStatusHelper {
    private final SQLiteHelper dbHelper;

    public TourStatusHelper(SQLiteHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public <T extends TelematikTour> List<T> getGestarteteTouren(Class<T> cls) {
        List<T> gestarteteTouren = new ArrayList<>();

        // A status row whose tour cannot be found as cls is skipped rather than added as null.
        for (TourStatus tourStatus : dbHelper.find(TourStatus.class, "aktueller_status = ?", new String[]{Integer.toString(TourStatus.TOUR_STATUS_GESTARTET)})) {
            T tour = dbHelper.findSingle(cls, "telematik_touren_id = ?", new String[]{Integer.toString(tourStatus.TelematikTourenId)});

            if (tour != null) {
                gestarteteTouren.add(tour);
            }
        }

        return gestarteteTouren;
    }

    public Integer getStatus(TelematikTour tour) {
        // A tour without an id has no status row and reads as undefined.
        if (tour == null || tour.TelematikTourenId == null) {
            return null;
        }

        TourStatus status = dbHelper.findSingle(TourStatus.class, "telematik_touren_id = ?", new String[]{Integer.toString(tour.TelematikTourenId)});

        if (status == null) {
            return null;
        }

        return status.AktuellerStatus;
    }

    public boolean isGestartet(TelematikTour tour) {
        Integer status = getStatus(tour);

        if (status != null && status == TourStatus.TOUR_STATUS_GESTARTET) {
            return true;
        }

        return false;
    }

    public boolean isGestoppt(TelematikTour tour) {
        Integer status = getStatus(tour);

        if (status != null && status == TourStatus.TOUR_STATUS_GESTOPPT) {
            return true;
        }

        return false;
    }

    public boolean isUndefiniert(TelematikTour tour) {
        // This is also true after setStatus stored a null status, because the row then holds a
        // null AktuellerStatus.
        return getStatus(tour) == null;
    }

    public void setStatus(TelematikTour tour, Integer status) {
        if (tour == null || tour.TelematikTourenId == null) {
            return;
        }

        TourStatus ts = dbHelper.findSingle(TourStatus.class, "telematik_touren_id = ?", new String[]{Integer.toString(tour.TelematikTourenId)});

        // With no existing row, a new one is created for this tour, so each tour keeps a single
        // status row.
        if (ts == null) {
            ts = new TourStatus();
            ts.TelematikTourenId = tour.TelematikTourenId;
        }

        ts.AktuellerStatus = status;
        dbHelper.insertOrUpdate(TourStatus.class, ts);
    }
}
