/*
 * Holds one history line: four texts given to the constructor and an int status that only
 * setStatus changes, so a new instance starts at 0. HistoriqueDao writes all five fields to the
 * Historique table and builds instances back from its rows, setting status after construction.
 */
package beldalia.smartgestdom.modeles;

/**
 * One line of the history: a pointage or a synchronisation. status 1 means sent, 0 not sent.
 */
public class Historique {

    private String date, type_operation, methode, description;
    /**
     * Left at 0 by the constructor; HistoriqueDao.updateAllState sets it to 1 in the table for
     * every row.
     */
    private int status;

    public Historique(String date, String type_operation, String methode, String description) {
        this.date = date;
        this.type_operation = type_operation;
        this.methode = methode;
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType_operation() {
        return type_operation;
    }

    public void setType_operation(String type_operation) {
        this.type_operation = type_operation;
    }

    public String getMethode() {
        return methode;
    }

    public void setMethode(String methode) {
        this.methode = methode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
