/*
 * Holds the signed-in account's email as a public mutable field.
 */
package com.narvii.account;

public class AccountKeychain {

    public String email;
}
