package beldalia.smartgestdom.modeles;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The current user, row _id 1 of table employe, with the settings the server sends. The URL
 * builders give a path followed by the credentials query; Sender and Consommeur put
 * "http://" + machine in front of it.
 */
public class Employe {

    // Paths of the web service
    private static final String URL_TELECHARGEMENT = "/ws/telechargement";
    private static final String URL_POINTAGE = "/ws/pointage";
    private static final String URL_NOTE = "/ws/note";
    private static final String URL_AGENDA = "/ws/agenda";

    private int idEmploye;
    private String machine, login, password, id_societe, maj, idUsg, idTG, contact_admin;
    private int SGD_SYNCHRO_MAN_interval_nb_hr, SGD_SYNCHRO_AUTO, SGD_CONTACT_gps_maps, SGD_CONTACT_tel_appeler;

    public int getIdEmploye() {
        return idEmploye;
    }

    public void setIdEmploye(int idEmploye) {
        this.idEmploye = idEmploye;
    }

    /**
     * Host of the web service, with its port if any, for example "192.0.2.1:8080".
     */
    public String getMachine() {
        return machine;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getId_societe() {
        return id_societe;
    }

    public void setId_societe(String id_societe) {
        this.id_societe = id_societe;
    }

    /**
     * Date of the last successful download, "dd-MM-yyyy HH:mm:ss"; null until the first one.
     */
    public String getMaj() {
        return maj;
    }

    public void setMaj(String maj) {
        this.maj = maj;
    }

    /**
     * The worker's id on the server (Id_Aux of its agendas).
     */
    public String getIdUsg() {
        return idUsg;
    }

    public void setIdUsg(String idUsg) {
        this.idUsg = idUsg;
    }

    /**
     * Pointage method: "1" GPS, "2" NFC, "3" the worker chooses.
     */
    public String getIdTG() {
        return idTG;
    }

    public void setIdTG(String idTG) {
        this.idTG = idTG;
    }

    public String getContact_admin() {
        return contact_admin;
    }

    public void setContact_admin(String contact_admin) {
        this.contact_admin = contact_admin;
    }

    public int getSGD_SYNCHRO_MAN_interval_nb_hr() {
        return SGD_SYNCHRO_MAN_interval_nb_hr;
    }

    public void setSGD_SYNCHRO_MAN_interval_nb_hr(int SGD_SYNCHRO_MAN_interval_nb_hr) {
        this.SGD_SYNCHRO_MAN_interval_nb_hr = SGD_SYNCHRO_MAN_interval_nb_hr;
    }

    public int getSGD_SYNCHRO_AUTO() {
        return SGD_SYNCHRO_AUTO;
    }

    public void setSGD_SYNCHRO_AUTO(int SGD_SYNCHRO_AUTO) {
        this.SGD_SYNCHRO_AUTO = SGD_SYNCHRO_AUTO;
    }

    public int getSGD_CONTACT_gps_maps() {
        return SGD_CONTACT_gps_maps;
    }

    public void setSGD_CONTACT_gps_maps(int SGD_CONTACT_gps_maps) {
        this.SGD_CONTACT_gps_maps = SGD_CONTACT_gps_maps;
    }

    public int getSGD_CONTACT_tel_appeler() {
        return SGD_CONTACT_tel_appeler;
    }

    public void setSGD_CONTACT_tel_appeler(int SGD_CONTACT_tel_appeler) {
        this.SGD_CONTACT_tel_appeler = SGD_CONTACT_tel_appeler;
    }

    // The credentials travel in the query of every request
    private String identification() {
        try {
            return "?login=" + URLEncoder.encode(login, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8")
                    + "&societe=" + URLEncoder.encode(id_societe, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * URL of the download (planning, clients, notes and settings).
     */
    @Override
    public String toString() {
        return URL_TELECHARGEMENT + identification();
    }

    public String toUrlSendPointage() {
        return URL_POINTAGE + identification();
    }

    public String toUrlNote() {
        return URL_NOTE + identification();
    }

    public String toUrlSendAgenda() {
        return URL_AGENDA + identification();
    }
}
