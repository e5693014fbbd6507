/*
 * Holds one message between two parties, with recipient a, sender de, subject objet, body message,
 * timestamp datem, type, read status lu and two integer identifiers. toString turns it into a
 * URL-encoded query fragment and toJson into JSON. equals and hashCode rest only on the five text
 * fields, and egale gives a looser match that ignores the recipient.
 */
package beldalia.smartgestdom.modeles;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Message {

    // Field names are serialized as-is by Gson in toJson()
    private int id;
    private String a, de, message, objet, datem, type;
    /**
     * Id is the one set by the constructors and read through getIdGD; the lowercase id is written
     * only by setId, so getId() returns 0 for a message built by either constructor.
     */
    private int lu, Id;

    /**
     * Sets every field except id and type, so type stays null here, where the no-argument
     * constructor makes it "".
     */
    public Message(String receiver, String sender, String note, String sujet, String dateTime, int Id, int lu) {
        this.a = receiver;
        this.de = sender;
        this.message = note;
        this.objet = sujet;
        this.datem = dateTime;
        this.lu = lu;
        this.Id = Id;
    }

    /**
     * With every string at "", toString can encode this message without throwing and yields
     * "&a=&de=&objet=&message=".
     */
    public Message() {
        super();
        this.a = "";
        this.de = "";
        this.message = "";
        this.objet = "";
        this.datem = "";
        this.type = "";
        this.lu = 0;
        this.Id = 0;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getDatem() {
        return datem;
    }

    public void setDatem(String datem) {
        this.datem = datem;
    }

    public String getDe() {
        return de;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getObjet() {
        return objet;
    }

    public void setObjet(String objet) {
        this.objet = objet;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * setStatut and getStatut are the only accessors for lu, and equals ignores it, so marking a
     * message read changes neither its equality nor its hash.
     */
    public void setStatut(int lu) {
        this.lu = lu;
    }

    public int getStatut() {
        return this.lu;
    }

    public void setIdGD(int idGD) {
        this.Id = idGD;
    }

    public int getIdGD() {
        return this.Id;
    }


    // Redefinition de la fonction equals
    @Override
    public boolean equals(Object o) {

        // Compares a, de, objet, message and datem, with two nulls counting as equal; type, lu, Id
        // and id play no part.
        if (this == o) return true;
        if (!(o instanceof Message)) return false;

        Message message1 = (Message) o;

        if (this.getA() != null) {
            if (!this.getA().equals(message1.getA()))
                return false;
        } else if (message1.getA() != null)
            return false;

        if (this.getDe() != null) {
            if (!this.getDe().equals(message1.getDe()))
                return false;
        } else if (message1.getDe() != null)
            return false;

        if (this.getObjet() != null) {
            if (!this.getObjet().equals(message1.getObjet()))
                return false;
        } else if (message1.getObjet() != null)
            return false;

        if (this.getMessage() != null) {
            if (!this.getMessage().equals(message1.getMessage()))
                return false;
        } else if (message1.getMessage() != null)
            return false;

        return !(getDatem() != null ? !getDatem().equals(message1.getDatem()) : message1.getDatem() != null);

    }

    // Comme equals, sans comparer le destinataire

    public boolean egale(Object o) {

        // The same null-safe checks as equals without the recipient, so one text sent to two
        // recipients matches here but not under equals; hashCode still mixes in a, so such matches
        // need not share a hash code.
        if (this == o) return true;
        if (!(o instanceof Message)) return false;

        Message message1 = (Message) o;

        if (this.getDe() != null) {
            if (!this.getDe().equals(message1.getDe()))
                return false;
        } else if (message1.getDe() != null)
            return false;

        if (this.getObjet() != null) {
            if (!this.getObjet().equals(message1.getObjet()))
                return false;
        } else if (message1.getObjet() != null)
            return false;

        if (this.getMessage() != null) {
            if (!this.getMessage().equals(message1.getMessage()))
                return false;
        } else if (message1.getMessage() != null)
            return false;

        return !(getDatem() != null ? !getDatem().equals(message1.getDatem()) : message1.getDatem() != null);

    }

    @Override
    public int hashCode() {
        // Folds the five equals fields with multiplier 31, a null field adding 0, so equal
        // messages get equal hashes; all five null gives 0.
        int result = getA() != null ? getA().hashCode() : 0;
        result = 31 * result + (getDe() != null ? getDe().hashCode() : 0);
        result = 31 * result + (getObjet() != null ? getObjet().hashCode() : 0);
        result = 31 * result + (getMessage() != null ? getMessage().hashCode() : 0);
        result = 31 * result + (getDatem() != null ? getDatem().hashCode() : 0);
        return result;
    }

    // Redefinition de la fonction toString

    @Override
    public String toString() {
        try {
            // The output starts with "&" so it can be appended to a query string. Every value is
            // URL-encoded, so a subject "Rendez vous" becomes "Rendez+vous". A null a or de goes in
            // as the text null; a null objet or message makes encode throw NullPointerException.
            return "&a=" + URLEncoder.encode(String.valueOf(this.a), "utf-8") + "&de=" + URLEncoder.encode(String.valueOf(this.de), "utf-8") + "&objet=" + URLEncoder.encode(this.objet, "utf-8") + "&message=" + URLEncoder.encode(this.message, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, the caller would get null instead of a fragment.
            return null;
        }
    }

    // Fonction qui transforme un object en Json

    public String toJson() {
        // Gson's default skips null fields, so a message from the seven-argument constructor has
        // no type key, while lu, Id and id are always written.
        Gson gson = new Gson();
        return gson.toJson(this);

    }

}
