/*
 * Serializable holder for one account entry: icon index, app name, issuer, secret, name, account
 * and code.
 */
package com.fenlarix.duoyinsu.entity;

import java.io.Serializable;

public class AppInfor implements Serializable{
    public int draw;
    public String appName;
    public String issuer;
    public String secret;
    public String name;
    public String account;
    public String code;
    public AppInfor (){
    }
    /**
     * Fills only draw, appName and issuer; the other fields stay null.
     */
    public AppInfor(int draw, String appName, String issuer){
        this.draw = draw ;
        this.appName = appName ;
        this.issuer = issuer ;
    }
}
