/*
 * Holds one set of login details as a mutable Serializable bean: an account name, a user name, a
 * password and a provider string. The constructor sets all four fields, and each field then has
 * its own getter and setter. No value is checked, so any of them may be null.
 */
package com.lanvirel.stanley.model;

import java.io.Serializable;

public class Account implements Serializable {

	private static final long serialVersionUID = 1L;
private String mAccountName;
   private String mUserName;
   private String mPassword;
   private String mAvhsProvider;

   public Account( String accountName, String userName, String password, String avhsProvider ) {

      mAccountName = accountName;
      mUserName = userName;
      mPassword = password;
      mAvhsProvider = avhsProvider;
   }

   public String getAccountName() {

      return mAccountName;
   }

   public void setAccountName( String accountName ) {

      mAccountName = accountName;
   }

   public String getUserName() {

      return mUserName;
   }

   public void setUserName( String userName ) {

      mUserName = userName;
   }

   public String getPassword() {

      return mPassword;
   }

   public void setPassword( String password ) {

      mPassword = password;
   }

   /**
    * The provider accessors read and write the field filled by the constructor's fourth argument.
    */
   public String getProvider() {

      return mAvhsProvider;
   }

   public void setProvider( String provider ) {

      mAvhsProvider = provider;
   }

}
