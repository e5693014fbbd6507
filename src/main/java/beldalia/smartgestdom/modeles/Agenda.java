package beldalia.smartgestdom.modeles;

/**
 * Model for a planned visit. Gson reads it from the server's JSON by its field names, so Id_Aux,
 * Id_Usg, date, time_deb, time_fin, prestation, status and observation are also the JSON keys.
 * id_agenda is the local row _id and never comes from the server.
 */
public class Agenda {

    private int id_agenda;
    private String date;
    private int Id_Aux, Id_Usg;
    private String prestation, time_deb, time_fin;
    private int status = 1;
    private String observation;

    public Agenda(String date, int id_Aux, int id_Usg, String prestation, String time_deb, String time_fin) {
        this.date = date;
        this.Id_Aux = id_Aux;
        this.Id_Usg = id_Usg;
        this.prestation = prestation;
        this.time_deb = time_deb;
        this.time_fin = time_fin;
    }

    public int getId_agenda() {
        return id_agenda;
    }

    public void setId_agenda(int id_agenda) {
        this.id_agenda = id_agenda;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getId_Aux() {
        return Id_Aux;
    }

    public void setId_Aux(int id_Aux) {
        this.Id_Aux = id_Aux;
    }

    public int getId_Usg() {
        return Id_Usg;
    }

    public void setId_Usg(int id_Usg) {
        this.Id_Usg = id_Usg;
    }

    public String getPrestation() {
        return prestation;
    }

    public void setPrestation(String prestation) {
        this.prestation = prestation;
    }

    public String getTime_deb() {
        return time_deb;
    }

    public void setTime_deb(String time_deb) {
        this.time_deb = time_deb;
    }

    public String getTime_fin() {
        return time_fin;
    }

    public void setTime_fin(String time_fin) {
        this.time_fin = time_fin;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }
}
