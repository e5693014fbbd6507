/*
 * Describes one scheduled visit: its date, arrival and departure times, forecast and validity
 * strings and the agenda entry it belongs to, plus caller and called parties, sync and met values,
 * a kind and a distance in km. Both constructors fill only the schedule fields and leave the rest
 * to setters. equals and hashCode identify a visit by date and times alone, toString gives a
 * readable dump and toJson a Gson serialization.
 */
package beldalia.smartgestdom.modeles;

import com.google.gson.Gson;

public class Telegestion {

    private String appele, appellant;
    private int arrive_met;
    private String arrive_sync, depart_met, depart_sync;
    /**
     * Boxed so an unknown distance can stay null; getNb_km then returns null, and unboxing that
     * into a float throws NullPointerException.
     */
    private Float nb_km;
    private String type, date, heureArrive, heureDepart;
    private int idTelegestion;
    private String prevision, validite;
    private int id_agenda;

    /**
     * For a visit that already has an identifier; appele, appellant, the sync and met values, type
     * and nb_km stay null or 0 until their setters run.
     */
    public Telegestion(int idTG, String date, String heureArrive, String heureDepart, String prevision, String validite, int id_agenda) {
        this.date = date;
        this.heureArrive = heureArrive;
        this.heureDepart = heureDepart;
        this.idTelegestion = idTG;
        this.prevision = prevision;
        this.validite = validite;
        this.id_agenda = id_agenda;
    }

    /**
     * The same without an identifier, so idTelegestion keeps its default 0 until setIdTelegestion
     * is called.
     */
    public Telegestion(String date, String heureArrive, String heureDepart, String prevision, String validite, int id_agenda) {
        this.date = date;
        this.heureArrive = heureArrive;
        this.heureDepart = heureDepart;
        this.prevision = prevision;
        this.validite = validite;
        this.id_agenda = id_agenda;
    }

    public String getArrive_sync() {
        return arrive_sync;
    }

    public void setArrive_sync(String arrive_sync) {
        this.arrive_sync = arrive_sync;
    }

    public String getDepart_sync() {
        return depart_sync;
    }

    public void setDepart_sync(String depart_sync) {
        this.depart_sync = depart_sync;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHeureArrive() {
        return heureArrive;
    }

    public void setHeureArrive(String heureArrive) {
        this.heureArrive = heureArrive;
    }

    public String getHeureDepart() {
        return heureDepart;
    }

    public void setHeureDepart(String heureDepart) {
        this.heureDepart = heureDepart;
    }

    public int getIdTelegestion() {
        return idTelegestion;
    }

    public void setIdTelegestion(int idTelegestion) {
        this.idTelegestion = idTelegestion;
    }

    public String getPrevision() {
        return prevision;
    }

    public void setPrevision(String prevision) {
        this.prevision = prevision;
    }

    public String getValidite() {
        return validite;
    }

    public void setValidite(String validite) {
        this.validite = validite;
    }

    public int getId_agenda() {
        return id_agenda;
    }

    public void setId_agenda(int id_agenda) {
        this.id_agenda = id_agenda;
    }

    public String getAppele() {
        return appele;
    }

    public void setAppele(String appele) {
        this.appele = appele;
    }

    public String getAppellant() {
        return appellant;
    }

    public void setAppellant(String appellant) {
        this.appellant = appellant;
    }

    public int getArrive_met() {
        return arrive_met;
    }

    public void setArrive_met(int arrive_met) {
        this.arrive_met = arrive_met;
    }

    public String getDepart_met() {
        return depart_met;
    }

    public void setDepart_met(String depart_met) {
        this.depart_met = depart_met;
    }

    @Override
    public boolean equals(Object o) {

        // Only heureArrive, heureDepart and date count, each compared null-safely, so two visits
        // on the same day and times with different idTelegestion or id_agenda are equal and a
        // HashSet keeps just one of them.
        if (this == o) return true;

        if (!(o instanceof Telegestion)) return false;

        Telegestion that = (Telegestion) o;

        if (this.getHeureArrive() != null) {
            if (!this.getHeureArrive().equals(that.getHeureArrive()))
                return false;
        } else if (that.getHeureArrive() != null)
            return false;

        if (this.getHeureDepart() != null) {
            if (!this.getHeureDepart().equals(that.getHeureDepart()))
                return false;
        } else if (that.getHeureDepart() != null)
            return false;

        return !(getDate() != null ? !getDate().equals(that.getDate()) : that.getDate() != null);

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with multiplier 31 and 0 for null, which keeps
        // equal visits on equal hashes; a visit with all three null hashes to 0.
        int result = getHeureArrive() != null ? getHeureArrive().hashCode() : 0;
        result = 31 * result + (getHeureDepart() != null ? getHeureDepart().hashCode() : 0);
        result = 31 * result + (getDate() != null ? getDate().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Plain concatenation never throws on null fields: an unset nb_km or appele prints as the
        // text null, and unset int fields print as 0.
        return "Telegestion{" +
                "appele='" + appele + '\'' +
                ", idTelegestion=" + idTelegestion +
                ", heureArrive='" + heureArrive + '\'' +
                ", heureDepart='" + heureDepart + '\'' +
                ", prevision='" + prevision + '\'' +
                ", validite='" + validite + '\'' +
                ", type='" + type + '\'' +
                ", date='" + date + '\'' +
                ", arrive_sync='" + arrive_sync + '\'' +
                ", depart_sync='" + depart_sync + '\'' +
                ", id_agenda=" + id_agenda +
                ", appellant='" + appellant + '\'' +
                ", depart_met='" + depart_met + '\'' +
                ", arrive_met=" + arrive_met +
                ", nb_km=" + nb_km +
                '}';
    }

    public String toJson() {
        // Gson writes each non-transient field under its Java name and by default skips null ones,
        // so an unset nb_km or appele has no key, while arrive_met, idTelegestion and id_agenda
        // always appear, as 0 when unset.
        Gson gson = new Gson();
        return gson.toJson(this);

    }

    public Float getNb_km() {
        return nb_km;
    }

    public void setNb_km(Float nb_km) {
        this.nb_km = nb_km;
    }
}
