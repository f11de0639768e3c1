package com.brivenor.proveloticino;

import java.io.Serializable;

/**
 * The critical point being reported. It travels between the steps in Intent extras and Bundles.
 * idCategory 0 means no category; lat and lng stay null until a position is chosen.
 */
public class PuntoCritico implements Serializable {
    int idCategory;
    Double lat;
    Double lng;
    String via;
    String citta;
    String cap;
    String descrizione;

    public int getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(int idCategory) {
        this.idCategory = idCategory;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getVia() {
        return via;
    }

    public void setVia(String via) {
        this.via = via;
    }

    public String getCitta() {
        return citta;
    }

    public void setCitta(String citta) {
        this.citta = citta;
    }

    public String getCap() {
        return cap;
    }

    public void setCap(String cap) {
        this.cap = cap;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }
}
