/*
 * Groups string constants; interface fields are implicitly public, static and final.
 */
package com.calmedor.android.app.model;

public interface SocialType {
    String FACEBOOK = "facebook";
    String OK = "ok";
    String VK = "vk";
    String EMAIL = "email";
    String SMS = "sms";
    String GUEST = "guest";
}
