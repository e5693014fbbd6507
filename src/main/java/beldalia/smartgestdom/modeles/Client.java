package beldalia.smartgestdom.modeles;

/**
 * Model for a client (bénéficiaire). Gson reads it from the server's JSON by its field names. id
 * is the server's client id, the one agendas name. All strings start as "" so the screens can
 * call isEmpty() or replaceAll() on them; a client with no position has 0 for both coordinates.
 */
public class Client {

    private int id;
    private String nom, prenom, adresse, tel, email, id_nfc;
    private double gps_lat, gps_long;

    public Client() {
        super();
        this.nom = "";
        this.prenom = "";
        this.adresse = "";
        this.tel = "";
        this.email = "";
        this.id_nfc = "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The tag id as the server stores it, bytes joined by "=#=", for example "04=#=A1".
     */
    public String getId_nfc() {
        return id_nfc;
    }

    public void setId_nfc(String id_nfc) {
        this.id_nfc = id_nfc;
    }

    public double getGps_lat() {
        return gps_lat;
    }

    public void setGps_lat(double gps_lat) {
        this.gps_lat = gps_lat;
    }

    public double getGps_long() {
        return gps_long;
    }

    public void setGps_long(double gps_long) {
        this.gps_long = gps_long;
    }

    /**
     * Two clients are the same when they have the same server id, whichever read they come from.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Client)) return false;
        return id == ((Client) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    // Shown by the spinners, the contact sheet header and the pointage screens
    @Override
    public String toString() {
        return nom + " " + prenom;
    }
}
