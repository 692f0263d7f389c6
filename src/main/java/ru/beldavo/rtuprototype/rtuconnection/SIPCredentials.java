/*
 * Plain holder pairing a SIP login with its password.
 */
package ru.beldavo.rtuprototype.rtuconnection;

public class SIPCredentials {
	public String login;
	public String password;
}
