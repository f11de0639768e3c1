/*
 * Plain data holder for a user. Login fills it from the server's reply and stores it in
 * Costanti.u, and tests build the same shape for a registered user.
 */
package com.brivenor.proveloticino;

/**
 * The logged-in user. The password is kept in its md5 form, as it is stored and sent.
 */
public class User {
    /**
     * Assigned by the server; Login reads it from the reply's "id".
     */
    int id;
    String firstName;
    String lastName;
    String email;
    String password;
    /**
     * Language code from the reply's "lang", such as "it".
     */
    String lang;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
