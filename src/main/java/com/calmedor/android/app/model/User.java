/*
 * Plain fields filled by Gson from a JSON user object. Where a field name differs from its JSON
 * key, @SerializedName gives the key; for example, lon reads "lng". Keys missing from the JSON
 * leave their fields at Java defaults: null, 0 or false.
 */
package com.calmedor.android.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

/**
 * The own user as the v4 user request returns it: profile, privacy flags, search filter and
 * profile parameters.
 */
public class User {

    public String name;
    public String birthday;
    public int age;
    public String gender;
    public String country;
    public String city;
    public String about;
    public float lat;
    @SerializedName("lng")
    public float lon;
    public String rank;
    /**
     * "private" is a reserved word in Java, so the field has another name and keeps the JSON key.
     */
    @SerializedName("private")
    public boolean xprivate;
    @SerializedName("invisible")
    public boolean xinvisible;
    public boolean verified;
    public boolean editor;
    @SerializedName("send_location")
    public boolean sendLocation;
    public boolean vip;
    public Image image;

    /**
     * These fields are the search filter, read from the keys given.
     */
    @SerializedName("max_distance")
    public double maxDistance;
    @SerializedName("max_age")
    public int maxAge;
    @SerializedName("min_age")
    public int minAge;
    @SerializedName("filter_gender")
    public String xgender;

    /**
     * A Set, so repeated language codes in the JSON collapse to one.
     */
    public Set<String> langs;
    public String purpose;
    @SerializedName("relationship")
    public String rship;
    public String living;
    public String kids;
    public String smoking;
    public String drinking;
    public String education;
    public String job;
    public String company;
    public String interests;
    public String sexuality;
    @SerializedName("instagram_id")
    public String instagramId;

    /**
     * The user's picture; only its id is kept.
     */
    public static class Image {
        public String id;
    }
}
