/*
 * Holds a user's uid and nickname as public mutable fields.
 */
package com.narvii.model;

public class User {

    public String uid;
    public String nickname;
}
