/*
 * Holds the values of an account form as plain mutable fields. Each getter returns exactly what
 * the matching setter or constructor stored, with no checks, trimming or defaults. A field that
 * was never set stays null, so callers must handle null for every value they read.
 */
package com.zalsano.nextel.models;

import android.net.Uri;

/**
 * Data of a networking account that is registered, updated or logged into. Login by code fills
 * only the code; registration fills the name, profile fields and the logo to upload.
 */
public class RegistrationData {

    /**
     * How the account data was obtained. RAW is data typed in by the user.
     */
    public enum Type {
        RAW
    }

    /**
     * Null until setType is called, since neither constructor sets it.
     */
    private Type type;
    private String code;
    private String name;
    private String email;
    private String company;
    private String position;
    private String firstName;
    private String lastName;
    private String nameInsertion;
    private String title;
    private String address;
    private String phone;
    private String webSite;
    private String sector;
    private String expertise;
    /**
     * Only the Uri reference is kept; the image behind it is not opened or checked here, so it has
     * to be readable when the upload runs.
     */
    private Uri logoUri;

    /**
     * Leaves every field, the type included, null.
     */
    public RegistrationData() {
    }

    /**
     * This is the only way to set the name, as there is no setter for it; every other field stays
     * null until its setter is called.
     */
    public RegistrationData(String name) {
        this.name = name;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Null unless setCode was called; the name-only constructor does not fill it.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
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

    public String getNameInsertion() {
        return nameInsertion;
    }

    public void setNameInsertion(String nameInsertion) {
        this.nameInsertion = nameInsertion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public String getExpertise() {
        return expertise;
    }

    public void setExpertise(String expertise) {
        this.expertise = expertise;
    }

    /**
     * Returns the stored Uri instance itself, or null when no logo was chosen.
     */
    public Uri getLogoUri() {
        return logoUri;
    }

    public void setLogoUri(Uri logoUri) {
        this.logoUri = logoUri;
    }
}
